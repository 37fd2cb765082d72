/*
 * Registers the QuickConnect and Server model classes with the shared database holder, together
 * with their table names and adapters, and fixes the settings of their database. The name and
 * version come from ServerDatabase, and foreign keys, backups and consistency checks are all
 * switched off.
 */
package com.raizlabs.android.dbflow.config;

import io.sydarix.vpn.model.QuickConnect;
import io.sydarix.vpn.model.QuickConnect$Adapter;
import io.sydarix.vpn.model.Server;
import io.sydarix.vpn.model.Server$Adapter;
import io.sydarix.vpn.model.ServerDatabase;

public final class Servers$Database extends BaseDatabaseDefinition {
  public Servers$Database(DatabaseHolder holder) {
    // QuickConnect data model
    holder.putDatabaseForTable(QuickConnect.class, this);
    this.models.add(QuickConnect.class);
    // The table-name map resolves a string back to its model class, so each name registered here
    // must be distinct.
    this.modelTableNames.put("QuickConnect", QuickConnect.class);
    this.modelAdapters.put(QuickConnect.class, new QuickConnect$Adapter());

    // Server data model
    holder.putDatabaseForTable(Server.class, this);
    this.models.add(Server.class);
    this.modelTableNames.put("Server", Server.class);
    this.modelAdapters.put(Server.class, new Server$Adapter());
  }

  @Override
  public final boolean isForeignKeysSupported() {
      return false;
  }

  @Override
  public final boolean backupEnabled() {
      return false;
  }

  @Override
  public final boolean areConsistencyChecksEnabled() {
      return false;
  }

  @Override
  public final int getDatabaseVersion() {
      // Changing this constant changes the version this definition reports.
      return ServerDatabase.VERSION;
  }

  @Override
  public final String getDatabaseName() {
      return ServerDatabase.NAME;
  }
}
