/*
 * Runs RtcClient end to end against the render server that RenderRule provides, which hands out
 * start info and records the inputs, keep-alives and channel traffic it receives. An Events
 * recorder turns each callback into a short line in a thread-safe list, and tests wait for a given
 * line while WebRule.waitFor runs the main looper. Tests cover the connection sequence and channel
 * echo, input limited by control right between a player and an observer, keep-alive and idle
 * timeout under real and Robolectric time, and media switches read back through private fields.
 */
package com.evvirex.lib_sr;

import static com.evvirex.larkcore.WebRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evvirex.larkcore.CloudlarkManager;
import com.evvirex.larkcore.RenderRule;
import com.evvirex.larkcore.request.EnterAppliInfo;
import com.evvirex.lib_sr.input.AppNotification;
import com.evvirex.lib_sr.input.ClientInput;
import com.evvirex.lib_sr.render.RtcRender;
import com.evvirex.stubs.codec.Codec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.webrtc.AudioTrack;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** RtcClient against the render stand-in and its cloud app. */
@RunWith(RobolectricTestRunner.class)
public class StreamTest {
    @Rule
    public final RenderRule stand = new RenderRule();
    /**
     * One started Activity per test instance, used as the context and to build the renderers.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Records each event of one RtcClient as a short line. */
    private static class Events implements RtcClient.RtcClientEvent {
        final List<String> lines = new CopyOnWriteArrayList<>();
        /**
         * uid and players may be written off the test thread, so they are volatile.
         */
        volatile int uid;
        volatile List<AppNotification.PlayerDesc> players;

        public void onError(String error) { lines.add("error " + error); }
        public void onConnect() { lines.add("connect"); }
        public void onDisconnect() { lines.add("disconnect"); }
        public void onInfo(String msg) { lines.add("info " + msg); }
        public void onLoginSuccess(int uid) { this.uid = uid; lines.add("login"); }
        public void onPlayerList(List<AppNotification.PlayerDesc> players) { this.players = players; lines.add("players " + players.size()); }
        public void onNoOpreationTimeout() { lines.add("timeout"); }
        public void onAppResize(AppNotification.AppResize r) { lines.add("resize " + r.getWidth() + "x" + r.getHeight()); }
        public void onDataChannelMessage(String msg) { lines.add("text " + msg); }
        public void onDataChannelMessage(byte[] bytes) { lines.add("bytes " + Arrays.toString(bytes)); }
        public void onMouseState(AppNotification.AppMouseMode m) { lines.add("mouse " + m.isMouseShow()); }
        public void onDataChannelOpen() { lines.add("channel open"); }
        public void onDataChannelClose() { lines.add("channel close"); }
        public void onMediaReady() { lines.add("media ready"); }
        /**
         * Only whether decoded frames per second and rtt are positive is logged, which gives a
         * stable line, "stats true true", once media flows.
         */
        public void onPeerStatusReport(RtcClient.SampleRTCStats stats) { lines.add("stats " + (stats.frameDeocdedPreSec > 0) + " " + (stats.rtt > 0)); }
        public void onAppRequestInput(boolean enable) { lines.add("input " + enable); }
        public void onAppRequestGamepadOutput() { lines.add("gamepad"); }
        public void onFrameResolutionChanged(int w, int h, int rotation) { lines.add("frame " + w + "x" + h + " " + rotation); }

        /**
         * Waits, within WebRule's 10 s limit, for an exact line to be present anywhere in the
         * list.
         */
        void await(String line) {
            waitFor(() -> lines.contains(line));
        }
    }

    /**
     * Waits for the connect event after connect(), so callers get a client whose connection has
     * been reported.
     */
    private RtcClient connect(RtcClient client, Events events) {
        client.connect();
        events.await("connect");
        return client;
    }

    /**
     * Initialises the SDK for the SR app type with an empty key and secret, then asks RenderRule
     * for start info as a player in normal mode.
     */
    private EnterAppliInfo.Config startInfo(String appliId) {
        CloudlarkManager.init(activity, CloudlarkManager.APP_TYPE_SR, "", "");
        return stand.startInfo(appliId, RtcClient.USER_TYPE_PLAYER, RtcClient.PLAYER_MODE_NORMAL);
    }

