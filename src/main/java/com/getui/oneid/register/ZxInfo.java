/*
 * Holds a JSON snapshot with its creation time and a caller-given cost time.
 */
package com.getui.oneid.register;

import java.util.Objects;

import org.json.JSONObject;

public final class ZxInfo {
    public final JSONObject zxData;
    public final long createTime;
    public final long costTime;

    public ZxInfo(JSONObject zxData, long costTime) {
        this.zxData = zxData;
        this.createTime = System.currentTimeMillis();
        this.costTime = costTime;
    }

    /**
     * Compares serialized JSON text, so the same entries in a different key order count as a
     * change.
     */
    public final boolean isChangedFrom(ZxInfo oldZxInfo) {
        if (this == oldZxInfo) return false;
        if (oldZxInfo == null) return true;
        return !Objects.equals(toString(), oldZxInfo.toString());
    }

    @Override
    public final String toString() {
        return zxData.toString();
    }
}
