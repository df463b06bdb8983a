/*
 * Drives HttpClient's register and ZX error uploads against the local test server and checks what
 * reaches it and what is stored. One test covers when a register reuses the stored id and when it
 * repeats because the ZX data changed, the interval passed or the day turned. Others check that
 * the saved id is encrypted in the table and read back after reopening, and that network failures
 * wait for connectivity while refused uploads are dropped. The rest cover the Wi‑Fi path over a
 * requested cellular network and both encrypt settings.
 */
package com.getui.oneid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Network;

import com.getui.oneid.config.FeatureFlags;
import com.getui.oneid.db.OneIdStore;
import com.getui.oneid.db.StoreProvider;
import com.getui.oneid.register.HttpClient;
import com.getui.oneid.register.ServerException;
import com.getui.oneid.register.ZxInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;

import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class HttpClientTest extends OneIdTestBase {

    /**
     * Each call gets a random oaid, so two results differ as ZX data.
     */
    private static ZxInfo newZx() throws Exception {
        return new ZxInfo(new JSONObject().put("oaid", UUID.randomUUID().toString()), 5);
    }

    /** Registers and waits until the register thread is done with it. */
    private static String register(ZxInfo zx) throws Exception {
        Result result = new Result();
        HttpClient.postRegister(zx, result);
        // Waiting for the register thread here makes sure any store write has finished before the
        // caller reads the table or the payload list.
        drainRegister();
        return result.get();
    }

    @Test
    public void registersAgainWhenTheZxChangesTheIntervalPassesOrTheDayTurns() throws Exception {
        ZxInfo zx = newZx();
        String oneId = register(zx);
        // The first payload carries the ZX data under zx, and the reserved string given to init as
        // zxVersionName.
        assertEquals(zx.toString(), server.payloads.get(0).getJSONObject("zx").toString());
        assertEquals("ZX-1.0", server.payloads.get(0).getString("zxVersionName"));
        assertTrue(new JSONObject(oneId).getString("oneid").length() > 0);

        // the same zx within the interval: the stored id, no request
        assertEquals(oneId, register(new ZxInfo(new JSONObject(zx.toString()), 1)));
        // There is no second payload: a ZxInfo built from the same JSON with a different second
        // argument matched the stored data.
        assertEquals(1, server.payloads.size());

        // a changed zx registers with the old one, and the server keeps the device's id
        ZxInfo changed = newZx();
        assertEquals(oneId, register(changed));
        assertEquals(zx.toString(), server.payloads.get(1).getJSONObject("zxOld").toString());

        // The test ages the last register by editing the table object's timestamp instead of
        // waiting.
        OneIdStore store = StoreProvider.getRecordTable();
        // Two hours back is past the one-hour interval restored by the base class, so unchanged
        // data registers again.
        store.timestamp = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2);
        register(changed);
        assertEquals(3, server.payloads.size());

        // With a two-day interval only the day change can cause the next register; one millisecond
        // before today's midnight falls on yesterday.
        FeatureFlags.regIntervalMs = TimeUnit.DAYS.toMillis(2);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        store.timestamp = today.getTimeInMillis() - 1;
        register(changed);
        assertEquals(4, server.payloads.size());
        // A register caused by the day turning, with the data already stored, carries no zxOld.
        assertFalse(server.payloads.get(3).has("zxOld"));
    }

    @Test
    public void theSavedOneIdIsEncryptedAndReadBackWhenTheTableOpensAgain() throws Exception {
        String oneId = register(newZx());
        // Opens the database file directly to read the raw column. The stored text must not
        // contain the id in plain form.
        SQLiteDatabase db = app.openOrCreateDatabase("oneid.db", 0, null);
        Cursor cursor = db.query("r", new String[]{"b"}, "a = 2", null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertFalse(cursor.getString(0).contains(new JSONObject(oneId).getString("oneid")));
        cursor.close();
        db.close();

        // Resetting the flag and running init again reloads the table as a new app start would, so
        // the value read back comes from the decrypted row.
        forgetStore();
        StoreProvider.init();
        assertNotNull(StoreProvider.getRecordTable().config);
        assertEquals(oneId, StoreProvider.getSavedValue());
    }

    @Test
    public void uploadsThatFailForTheNetworkAreSentWhenItComesBack() throws Exception {
        // A disconnected mobile network makes both calls fail right away with
        // IllegalStateException, and nothing reaches the server.
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE, false);
        ZxInfo zx = newZx();
        Result registered = new Result();
        HttpClient.postRegister(zx, registered);
        Result uploaded = new Result();
        HttpClient.postZxError(new JSONObject().put("code", 3), uploaded);
        assertTrue(registered.failure() instanceof IllegalStateException);
        assertTrue(uploaded.failure() instanceof IllegalStateException);
        assertTrue(server.payloads.isEmpty());

        // The broadcast runs the receiver that init registered, which resends both uploads;
        // drainRegister then waits for the resent register.
        networkBack();
        drainRegister();
        assertEquals(2, server.payloads.size());
        assertEquals(zx.toString(), server.payloads.get(0).getJSONObject("zx").toString());
        // The register goes first and the ZX error second, and the register answer is saved once
        // it succeeds.
        assertEquals(3, server.payloads.get(1).getInt("code"));
        assertTrue(StoreProvider.getSavedValue().contains("oneid"));
    }

    @Test
    public void anUploadTheServerRefusesFailsAndIsNotKept() throws Exception {
        Result registered = new Result();
        // The test server refuses an empty ZX object and an empty error, so both calls fail with
        // ServerException.
        HttpClient.postRegister(new ZxInfo(new JSONObject(), 0), registered);
        Result uploaded = new Result();
        HttpClient.postZxError(new JSONObject(), uploaded);
        assertTrue(registered.failure() instanceof ServerException);
        assertTrue(uploaded.failure() instanceof ServerException);

        networkBack();
        drainRegister();
        // The broadcast resends nothing, so the two refused attempts are the only payloads and
        // neither was kept for retry.
        assertEquals(2, server.payloads.size());
    }

    @Test
    public void aZxErrorUploadAnswersWithTheServersAnswer() throws Exception {
        Result uploaded = new Result();
        HttpClient.postZxError(new JSONObject().put("code", 7).put("msg", "timeout"), uploaded);
        // The callback gets the server's reply body, here JSON with zxError set to 1.
        assertEquals(1, new JSONObject(uploaded.get()).getInt("zxError"));
        assertEquals("timeout", server.payloads.get(0).getString("msg"));
    }

    @Test
    public void onWifiTheRegisterGoesOverTheRequestedMobileNetwork() throws Exception {
        // On connected Wi‑Fi with the permission granted, the register asks for a cellular network
        // instead of sending at once.
        setActiveNetwork(ConnectivityManager.TYPE_WIFI, true);
        shadowOf(app).grantPermissions(Manifest.permission.CHANGE_NETWORK_STATE);
        final ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        Result result = new Result();
        HttpClient.postRegister(newZx(), result);
        // Waits until the register thread has filed its network request, then delivers a network
        // to it as the system would.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(manager).getNetworkCallbacks().isEmpty();
            }
        });
        Network network = ShadowNetwork.newInstance(7);
        shadowOf(manager).getNetworkCallbacks().iterator().next().onAvailable(network);
        result.get();
        // netType 0 equals ConnectivityManager.TYPE_MOBILE. One socket bound to the network shows
        // the call went over it, and no callbacks remain afterwards.
        assertEquals(0, server.payloads.get(0).getInt("netType"));
        assertEquals(1, shadowOf(network).boundSocketCount());
        assertTrue(shadowOf(manager).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void withWifiOffByConfigAndNoMobileNetworkTheRegisterFails() throws Exception {
        // With Wi‑Fi turned off by config, the register fails without sending, and no network
        // request is left registered.
        server.config.put("sdk.one.reg.wifi.enable", "false");
        FeatureFlags.fetch();
        setActiveNetwork(ConnectivityManager.TYPE_WIFI, true);
        shadowOf(app).grantPermissions(Manifest.permission.CHANGE_NETWORK_STATE);
        Result result = new Result();
        HttpClient.postRegister(newZx(), result);
        assertEquals("register can not use wifi", result.failure().getMessage());
        assertTrue(server.payloads.isEmpty());
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void theEncryptSwitchChoosesPtRasOrPlainAndBothReachTheServer() throws Exception {
        // With encryption on, the raw request must not contain the oaid. With it off, it must, and
        // the server still parses both requests.
        ZxInfo encrypted = newZx();
        assertTrue(register(encrypted).contains("oneid"));
        assertFalse(server.received.get(0).contains(encrypted.zxData.getString("oaid")));

        FeatureFlags.regEncryptEnabled = false;
        ZxInfo plain = newZx();
        assertTrue(register(plain).contains("oneid"));
        assertTrue(server.received.get(1).contains(plain.zxData.getString("oaid")));
        assertEquals(2, server.payloads.size());
    }

    @Test
    public void isDifferentDay() {
        long now = System.currentTimeMillis();
        // Zero is not counted as a different day, while a day back and 364 days back both are.
        assertFalse(HttpClient.isDifferentDay(0));
        assertFalse(HttpClient.isDifferentDay(now));
        assertTrue(HttpClient.isDifferentDay(now - TimeUnit.DAYS.toMillis(1)));
        assertTrue(HttpClient.isDifferentDay(now - TimeUnit.DAYS.toMillis(364)));
    }
}
