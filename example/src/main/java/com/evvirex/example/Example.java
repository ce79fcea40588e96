/*
 * Runs one end-to-end client session as a JUnit test under Robolectric, and main runs that test
 * and turns its outcome into the exit status. The test starts a local WebServer and a RenderServer
 * built on it, then chains four asynchronous steps: list apps, get start info for the first,
 * stream it with RtcClient, and exchange inputs and a data channel message. Each callback counts
 * down its own CountDownLatch and hands results on through one-element arrays. Each step starts
 * only after await has seen the previous latch reach zero.
 */
package com.evvirex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.evvirex.larkcore.CloudlarkManager;
import com.evvirex.larkcore.request.AppListItem;
import com.evvirex.larkcore.request.Base;
import com.evvirex.larkcore.request.EnterAppliInfo;
import com.evvirex.larkcore.request.GetAppliList;
import com.evvirex.larkcore.request.PageInfo;
import com.evvirex.lib_sr.RtcClient;
import com.evvirex.lib_sr.input.AppNotification;
import com.evvirex.lib_sr.input.ClientInput;
import com.evvirex.stubs.render.RenderServer;
import com.evvirex.stubs.web.WebServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.SurfaceViewRenderer;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An app's part, run under Robolectric as the Android host: lists the apps of the web stand-in,
 * gets the start info of one, streams it from the render stand-in with RtcClient, sends a few
 * inputs and a data channel message, and prints each step's result.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    public static void main(String[] args) {
        // JUnitCore runs the test class synchronously and returns once the test has finished or
        // thrown; each failure's trace is printed before the summary line.
        Result result = new JUnitCore().run(Example.class);
        result.getFailures().forEach(failure -> System.out.println("example failed: " + failure.getTrace()));
        boolean ok = result.wasSuccessful();
        System.out.println(ok ? "example done" : "example failed");
        // The exit status is 0 only when every test passed, so a calling script can check the
        // outcome.
        System.exit(ok ? 0 : 1);
    }

    /** Waits for a step, running the app's main looper meanwhile. */
    private static void await(CountDownLatch step, String what) throws InterruptedException {
        // Each round runs whatever is queued on the main looper, which under Robolectric runs only
        // when idle is called here, then waits up to 10 ms on the latch. A step thus gets about
        // 1000 × 10 ms = 10 s plus idle time, and a latch already at zero skips the loop.
        for (int i = 0; i < 1000 && step.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            step.await(10, TimeUnit.MILLISECONDS);
        }
        // A count still above zero means the step timed out; for what = "app list" the message
        // reads "no app list".
        if (step.getCount() > 0) {
            throw new IllegalStateException("no " + what);
        }
    }

    @Test
    public void run() throws Exception {
        WebServer web = new WebServer();
        web.start();
        RenderServer render = new RenderServer(web);
        render.start();
        System.out.println("stand-ins: web http://127.0.0.1:" + web.getPort() + ", render ws://127.0.0.1:" + render.getPort());
        // setup() takes the Activity through its lifecycle to resumed; it then serves as the
        // Context for the manager, the renderer and RtcClient.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CloudlarkManager.init(activity, CloudlarkManager.APP_TYPE_SR, "", "");
        // Set before the first request, so the request layer addresses the local web server's
        // port.
        Base.setServerAddr("127.0.0.1:" + web.getPort());

        CountDownLatch listed = new CountDownLatch(1);
        // One-element arrays let the anonymous callbacks hand results back, since captured locals
        // must be effectively final.
        AppListItem[] first = new AppListItem[1];
        new GetAppliList(new GetAppliList.Callback() {
            public void onSuccess(List<AppListItem> list) {
                for (AppListItem app : list) {
                    System.out.println("app list: " + app.getAppliId() + " " + app.getAppliName());
                }
                // On an empty list get(0) throws before countDown is reached, so the test fails
                // instead of going on with no app.
                first[0] = list.get(0);
                listed.countDown();
            }
            // onFail leaves the latch untouched, so a failed request surfaces as the await
            // timeout.
            public void onFail(String errorMsg) { System.out.println("app list failed: " + errorMsg); }
            public void onPageInfoChange(PageInfo pageInfo) { System.out.println("app list: total " + pageInfo.getTotal()); }
        }).getAppliListSync();
        await(listed, "app list");

        CountDownLatch entered = new CountDownLatch(1);
        EnterAppliInfo.Config[] config = new EnterAppliInfo.Config[1];
        new EnterAppliInfo(new EnterAppliInfo.Callback() {
            public void onSuccess(EnterAppliInfo.Config params) {
                System.out.println("start info: task " + params.taskId + " on " + params.appServer + ":" + params.appPort);
                config[0] = params;
                entered.countDown();
            }
            public void onFail(String msg) { System.out.println("start info failed: " + msg); }
        }).enterApp(first[0]);
        await(entered, "start info");

        CountDownLatch connected = new CountDownLatch(1);
        CountDownLatch firstFrame = new CountDownLatch(1);
        CountDownLatch channelOpen = new CountDownLatch(1);
        CountDownLatch echo = new CountDownLatch(1);
        CountDownLatch stats = new CountDownLatch(1);
        RtcClient client = new RtcClient(config[0], new SurfaceViewRenderer(activity), new RtcClient.RtcClientEvent() {
            public void onError(String error) { System.out.println("stream error: " + error); }
            public void onConnect() { System.out.println("stream: connected"); connected.countDown(); }
            public void onDisconnect() { System.out.println("stream: disconnected"); }
            public void onInfo(String msg) { System.out.println("stream info: " + msg); }
            public void onLoginSuccess(int uid) { System.out.println("stream: logged in as player " + uid); }
            public void onPlayerList(List<AppNotification.PlayerDesc> players) { System.out.println("stream: players " + players); }
            public void onNoOpreationTimeout() { System.out.println("stream: idle timeout"); }
            public void onAppResize(AppNotification.AppResize appResize) { System.out.println("stream: app window " + appResize); }
            public void onDataChannelMessage(String msg) { System.out.println("data channel echo: " + msg); echo.countDown(); }
            public void onDataChannelMessage(byte[] bytes) { System.out.println("data channel echo: " + bytes.length + " bytes"); }
            public void onMouseState(AppNotification.AppMouseMode mouseMode) { System.out.println("stream: mouse shown " + mouseMode.isMouseShow()); }
            public void onDataChannelOpen() { System.out.println("stream: app data channel open"); channelOpen.countDown(); }
            public void onDataChannelClose() { System.out.println("stream: app data channel closed"); }
            public void onMediaReady() { System.out.println("stream: first frame"); firstFrame.countDown(); }
            public void onPeerStatusReport(RtcClient.SampleRTCStats s) {
                // Reports with no decoded frames are skipped, and once the latch is at zero later
                // reports print nothing, so only the first report with frames is shown.
                if (stats.getCount() > 0 && s.frameDeocdedPreSec > 0) {
                    System.out.println("stats: rtt " + s.rtt + " s, " + s.frameDeocdedPreSec + " frames/s, " + s.bytesPerSec + " Mbit/s, loss " + s.packageLostRatePerSec);
                    stats.countDown();
                }
            }
            public void onAppRequestInput(boolean enable) { System.out.println("stream: app asks for input " + enable); }
            public void onAppRequestGamepadOutput() { System.out.println("stream: app gamepad output"); }
            public void onFrameResolutionChanged(int w, int h, int rotation) { System.out.println("stream: frame " + w + "x" + h + " rotation " + rotation); }
        }, activity);
        // connect returns before the stream is up; the two awaits then require the connection and
        // the first frame, in that order.
        client.connect();
        await(connected, "connection");
        await(firstFrame, "first frame");

        client.sendMouseMove(640, 360, 5, 0);
        client.sendMouseDown(640, 360, ClientInput.MouseKey.MOUSE_KEY_LEFT);
        client.sendMouseUp(640, 360, ClientInput.MouseKey.MOUSE_KEY_LEFT);
        client.sendKeyDown(65, false);
        client.sendKeyUp(65);
        client.sendInputText("hello");
        // Polls for up to 100 × 10 ms ≈ 1 s until the render server has recorded six inputs, the
        // number of send calls above. Fewer is not an error; whatever arrived is printed.
        for (int i = 0; i < 100 && render.getInputs().size() < 6; i++) {
            Thread.sleep(10);
        }
        render.getInputs().forEach(m -> System.out.println("cloud app received: type " + m.type() + " " + m.fields()));

        // The message goes out only after the app data channel is reported open; the echo and
        // stats latches are awaited afterwards.
        await(channelOpen, "app data channel");
        client.sendToAppDataChannel("ping from the app");
        await(echo, "echo");
        await(stats, "stats report");

        // Shuts down in reverse order of start: the client, then the render server, then the web
        // server it was built on.
        client.close();
        client.release();
        System.out.println("stream: closed");
        render.close();
        web.close();
    }
}
