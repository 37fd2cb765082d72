// Stand-in for DBFlow 2.x (not served by any registry here): conditions joined with AND, as a
// WHERE clause with "?" placeholders and its arguments.
package com.raizlabs.android.dbflow.sql.builder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConditionQueryBuilder<T> {

    private final List<Condition> mConditions = new ArrayList<>();

    public ConditionQueryBuilder(Class<T> table, Condition... conditions) {
        mConditions.addAll(Arrays.asList(conditions));
    }

    public ConditionQueryBuilder<T> putCondition(Condition condition) {
        mConditions.add(condition);
        return this;
    }

    public List<Condition> getConditions() {
        return mConditions;
    }

    /**
     * Empty when there are no conditions.
     */
    public String getQuery() {
        StringBuilder query = new StringBuilder();
        for (Condition condition : mConditions) {
            if (query.length() > 0) {
                query.append(" AND ");
            }
            condition.appendQuery(query);
        }
        return query.toString();
    }

    public String[] getArgs() {
        List<String> args = new ArrayList<>();
        for (Condition condition : mConditions) {
            condition.appendArgs(args);
        }
        return args.toArray(new String[args.size()]);
    }
}
