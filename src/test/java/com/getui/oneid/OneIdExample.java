/*
 * Plays an app from the command line. It registers the ZX JSON given in the zx property and, if
 * zxError is set, uploads that as well, printing each answer or failure. The latch counts one per
 * call started, and the run waits at most thirty seconds.
 */
package com.getui.oneid;

import com.getui.oneid.register.HttpClient;
import com.getui.oneid.register.ZxInfo;
import com.getui.oneid.util.OnceCallback;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library's example, playing the app against the stand-in server (not run by "mvn test"):
 * mvn -q test -Dtest=OneIdExample -Dzx='{"oaid":"a1"}' -DzxError='{"code":3}'
 */
public class OneIdExample extends OneIdTestBase {

    @Test
    public void run() throws Exception {
        String zx = System.getProperty("zx");
        if (zx == null) throw new IllegalArgumentException("give the ZX info: -Dzx='{...}'");
        String zxError = System.getProperty("zxError");
        final CountDownLatch done = new CountDownLatch(zxError == null ? 1 : 2);
        HttpClient.postRegister(new ZxInfo(new JSONObject(zx), 0), printing("oneid", done));
        if (zxError != null) HttpClient.postZxError(new JSONObject(zxError), printing("zxError", done));
        // The await result is ignored, so a run that times out still ends normally after printing
        // whatever arrived.
        done.await(30, TimeUnit.SECONDS);
    }

    /**
     * Success and failure each count the latch down once, so a failed call does not hold up the
     * wait.
     */
    private static OnceCallback<String> printing(final String name, final CountDownLatch done) {
        return new OnceCallback<String>() {
            @Override
            protected void onResult(String s) {
                System.out.println(name + ": " + s);
                done.countDown();
            }

            @Override
            protected void onFailure(Throwable t) {
                System.out.println(name + " failed: " + t);
                done.countDown();
            }
        };
    }
}
