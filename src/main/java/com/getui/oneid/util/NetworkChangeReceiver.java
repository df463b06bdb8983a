/*
 * A broadcast receiver base that calls onNetworkAvailable when a connectivity-change broadcast
 * arrives and the network is usable.
 */
package com.getui.oneid.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.getui.gtc.base.util.NetworkUtil;

public abstract class NetworkChangeReceiver extends BroadcastReceiver {

    public final Context context;

    public NetworkChangeReceiver(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        // 网络状态变化且网络可用时回调
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && NetworkUtil.isNetWorkAvailable(context)) {
            try {
                onNetworkAvailable();
            } catch (Throwable t) {
                OneIdLog.error("NetworkBroadcastReceiver", t);
            }
            return;
        }
        // Also reached for any other action, not only when connectivity is lost.
        OneIdLog.LogHolder.getInstance().logger.w("receiver network unavailable");
    }

    protected abstract void onNetworkAvailable();
}