    @Test
    public void streamShowsTheCloudAppAndEchoesItsChannel() {
        Events events = new Events();
        RtcClient client = new RtcClient(startInfo("1001"), new SurfaceViewRenderer(activity), events, activity);
        // Sending fails before connecting; the same call returns true once the channel is open
        // below.
        assertFalse(client.sendToAppDataChannel("hello"));
        connect(client, events);
        // Each await checks membership only, so these lines must all arrive but their order is not
        // checked.
        for (String line : new String[]{"channel open", "resize 1280x720", "mouse true", "players 1",
                "media ready", "frame 1280x720 0", "stats true true"}) {
            events.await(line);
        }
        // login and the connect info line are checked without waiting, relying on them having
        // arrived by the time the awaited lines did.
        assertTrue(events.lines.contains("login"));
        assertTrue(events.lines.contains("info 连接服务器成功"));

        assertTrue(client.sendToAppDataChannel("hello"));
        assertTrue(client.sendToAppDataChannel(new byte[]{1, 2}));
        // The text and the bytes sent above must come back through the data-channel callbacks.
        events.await("text hello");
        events.await("bytes [1, 2]");
        stand.render.sendInputRequest(true);
        stand.render.sendGamepadOutput(0, 10, 20);
        events.await("input true");
        events.await("gamepad");

        // A logout from the render side shows up as an error line with this fixed text.
        stand.render.sendLogout();
        events.await("error 云端应用关闭.请重新进入");
        client.close();
        client.release();
    }

