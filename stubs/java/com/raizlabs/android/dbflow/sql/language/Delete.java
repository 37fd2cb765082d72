// Stand-in for DBFlow 2.x (not served by any registry here): starts a DELETE query.
package com.raizlabs.android.dbflow.sql.language;

public class Delete {

    public <T> From<T> from(Class<T> table) {
        return new From<>("DELETE", table);
    }
}
