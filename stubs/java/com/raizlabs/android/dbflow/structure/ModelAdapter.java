// Stand-in for DBFlow 2.x (not served by any registry here): maps a model class to its table;
// the generated adapters supply the SQL and bindings, save() runs them.
package com.raizlabs.android.dbflow.structure;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;

public abstract class ModelAdapter<T> {

    public abstract Class<T> getModelClass();

    public abstract String getTableName();

    protected abstract String getInsertStatementQuery();

    public abstract void bindToStatement(SQLiteStatement sqLiteStatement, T model);

    public abstract void bindToContentValues(ContentValues contentValues, T model);

    public abstract void bindToInsertValues(ContentValues contentValues, T model);

    public abstract boolean exists(T model);

    public abstract void loadFromCursor(Cursor cursor, T model);

    public abstract ConditionQueryBuilder<T> getPrimaryModelWhere(T model);

    /**
     * The primary key columns with "?" as their values; byIds takes the columns from it.
     */
    public abstract ConditionQueryBuilder<T> createPrimaryModelWhere();

    public abstract String getCreationQuery();

    public abstract T newInstance();

    /**
     * Called with the new row id after an insert. Does nothing for a table without an
     * auto-increment column.
     */
    public void updateAutoIncrement(T model, long id) {
    }

    public long getAutoIncrementingId(T model) {
        return 0;
    }

    public String getAutoIncrementingColumnName() {
        return null;
    }

    /**
     * Updates the row when exists() is true, otherwise inserts it.
     */
    public void save(T model) {
        SQLiteDatabase db = FlowManager.getDatabaseForTable(getModelClass()).getWritableDatabase();
        if (exists(model)) {
            ContentValues contentValues = new ContentValues();
            bindToContentValues(contentValues, model);
            ConditionQueryBuilder<T> where = getPrimaryModelWhere(model);
            db.update(getTableName(), contentValues, where.getQuery(), where.getArgs());
        } else {
            SQLiteStatement statement = db.compileStatement(getInsertStatementQuery());
            try {
                bindToStatement(statement, model);
                updateAutoIncrement(model, statement.executeInsert());
            } finally {
                statement.close();
            }
        }
    }
}
