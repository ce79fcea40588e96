/*
 * Runs LarkCoreClient through whole sessions with RenderRule's web and render servers.
 * CloudlarkManager.init sets the app type, RenderRule.startInfo fetches the launch config, and
 * connect starts the exchange, whose callbacks land in one ordered event list. The tests cover an
 * SR session trading SDP and ICE, keepalive and logout; a VR stream and its monitor; an observer
 * through the WebSocket proxy; closing while the task is pending; and refused steps reporting
 * errors. Each test releases the client afterwards.
 */
package com.evvirex.larkcore;

import static com.evvirex.larkcore.WebRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvirex.larkcore.request.EnterAppliInfo;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The render session of LarkCoreClient against the render stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RenderSessionTest {
    @Rule
    public final RenderRule stand = new RenderRule();

    /** Each event as a short line, in order. */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Each callback appends a fixed prefix and its payload, so tests wait on the prefix and match
     * the rest. client.events lets a second client reuse these callbacks.
     */
    private final LarkCoreClient client = new LarkCoreClient(new LarkCoreClient.LarkCoreClientEvents() {
        public void onConnected() { events.add("connected"); }
        public void onError(String errorMessage) { events.add("error " + errorMessage); }
        public void onClose() { events.add("close"); }
        public void onAppClose() { events.add("app close"); }
        public void onLoginSuccess(int taskId) { events.add("login " + taskId); }
        public void onAllowStreaming() { events.add("streaming"); }
        public void onChooseAppServerIpFinished(String ip) { events.add("ip " + ip); }
        public void onWebRtcOfferAnswer(String sdp, String sdpType) { events.add(sdpType + " " + sdp); }
        public void onWebRtcIcecandidate(String sdpMid, int sdpMLineIndex, String candidate) { events.add("ice " + candidate); }
        public void onAllowVrStreaming(int port) { events.add("vr " + port); }
        public void onSyncTask() { events.add("sync"); }
    });

    /**
     * Polls until any recorded event starts with prefix, so an earlier event with the same prefix
     * also meets it.
     */
    private void waitForEvent(String prefix) {
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith(prefix)));
    }

    private EnterAppliInfo.Config connect(String appType, String appliId, int userType) {
        // init must run before startInfo and connect, because it sets the app type the session
        // follows. The key and secret are empty here.
        CloudlarkManager.init(RuntimeEnvironment.getApplication(), appType, "", "");
        EnterAppliInfo.Config config = stand.startInfo(appliId, userType, 0);
        client.connect(config);
        return config;
    }

    @After
    public void release() {
        client.release();
    }

    @Test
    public void srSessionStreamsAndTradesOfferAndCandidates() {
        connect(CloudlarkManager.APP_TYPE_SR, "1001", 1);
        waitForEvent("streaming");
        // The first three events come in a fixed order: the chosen IP, the connection, then a
        // login with a numeric task id.
        assertEquals("ip 127.0.0.1", events.get(0));
        assertEquals("connected", events.get(1));
        assertTrue(events.get(2).matches("login \\d+"));

        client.sendSdp("v=0\r\na=recvonly\r\n", "offer");
        client.sendIceCandidate("0", 0, "candidate:1 1 tcp 1 127.0.0.1 9 typ host tcptype active");
        waitForEvent("ice ");
        // A recvonly offer is answered with a sendonly SDP. The candidate the server returns is
        // passive TCP on its media port.
        assertTrue(events.contains("answer v=0\r\na=sendonly\r\n"));
        assertTrue(events.contains("ice candidate:1 1 tcp 1518280447 127.0.0.1 " + stand.render.getMediaPort() + " typ host tcptype passive"));

        client.sendKeepAlive();
        waitFor(() -> stand.render.getKeepAlives() == 1);
        stand.render.sendLogout();
        waitForEvent("app close");
        // After close, sendKeepAlive is dropped: the server's count stays at 1.
        client.close();
        client.sendKeepAlive();
        assertEquals(1, stand.render.getKeepAlives());
    }

    @Test
    public void vrStreamThenItsMonitor() {
        EnterAppliInfo.Config vr = connect(CloudlarkManager.APP_TYPE_VR, "2001", 1);
        waitForEvent("vr ");
        assertTrue(events.contains("vr " + stand.render.getMediaPort()));

        // The monitor of a task that is not streaming is refused; of a streaming one, allowed.
        LarkCoreClient monitor = new LarkCoreClient(client.events);
        CloudlarkManager.init(RuntimeEnvironment.getApplication(), CloudlarkManager.APP_TYPE_VR_MONITOR, "", "");
        // Task 3001 is not streaming, so this monitor is refused. Connecting again with the VR
        // task's own config is then allowed.
        monitor.connect(stand.startInfo("3001", 1, 0));
        waitForEvent("error Start monitor stream Error MONITOR_ERROR_TASKNOTSTREAMING");
        monitor.connect(vr);
        waitForEvent("streaming");
        monitor.release();
    }

    @Test
    public void observerThroughTheProxyAfterProbingTheAddress() {
        CloudlarkManager.init(RuntimeEnvironment.getApplication(), CloudlarkManager.APP_TYPE_SR, "", "");
        EnterAppliInfo.Config config = stand.startInfo("1003", 0, 0);
        assertEquals(1, config.wsProxy);
        config.preferPubOutIp = "127.0.0.2";
        client.connect(config);
        waitForEvent("streaming");
        assertEquals("ip 127.0.0.1", events.get(0));
        assertTrue(events.stream().anyMatch(e -> e.matches("login \\d+")));
    }

    @Test
    public void closeWhileTheTaskIsPendingEndsItsRetriesAndAnswer() {
        connect(CloudlarkManager.APP_TYPE_SR, "1001", 1);
        // Closing right after connect must stop the schedule manager, empty its tasks, let the
        // getTask HTTP calls drain, and leave no socket channel.
        client.close();
        assertFalse(client.scheduleManager.running);
        assertTrue(client.scheduleManager.tasks.isEmpty());
        waitFor(() -> client.getTask.client.dispatcher().runningCallsCount() == 0);
        assertNull(client.socketChannel);
    }

    @Test
    public void refusedStepsReportErrors() {
        EnterAppliInfo.Config config = connect(CloudlarkManager.APP_TYPE_SR, "1001", 1);
        waitForEvent("streaming");
        // A webrtc error from the server after streaming has begun arrives as an error event.
        stand.render.sendWebrtcError();
        waitForEvent("error server webrtc error");

        // The same client, reconnected with an unknown task id, reports that the task was not
        // found.
        config.taskId = "no-such-task";
        client.connect(config);
        waitForEvent("error task not found");

        // Raising the server's minimum version above what the client sends makes the version check
        // fail.
        stand.render.setMinClientVersion(4, 0, 0, 0);
        connect(CloudlarkManager.APP_TYPE_SR, "1001", 1);
        waitForEvent("error Verson Check Error false");
    }
}
