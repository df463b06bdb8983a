/*
 * Reads the active network and, on Wi‑Fi with permission to change network state, asks the system
 * for a cellular network with internet capability. isMobileActive and canSwitchNetwork both check
 * the same active NetworkInfo. requestNetwork blocks its caller for up to three seconds. It
 * returns the network together with its callback, which stays registered until the caller
 * unregisters it.
 */
package com.getui.oneid.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.util.Pair;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 注册时的网络判断与切换
 */
public final class NetworkHelper {

    // 请求移动网络的最长等待时间，单位为 毫秒
    private static final long REQUEST_TIMEOUT_MS = 3000;

    public static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * 当前使用的网络是否为移动网络
     */
    public static boolean isMobileActive(Context context) {
        NetworkInfo info = getConnectivityManager(context).getActiveNetworkInfo();
        // A null active network, as when nothing is connected, counts as not mobile.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * 使用 wifi 时能否请求移动网络
     */
    public static boolean canSwitchNetwork(Context context) {
        NetworkInfo info = getConnectivityManager(context).getActiveNetworkInfo();
        // Both conditions must hold, so on mobile or with no network this is false even when the
        // permission is granted.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI
                && context.checkCallingOrSelfPermission(Manifest.permission.CHANGE_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 请求移动网络，超时未得到时返回 null
     */
    public static Pair<Network, ConnectivityManager.NetworkCallback> requestNetwork(ConnectivityManager manager) {
        // onAvailable runs on another thread, so the latch and a one-slot array carry the network
        // back to the waiting thread.
        final CountDownLatch latch = new CountDownLatch(1);
        final Network[] available = new Network[1];
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                available[0] = network;
                latch.countDown();
            }
        };
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
        manager.requestNetwork(request, callback);
        try {
            // The await result is not checked. The slot decides, so both a timeout and an
            // interrupt lead to the null path when no network was delivered.
            latch.await(REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt is logged and not rethrown, and catching it leaves the thread's
            // interrupt flag cleared.
            OneIdLog.warn("requestNetwork", e);
        }
        if (available[0] != null) {
            // On success the callback stays registered, which keeps the cellular request active
            // until the caller releases it.
            return new Pair<>(available[0], callback);
        }
        // When no network came, the request is withdrawn before returning null.
        manager.unregisterNetworkCallback(callback);
        return null;
    }
}