    @Test
    public void inputReachesTheCloudAppOnlyWithControlRight() {
        EnterAppliInfo.Config config = startInfo("1001");
        config.playerMode = RtcClient.PLAYER_MODE_INTERACTIVE;
        Events playerEvents = new Events();
        RtcClient player = connect(new RtcClient(config, new SurfaceViewRenderer(activity), playerEvents, activity), playerEvents);
        playerEvents.await("players 1");

        ClientInput.GamepadInputJoyStickStates sticks = new ClientInput.GamepadInputJoyStickStates(0, 1, 2, 3, 4);
        // && stops at the first false, so any refused send fails this assert.
        assertTrue(player.sendMouseMove(1, 2, 3, 4) && player.sendMouseDown(5, 6, ClientInput.MouseKey.MOUSE_KEY_LEFT)
                && player.sendMouseUp(7, 8, ClientInput.MouseKey.MOUSE_KEY_RIGHT) && player.sendMouseWheel(9, 10, -120)
                && player.sendKeyDown(65, true) && player.sendKeyUp(65) && player.sendClientEnter(false)
                && player.sendGamepadButtonDown(0, 12, false) && player.sendGamepadButtonUp(0, 12)
                && player.sendGamepadTrigger(0, true, 200) && player.sendGamepadJoyStickStates(sticks)
                && player.sendClientLeave());
        assertTrue(player.sendTouchDown(11, 12, 1000L, 1) && player.sendTouchMove(13, 14, 1001L, 1)
                && player.sendTouchUp(15, 16, 1002L, 1));
        player.sendInputText("héllo");
        // Sixteen inputs in send order: indices 0 to 11 are the mouse, key, enter, gamepad and
        // leave calls, 12 to 14 are the touches and 15 is the text, which the index checks below
        // follow.
        waitFor(() -> stand.render.getInputs().size() == 16);
        List<Codec.Message> inputs = stand.render.getInputs();
        assertEquals(Arrays.asList(1, 2, 3, 4), inputs.get(0).fields());
        assertEquals(Codec.MOUSE_DOWN, inputs.get(1).type());
        assertEquals(Arrays.asList(9, 10, -120), inputs.get(3).fields());
        assertEquals(Arrays.asList(65, true), inputs.get(4).fields());
        assertEquals(Arrays.asList(0, true, 200), inputs.get(9).fields());
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), inputs.get(10).fields());
        assertEquals(Arrays.asList(15, 16, 1002L, 1), inputs.get(14).fields());
        // The non-ASCII text arrives unchanged as a single field.
        assertEquals(Arrays.asList("héllo"), inputs.get(15).fields());

        // An observer of a single-player interactive task sends nothing until made controller.
        EnterAppliInfo.Config observerConfig = config.clone();
        observerConfig.userType = RtcClient.USER_TYPE_OBSERVER;
        Events observerEvents = new Events();
        RtcClient observer = connect(new RtcClient(observerConfig, new SurfaceViewRenderer(activity), observerEvents, activity), observerEvents);
        // "players 2" shows that both clients are in the task before the observer tries to send.
        observerEvents.await("players 2");
        assertFalse(observer.sendKeyDown(66, false));
        // Hands control to the uid that the observer's onLoginSuccess recorded; the right arrives
        // asynchronously, hence the wait.
        assertTrue(player.dispatchController(observerEvents.uid));
        waitFor(() -> observer.hasControlRight());
        assertTrue(observer.sendKeyDown(66, false));
        // The list reaches 18 entries, and its last entry must be the observer's key 66.
        waitFor(() -> stand.render.getInputs().size() == 18);
        assertEquals(Arrays.asList(66, false), stand.render.getInputs().get(17).fields());
        observer.release();
        player.release();
    }

    @Test
    public void keepAliveAndIdleTimeout() throws InterruptedException {
        // A bare Config with only the task and server fields copied leaves every other setting at
        // its default, and noOperationTimeout is made small so the short real-time sleeps below
        // can pass it.
        RtcClient.Config config = new RtcClient.Config();
        EnterAppliInfo.Config info = startInfo("1001");
        config.taskId = info.taskId;
        config.appServer = info.appServer;
        config.appPort = info.appPort;
        config.noOperationTimeout = 1;
        Events events = new Events();
        // An RtcRender is used here instead of a SurfaceViewRenderer.
        RtcClient client = connect(new RtcClient(config, new RtcRender(activity), events, activity), events);
        events.await("frame 1280x720 0");
        // The idle time is real time; the keep-alive period runs on Robolectric's clock.
        Thread.sleep(2100);
        client.sendKeyDown(1, false);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        waitFor(() -> stand.render.getKeepAlives() == 1);
        // While paused the idle time counts from the pause, and input does not reset it.
        client.setPause(true);
        Thread.sleep(2100);
        client.sendKeyDown(1, false);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // The paused round must end in the timeout line, while the keep-alive count stays at the
        // single one from the first round.
        events.await("timeout");
        assertEquals(1, stand.render.getKeepAlives());
        client.release();
    }

    @Test
    public void mediaControlsReachTheTracks() throws Exception {
        int[] frames = new int[1];
        Events events = new Events();
        // The renderer is a lambda that counts frames, so the flow of frames can be measured
        // directly.
        RtcClient client = connect(new RtcClient(startInfo("1001"), frame -> frames[0]++, events, activity), events);
        waitFor(() -> frames[0] > 0);
        client.setMediaEnabled(false);
        client.setAudioEnable(false);
        client.setVolume(0.5);
        client.setAudioPlayout(false);
        // The first sleep lets frames already in flight arrive; after that the count must not
        // change over the next 200 ms.
        Thread.sleep(200);
        int stopped = frames[0];
        Thread.sleep(200);
        assertEquals(stopped, frames[0]);
        // Private fields are read by reflection so the values are checked on the WebRTC objects
        // themselves, not on RtcClient.
        Object peer = field(RtcClient.class, "mPeerConnectionClient", client);
        AudioTrack audio = (AudioTrack) field(PeerConnectionClient.class, "remoteAudioTrack", peer);
        assertFalse(audio.enabled());
        // The stored volume is compared as a boxed Double against 0.5 through assertEquals(Object,
        // Object).
        assertEquals(0.5, field(AudioTrack.class, "volume", audio));
        assertEquals(false, field(PeerConnection.class, "audioPlayout", field(PeerConnectionClient.class, "peerConnection", peer)));
        client.setMediaEnabled(true);
        // Turning media back on must make the frame count grow past the stopped value.
        waitFor(() -> frames[0] > stopped);
        client.release();
    }

    private static Object field(Class<?> owner, String name, Object of) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared on owner itself, so owner must be the exact
        // declaring class.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(of);
    }
}
