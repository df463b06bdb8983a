/*
 * Builds the JSON head that goes with each registration. It holds a random request id, fixed
 * action and OS tags, app and system details from PackageInfo and Build, and ids from
 * OneIdManager. It also adds two summary strings: getAppIds joins selected manifest meta-data
 * entries, and getEmbeds probes other SDK classes by reflection for their version strings. A
 * missing meta-data entry or class only shortens those strings and does not make buildPayload
 * fail.
 */
package com.getui.oneid.register;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.getui.gtc.base.GtcProvider;
import com.getui.gtc.base.util.CommonUtil;
import com.getui.oneid.util.OneIdLog;
import com.getui.oneid.core.OneIdManager;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: report payload
 */
public final class ReportPayload {

    public static JSONObject buildPayload() throws PackageManager.NameNotFoundException, JSONException {
        JSONObject head = new JSONObject();
        PackageInfo info = CommonUtil.getPackageInfoForSelf(OneIdManager.getAppContext());

        // A UUID with its four dashes removed leaves 32 hex characters, giving each payload a new
        // id.
        head.put("requestId", UUID.randomUUID().toString().replace("-", ""));
        head.put("action", "live");
        head.put("os", "android");
        head.put("appVersionCode", info.versionCode);
        head.put("appVersionName", info.versionName);
        head.put("sdkVersionName", "ONEID-1.0.0.0");
        head.put("zxVersionName", OneIdManager.reserved);
        head.put("systemVersion", Build.VERSION.RELEASE);
        head.put("systemRelease", Build.VERSION.SDK_INT);
        head.put("packageName", info.packageName);
        head.put("model", Build.MODEL);
        head.put("brand", Build.BRAND);
        head.put("manufacture", Build.MANUFACTURER);
        head.put("appId", OneIdManager.appId);
        head.put("gtcId", OneIdManager.gtcId);
        head.put("appIds", getAppIds());
        // 组件信息
        head.put("embeds", getEmbeds());

        return head;
    }

    /**
     * 从meta-data汇总APPID
     */
    private static String getAppIds() {
        try {
            // 其他组件appid
            StringBuilder appIds = new StringBuilder();
            // Returns an empty string when the app has no meta-data, or on any error, which is
            // only logged.
            Bundle metaData = CommonUtil.getAppInfoForSelf(GtcProvider.context()).metaData;
            if (metaData == null) {
                return "";
            }
            appendMetaData(metaData, appIds, "GETUI_APPID");
            appendMetaData(metaData, appIds, "GETUI_APP_ID");
            appendMetaData(metaData, appIds, "PUSH_APPID");
            appendMetaData(metaData, appIds, "GI_APPID");
            appendMetaData(metaData, appIds, "GI_APP_ID");
            appendMetaData(metaData, appIds, "GS_APPID");
            appendMetaData(metaData, appIds, "GS_APP_ID");
            appendMetaData(metaData, appIds, "GY_APPID");
            appendMetaData(metaData, appIds, "GY_APP_ID");
            appendMetaData(metaData, appIds, "com.sdk.plus.appid");
            // Each match was appended as key:value with a trailing comma, so
            // GETUI_APPID:a1,PUSH_APPID:b2, loses its last comma.
            String openAppIds = appIds.toString();
            if (openAppIds.endsWith(",")) {
                openAppIds = openAppIds.substring(0, openAppIds.length() - 1);
            }
            return openAppIds;
        } catch(Throwable e) {
            OneIdLog.LogHolder.getInstance().logger.e(e);
        }
        return "";
    }

    /**
     * Keys that are missing or not stored as a string give null from Bundle.getString and are
     * skipped, as are empty values.
     */
    private static void appendMetaData(Bundle metaData, StringBuilder builder, String key) {
        String value = metaData.getString(key);
        if (!TextUtils.isEmpty(value)) {
            builder.append(key).append(":").append(value).append(",");
        }
    }

    /**
     * 汇总Embeds
     */
    private static String getEmbeds() {
        // The result starts with two fixed entries and gains ",version" for each listed class that
        // loads and returns a version.
        StringBuilder builder = new StringBuilder();
        String classes[][] =
        {
            {"com.igexin.sdk.PushManager", "getVersion"},
            {"com.getui.gis.sdk.GInsightManager", "version"},
            {"com.getui.gs.sdk.GsManager", "getVersion"},
            {"com.g.gysdk.GYManager", "getVersion"},
            {"com.getui.ctid.CTIDManager", "getVersion"},
            {"com.getui.iop.IopManager", "getVersion"},
            {"com.sdk.plus.WusManager", "getVersion"}
        };

        builder.append("ONEID-1.0.0.0,");
        builder.append("GTC-3.2.13.0");

        for (int i = 0; i < classes.length; ++i) {
            try {
                String version;
                Class clazz = Class.forName(classes[i][0]);
                Method method;
                // The first row is special-cased by index: its method takes a Context and its
                // result gets a GT- prefix. Reordering the table would move this handling to
                // another class.
                if (i == 0) method = clazz.getDeclaredMethod(classes[i][1], Context.class);
                else method = clazz.getDeclaredMethod(classes[i][1]);
                method.setAccessible(true);
                Object object = null;
                // For an instance method, the target object comes from a static getInstance on the
                // same class.
                if (!Modifier.isStatic(method.getModifiers())) {
                    Method instance = clazz.getDeclaredMethod("getInstance");
                    instance.setAccessible(true);
                    object = instance.invoke(null);
                }
                if (i == 0) version = "GT-" + method.invoke(object, OneIdManager.getAppContext());
                else version = (String) method.invoke(object);
                builder.append(",").append(version);
            } catch (Throwable e) {
                // An absent class means that component is not bundled and is skipped quietly.
                // Other failures, such as a missing method or a non-String result, are logged and
                // skipped.
                if (!(e instanceof ClassNotFoundException)) {
                    OneIdLog.warn("embeds", e);
                }
            }
        }

        return builder.toString();
    }
}
