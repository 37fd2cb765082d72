// Stand-in for DBFlow 2.x (not served by any registry here): opens the databases that
// GeneratedDatabaseHolder registers and hands out their adapters and type converters.
package com.raizlabs.android.dbflow.config;

import android.content.Context;

import com.raizlabs.android.dbflow.converter.BooleanConverter;
import com.raizlabs.android.dbflow.converter.DateConverter;
import com.raizlabs.android.dbflow.converter.TypeConverter;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FlowManager {

    private static final Map<Class<?>, TypeConverter> TYPE_CONVERTERS = new HashMap<>();

    static {
        TYPE_CONVERTERS.put(Boolean.class, new BooleanConverter());
        TYPE_CONVERTERS.put(Date.class, new DateConverter());
    }

    private static Context sContext;

    private static DatabaseHolder sDatabaseHolder;

    /**
     * Registers the generated databases and creates or opens each one.
     */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
        sDatabaseHolder = new GeneratedDatabaseHolder();
        for (BaseDatabaseDefinition database : sDatabaseHolder.databaseForTable.values()) {
            database.getWritableDatabase();
        }
    }

    static Context getContext() {
        return sContext;
    }

    /**
     * Returns null for a class without a converter.
     */
    public static TypeConverter getTypeConverterForClass(Class<?> clazz) {
        return TYPE_CONVERTERS.get(clazz);
    }

    public static String getTableName(Class<?> table) {
        return getModelAdapter(table).getTableName();
    }

    public static BaseDatabaseDefinition getDatabaseForTable(Class<?> table) {
        return sDatabaseHolder.databaseForTable.get(table);
    }

    @SuppressWarnings("unchecked")
    public static <T> ModelAdapter<T> getModelAdapter(Class<T> table) {
        return (ModelAdapter<T>) getDatabaseForTable(table).modelAdapters.get(table);
    }
}
