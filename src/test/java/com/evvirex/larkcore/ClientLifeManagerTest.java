/*
 * Runs one ClientLifeManager against the test web server held by WebRule. A heartbeat sent before
 * going online must toast "client not online". Going online, reporting resources and going offline
 * must each show up in the server's record for this MAC. A request to a port that no longer
 * listens must toast a message naming that address. Every call returns before its effect is
 * visible, so each step polls with WebRule.waitFor instead of asserting at once.
 */
package com.evvirex.larkcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evvirex.larkcore.request.Base;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A client's life on the web stand-in through ClientLifeManager. */
@RunWith(RobolectricTestRunner.class)
public class ClientLifeManagerTest {
    @Rule
    public final WebRule web = new WebRule();

    @Test
    public void clientGoesOnlineReportsAndGoesOfflineAndFailuresAreToasted() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ClientLifeManager manager = new ClientLifeManager(activity);
        String mac = Util.getLocalMacAddress(activity);
        // The manager works out its MAC the same way as this helper, which is why the server's
        // records can be looked up by it below.
        assertEquals(mac, manager.macAddress);

        manager.GetHertBeat();
        WebRule.waitFor(() -> "client not online".equals(ShadowToast.getTextOfLatestToast()));

        manager.ClientOnline();
        WebRule.waitFor(() -> web.server.getClient(mac) != null);
        manager.ReportResource("Pixel", "8192", "4096", "64000", "32000", "0", "0", "90", "80", "70");
        WebRule.waitFor(() -> web.server.getClient(mac).has("resource"));
        JsonObject client = web.server.getClient(mac);
        assertEquals("Pixel", client.get("clientName").getAsString());
        assertEquals("80", client.getAsJsonObject("resource").get("batteryHandLeft").getAsString());
        manager.ClientOffline();
        WebRule.waitFor(() -> web.server.getClient(mac).get("status").getAsString().equals("0"));

        // The port is read before close, so the address set next points at a port with nothing
        // listening. Resetting the toasts means the wait below can only be met by the new failure.
        int port = web.server.getPort();
        web.server.close();
        Base.setServerAddr("127.0.0.1:" + port);
        ShadowToast.reset();
        manager.ClientOnline();
        WebRule.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("127.0.0.1:" + port));
    }
}
