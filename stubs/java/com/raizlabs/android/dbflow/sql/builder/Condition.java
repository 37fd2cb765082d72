// Stand-in for DBFlow 2.x (not served by any registry here): one column condition, "=" or IN,
// whose values are passed as bound parameters.
package com.raizlabs.android.dbflow.sql.builder;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.converter.TypeConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Condition {

    private final String mColumnName;

    private String mOperation;

    private final List<Object> mValues = new ArrayList<>();

    public static Condition column(String columnName) {
        return new Condition(columnName);
    }

    private Condition(String columnName) {
        mColumnName = columnName;
    }

    public String columnName() {
        return mColumnName;
    }

    public Condition is(Object value) {
        mOperation = "=";
        mValues.clear();
        mValues.add(value);
        return this;
    }

    /**
     * rest may be null when there is only one value.
     */
    public Condition in(Object first, Object... rest) {
        mOperation = "IN";
        mValues.clear();
        mValues.add(first);
        if (rest != null) {
            Collections.addAll(mValues, rest);
        }
        return this;
    }

    void appendQuery(StringBuilder query) {
        query.append('`').append(mColumnName).append("` ").append(mOperation);
        if ("IN".equals(mOperation)) {
            query.append(" (");
            for (int i = 0; i < mValues.size(); i++) {
                query.append(i == 0 ? "?" : ", ?");
            }
            query.append(')');
        } else {
            query.append(" ?");
        }
    }

    /**
     * Values go through the type converter of their class, so a Boolean becomes "1" or "0" and a
     * Date its milliseconds, as they are stored.
     */
    @SuppressWarnings("unchecked")
    void appendArgs(List<String> args) {
        for (Object value : mValues) {
            TypeConverter converter = value != null ? FlowManager.getTypeConverterForClass(value.getClass()) : null;
            if (converter != null) {
                value = converter.getDBValue(value);
            }
            args.add(String.valueOf(value));
        }
    }
}
