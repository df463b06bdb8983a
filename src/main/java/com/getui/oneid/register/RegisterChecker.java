/*
 * Sends device registration and error reports to a remote endpoint on one background thread and
 * stores the id the server returns. The public post and retry methods only enqueue messages.
 * RegisterHandler then runs handleRegister or handleZxError one at a time. Each of these keeps the
 * last request that failed for a non-server reason, in pendingZxInfo or pendingZxError, for the
 * retry messages. An upload passes through registerWithSwitch (which may bind to a separately
 * requested network), then registerWithRetry (which repeats on connect or timeout errors), then
 * registerToServer (which switches servers on I/O or parse failures).
 */
package com.getui.oneid.register;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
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
import com.getui.oneid.db.OneIdStore;
import com.getui.oneid.db.StoreProvider;
import com.getui.oneid.config.FeatureFlags;
import com.getui.oneid.util.NetworkHelper;
import com.getui.oneid.util.OneIdLog;
import com.getui.oneid.util.OnceCallback;
import com.getui.oneid.core.OneIdManager;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * @Description: 设备注册
 */
public final class RegisterChecker {

    /**
     * The second interceptor throws IllegalStateException when no network is reported. That is not
     * an IOException, so registerToServer rethrows it without switching servers and
     * registerWithRetry does not retry it.
     */
    public static final GtHttpClient httpClient = new GtHttpClient.Builder()
            .addInterceptor(new LoggerInterceptor(OneIdLog.LogHolder.getInstance().logger))
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    if (!NetworkUtil.isNetWorkAvailable(GtcProvider.context())) {
                        throw new IllegalStateException("network is not available");
                    }
                    return chain.proceed(chain.request());
                }
            })
            .build();

    /**
     * Built at class load, which starts the register thread; every post and retry below is
     * processed in order on that single thread.
     */
    private static final RegisterHandler handler = new RegisterHandler();

    /**
     * Request whose registration last failed with something other than ServerException; it is
     * cleared after a successful upload and read by MSG_REGISTER_RETRY.
     */
    private static ZxInfo pendingZxInfo;
    private static JSONObject pendingZxError;

    /**
     * The request and callback travel as a two-element array that handleMessage unpacks by
     * position.
     */
    public static void postZxInfo(ZxInfo request, OnceCallback<String> callback) {
        handler.obtainMessage(RegisterHandler.MSG_REGISTER, new Object[]{request, callback}).sendToTarget();
    }

    /**
     * Has an effect only if an earlier registration left pendingZxInfo set; the retry then runs
     * with no caller callback.
     */
    public static void retryZxInfo() {
        handler.sendEmptyMessage(RegisterHandler.MSG_REGISTER_RETRY);
    }

    public static void postZxError(JSONObject json, OnceCallback<String> callback) {
        handler.obtainMessage(RegisterHandler.MSG_UPLOAD_ERROR, new Object[]{json, callback}).sendToTarget();
    }

    public static void retryZxError() {
        handler.sendEmptyMessage(RegisterHandler.MSG_UPLOAD_ERROR_RETRY);
    }

    /**
     * The error JSON is uploaded as the whole payload. A null callback becomes EMPTY_CALLBACK so
     * complete and fail can be called without checks.
     */
    static void handleZxError(JSONObject json, OnceCallback<String> callback) {
        if (callback == null) {
            callback = OneIdManager.EMPTY_CALLBACK;
        }
        try {
            OneIdLog.LogHolder.getInstance().logger.d("register zxError");
            String result = registerWithSwitch(json);
            pendingZxError = null;
            callback.complete(result);

        } catch (Throwable e) {
            OneIdLog.error("handleZXError", e);
            // A ServerException means the server answered and refused, so the JSON is dropped. Any
            // other failure, such as no network, keeps it for retryZxError.
            if (e instanceof ServerException) {
                pendingZxError = null;
            } else {
                pendingZxError = json;
            }
            callback.fail(e);
        }
    }

    static void handleRegister(ZxInfo request, OnceCallback<String> callback) {
        if (callback == null) {
            callback = OneIdManager.EMPTY_CALLBACK;
        }
        try {
            OneIdStore idStore = StoreProvider.getRecordTable();
            OneIdLog.LogHolder.getInstance().logger.d("new zxInfo: " + request);
            ZxInfo oldRequest = idStore.config;
            OneIdLog.LogHolder.getInstance().logger.d("old zxInfo: " + oldRequest);
            long registerTime = idStore.timestamp;
            OneIdLog.LogHolder.getInstance().logger.d("registerTime: " + registerTime);
            String oneidStr = idStore.value;

            boolean zxChanged = request.isChangedFrom(oldRequest);
            boolean registerRequired = false;
            if (!zxChanged) OneIdLog.LogHolder.getInstance().logger.d("zxInfo not changed");
            // With unchanged info and a stored id, the caller gets the cached id at once. The
            // method still goes on, and if the interval or day check triggers, it completes the
            // callback a second time with the new id.
            if (!zxChanged && !TextUtils.isEmpty(oneidStr)) {
                OneIdLog.LogHolder.getInstance().logger.d("return old oneid");
                callback.complete(oneidStr);
            }
            // 判断是否上报ZXID
            if (zxChanged) {
                OneIdLog.LogHolder.getInstance().logger.d("zxInfo changed");
                registerRequired = true;
            } else if ((System.currentTimeMillis() - registerTime) > FeatureFlags.regIntervalMs) {
                OneIdLog.LogHolder.getInstance().logger.d("zxInfo arrival time interval");
                registerRequired = true;
            } else if (isDayCrossed(registerTime)) {
                OneIdLog.LogHolder.getInstance().logger.d("zxInfo crossed day");
                registerRequired = true;
            }
            if (registerRequired) {
                JSONObject payload = RegisterPayload.buildPayload();
                payload.put("createTime", request.createTime);
                payload.put("zxCostTime", request.costTime);
                payload.put("zx", request.zxData);
                // The previous zx data is sent only when a stored config exists and differs from
                // the new one.
                if (oldRequest != null && oldRequest.isChangedFrom(request)) {
                    payload.put("zxOld", oldRequest.zxData);
                }
                try {
                    oneidStr = registerWithSwitch(payload);
                    pendingZxInfo = null;
                } catch(Exception e) {
                    // 注册失败，当不是服务异常时缓存起来以便下次重试
                    if (!(e instanceof ServerException)) {
                        pendingZxInfo = request;
                    }
                    // Rethrown so the outer catch reports it through callback.fail and nothing is
                    // saved.
                    throw e;
                }
                // Config is persisted only when it changed. Each in-memory field is replaced only
                // when its save reports success, keeping memory in step with storage.
                if (zxChanged) {
                    OneIdLog.LogHolder.getInstance().logger.d("save zxInfo to db");
                    if (idStore.save(HttpClient.RECORD_CONFIG, request.toString(), true)) {
                        idStore.config = request;
                    }
                }
                if (idStore.save(HttpClient.RECORD_VALUE, oneidStr, true)) {
                    idStore.value = oneidStr;
                }
                // Taken after the upload succeeds, so the interval and day checks count from the
                // last successful registration.
                long newRegisterTime = System.currentTimeMillis();
                if (idStore.saveTimestamp(newRegisterTime)) {
                    idStore.timestamp = newRegisterTime;
                }
                callback.complete(oneidStr);
            } else {
                OneIdLog.LogHolder.getInstance().logger.d("zxInfo not need register");
            }

        } catch (Throwable e) {
            OneIdLog.error("handleRegister", e);
            callback.fail(e);
        }
    }

    /**
     * A separate network is requested only on Lollipop or later, when mobile is not active and
     * NetworkHelper allows switching. Otherwise, or if that request fails, the default network is
     * used. The default network is refused when mobile is not active and wifiEnabled is false.
     */
    private static String registerWithSwitch(JSONObject payload) throws Exception {
        boolean isMobileActive = NetworkHelper.isMobileActive(OneIdManager.getAppContext());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
                isMobileActive ||
                !NetworkHelper.canSwitchNetwork(OneIdManager.getAppContext())) {
            OneIdLog.LogHolder.getInstance().logger.d("register no need switch network, isMobileActive: " + isMobileActive);
        } else {
            ConnectivityManager connMgr = NetworkHelper.getConnectivityManager(OneIdManager.getAppContext());
            long startTime = System.currentTimeMillis();
            // 尝试网络切换
            Pair<Network, ConnectivityManager.NetworkCallback> result = NetworkHelper.requestNetwork(connMgr);
            if (result != null) {
                OneIdLog.LogHolder.getInstance().logger.d("register switch network success, costTime: " + (System.currentTimeMillis() - startTime));
                try {
                    // If this fails and wifiEnabled is set, the exception is swallowed and the
                    // default-network attempt below runs. The finally releases the network
                    // callback in every case, success included.
                    return registerWithRetry(payload, result.first, FeatureFlags.regCount);
                } catch (Exception e) {
                    if (!FeatureFlags.wifiEnabled) {
                        throw e;
                    }
                } finally {
                    connMgr.unregisterNetworkCallback(result.second);
                }
            } else {
                OneIdLog.LogHolder.getInstance().logger.w("register switch network failed, costTime: " + (System.currentTimeMillis() - startTime));
            }
        }
        if (!isMobileActive && !FeatureFlags.wifiEnabled) {
            throw new IllegalStateException("register can not use wifi");
        }
        return registerWithRetry(payload, null, FeatureFlags.regCount);
    }

    /**
     * True when the local day of year or year of now is later than that of lastTime; for example,
     * 23:50 on day 100 and 00:10 on day 101 give true. A lastTime of zero or below means no
     * earlier registration and gives false.
     */
    public static boolean isDayCrossed(long lastTime) {
        long now = System.currentTimeMillis();
        if (lastTime <= 0) { // 之前没有上报过
            return false;
        }
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(lastTime);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(now);
        int day1 = c1.get(Calendar.DAY_OF_YEAR);
        int day2 = c2.get(Calendar.DAY_OF_YEAR);
        if (day2 > day1 || c2.get(Calendar.YEAR) > c1.get(Calendar.YEAR)) {
            return true;
        }
        return false;
    }

    /**
     * count is the total number of attempts. With count 3, a ConnectException or
     * SocketTimeoutException is retried at most twice, and a count of 1 or less allows one
     * attempt. Any other error, or a failure on the last attempt, is thrown. These errors arrive
     * here only after registerToServer could not switch servers.
     */
    private static String registerWithRetry(JSONObject json, Network network, int count)
            throws Exception {
        while (true) {
            try {
                OneIdLog.LogHolder.getInstance().logger.d("register count remain: " + count);
                return registerToServer(json, network);

            } catch (Throwable e) {
                OneIdLog.LogHolder.getInstance().logger.w("registerAndRetry: " + e);
                if ((e instanceof ConnectException || e instanceof SocketTimeoutException)
                        && count > 1) { // 网络问题重试
                    --count;
                } else { // 其他错误直接失败
                    throw e;
                }
            }
        }
    }

    private static String registerToServer(JSONObject payload, Network network)
            throws Exception {

        // Each pass re-reads the current server, which switchServer may have changed, and rewrites
        // reportTime for that send.
        while (true) {
            // 注册服务器
            String server = ServerManager.getServer("oneid.as");
            boolean isParsingResult = false;
            try {
                payload.put("reportTime", System.currentTimeMillis());
                // 1 only when no network is bound and mobile is not active, such as a plain wifi
                // upload; otherwise 0.
                payload.put("netType", network == null && !NetworkHelper.isMobileActive(OneIdManager.getAppContext()) ? 1 : 0);

                JSONObject toServer = new JSONObject(); // 以data为key包装上报内容
                toServer.put("data", payload);

                String message = toServer.toString();
                Request request = new Request.Builder()
                        .url(String.format("%s/cum-udc/%s/oneid", server, OneIdManager.appId))
                        .method("POST")
                        .network(network)
                        .body(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), message))
                        .cryptInterceptor(FeatureFlags.regEncryptEnabled
                                ? new PtRASCryptoInterceptor(OneIdManager.appKey, OneIdManager.publicKey)
                                : new NoCryptoInterceptor())
                        .tag("register oneid")
                        .build();

                Response response = httpClient.newCall(request).execute();
                String result = response.body().string();
                OneIdLog.LogHolder.getInstance().logger.d("register result: " + result);
                // Set before parsing, so a non-JSON body or a missing code or msg field counts as
                // a bad server and triggers a switch.
                isParsingResult = true; // 解析服务器返回内容中

                JSONObject json = new JSONObject(result);
                int code = json.getInt("code");
                json.getString("msg");
                isParsingResult = false;
                ServerManager.confirmServer("oneid.as", server);

                if (0 == code) {
                    return json.getJSONObject("data").toString();
                } else {
                    // Thrown after isParsingResult is reset, and it is not an IOException, so the
                    // catch rethrows it without switching; the server was still confirmed above.
                    throw new ServerException(result);
                }

            } catch (Exception e) {
                // 网络原因或返回内容无法解析，主动切换服务器
                if ((e instanceof IOException || isParsingResult)
                        && ServerManager.switchServer("oneid.as", server)) {
                    OneIdLog.LogHolder.getInstance().logger.w("register failed with server: " + server + ", try again with: "
                            + ServerManager.getServer("oneid.as"));
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Runs all register and error messages on the HandlerThread its constructor starts, so callers
     * never wait on network work.
     */
    static final class RegisterHandler extends Handler {

        private static final int MSG_REGISTER = 1;
        private static final int MSG_REGISTER_RETRY = MSG_REGISTER + 1;
        private static final int MSG_UPLOAD_ERROR = MSG_REGISTER_RETRY + 1;
        private static final int MSG_UPLOAD_ERROR_RETRY = MSG_UPLOAD_ERROR + 1;

        RegisterHandler() {
            super(startRegisterThread().getLooper());
        }

        private static HandlerThread startRegisterThread() {
            HandlerThread thread =  new HandlerThread("Register-Thread");
            thread.start();
            return thread;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REGISTER:
                    Object[] params = (Object[]) msg.obj;
                    handleRegister((ZxInfo) params[0], (OnceCallback<String>) params[1]);
                    break;

                case MSG_REGISTER_RETRY:
                    // Retries pass a null callback, so the result is only stored, not delivered.
                    if (pendingZxInfo != null) {
                        OneIdLog.LogHolder.getInstance().logger.d("retry register failed zxInfo");
                        handleRegister(pendingZxInfo, null);
                    }
                    break;

                case MSG_UPLOAD_ERROR:
                    Object[] errorParams = (Object[]) msg.obj;
                    handleZxError((JSONObject) errorParams[0], (OnceCallback<String>) errorParams[1]);
                    break;

                case MSG_UPLOAD_ERROR_RETRY:
                    if (pendingZxError != null) {
                        OneIdLog.LogHolder.getInstance().logger.d("retry register failed zxError");
                        handleZxError(pendingZxError, null);
                    }
                    break;
            }
        }

        @Override
        public void dispatchMessage(Message msg) {
            // Catches everything so a failing message is logged instead of escaping the Looper and
            // ending the register thread.
            try {
                super.dispatchMessage(msg);
            } catch(Throwable e) {
                OneIdLog.warn("dispatchMessage", e);
            }
        }
    }
}
