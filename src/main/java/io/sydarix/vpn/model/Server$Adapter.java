/*
 * Maps Server objects to and from rows of the SQLite table `Server` through the DBFlow ORM. Writes
 * use bindToStatement with the prepared INSERT from getInsertStatementQuery, or one of the two
 * ContentValues binders. Reads use loadFromCursor, which fills an object from newInstance. Boolean
 * and Date fields pass through DBFlow type converters, looked up on every call, while string
 * fields are copied directly. Row identity is the serverid column alone: getPrimaryModelWhere,
 * createPrimaryModelWhere and exists filter on it, and getCreationQuery declares it the primary
 * key.
 */
package io.sydarix.vpn.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.Date;

/**
 * Has no fields of its own, so one instance can serve every Server object.
 */
public final class Server$Adapter extends ModelAdapter<Server> {

    @Override
    public Class<Server> getModelClass() { return Server.class; }

    @Override
    public String getTableName() { return Server$Table.TABLE_NAME; }

    /**
     * The eleven placeholders are bound by position in bindToStatement, so the column order here
     * and the index numbers there must change together. Column names are upper case here and lower
     * case in getCreationQuery. SQLite compares identifiers without regard to case, so both name
     * the same columns.
     */
    @Override
    protected final String getInsertStatementQuery() { return "INSERT INTO `Server` (`COUNTRY`, `CITY`, `SERVERID`, `SERVERNAME`, `STATUS`, `REGION`, `FAVOURITE`, `DELETEDONREMOTE`, `CANUSEWITHPLAN`, `ISSUPER`, `LASTUSED`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"; }

    @Override
    public void bindToStatement(SQLiteStatement sqLiteStatement, Server model) {
        if (model.country != null) { sqLiteStatement.bindString(1, model.country); } else { sqLiteStatement.bindNull(1); }
        if (model.city != null) { sqLiteStatement.bindString(2, model.city); } else { sqLiteStatement.bindNull(2); }
        if (model.serverid != null) { sqLiteStatement.bindString(3, model.serverid); } else { sqLiteStatement.bindNull(3); }
        if (model.servername != null) { sqLiteStatement.bindString(4, model.servername); } else { sqLiteStatement.bindNull(4); }
        if (model.status != null) { sqLiteStatement.bindString(5, model.status); } else { sqLiteStatement.bindNull(5); }
        if (model.region != null) { sqLiteStatement.bindString(6, model.region); } else { sqLiteStatement.bindNull(6); }
        // favourite is a primitive boolean in Server, so it is autoboxed before conversion.
        Object modelfavourite = FlowManager.getTypeConverterForClass(Boolean.class).getDBValue(model.favourite);
        if (modelfavourite != null) { sqLiteStatement.bindLong(7, (Integer)modelfavourite); } else { sqLiteStatement.bindNull(7); }
        Object modeldeletedOnRemote = FlowManager.getTypeConverterForClass(Boolean.class).getDBValue(model.deletedOnRemote);
        if (modeldeletedOnRemote != null) { sqLiteStatement.bindLong(8, (Integer)modeldeletedOnRemote); } else { sqLiteStatement.bindNull(8); }
        Object modelcanUseWithPlan = FlowManager.getTypeConverterForClass(Boolean.class).getDBValue(model.canUseWithPlan);
        if (modelcanUseWithPlan != null) { sqLiteStatement.bindLong(9, (Integer)modelcanUseWithPlan); } else { sqLiteStatement.bindNull(9); }
        Object modelisSuper = FlowManager.getTypeConverterForClass(Boolean.class).getDBValue(model.isSuper);
        if (modelisSuper != null) { sqLiteStatement.bindLong(10, (Integer)modelisSuper); } else { sqLiteStatement.bindNull(10); }
        Object modellastUsed = FlowManager.getTypeConverterForClass(Date.class).getDBValue(model.lastUsed);
        // The converted Date is bound as a 64-bit integer, matching the INTEGER type of the
        // `lastUsed` column.
        if (modellastUsed != null) { sqLiteStatement.bindLong(11, (Long)modellastUsed); } else { sqLiteStatement.bindNull(11); }
    }

