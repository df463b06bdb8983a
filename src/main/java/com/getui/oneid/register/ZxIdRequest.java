package com.getui.oneid.register;

import java.util.Objects;

import org.json.JSONObject;

/**
 * @Description: 注册请求
 */
public final class ZxIdRequest {

    /** 设备信息 */
    public final JSONObject json;

    /** 发生时间 */
    public final long createTime;

    /** 耗时 */
    public final long costTime;

    /**
     * 构造请求
     * @param json 设备信息
     * @param costTime 耗时
     */
    public ZxIdRequest(JSONObject json, long costTime) {
        this.json = json;
        this.createTime = System.currentTimeMillis();
        this.costTime = costTime;
    }

    /**
     * 是否发生了变化
     * @param request 请求
     * @return 请求是否发生了变化
     */
    public boolean isChanged(ZxIdRequest request) {
        if (this == request) {
            return false;
        }
        // 请求为空表示发生了变化
        if (request == null) {
            return true;
        }
        // Only the serialized device info is compared, so createTime and costTime never affect the
        // result.
        return !Objects.equals(this.toString(), request.toString());
    }

    @Override
    public String toString() {
        // json must not be null, or this and isChanged throw NullPointerException.
        return json.toString();
    }
}
