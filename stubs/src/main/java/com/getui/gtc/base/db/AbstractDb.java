/*
 * Stand-in for the GTC base SDK (the maker's code, not fetched): a database that DbManager opens.
 */
package com.getui.gtc.base.db;

public abstract class AbstractDb {

    public abstract String getDbName();

    public abstract int getVersion();
}
