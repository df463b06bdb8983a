/*
 * Stand-in for the GTC base SDK (the maker's code, not fetched): a table of a database that DbManager opens.
 */
package com.getui.gtc.base.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class AbstractTable {

    SQLiteOpenHelper helper;

    public abstract String getTableName();

    public abstract String createSql();

    /** Loads what the table holds into the subclass' fields. */
    protected abstract void initCache();

    protected SQLiteDatabase getReadableDatabase() {
        return helper.getReadableDatabase();
    }

    protected long replace(String nullColumnHack, ContentValues values) {
        return helper.getWritableDatabase().replace(getTableName(), nullColumnHack, values);
    }
}