    @Override
    public void bindToContentValues(ContentValues contentValues, Server model) {
        if (model.country != null) { contentValues.put("country", model.country); } else { contentValues.putNull("country"); }
        if (model.city != null) { contentValues.put("city", model.city); } else { contentValues.putNull("city"); }
        if (model.serverid != null) { contentValues.put("serverid", model.serverid); } else { contentValues.putNull("serverid"); }
        if (model.servername != null) { contentValues.put("servername", model.servername); } else { contentValues.putNull("servername"); }
        if (model.status != null) { contentValues.put("status", model.status); } else { contentValues.putNull("status"); }
        if (model.region != null) { contentValues.put("region", model.region); } else { contentValues.putNull("region"); }
        Object modelfavourite = FlowManager.getTypeConverterForClass(Boolean.class).getDBValue(model.favourite);
        if (modelfavourite != null) { contentValues.put("favourite", (Integer)modelfavourite); } else { contentValues.putNull("favourite"); }
        Object modeldeletedOnRemote = FlowManager.getTypeConverterForClass(Boolean.class).getDBValue(model.deletedOnRemote);
        if (modeldeletedOnRemote != null) { contentValues.put("deletedOnRemote", (Integer)modeldeletedOnRemote); } else { contentValues.putNull("deletedOnRemote"); }
        Object modelcanUseWithPlan = FlowManager.getTypeConverterForClass(Boolean.class).getDBValue(model.canUseWithPlan);
        if (modelcanUseWithPlan != null) { contentValues.put("canUseWithPlan", (Integer)modelcanUseWithPlan); } else { contentValues.putNull("canUseWithPlan"); }
        Object modelisSuper = FlowManager.getTypeConverterForClass(Boolean.class).getDBValue(model.isSuper);
        if (modelisSuper != null) { contentValues.put("isSuper", (Integer)modelisSuper); } else { contentValues.putNull("isSuper"); }
        Object modellastUsed = FlowManager.getTypeConverterForClass(Date.class).getDBValue(model.lastUsed);
        if (modellastUsed != null) { contentValues.put("lastUsed", (Long)modellastUsed); } else { contentValues.putNull("lastUsed"); }
    }

    @Override
    public void bindToInsertValues(ContentValues contentValues, Server model) {
        if (model.country != null) { contentValues.put("country", model.country); } else { contentValues.putNull("country"); }
        if (model.city != null) { contentValues.put("city", model.city); } else { contentValues.putNull("city"); }
        if (model.serverid != null) { contentValues.put("serverid", model.serverid); } else { contentValues.putNull("serverid"); }
        if (model.servername != null) { contentValues.put("servername", model.servername); } else { contentValues.putNull("servername"); }
        if (model.status != null) { contentValues.put("status", model.status); } else { contentValues.putNull("status"); }
        if (model.region != null) { contentValues.put("region", model.region); } else { contentValues.putNull("region"); }
        Object modelfavourite = FlowManager.getTypeConverterForClass(Boolean.class).getDBValue(model.favourite);
        if (modelfavourite != null) { contentValues.put("favourite", (Integer)modelfavourite); } else { contentValues.putNull("favourite"); }
        Object modeldeletedOnRemote = FlowManager.getTypeConverterForClass(Boolean.class).getDBValue(model.deletedOnRemote);
        if (modeldeletedOnRemote != null) { contentValues.put("deletedOnRemote", (Integer)modeldeletedOnRemote); } else { contentValues.putNull("deletedOnRemote"); }
        Object modelcanUseWithPlan = FlowManager.getTypeConverterForClass(Boolean.class).getDBValue(model.canUseWithPlan);
        if (modelcanUseWithPlan != null) { contentValues.put("canUseWithPlan", (Integer)modelcanUseWithPlan); } else { contentValues.putNull("canUseWithPlan"); }
        Object modelisSuper = FlowManager.getTypeConverterForClass(Boolean.class).getDBValue(model.isSuper);
        if (modelisSuper != null) { contentValues.put("isSuper", (Integer)modelisSuper); } else { contentValues.putNull("isSuper"); }
        Object modellastUsed = FlowManager.getTypeConverterForClass(Date.class).getDBValue(model.lastUsed);
        if (modellastUsed != null) { contentValues.put("lastUsed", (Long)modellastUsed); } else { contentValues.putNull("lastUsed"); }
    }

