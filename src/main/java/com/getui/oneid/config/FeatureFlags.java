/*
 * Holds process-wide registration settings as mutable static fields with built-in defaults, and
 * overwrites them from remote config. fetch() fills a request with the config server, app id,
 * device id and a listener, loads the config synchronously and passes it to parseConfig. The
 * listener may parse again on success, or switch servers and call fetch() again after an IO-caused
 * failure. parseConfig checks each key on its own, so one bad value leaves only that field
 * unchanged. getCrossDayDelay turns the second-based range into milliseconds.
 */
package com.getui.oneid.config;

import android.text.TextUtils;
import android.util.Pair;

import com.getui.gtc.server.ServerManager;
import com.getui.oneid.core.OneIdManager;
import com.getui.oneid.util.OneIdLog;

import java.io.IOException;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * OneID 业务功能配置类
 */
public final class FeatureFlags {

    // 一天内设备注册的最大允许次数，默认 3 次
    public static int regCount = 3;
    // 注册的间隔时间，单位为 毫秒，默认 1 小时
    public static long regIntervalMs = TimeUnit.HOURS.toMillis(1);
    // 注册时的 wifi 开关，默认开启
    public static boolean wifiEnabled = true;
    // 设备注册请求是否加密，默认加密
    public static boolean regEncryptEnabled = true;
    // 位置查询请求是否加密，默认加密
    public static boolean queryLbsEncryptEnabled = true;
    // 跨天时随机延时的时间段，单位为 秒，默认 0-20分钟
    private static Pair<Long, Long> dayBoundary = new Pair<>(0L, 20 * 60L);

    /*
     * =================================================================================== *
     *                              云端配置 OneIdSDK 动态配置参数
     * =================================================================================== *
     */

    /**
     * 获取 OneIdSDK 云端配置参数
     */
    public static void fetch() {
        // The server is captured once so the listener confirms or switches exactly this address,
        // even if the current one has changed since.
        final String server = ServerManager.getServer("oneid.cs");
        ConfigRequest.Builder builder = new ConfigRequest.Builder();
        builder.builder.b("ONEID");
        builder.builder.a(String.format("%s/api.php?format=json&t=1", server));
        builder.builder.c(OneIdManager.appId);
        builder.builder.d(OneIdManager.gtcId);
        builder.builder.f("ONEID-1.0.7.0");
        // 12 * 60 * 60 * 1000 is 43,200,000, which is twelve hours in milliseconds.
        builder.builder.g(12 * 60 * 60 * 1000);
        ConfigCallback callback = new ConfigCallback() {
            @Override
            public void onSuccess(Map<String, String> config) {
                // A successful response marks this server as confirmed for the oneid.cs key.
                ServerManager.confirmServer("oneid.cs", server);
                OneIdLog.LogHolder.getInstance().logger.d("sdkConfig update success : " + config);
                parseConfig(config);
            }

            @Override
            public void onError(String error) {
                OneIdLog.LogHolder.getInstance().logger.w("oneid config onError: " + error);
            }

            @Override
            public void onNetFailed(Exception e) {
                OneIdLog.LogHolder.getInstance().logger.w("oneid config onNetFailed: " + e);
                // 网络异常时切换服务器后重试
                if (e.getCause() instanceof IOException) {
                    // Retries only while switchServer returns true. Each retry is a full new fetch
                    // with its own listener.
                    if (ServerManager.switchServer("oneid.cs", server)) {
                        OneIdLog.LogHolder.getInstance().logger.w("oneid config failed with server: " + server +
                                ", try again with: " + ServerManager.getServer("oneid.cs"));
                        fetch();
                    }
                }
            }
        };
        builder.builder.h(callback.listener);
        ConfigRequest request = builder.build();
        // 获取配置结果并解析
        Map<String, String> config = com.getui.gtc.dyc.b.a.a(OneIdManager.getAppContext(), request.request);
        parseConfig(config);
    }

