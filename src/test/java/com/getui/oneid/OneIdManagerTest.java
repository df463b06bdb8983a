/*
 * Checks init directly, without the base class. After one init against a test server, the database
 * file exists, the fetched config has set regCount to 4, and exactly one connectivity receiver is
 * registered.
 */
package com.getui.oneid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.getui.oneid.config.FeatureFlags;
import com.getui.oneid.core.OneIdManager;
import com.getui.oneid.server.OneIdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OneIdManagerTest {

    @Test
    public void initOpensTheTableAppliesTheCloudConfigAndListensForTheNetwork() throws Exception {
        OneIdServer server = new OneIdServer();
        server.config.put("sdk.one.reg.count", "4");
        // The config fetch queued by init finds the server through this system property.
        System.setProperty("gtc.servers.oneid.cs", server.url());
        Application app = RuntimeEnvironment.getApplication();
        // Resetting the store flag makes init open the table again even if an earlier test in this
        // JVM already ran init.
        OneIdTestBase.forgetStore();
        try {
            OneIdManager.init(app, "app", "gtc", "key", server.publicKey, "ZX");
            OneIdTestBase.awaitConfig();
            assertTrue(app.getDatabasePath("oneid.db").exists());
            assertEquals(4, FeatureFlags.regCount);
            assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size());
        } finally {
            // FeatureFlags is static and outlives the test, so regCount goes back to 3 and the
            // server stops even when an assertion fails.
            FeatureFlags.regCount = 3;
            server.stop();
        }
    }
}
