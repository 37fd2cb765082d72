package com.raizlabs.android.dbflow.config;

/**
 * Registers every database of the app; FlowManager.init creates this and opens each database.
 */
public final class GeneratedDatabaseHolder extends DatabaseHolder {
  public GeneratedDatabaseHolder() {
    new Servers$Database(this);
  }
}
