/*
 * Maps QuickConnect objects to the QuickConnect SQLite table for DBFlow. Writes store the linked
 * server as its serverid in server_id, and reads turn that id back into a Server with a separate
 * query. The id column is an autoincrement primary key, so inserts bind only server_id, and the id
 * the database assigns is written back through updateAutoIncrement.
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

public final class QuickConnect$Adapter extends ModelAdapter<QuickConnect> {
@Override
public String getTableName(){
	return "QuickConnect";
}
@Override
public final Class<QuickConnect> getModelClass(){
	return QuickConnect.class;
}
@Override
protected final String getInsertStatementQuery(){
	return "INSERT INTO `QuickConnect` (`server_id`) VALUES (?)";
}
/**
 * Binds only server_id, at position 1; a missing server or serverid is stored as NULL.
 */
@Override
public final void bindToStatement(SQLiteStatement sqLiteStatement, QuickConnect model){
	if (model.server != null) {
		if (model.server.serverid != null) {
			sqLiteStatement.bindString(1, model.server.serverid);
		}
		else {
			sqLiteStatement.bindNull(1);
		}
	}
	else {
		sqLiteStatement.bindNull(1);
	}
}
/**
 * Unlike the insert binding, this includes id, so the row can be matched for updates.
 */
@Override
public final void bindToContentValues(ContentValues contentValues, QuickConnect model){
	contentValues.put("id", model.id);
	if (model.server != null) {
		if (model.server.serverid != null) {
			contentValues.put("server_id", model.server.serverid);
		}
		else {
			contentValues.putNull("server_id");
		}
	}
	else {
		contentValues.putNull("server_id");
	}
}
@Override
public final void bindToInsertValues(ContentValues contentValues, QuickConnect model){
	if (model.server != null) {
		if (model.server.serverid != null) {
			contentValues.put("server_id", model.server.serverid);
		}
		else {
			contentValues.putNull("server_id");
		}
	}
	else {
		contentValues.putNull("server_id");
	}
}
/**
 * An id of 0, the default before saving, means the row is treated as new.
 */
@Override
public final boolean exists(QuickConnect model){
	return model.id > 0;
}
/**
 * Each row with a non-null server_id runs one extra query for its Server, so loading n rows costs
 * n more queries. If that server row is gone, server stays null.
 */
@Override
public final void loadFromCursor(Cursor cursor, QuickConnect model){

	int index_id = cursor.getColumnIndex("id");
	if(index_id != -1) {
		model.id = cursor.getLong(index_id);
	}

	int index_server_id = cursor.getColumnIndex("server_id");
	if(index_server_id != -1 && !cursor.isNull(index_server_id)) {
		model.server = new Select().from(Server.class).where().and(Condition.column("serverid").is(cursor.getString(index_server_id))).querySingle();
	}
}
@Override
public final void updateAutoIncrement(QuickConnect model, long id){
	model.id = id;
}
@Override
public final long getAutoIncrementingId(QuickConnect model){
	return model.id;
}
@Override
public final String getAutoIncrementingColumnName(){
	return "id";
}
@Override
@SuppressWarnings("unchecked")
public final ConditionQueryBuilder<QuickConnect> getPrimaryModelWhere(QuickConnect model){
	return new ConditionQueryBuilder<QuickConnect>(QuickConnect.class, Condition.column("id").is(model.id));
}
/**
 * Uses a ? placeholder in place of a concrete id.
 */
@Override
@SuppressWarnings("unchecked")
public final ConditionQueryBuilder<QuickConnect> createPrimaryModelWhere(){
	return new ConditionQueryBuilder<QuickConnect>(QuickConnect.class, Condition.column("id").is("?"));
}
/**
 * The foreign key uses the Server table name from FlowManager and takes no action on update or
 * delete, so QuickConnect rows can outlive their server.
 */
@Override
public final String getCreationQuery(){
	return String.format("CREATE TABLE IF NOT EXISTS `QuickConnect`(`id` INTEGER PRIMARY KEY AUTOINCREMENT,  `server_id` TEXT, FOREIGN KEY(`server_id`) REFERENCES `%1s` (`serverid`) ON UPDATE NO ACTION ON DELETE NO ACTION );", FlowManager.getTableName(Server.class));
}
@Override
public final QuickConnect newInstance(){
	return new QuickConnect();
}
}