    @Override
    public boolean exists(Server model) {
        return new Select().from(Server.class).where(getPrimaryModelWhere(model)).hasData();
    }

    @Override
    public void loadFromCursor(Cursor cursor, Server model) {
        int indexcountry = cursor.getColumnIndex("country");
        if (indexcountry != -1 ) { if (cursor.isNull(indexcountry)) { model.country = null; } else { model.country = cursor.getString(indexcountry); } }
        int indexcity = cursor.getColumnIndex("city");
        if (indexcity != -1 ) { if (cursor.isNull(indexcity)) { model.city = null; } else { model.city = cursor.getString(indexcity); } }
        int indexserverid = cursor.getColumnIndex("serverid");
        if (indexserverid != -1 ) { if (cursor.isNull(indexserverid)) { model.serverid = null; } else { model.serverid = cursor.getString(indexserverid); } }
        int indexservername = cursor.getColumnIndex("servername");
        if (indexservername != -1 ) { if (cursor.isNull(indexservername)) { model.servername = null; } else { model.servername = cursor.getString(indexservername); } }
        int indexstatus = cursor.getColumnIndex("status");
        if (indexstatus != -1 ) { if (cursor.isNull(indexstatus)) { model.status = null; } else { model.status = cursor.getString(indexstatus); } }
        int indexregion = cursor.getColumnIndex("region");
        if (indexregion != -1 ) { if (cursor.isNull(indexregion)) { model.region = null; } else { model.region = cursor.getString(indexregion); } }
        int indexfavourite = cursor.getColumnIndex("favourite");
        // The boolean fields are primitive in Server and cannot hold null, so these columns have
        // no null branch. The INTEGER from getInt is turned back into a Boolean by the converter
        // and unboxed on assignment.
        if (indexfavourite != -1 ) {  model.favourite = (Boolean) FlowManager.getTypeConverterForClass(Boolean.class).getModelValue(cursor.getInt(indexfavourite)); }
        int indexdeletedOnRemote = cursor.getColumnIndex("deletedOnRemote");
        if (indexdeletedOnRemote != -1 ) {  model.deletedOnRemote = (Boolean) FlowManager.getTypeConverterForClass(Boolean.class).getModelValue(cursor.getInt(indexdeletedOnRemote)); }
        int indexcanUseWithPlan = cursor.getColumnIndex("canUseWithPlan");
        if (indexcanUseWithPlan != -1 ) {  model.canUseWithPlan = (Boolean) FlowManager.getTypeConverterForClass(Boolean.class).getModelValue(cursor.getInt(indexcanUseWithPlan)); }
        int indexisSuper = cursor.getColumnIndex("isSuper");
        if (indexisSuper != -1 ) {  model.isSuper = (Boolean) FlowManager.getTypeConverterForClass(Boolean.class).getModelValue(cursor.getInt(indexisSuper)); }
        int indexlastUsed = cursor.getColumnIndex("lastUsed");
        // Checked for NULL before reading, so an empty `lastUsed` column yields a null Date
        // instead of being passed to the converter as a number.
        if (indexlastUsed != -1 ) {  if (cursor.isNull(indexlastUsed)) { model.lastUsed = null; } else { model.lastUsed = (Date) FlowManager.getTypeConverterForClass(Date.class).getModelValue(cursor.getLong(indexlastUsed)); } }
    }

    @Override
    public ConditionQueryBuilder<Server> getPrimaryModelWhere(Server model) {
        return new ConditionQueryBuilder<Server>(Server.class,
        Condition.column(Server$Table.SERVERID).is(model.serverid));
    }

    @Override
    public ConditionQueryBuilder<Server> createPrimaryModelWhere() {
        return new ConditionQueryBuilder<Server>(Server.class,
        Condition.column(Server$Table.SERVERID).is("?"));
    }

    @Override
    public String getCreationQuery() { return "CREATE TABLE IF NOT EXISTS `Server`(`country` TEXT, `city` TEXT, `serverid` TEXT, `servername` TEXT, `status` TEXT, `region` TEXT, `favourite` INTEGER, `deletedOnRemote` INTEGER, `canUseWithPlan` INTEGER, `isSuper` INTEGER, `lastUsed` INTEGER, PRIMARY KEY(`serverid`));"; }

    @Override
    public final Server newInstance() { return new Server(); }

}
