/*
 * Drives ImSocketChannel against the test web server and records every observer callback as a
 * string, in order. It also builds ImSocketService through Robolectric's service controller. The
 * channel test covers a send before connecting, the connect-success and keepalive messages, text
 * in both directions, a second connect that replaces the socket, and closing.
 */
package com.evvirex.larkcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.WebSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The IM channel on the web stand-in, and the service of the manifest. */
@RunWith(RobolectricTestRunner.class)
public class ImSocketTest {
    @Rule
    public final WebRule web = new WebRule();

    @Test
    public void imChannelOpensExchangesTextAndCloses() {
        // Copy-on-write, because the socket's callbacks add events on their own threads while the
        // test thread polls and reads the list.
        List<String> events = new CopyOnWriteArrayList<>();
        ImSocketChannel channel = new ImSocketChannel(new SocketChannelObserver() {
            public void onOpen() { events.add("open"); }
            public void onMessage(String message) { events.add(message); }
            public void onMessage(byte[] message) { events.add("bytes"); }
            public void onClose() { events.add("close"); }
            public void onError(String errorStr) { events.add("error " + errorStr); }
        }, RuntimeEnvironment.getApplication());
        String mac = Util.getLocalMacAddress(RuntimeEnvironment.getApplication());

        // This is sent before connect and must not reach the server: later the server's list for
        // this MAC holds only "hello".
        channel.send("before open");
        channel.connect();
        WebRule.waitFor(() -> events.contains(ImSocketChannel.IM_MESSAGE_TYPE_CONNECT_SUCCESS));
        // onOpen must come before any message, including the connect-success one.
        assertEquals("open", events.get(0));
        assertTrue(channel.isConnected());
        channel.sendKeepAlive();
        WebRule.waitFor(() -> events.contains(ImSocketChannel.IM_MESSAGE_TYPE_KEEPALIVE));
        channel.send("hello");
        WebRule.waitFor(() -> web.server.getImMessages(mac).contains("hello"));
        assertEquals(List.of("hello"), web.server.getImMessages(mac));
        // sendImMessage reports whether the server could deliver to this MAC. The pushed type then
        // comes back through onMessage.
        assertTrue(web.server.sendImMessage(mac, ImSocketChannel.IM_MESSAGE_TYPE_START));
        WebRule.waitFor(() -> events.contains(ImSocketChannel.IM_MESSAGE_TYPE_START));

        // The socket that a new connect() replaced closes late; the new one keeps sending.
        WebSocket replaced = channel.webSocket;
        channel.connect();
        // Two opens mean the second socket is up. Only then is the first one closed, which gives
        // one close event while the channel can still send.
        WebRule.waitFor(() -> events.stream().filter("open"::equals).count() == 2);
        replaced.close(1000, null);
        WebRule.waitFor(() -> events.contains("close"));
        channel.send("still open");
        WebRule.waitFor(() -> web.server.getImMessages(mac).contains("still open"));

        channel.close();
        // The second close event comes from channel.close itself, after which isConnected is
        // false.
        WebRule.waitFor(() -> events.stream().filter("close"::equals).count() == 2);
        assertFalse(channel.isConnected());
    }

    /**
     * Robolectric reads the manifest named in robolectric.properties, but in its default (binary)
     * resources mode without a compiled resource APK it registers none of the manifest's
     * components, so the service is built directly.
     */
    @Test
    public void imServiceIsStartedAndBound() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImSocketService.class);
        // create, startCommand and bind run the service's lifecycle in order. unbind and destroy
        // then take it down, so no service outlives the test.
        ServiceController<ImSocketService> controller = Robolectric.buildService(ImSocketService.class, intent)
                .create().startCommand(0, 1).bind();
        assertNotNull(controller.get());
        controller.unbind().destroy();
    }
}
