/*
 * Exercises Callhttp's three constructors against the local server and a port with no listener.
 * Each request posts its parsed bean to a Handler on the main looper, which copies every Message
 * into a thread-safe list. The test waits for the list to grow at each step and checks what, arg1
 * and the bean. It then waits for the connection-failure toast and for no thread to be running
 * Callhttp code.
 */
package com.evvirex.larkcore.unit;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evvirex.larkcore.WebRule;
import com.evvirex.larkcore.request.Bean.GetRunModeBean;
import com.evvirex.larkcore.request.Bean.RenderServerBean;
import com.evvirex.larkcore.request.Bean.VersionInfoBean;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Callhttp's POST and both GETs hand a bean to a Handler; a dead server is toasted. */
@RunWith(RobolectricTestRunner.class)
public class CallhttpTest {
    @Rule
    public final WebRule web = new WebRule();

    @Test
    public void beansArriveOnTheHandlerAndADeadServerIsToasted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Message> messages = new CopyOnWriteArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) makes a copy, because the looper may recycle msg after
                // handleMessage returns and clear its what, arg1 and obj.
                messages.add(Message.obtain(msg));
            }
        };
        String base = "http://127.0.0.1:" + web.server.getPort();

        // This constructor takes what, a context, the bean class, the handler, the URL and one
        // form key/value pair; the server then records the MAC with status "1".
        new Callhttp(1, context, GetRunModeBean.class, handler, base + "/client/online", "clientMac", "aa:bb:cc:00:00:10");
        WebRule.waitFor(() -> messages.size() == 1);
        assertEquals(1000, ((GetRunModeBean) messages.get(0).obj).getCode());
        assertEquals("1", web.server.getClient("aa:bb:cc:00:00:10").get("status").getAsString());

        // The extra int 7 is passed through as the message's arg1.
        new Callhttp(2, 7, context, RenderServerBean.class, handler, base + "/renderServer/regionList");
        WebRule.waitFor(() -> messages.size() == 2);
        assertEquals(7, messages.get(1).arg1);
        assertEquals("r1", ((RenderServerBean) messages.get(1).obj).getResult().get(0).getRegionId());

        new Callhttp(3, context, VersionInfoBean.class, handler, base + "/getVersionInfo");
        WebRule.waitFor(() -> messages.size() == 3);
        assertEquals(3, messages.get(2).what);
        assertEquals(1000, ((VersionInfoBean) messages.get(2).obj).getCode());

        int deadPort;
        // Port 0 lets the OS pick a free port; the socket closes at the end of the try block,
        // leaving nothing listening there, so the request cannot connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            deadPort = socket.getLocalPort();
        }
        new Callhttp(4, context, VersionInfoBean.class, handler, "http://127.0.0.1:" + deadPort + "/getVersionInfo");
        // A failed connection shows up as a toast with this fixed text, not as a Handler message.
        WebRule.waitFor(() -> "服务器不可用".equals(ShadowToast.getTextOfLatestToast()));
        // The worker thread ends once the toast is handed on.
        String worker = Callhttp.class.getName();
        // Scans every live thread's stack for Callhttp or its inner classes, so the wait ends only
        // once no thread is running that code.
        WebRule.waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().equals(worker) || frame.getClassName().startsWith(worker + "$")));
    }
}
