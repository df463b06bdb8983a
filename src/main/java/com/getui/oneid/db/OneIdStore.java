/*
 * Keeps a small table whose rows are keyed by an integer in column a, and loads them into public
 * fields when the cache is built. Rows 1 and 2 hold encrypted, Base64-encoded text: row 1 is JSON
 * turned into a ZxInfo, and row 2 is a string. Row 3 holds a timestamp, and row 4 holds plain
 * extra text. save and saveTimestamp write rows by index through replace.
 */
package com.getui.oneid.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;

import com.getui.gtc.base.crypt.SecureCryptTools;
import com.getui.gtc.base.db.AbstractTable;
import com.getui.oneid.register.ZxInfo;
import com.getui.oneid.util.OneIdLog;

import org.json.JSONObject;

public class OneIdStore extends AbstractTable {

    /**
     * Stays -1 until a row 3 is read.
     */
    public long timestamp = -1;
    public ZxInfo config;
    public String value;
    public String extra;

    @Override
    public String getTableName() {
        return "r";
    }

    @Override
    public String createSql() {
        // Column a is the primary key, so replace overwrites the earlier row for the same index.
        // Column t records the write time in milliseconds.
        return "CREATE TABLE IF NOT EXISTS " + getTableName() + " (a TEXT PRIMARY KEY, b TEXT, t TEXT)";
    }

    @Override
    protected void initCache() {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase()
                    .query(
                            getTableName(),
                            new String[]{"a", "b"},
                            null, null, null, null, null
                    );
            if (cursor != null) {
                String v;
                byte[] b;
                String json;
                while (cursor.moveToNext()) {
                    // Column a is declared TEXT, and SQLite converts it for getInt. Rows with
                    // indexes other than 1 to 4 are skipped.
                    switch (cursor.getInt(0)) {
                        case 1:
                            try {
                                v = cursor.getString(1);
                                if (!TextUtils.isEmpty(v)) {
                                    // Base64 解码后解密
                                    b = Base64.decode(v, Base64.DEFAULT);
                                    json = new String(SecureCryptTools.getInstance().decrypt(b));
                                    config = new ZxInfo(new JSONObject(json), -1);
                                }
                            } catch (Throwable t) {
                                OneIdLog.LogHolder.getInstance().logger.e(t);
                            }
                            break;
                        case 2:
                            try {
                                v = cursor.getString(1);
                                if (!TextUtils.isEmpty(v)) {
                                    // Base64 解码后解密
                                    b = Base64.decode(v, Base64.DEFAULT);
                                    this.value = new String(SecureCryptTools.getInstance().decrypt(b));
                                }
                            } catch (Throwable t) {
                                OneIdLog.LogHolder.getInstance().logger.e(t);
                            }
                            break;
                        case 3:
                            // Written unencrypted by saveTimestamp and read back as a number.
                            timestamp = cursor.getLong(1);
                            break;
                        case 4:
                            extra = cursor.getString(1);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            OneIdLog.LogHolder.getInstance().logger.w(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public final boolean saveTimestamp(long time) {
        try {
            ContentValues values = new ContentValues();
            values.put("a", 3);
            values.put("b", time);
            values.put("t", System.currentTimeMillis());
            // Counts as saved when replace does not return -1. Exceptions are logged and reported
            // as false.
            return replace(null, values) != -1;
        } catch (Throwable t) {
            OneIdLog.LogHolder.getInstance().logger.e(t);
            return false;
        }
    }

    /**
     * Rows 1 and 2 must be written with enc true, because initCache decrypts them. With enc true,
     * a null value throws inside the try and returns false.
     */
    public final boolean save(int index, String value, boolean enc) {
        try {
            if (enc) {
                // 加密后进行 Base64 编码
                value = Base64.encodeToString(SecureCryptTools.getInstance().encrypt(value.getBytes()), Base64.DEFAULT);
            }
            ContentValues values = new ContentValues();
            values.put("a", index);
            values.put("b", value);
            values.put("t", System.currentTimeMillis());
            return replace(null, values) != -1;
        } catch (Throwable t) {
            OneIdLog.LogHolder.getInstance().logger.e(t);
            return false;
        }
    }
}
