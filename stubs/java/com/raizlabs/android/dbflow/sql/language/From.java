// Stand-in for DBFlow 2.x (not served by any registry here): the table part of a query; the
// query methods run it without conditions.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;

import java.util.List;

public class From<T> {

    final String mStatement;

    final Class<T> mTable;

    From(String statement, Class<T> table) {
        mStatement = statement;
        mTable = table;
    }

    public Where<T> where(Condition... conditions) {
        return new Where<>(this, new ConditionQueryBuilder<>(mTable, conditions));
    }

    public Where<T> where(ConditionQueryBuilder<T> conditionQueryBuilder) {
        return new Where<>(this, conditionQueryBuilder);
    }

    /**
     * Matches the primary key columns, in the order of the adapter's createPrimaryModelWhere, to
     * ids.
     */
    public Where<T> byIds(Object... ids) {
        List<Condition> primary = FlowManager.getModelAdapter(mTable).createPrimaryModelWhere().getConditions();
        Where<T> where = where();
        for (int i = 0; i < ids.length; i++) {
            where.and(Condition.column(primary.get(i).columnName()).is(ids[i]));
        }
        return where;
    }

    public Where<T> orderBy(String orderBy) {
        return where().orderBy(orderBy);
    }

    public List<T> queryList() {
        return where().queryList();
    }

    public void queryClose() {
        where().queryClose();
    }
}
