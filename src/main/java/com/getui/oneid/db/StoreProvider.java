/*
 * Registers oneid.db, holding the OneIdStore table, with the shared DbManager. It exposes static
 * access to that table and to its cached value. init() attempts registration at most once per
 * process.
 */
package com.getui.oneid.db;

import com.getui.gtc.base.db.AbstractDb;
import com.getui.gtc.base.db.DbManager;
import com.getui.oneid.core.OneIdManager;
import com.getui.oneid.util.OneIdLog;

import java.util.concurrent.atomic.AtomicBoolean;

public class StoreProvider extends AbstractDb {

    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    public static void init() {
        try {
            // 保证只初始化一次
            if (!initialized.getAndSet(true)) {
                DbManager.init(OneIdManager.getAppContext(), StoreProvider.class, new Class[]{OneIdStore.class});
            }
        } catch (Throwable t) {
            OneIdLog.error("db create failed", t);
        }
    }

    @Override
    public String getDbName() {
        return "oneid.db";
    }

    @Override
    public int getVersion() {
        return 1;
    }

    /* @formatter:off
     * =================================================================================== *
     *                                  Tables                                             *
     * =================================================================================== *
     */
    public static OneIdStore getRecordTable() {
        return DbManager.getTable(StoreProvider.class, OneIdStore.class);
    }
    /* =================================================================================== */
    /* @formatter:on */

    public static String getSavedValue() {
        try {
            // Returns the decrypted row 2 text loaded by initCache, which is null if no such row
            // was loaded. Any exception returns an empty string.
            return StoreProvider.getRecordTable().value;
        } catch (Throwable t) {
            OneIdLog.error("old", t);
            return "";
        }
    }
}
