/*
 * Checks how FeatureFlags.fetch applies the cloud config served by the test server. Each key sets
 * its field, and a value that fails to parse leaves the previous one. A dead first server makes
 * the fetch move to the next one, and the cross-day delay stays within the configured bound. The
 * base class resets the changed fields after each test, except queryLbsEncryptEnabled, which the
 * first test puts back itself.
 */
package com.getui.oneid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getui.gtc.server.ServerManager;
import com.getui.oneid.config.FeatureFlags;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

public class FeatureFlagsTest extends OneIdTestBase {

    @Test
    public void eachCloudConfigKeyApplies() {
        // The interval is given in seconds: 7200 is expected to read back as two hours in
        // milliseconds.
        server.config.put("sdk.one.reg.interval", "7200");
        server.config.put("sdk.one.reg.wifi.enable", "false");
        server.config.put("sdk.one.reg.count", "5");
        server.config.put("sdk.one.reg.encrypt.enable", "false");
        server.config.put("sdk.one.querylbs.encrypt.enable", "false");
        FeatureFlags.fetch();
        assertEquals(TimeUnit.HOURS.toMillis(2), FeatureFlags.regIntervalMs);
        assertFalse(FeatureFlags.wifiEnabled);
        assertEquals(5, FeatureFlags.regCount);
        assertFalse(FeatureFlags.regEncryptEnabled);
        assertFalse(FeatureFlags.queryLbsEncryptEnabled);
        FeatureFlags.queryLbsEncryptEnabled = true;
    }

    @Test
    public void aValueThatDoesNotParseKeepsTheOldOne() {
        // A negative value is rejected like the non-number. One hour and 3 are the values the base
        // class restores after each test.
        server.config.put("sdk.one.reg.interval", "-5");
        server.config.put("sdk.one.reg.count", "many");
        FeatureFlags.fetch();
        assertEquals(TimeUnit.HOURS.toMillis(1), FeatureFlags.regIntervalMs);
        assertEquals(3, FeatureFlags.regCount);
    }

    @Test
    public void aNetworkFailureSwitchesToTheNextServerAndFetchesAgain() throws Exception {
        // Binds a free port and closes it at once, so the first server in the list refuses
        // connections.
        ServerSocket closed = new ServerSocket(0);
        String dead = "http://127.0.0.1:" + closed.getLocalPort();
        closed.close();
        System.setProperty("gtc.servers.oneid.cs", dead + "," + server.url());
        server.config.put("sdk.one.reg.count", "9");
        FeatureFlags.fetch();
        assertEquals(9, FeatureFlags.regCount);
        // After the switch, ServerManager reports the working server for oneid.cs.
        assertEquals(server.url(), ServerManager.getServer("oneid.cs"));
    }

    @Test
    public void theCrossDayDelayStaysWithinTheDayBoundary() {
        // two days, in seconds: most draws land past the default 20 minutes, none past the bound
        server.config.put("sdk.one.reg.day.boundary", "0,172800");
        FeatureFlags.fetch();
        boolean pastDefault = false;
        for (int i = 0; i < 50; i++) {
            long delay = FeatureFlags.getCrossDayDelay();
            assertTrue(delay >= 0 && delay <= TimeUnit.DAYS.toMillis(2));
            pastDefault |= delay > TimeUnit.MINUTES.toMillis(20);
        }
        assertTrue(pastDefault);
    }
}
