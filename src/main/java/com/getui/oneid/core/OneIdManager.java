/*
 * Sets up the SDK for the whole process. init stores the application context and the five strings
 * in static fields, opens the local store on the caller's thread, queues the cloud config fetch on
 * the shared scheduler, and registers a connectivity receiver that resends pending ZX uploads when
 * the network returns. getAppContext returns null until init has run. Each call to init overwrites
 * the statics and adds another receiver.
 */
package com.getui.oneid.core;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.getui.oneid.config.FeatureFlags;
import com.getui.oneid.db.StoreProvider;
import com.getui.oneid.register.HttpClient;
import com.getui.oneid.util.NetworkChangeReceiver;
import com.getui.oneid.util.OnceCallback;
import com.getui.oneid.util.SchedulerPool;

/**
 * OneIdSDK 入口
 */
public final class OneIdManager {

    public static String appId;
    public static String gtcId;
    public static String appKey;
    public static String publicKey;
    // ZX SDK 的版本号，上报为 zxVersionName
    public static String reserved;

    private static Context appContext;

    // 不关心结果时使用的回调
    public static final OnceCallback<String> EMPTY_CALLBACK = new OnceCallback<String>() {
        @Override
        protected void onResult(String s) {
        }

        @Override
        protected void onFailure(Throwable t) {
        }
    };

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * 初始化 OneIdSDK：打开数据库，获取云端配置，网络恢复时重新上报失败的数据
     */
    public static void init(Context context, String appId, String gtcId, String appKey, String publicKey, String reserved) {
        // The application context is kept instead of the one passed in, so an Activity given here
        // is not held for the life of the process.
        appContext = context.getApplicationContext();
        OneIdManager.appId = appId;
        OneIdManager.gtcId = gtcId;
        OneIdManager.appKey = appKey;
        OneIdManager.publicKey = publicKey;
        OneIdManager.reserved = reserved;
        StoreProvider.init();
        SchedulerPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                FeatureFlags.fetch();
            }
        });
        // This registers a new receiver on every call; nothing in this class unregisters it.
        appContext.registerReceiver(new NetworkChangeReceiver(appContext) {
            @Override
            protected void onNetworkAvailable() {
                // Pending register data is retried before pending ZX errors, and the tests expect
                // the payloads to arrive in that order.
                HttpClient.retryPendingZxInfo();
                HttpClient.retryPendingZxError();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
