/*
 * Builds the base JSON sent with each register request. It combines package data of the host app,
 * fixed SDK markers, Build fields and ids held by OneIdManager with three derived strings:
 * manifest app ids, versions of companion SDKs found by reflection, and the push client id. The
 * three helpers return an empty or partial string on failure. Only the package lookup and JSON
 * errors propagate to the caller.
 */
package com.getui.oneid.register;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.getui.gtc.base.GtcProvider;
import com.getui.gtc.base.util.CommonUtil;
import com.getui.oneid.core.OneIdManager;
import com.getui.oneid.util.OneIdLog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegisterPayload {
    public static JSONObject buildPayload() throws PackageManager.NameNotFoundException, JSONException {
        JSONObject result = new JSONObject();

        // 应用信息
        PackageInfo pi = CommonUtil.getPackageInfoForSelf(OneIdManager.getAppContext());
        // A fresh UUID without dashes, giving 32 hex characters, so each payload gets its own
        // requestId.
        result.put("requestId", UUID.randomUUID().toString().replace("-", ""));
        result.put("action", "live");
        result.put("os", "android");
        result.put("appVersionCode", pi.versionCode);
        result.put("appVersionName", pi.versionName);
        result.put("sdkVersionName", "ONEID-1.0.7.0");
        result.put("zxVersionName", OneIdManager.reserved);
        result.put("systemVersion", Build.VERSION.RELEASE);
        result.put("systemRelease", Build.VERSION.SDK_INT);
        result.put("packageName", pi.packageName);
        result.put("model", Build.MODEL);
        result.put("brand", Build.BRAND);
        result.put("manufacture", Build.MANUFACTURER);
        result.put("appId", OneIdManager.appId);
        result.put("gtcId", OneIdManager.gtcId);
        result.put("appIds", getAppIds());
        result.put("embeds", getEmbeds());
        result.put("appType", "app");
        // Always sent as an empty string.
        result.put("channelId", "");
        result.put("gtsdkCid", getGtsdkCid());
        return result;
    }

    /**
     * Appends "key:value," only for non-empty string values. Bundle.getString yields null for
     * non-string entries such as integer meta-data, so those are skipped.
     */
    private static void appendMetaValue(Bundle bundle, StringBuilder builder, String key) {
        String value = bundle.getString(key);
        if (TextUtils.isEmpty(value)) return;
        builder.append(key).append(":").append(value).append(",");
    }

    /**
     * Joins the matching manifest meta-data entries in the fixed order of the calls below and
     * drops the final comma. Example: GETUI_APPID=a and PUSH_APPID=b give
     * "GETUI_APPID:a,PUSH_APPID:b". No meta-data or any error gives "".
     */
    private static String getAppIds() {
        try {
            StringBuilder builder = new StringBuilder();
            Context context = GtcProvider.context();
            ApplicationInfo ai = CommonUtil.getAppInfoForSelf(context);
            Bundle bundle = ai.metaData;
            if (bundle == null) return "";
            appendMetaValue(bundle, builder, "GETUI_APPID");
            appendMetaValue(bundle, builder, "GETUI_APP_ID");
            appendMetaValue(bundle, builder, "PUSH_APPID");
            appendMetaValue(bundle, builder, "GI_APPID");
            appendMetaValue(bundle, builder, "GI_APP_ID");
            appendMetaValue(bundle, builder, "GS_APPID");
            appendMetaValue(bundle, builder, "GS_APP_ID");
            appendMetaValue(bundle, builder, "GY_APPID");
            appendMetaValue(bundle, builder, "GY_APP_ID");
            appendMetaValue(bundle, builder, "com.sdk.plus.appid");
            String result = builder.toString();
            if (result.endsWith(",")) {
                result = result.substring(0, result.length() - 1);
            }
            return result;
        } catch (Throwable e) {
            OneIdLog.LogHolder.getInstance().logger.e(e);
            return "";
        }
    }

    /**
     * Starts with the two fixed entries and appends ",version" for each listed class that can be
     * loaded. Index 0 is called with a Context and prefixed with "GT-". Non-static methods are
     * called on the result of getInstance(). Example: if only the first class exists and returns
     * "X", the result ends in ",GT-X". Absent classes are skipped silently; other failures,
     * including a non-String result, are logged and skipped.
     */
    private static String getEmbeds() {
        StringBuilder builder = new StringBuilder();
        builder.append("ONEID-1.0.7.0,");
        builder.append("GTC-3.2.16.0");
        String[][] classes = new String[][]{
                new String[]{"com.igexin.sdk.PushManager", "getVersion"},
                new String[]{"com.getui.gis.sdk.GInsightManager", "version"},
                new String[]{"com.getui.gs.sdk.GsManager", "getVersion"},
                new String[]{"com.g.gysdk.GYManager", "getVersion"},
                new String[]{"com.getui.ctid.CTIDManager", "getVersion"},
                new String[]{"com.getui.iop.IopManager", "getVersion"},
                new String[]{"com.sdk.plus.WusManager", "getVersion"},
        };
        for (int i = 0; i < classes.length; i++) {
            try {
                Class<?> aClass = Class.forName(classes[i][0]);
                Method method;
                if (i == 0) {
                    method = aClass.getDeclaredMethod(classes[i][1], Context.class);
                } else {
                    method = aClass.getDeclaredMethod(classes[i][1]);
                }
                method.setAccessible(true);
                Object target = null;
                if (!Modifier.isStatic(method.getModifiers())) {
                    Method getInstance = aClass.getDeclaredMethod("getInstance");
                    getInstance.setAccessible(true);
                    target = getInstance.invoke(null);
                }
                String version;
                if (i == 0) {
                    version = "GT-" + method.invoke(target, OneIdManager.getAppContext());
                } else {
                    version = (String) method.invoke(target);
                }
                builder.append(",").append(version);
            } catch (Throwable e) {
                if (!(e instanceof ClassNotFoundException)) {
                    OneIdLog.warn("embeds", e);
                }
            }
        }
        return builder.toString();
    }

    /**
     * Calls getInstance() and then getClientid(Context) on the result. A missing class, any
     * reflection failure or a null id gives "".
     */
    private static String getGtsdkCid() {
        try {
            Class<?> aClass = Class.forName("com.igexin.sdk.PushManager");
            Method getCid = aClass.getDeclaredMethod("getClientid", Context.class);
            Method getInstance = aClass.getDeclaredMethod("getInstance");
            Object instance = getInstance.invoke(null);
            Object cid = getCid.invoke(instance, OneIdManager.getAppContext());
            return cid == null ? "" : (String) cid;
        } catch (Throwable e) {
            return "";
        }
    }
}
