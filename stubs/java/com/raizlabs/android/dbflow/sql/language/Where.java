// Stand-in for DBFlow 2.x (not served by any registry here): a query with its conditions, run
// with the values as bound parameters.
package com.raizlabs.android.dbflow.sql.language;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.ArrayList;
import java.util.List;

public class Where<T> {

    private final From<T> mFrom;

    private final ConditionQueryBuilder<T> mConditions;

    private String mOrderBy;

    Where(From<T> from, ConditionQueryBuilder<T> conditions) {
        mFrom = from;
        mConditions = conditions;
    }

    public Where<T> and(Condition condition) {
        mConditions.putCondition(condition);
        return this;
    }

    /**
     * orderBy is written into the query as given (a column name, optionally with ASC or DESC).
     */
    public Where<T> orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    private String getQuery() {
        StringBuilder query = new StringBuilder(mFrom.mStatement)
                .append(" FROM `").append(FlowManager.getTableName(mFrom.mTable)).append('`');
        String conditions = mConditions.getQuery();
        if (conditions.length() > 0) {
            query.append(" WHERE ").append(conditions);
        }
        if (mOrderBy != null) {
            query.append(" ORDER BY ").append(mOrderBy);
        }
        return query.toString();
    }

    private SQLiteDatabase getDatabase() {
        return FlowManager.getDatabaseForTable(mFrom.mTable).getWritableDatabase();
    }

    private Cursor query() {
        // The condition values are bound as parameters here, whereas DBFlow 2.x writes them,
        // escaped, into the SQL text itself.
        return getDatabase().rawQuery(getQuery(), mConditions.getArgs());
    }

    public List<T> queryList() {
        ModelAdapter<T> adapter = FlowManager.getModelAdapter(mFrom.mTable);
        List<T> models = new ArrayList<>();
        Cursor cursor = query();
        try {
            while (cursor.moveToNext()) {
                T model = adapter.newInstance();
                adapter.loadFromCursor(cursor, model);
                models.add(model);
            }
        } finally {
            cursor.close();
        }
        return models;
    }

    /**
     * The first row, or null when there is none.
     */
    public T querySingle() {
        ModelAdapter<T> adapter = FlowManager.getModelAdapter(mFrom.mTable);
        Cursor cursor = query();
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            T model = adapter.newInstance();
            adapter.loadFromCursor(cursor, model);
            return model;
        } finally {
            cursor.close();
        }
    }

    public boolean hasData() {
        Cursor cursor = query();
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Runs a statement that returns no rows, such as a DELETE.
     */
    public void queryClose() {
        getDatabase().execSQL(getQuery(), mConditions.getArgs());
    }
}
