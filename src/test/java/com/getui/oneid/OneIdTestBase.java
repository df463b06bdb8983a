package com.getui.oneid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.getui.oneid.config.FeatureFlags;
import com.getui.oneid.core.OneIdManager;
import com.getui.oneid.db.StoreProvider;
import com.getui.oneid.register.HttpClient;
import com.getui.oneid.server.OneIdServer;
import com.getui.oneid.util.OnceCallback;
import com.getui.oneid.util.SchedulerPool;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/** Starts the stand-in server and the SDK as an app does; the SDK's statics outlive each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class OneIdTestBase {

    protected OneIdServer server;
    protected Application app;

    @Before
    public void startSdk() throws Exception {
        // A new server for each test keeps each test's payloads and config apart.
        server = new OneIdServer();
        // Both properties are set before init, so the SDK's first requests already reach this
        // test's server.
        System.setProperty("gtc.servers.oneid.as", server.url());
        System.setProperty("gtc.servers.oneid.cs", server.url());
        app = RuntimeEnvironment.getApplication();
        // each test is a new start of the app, with its own data: the table opens again
        forgetStore();
        OneIdManager.init(app, "test-app", "test-gtc", "test-key", server.publicKey, "ZX-1.0");
        awaitConfig();
    }

    @After
    public void stopServer() {
        server.stop();
        // These flags are static and survive the test; reset them to the values every test starts
        // from, even when a test changed them.
        FeatureFlags.regCount = 3;
        FeatureFlags.regIntervalMs = TimeUnit.HOURS.toMillis(1);
        FeatureFlags.wifiEnabled = true;
        FeatureFlags.regEncryptEnabled = true;
    }

    /** Lets StoreProvider.init open and read the table again, as a new start of the app does. */
    protected static void forgetStore() throws Exception {
        // Reflection on a private field: renaming or retyping it in StoreProvider makes every test
        // here fail with NoSuchFieldException or ClassCastException.
        Field initialized = StoreProvider.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        ((AtomicBoolean) initialized.get(null)).set(false);
    }

    /** Waits for what the SDK runs on its scheduler, the config fetch among it. */
    protected static void awaitConfig() throws Exception {
        // Throws TimeoutException if the empty task has not run within 20 seconds.
        SchedulerPool.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(20, TimeUnit.SECONDS);
    }

    /**
     * type is a ConnectivityManager.TYPE_ constant; the network is always reported available, with
     * subtype 0.
     */
    protected void setActiveNetwork(int type, boolean connected) {
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, state));
    }

    /** The network is back: the broadcast that the SDK's receiver listens for. */
    protected void networkBack() {
        // The active network must be connected before the broadcast, so the receiver sees it when
        // it checks the state.
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE, true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Robolectric runs the broadcast's receivers on the main looper only when that looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A callback whose first answer a test can wait for. */
    protected static final class Result extends OnceCallback<String> {
        /**
         * A count of one opens on the first answer, success or failure, and stays open.
         */
        private final CountDownLatch latch = new CountDownLatch(1);
        /**
         * Written on the callback's thread and read on the test thread, hence volatile.
         */
        private volatile String value;
        private volatile Throwable failure;

        @Override
        protected void onResult(String s) {
            value = s;
            latch.countDown();
        }

        @Override
        protected void onFailure(Throwable t) {
            failure = t;
            latch.countDown();
        }

        public String get() throws Exception {
            // Waits first; a failure becomes an AssertionError that carries the SDK's exception as
            // its cause.
            if (failure() != null) throw new AssertionError("failed", failure);
            return value;
        }

        public Throwable failure() throws Exception {
            // Gives up after 20 seconds, so a callback that never answers fails the test rather
            // than hanging it.
            if (!latch.await(20, TimeUnit.SECONDS)) throw new TimeoutException("no answer");
            return failure;
        }
    }

    /** Waits until the register thread has handled all that was posted to it. */
    protected static void drainRegister() throws Exception {
        final CountDownLatch latch = new CountDownLatch(1);
        // A Looper runs what was posted earlier first, so once this runnable runs, the earlier
        // work on the register thread is done.
        new Handler(HttpClient.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                latch.countDown();
            }
        });
        if (!latch.await(20, TimeUnit.SECONDS)) throw new TimeoutException("register thread busy");
    }

    /** Waits until the condition holds. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Checks every 20 ms and gives up after 20 seconds; the condition is always checked at
        // least once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new TimeoutException("condition not met");
            Thread.sleep(20);
        }
    }
}