    /**
     * 解析云端返回的 OneIdSDK 动态参数
     *
     * @param config 云端返回的配置集合
     */
    private static void parseConfig(Map<String, String> config) {
        // A null or empty map changes nothing, and every flag keeps its current value.
        if (config == null || config.size() == 0) {
            OneIdLog.LogHolder.getInstance().logger.w("config is empty");
        } else {
            OneIdLog.LogHolder.getInstance().logger.d("parseSdkConfig: " + config);
            String v;
            // 注册间隔时间
            if (!TextUtils.isEmpty(v = config.get("sdk.one.reg.interval"))) {
                try {
                    long t = Long.parseLong(v);
                    // The remote value is in seconds, so "7200" becomes 7,200,000 ms. Zero,
                    // negative or non-numeric values keep the previous interval.
                    if (t > 0) regIntervalMs = t * 1000;
                } catch (Throwable ignored) {
                }
            }
            // wifi 开关
            if (!TextUtils.isEmpty(v = config.get("sdk.one.reg.wifi.enable"))) {
                try {
                    // Boolean.parseBoolean does not throw. Only "true" in any letter case gives
                    // true, and other text such as "1" turns the switch off.
                    wifiEnabled = Boolean.parseBoolean(v);
                } catch (Throwable ignored) {
                }
            }
            // 一天内的最大注册次数
            if (!TextUtils.isEmpty(v = config.get("sdk.one.reg.count"))) {
                try {
                    int t = Integer.parseInt(v);
                    // Zero, negative or unparsable counts are ignored.
                    if (t > 0) regCount = t;
                } catch (Throwable ignored) {
                }
            }
            // 注册数据是否加密
            if (!TextUtils.isEmpty(v = config.get("sdk.one.reg.encrypt.enable"))) {
                try {
                    regEncryptEnabled = Boolean.parseBoolean(v);
                } catch (Throwable ignored) {
                }
            }
            // 位置查询是否加密
            if (!TextUtils.isEmpty(v = config.get("sdk.one.querylbs.encrypt.enable"))) {
                try {
                    queryLbsEncryptEnabled = Boolean.parseBoolean(v);
                } catch (Throwable ignored) {
                }
            }
            // 跨天请求时，随机发起延时的时间段
            if (!TextUtils.isEmpty(v = config.get("sdk.one.reg.day.boundary"))) {
                try {
                    // Expects "first,second" in seconds, such as "60,1200". A value without a
                    // comma fails at boundary[1], and the old range stays.
                    String[] boundary = v.split(",");
                    long fir = Long.parseLong(boundary[0]);
                    long sec = Long.parseLong(boundary[1]);
                    // 只有第二个值大于第一个值时才设置
                    if (sec > fir) dayBoundary = new Pair<>(fir, sec);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * 获取跨天注册的延迟时间
     *
     * @return 延迟时间
     */
    public static long getCrossDayDelay() {
        try {
            // 随机获取一个时间，注册时就延时时间
            long delay = (long) (Math.random() * (dayBoundary.second - dayBoundary.first)) * 1000;
            OneIdLog.LogHolder.getInstance().logger.d("crossed day random time: " + delay);
            // 减去当天已经过去的毫秒数
            Calendar calendar = Calendar.getInstance(), day = (Calendar) calendar.clone();
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.MILLISECOND, 0);
            day.set(Calendar.SECOND, 0);
            // Subtracts the time already elapsed today. At 00:05 (300,000 ms), a random 600,000 ms
            // leaves 300,000 ms. From 00:20 on, with the default range, the result is always
            // negative.
            delay -= calendar.getTimeInMillis() - day.getTimeInMillis();
            // Negative results become 0, meaning no delay, and any exception also returns 0.
            return delay > 0 ? delay : 0;
        } catch (Throwable t) {
            OneIdLog.LogHolder.getInstance().logger.w(t);
        }
        return 0;
    }
}
