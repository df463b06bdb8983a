/*
 * Runs oneid registration on a single background HandlerThread. Callers queue either a ZxInfo or
 * an error JSON together with a callback; the handler posts it to the oneid server and reports the
 * returned data string through that callback. handleRegister compares the new ZxInfo with the
 * stored one and registers only when it changed, the configured interval passed or the calendar
 * day changed, then saves config, value and timestamp. Sending goes from registerOnNetwork
 * (network choice) to registerWithRetry (connect and timeout retries) to doRegister (server
 * switching). Inputs that failed with a non-server error are kept in static pending fields and
 * replayed by the retry messages.
 */
package com.getui.oneid.register;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.getui.gtc.base.GtcProvider;
import com.getui.gtc.base.http.GtHttpClient;
import com.getui.gtc.base.http.Interceptor;
import com.getui.gtc.base.http.LoggerInterceptor;
import com.getui.gtc.base.http.MediaType;
import com.getui.gtc.base.http.Request;
import com.getui.gtc.base.http.RequestBody;
import com.getui.gtc.base.http.Response;
import com.getui.gtc.base.http.crypt.PtRASCryptoInterceptor;
import com.getui.gtc.base.util.NetworkUtil;
import com.getui.gtc.server.ServerManager;
import com.getui.oneid.core.OneIdManager;
import com.getui.oneid.config.FeatureFlags;
import com.getui.oneid.db.OneIdStore;
import com.getui.oneid.db.StoreProvider;
import com.getui.oneid.util.OnceCallback;
import com.getui.oneid.util.NetworkHelper;
import com.getui.oneid.util.OneIdLog;
import com.getui.oneid.util.OneIdLog.LogHolder;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpClient {
    /**
     * Message codes dispatched in RegisterHandler.handleMessage. The two non-retry codes carry an
     * Object[] of {input, callback} as msg.obj, while the retry codes carry nothing and read the
     * pending fields instead.
     */
    private static final int MSG_REGISTER = 1;
    private static final int MSG_RETRY_REGISTER = 2;
    private static final int MSG_REGISTER_ZX_ERROR = 3;
    private static final int MSG_RETRY_REGISTER_ZX_ERROR = 4;

    /**
     * Record kinds passed to OneIdStore.save: RECORD_CONFIG stores the ZxInfo JSON text, and
     * RECORD_VALUE stores the id string returned by the server.
     */
    static final int RECORD_CONFIG = 1;
    static final int RECORD_VALUE = 2;

    private static final Handler handler;

    static {
        // Created in the static initializer, so the register thread starts the first time this
        // class is initialized and is shared by every caller.
        handler = new RegisterHandler();
    }

    /**
     * Exposes the register thread's looper so other code can run work on the same serialized
     * thread as registration.
     */
    public static Looper getLooper() {
        return handler.getLooper();
    }

    /**
     * Only enqueues the work. The callback is later completed or failed on the register thread,
     * not on the caller's thread.
     */
    public static void postRegister(ZxInfo zxInfo, OnceCallback<String> callback) {
        handler.obtainMessage(MSG_REGISTER, new Object[]{zxInfo, callback}).sendToTarget();
    }

    /**
     * Does nothing if no ZxInfo is pending when the message is handled.
     */
    public static void retryPendingZxInfo() {
        handler.sendEmptyMessage(MSG_RETRY_REGISTER);
    }

    public static void postZxError(JSONObject zxError, OnceCallback<String> callback) {
        handler.obtainMessage(MSG_REGISTER_ZX_ERROR, new Object[]{zxError, callback}).sendToTarget();
    }

    public static void retryPendingZxError() {
        handler.sendEmptyMessage(MSG_RETRY_REGISTER_ZX_ERROR);
    }

    /**
     * Last input whose send failed with something other than ServerException. They are set and
     * cleared by the handle methods and read by the retry messages. A ServerException clears
     * pendingZxError but leaves pendingZxInfo as it was.
     */
    private static ZxInfo pendingZxInfo = null;
    private static JSONObject pendingZxError = null;

    /**
     * Sends the error JSON as it is, without the common payload from RegisterPayload. On success
     * the returned string goes to the callback and nothing is stored locally.
     */
    static void handleZxError(JSONObject zxError, OnceCallback<String> callback) {
        // Retries pass null, so a shared empty callback lets the code below call complete or fail
        // without null checks.
        if (callback == null) callback = OneIdManager.EMPTY_CALLBACK;
        try {
            LogHolder.getInstance().logger.d("register zxError");
            String oneId = registerOnNetwork(zxError);
            pendingZxError = null;
            callback.complete(oneId);
        } catch (Throwable e) {
            OneIdLog.error("handleZXError", e);
            if (e instanceof ServerException) {
                pendingZxError = null;
            } else {
                pendingZxError = zxError;
            }
            callback.fail(e);
        }
    }

    /**
     * Decides whether a new registration is due, performs it, and persists the result; every
     * failure, including storage and JSON errors, ends in callback.fail.
     */
    static void handleRegister(ZxInfo zxInfo, OnceCallback<String> callback) {
        if (callback == null) callback = OneIdManager.EMPTY_CALLBACK;
        try {
            OneIdStore oneIdStore = StoreProvider.getRecordTable();
            LogHolder.getInstance().logger.d("new zxInfo: " + zxInfo);
            ZxInfo oldZxInfo = oneIdStore.config;
            LogHolder.getInstance().logger.d("old zxInfo: " + oldZxInfo);
            long registerTime = oneIdStore.timestamp;
            LogHolder.getInstance().logger.d("registerTime: " + registerTime);
            boolean zxInfoChanged = zxInfo.isChangedFrom(oldZxInfo);
            // When unchanged and a stored id exists, the callback is completed early with it, but
            // the flow continues. complete can therefore be reached again below with a fresh id,
            // or fail can follow if that re-register throws.
            if (!zxInfoChanged) {
                LogHolder.getInstance().logger.d("zxInfo not changed");
                String oneid = oneIdStore.value;
                if (!TextUtils.isEmpty(oneid)) {
                    LogHolder.getInstance().logger.d("return old oneid");
                    callback.complete(oneid);
                }
            }
            // Triggers are checked in order: info changed, more than regIntervalMs since the last
            // success, or a later calendar day. A registerTime of 0 makes the interval check true
            // for any positive interval.
            boolean canOneIdRegister = false;
            if (zxInfoChanged) {
                LogHolder.getInstance().logger.d("zxInfo changed");
                canOneIdRegister = true;
            } else if (System.currentTimeMillis() - registerTime > FeatureFlags.regIntervalMs) {
                LogHolder.getInstance().logger.d("zxInfo arrival time interval");
                canOneIdRegister = true;
            } else if (isDifferentDay(registerTime)) {
                LogHolder.getInstance().logger.d("zxInfo crossed day");
                canOneIdRegister = true;
            }
            if (canOneIdRegister) {
                JSONObject payload = RegisterPayload.buildPayload();
                payload.put("createTime", zxInfo.createTime);
                payload.put("zxCostTime", zxInfo.costTime);
                payload.put("zx", zxInfo.zxData);
                // zxOld carries the previous snapshot only when one exists and its JSON text
                // differs from the new one.
                if (oldZxInfo != null && oldZxInfo.isChangedFrom(zxInfo)) {
                    payload.put("zxOld", oldZxInfo.zxData);
                }
                String oneid;
                try {
                    oneid = registerOnNetwork(payload);
                    pendingZxInfo = null;
                } catch (Exception e) {
                    if (!(e instanceof ServerException)) {
                        pendingZxInfo = zxInfo;
                    }
                    throw e;
                }
                // The config is written only when it changed. In-memory fields are updated only
                // after save reports success, so they mirror what was stored.
                if (zxInfoChanged) {
                    LogHolder.getInstance().logger.d("save zxInfo to db");
                    if (oneIdStore.save(RECORD_CONFIG, zxInfo.toString(), true)) {
                        oneIdStore.config = zxInfo;
                    }
                }
                if (oneIdStore.save(RECORD_VALUE, oneid, true)) {
                    oneIdStore.value = oneid;
                }
                // Refreshed after every successful register, which resets both the interval and
                // the day-change checks.
                long now = System.currentTimeMillis();
                if (oneIdStore.saveTimestamp(now)) {
                    oneIdStore.timestamp = now;
                }
                callback.complete(oneid);
            } else {
                LogHolder.getInstance().logger.d("zxInfo not need register");
            }
        } catch (Throwable e) {
            OneIdLog.error("handleRegister", e);
            callback.fail(e);
        }
    }

    /**
     * On Lollipop and later, when mobile data is not the active network and NetworkHelper allows
     * switching, it requests a network and sends bound to it; the network callback is unregistered
     * in the finally block either way. If that bound attempt fails and wifiEnabled is set, it
     * falls through and tries again on the default network, so up to twice regCount attempts can
     * happen.
     */
    private static String registerOnNetwork(JSONObject data) throws Exception {
        boolean isMobileActive = NetworkHelper.isMobileActive(OneIdManager.getAppContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isMobileActive && NetworkHelper.canSwitchNetwork(OneIdManager.getAppContext())) {
            ConnectivityManager manager = NetworkHelper.getConnectivityManager(OneIdManager.getAppContext());
            long startTime = System.currentTimeMillis();
            Pair<Network, ConnectivityManager.NetworkCallback> pair = NetworkHelper.requestNetwork(manager);
            if (pair != null) {
                LogHolder.getInstance().logger.d("register switch network success, costTime: " + (System.currentTimeMillis() - startTime));
                try {
                    return registerWithRetry(data, pair.first, FeatureFlags.regCount);
                } catch (Exception e) {
                    if (!FeatureFlags.wifiEnabled) throw e;
                } finally {
                    manager.unregisterNetworkCallback(pair.second);
                }
            } else {
                LogHolder.getInstance().logger.w("register switch network failed, costTime: " + (System.currentTimeMillis() - startTime));
            }
        } else {
            LogHolder.getInstance().logger.d("register no need switch network, isMobileActive: " + isMobileActive);
        }
        // Reached when no switch was tried, the switch request returned null, or the bound send
        // failed with wifi allowed. It is an IllegalStateException, so callers keep the input as
        // pending.
        if (!isMobileActive && !FeatureFlags.wifiEnabled) {
            throw new IllegalStateException("register can not use wifi");
        }
        return registerWithRetry(data, null, FeatureFlags.regCount);
    }

    /**
     * True only when the current time falls in a later year, or a later day-of-year of the same
     * year, in the default time zone. Non-positive times and future times give false. For example,
     * registered at 23:50 on day 120 and now 00:10 on day 121 gives true even though only 20
     * minutes passed.
     */
    public static boolean isDifferentDay(long registerTime) {
        if (registerTime <= 0) return false;

        Calendar rc = Calendar.getInstance();
        rc.setTimeInMillis(registerTime);
        Calendar cc = Calendar.getInstance();
        cc.setTimeInMillis(System.currentTimeMillis());
        int registerYear = rc.get(Calendar.YEAR);
        int currentYear = cc.get(Calendar.YEAR);
        return currentYear > registerYear
                || (currentYear == registerYear && cc.get(Calendar.DAY_OF_YEAR) > rc.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * retry is the total number of attempts. Only ConnectException and SocketTimeoutException are
     * retried, and only while retry is above 1, so regCount 3 allows at most three calls to
     * doRegister. Zero or less still allows one.
     */
    private static String registerWithRetry(JSONObject data, Network network, int retry) throws Exception {
        while (true) {
            try {
                LogHolder.getInstance().logger.d("register count remain: " + retry);
                return doRegister(data, network);
            } catch (Throwable throwable) {
                LogHolder.getInstance().logger.w("registerAndRetry: " + throwable);
                if ((throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) && retry > 1) {
                    retry--;
                    continue;
                }
                throw throwable;
            }
        }
    }

    /**
     * Logs each call and then refuses to proceed without network by throwing
     * IllegalStateException, not IOException. If it reaches doRegister unchanged, it neither
     * switches server nor is retried.
     */
    public static final GtHttpClient httpClient = new GtHttpClient.Builder()
            .addInterceptor(new LoggerInterceptor(LogHolder.getInstance().logger))
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    if (NetworkUtil.isNetWorkAvailable(GtcProvider.context())) {
                        return chain.proceed(chain.request());
                    }
                    throw new IllegalStateException("network is not available");
                }
            })
            .build();

    /**
     * Each loop pass uses the current server for "oneid.as". It POSTs {"data": data} to
     * <server>/cum-udc/<appId>/oneid, encrypted when regEncryptEnabled is set, and expects an int
     * "code" and a string "msg". Code 0 returns the "data" object as text. IOExceptions and parse
     * failures move to the next server while switchServer allows; other errors propagate.
     */
    private static String doRegister(JSONObject data, Network network) throws Exception {
        while (true) {
            String oneidDomain = ServerManager.getServer("oneid.as");
            String result = null;
            boolean isParsingResult = false;
            try {
                // Written into the caller's JSON object, so each retry or server switch overwrites
                // reportTime and netType in place.
                data.put("reportTime", System.currentTimeMillis());
                // netType is 0 when bound to a requested network or mobile data is active,
                // otherwise 1.
                data.put("netType", (network != null || NetworkHelper.isMobileActive(OneIdManager.getAppContext())) ? 0 : 1);
                JSONObject toServer = new JSONObject();
                toServer.put("data", data);
                String jsonData = toServer.toString();
                Request req = new Request.Builder()
                        .url(String.format("%s/cum-udc/%s/oneid", oneidDomain, OneIdManager.appId))
                        .method("POST")
                        .network(network)
                        .body(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonData))
                        .cryptInterceptor(FeatureFlags.regEncryptEnabled ?
                                new PtRASCryptoInterceptor(OneIdManager.appKey, OneIdManager.publicKey)
                                : new NoCryptoInterceptor())
                        .tag("register oneid")
                        .build();
                result = httpClient.newCall(req).execute().body().string();
                LogHolder.getInstance().logger.d("register result: " + result);
                // 已收到响应，解析失败时允许切换服务器
                isParsingResult = true;
                JSONObject ret = new JSONObject(result);
                int code = ret.getInt("code");
                // Read only to require that "msg" exists: a missing "msg" throws a JSONException
                // while isParsingResult is still true.
                ret.getString("msg");
                isParsingResult = false;
                // Confirmed before the code is checked, so a server that answers with a non-zero
                // code is still confirmed as reachable.
                ServerManager.confirmServer("oneid.as", oneidDomain);
                if (code != 0) {
                    throw new ServerException(result);
                }
                return ret.getJSONObject("data").toString();
            } catch (Exception e) {
                // Example: a response without "data" throws a JSONException after isParsingResult
                // was reset, so no switch happens, and since a body exists it becomes a
                // ServerException. A missing "code" instead tries the next server first.
                if ((!(e instanceof IOException)
                        && !isParsingResult)
                        || !ServerManager.switchServer("oneid.as", oneidDomain)) {
                    if (result != null && e instanceof JSONException) {
                        throw new ServerException(result);
                    }
                    throw e;
                } else {
                    LogHolder.getInstance().logger.w("register failed with server: " + oneidDomain +
                            ", try again with: " + ServerManager.getServer("oneid.as"));
                }
            }
        }
    }

    /**
     * Owns the register thread. Every message is handled in order on it, which serializes access
     * to the store and the pending fields.
     */
    static final class RegisterHandler extends Handler {
        RegisterHandler() {
            super(createLooper());
        }

        private static Looper createLooper() {
            HandlerThread thread = new HandlerThread("Register-Thread");
            thread.start();
            return thread.getLooper();
        }

        /**
         * Catches everything from handling, such as a ClassCastException on msg.obj, so one bad
         * message cannot end the register thread.
         */
        @Override
        public final void dispatchMessage(Message msg) {
            try {
                super.dispatchMessage(msg);
            } catch (Throwable e) {
                OneIdLog.warn("dispatchMessage", e);
            }
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REGISTER: {
                    Object[] objs = (Object[]) msg.obj;
                    handleRegister((ZxInfo) objs[0], (OnceCallback<String>) objs[1]);
                }
                break;
                case MSG_RETRY_REGISTER: {
                    // The replay passes a null callback, so its result is only logged or
                    // persisted.
                    if (pendingZxInfo != null) {
                        LogHolder.getInstance().logger.d("retry register failed zxInfo");
                        handleRegister(pendingZxInfo, null);
                    }
                }
                break;
                case MSG_REGISTER_ZX_ERROR: {
                    Object[] objs = (Object[]) msg.obj;
                    handleZxError((JSONObject) objs[0], (OnceCallback<String>) objs[1]);
                }
                break;
                case MSG_RETRY_REGISTER_ZX_ERROR: {
                    if (pendingZxError != null) {
                        LogHolder.getInstance().logger.d("retry register failed zxError");
                        handleZxError(pendingZxError, null);
                    }
                }
            }
        }
    }
}
