/*
 * Stand-in for the GTC base SDK (the maker's code, not fetched): opens an SQLite database, creates its
 * tables and loads each table's cache.
 */
package com.getui.gtc.base.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

public final class DbManager {

    private static final Map<Class<?>, Map<Class<?>, AbstractTable>> databases = new HashMap<>();

    public static synchronized void init(Context context, Class<? extends AbstractDb> dbClass, Class<?>[] tableClasses)
            throws Exception {
        AbstractDb db = dbClass.newInstance();
        final Map<Class<?>, AbstractTable> tables = new HashMap<>();
        for (Class<?> tableClass : tableClasses) {
            tables.put(tableClass, (AbstractTable) tableClass.newInstance());
        }
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, db.getDbName(), null, db.getVersion()) {
            @Override
            public void onCreate(SQLiteDatabase database) {
                for (AbstractTable table : tables.values()) {
                    database.execSQL(table.createSql());
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
                onCreate(database);
            }
        };
        for (AbstractTable table : tables.values()) {
            table.helper = helper;
            table.initCache();
        }
        databases.put(dbClass, tables);
    }

    public static synchronized <T extends AbstractTable> T getTable(Class<? extends AbstractDb> dbClass, Class<T> tableClass) {
        return tableClass.cast(databases.get(dbClass).get(tableClass));
    }
}
