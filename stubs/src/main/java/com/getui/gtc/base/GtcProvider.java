/*
 * Stand-in for the GTC base SDK (the maker's code, not fetched): GtcProvider, the running app's context.
 */
package com.getui.gtc.base;

import android.app.ActivityThread;
import android.content.Context;

public final class GtcProvider {

    public static Context context() {
        return ActivityThread.currentApplication();
    }
}
