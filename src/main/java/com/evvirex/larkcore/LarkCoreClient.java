/*
 * Drives one cloud-streaming session on Android over a socket channel. connect() sends a
 * client-info report, probes which app server address to use, and starts a GetTask request that
 * the shared scheduler repeats until it answers; on success it opens the session socket. Every
 * incoming binary frame goes through channelObserver, which walks a fixed handshake: a version
 * check, then either a monitor request or a task login, then a stream start, with each step
 * reported through LarkCoreClientEvents. After that the client relays WebRTC offers, answers and
 * ICE candidates both ways. config, socketChannel and the scheduler are shared state: close()
 * resets them, and an answer tied to an older config is dropped.
 */
package com.evvirex.larkcore;

import android.util.Log;

import com.evvirex.larkcore.request.EnterAppliInfo;
import com.evvirex.larkcore.request.GetClientInfo;
import com.evvirex.larkcore.request.GetTask;
import com.evvirex.larkcore.request.ScheduleTaskManager;
import com.evvirex.larkcore.unit.EquipmentUtil;

public class LarkCoreClient {
    public static final String tag = LarkCoreClient.class.getSimpleName();

    /**
     * Used only for the address probe in connect(); it is not the session socket.
     */
    public WebSocketChannel webSocketChannel;
    /**
     * The session socket. It is null before GetTask succeeds and after close(), onClose or
     * onError, and every send method checks it first.
     */
    public SocketChannelBase socketChannel;
    /**
     * May be null; each callback site checks it, so with no listener the events are simply not
     * reported.
     */
    public final LarkCoreClientEvents events;

    static {
        // Runs once when the class is initialized, before any instance exists; if the library
        // cannot be found, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("lib_larkcore");
    }

    /**
     * Callbacks for connection, login and streaming events.
     */
    public interface LarkCoreClientEvents {
        void onConnected();
        void onError(String errorMessage);
        void onClose();
        void onAppClose();
        void onLoginSuccess(int taskId);
        void onAllowStreaming();
        void onChooseAppServerIpFinished(String ip);
        void onWebRtcOfferAnswer(String sdp, String sdpType);
        void onWebRtcIcecandidate(String sdpMid, int sdpMLineIndex, String candidate);
        void onAllowVrStreaming(int port);
        void onSyncTask();
    }

    /**
     * Config of the current connect() call, or null after close(); GetTask callbacks compare
     * against it by identity to detect stale answers.
     */
    public EnterAppliInfo.Config config;
    /**
     * Final and shared by every connect() call. GetTask's callbacks and close() clear and stop it,
     * so retries end as soon as either answer arrives or the session closes; release() ends it.
     */
    public final ScheduleTaskManager scheduleManager = new ScheduleTaskManager(ScheduleTaskManager.SCHEDULE_TIME_SECOND_MS);
    /**
     * Replaced on each connect(), so the scheduled retry always resends through the newest request
     * object.
     */
    public GetTask getTask;

    /**
     * Scheduled callback that resends the task request for the current config; after close()
     * config is null, so a tick that still runs does nothing.
     */
    private void retryGetTask() {
        if(getTask != null && config != null) {
            getTask.dorequest(config.taskId);
        }
    }

    /**
     * Shared by every session socket that connect() opens; it runs the whole login and streaming
     * handshake in response to server frames.
     */
    public final SocketChannelObserver channelObserver = new SocketChannelObserver() {
        @Override
        public void onOpen() {
            Log.d(tag, "OnOpen");
            //send version Check First
            if(config != null && socketChannel != null) {
                ProtoWrap.VersionCheck versionCheck = new ProtoWrap.VersionCheck(
                        3, 2, 7, 0
                );
                socketChannel.send(versionCheck.toByteArray());
            }
            if(events != null) { events.onConnected(); }
        }

        @Override
        public void onMessage(String message) {

        }

        @Override
        public void onMessage(byte[] message) {
            // The native helper reads only the message type from the raw frame. The chain below
            // maps that int to the enum, and any value not listed keeps MSG_NOT_SET, which has no
            // case in the switch, so such frames are ignored.
            int nativeJavaMsgType = ProtoWrap.nativeToClientMessageType(message, message.length);
            ProtoWrap.ToClientMessageType msgType = ProtoWrap.ToClientMessageType.MSG_NOT_SET;
            if(nativeJavaMsgType == ProtoWrap.ToClientMessageType.kVersionCheckResponse.getValue()){
                msgType = ProtoWrap.ToClientMessageType.kVersionCheckResponse;
            }
            else if(nativeJavaMsgType == ProtoWrap.ToClientMessageType.kTaskResponse.getValue()){
                msgType = ProtoWrap.ToClientMessageType.kTaskResponse;
            }
            else if(nativeJavaMsgType == ProtoWrap.ToClientMessageType.kStartStreamResponse.getValue()){
                msgType = ProtoWrap.ToClientMessageType.kStartStreamResponse;
            }
            else if(nativeJavaMsgType == ProtoWrap.ToClientMessageType.kWebrtcOfferAnswer.getValue()){
                msgType = ProtoWrap.ToClientMessageType.kWebrtcOfferAnswer;
            }
            else if(nativeJavaMsgType == ProtoWrap.ToClientMessageType.kWebrtcIcecandidate.getValue()){
                msgType = ProtoWrap.ToClientMessageType.kWebrtcIcecandidate;
            }
            else if(nativeJavaMsgType == ProtoWrap.ToClientMessageType.kWebrtcError.getValue()){
                msgType = ProtoWrap.ToClientMessageType.kWebrtcError;
            }
            else if(nativeJavaMsgType == ProtoWrap.ToClientMessageType.kProcessNotifi.getValue()){
                msgType = ProtoWrap.ToClientMessageType.kProcessNotifi;
            }
            else if(nativeJavaMsgType == ProtoWrap.ToClientMessageType.kLogout.getValue()){
                msgType = ProtoWrap.ToClientMessageType.kLogout;
            }
            else if(nativeJavaMsgType == ProtoWrap.ToClientMessageType.kStartVrstreamResponse.getValue()){
                msgType = ProtoWrap.ToClientMessageType.kStartVrstreamResponse;
            }
            else if(nativeJavaMsgType == ProtoWrap.ToClientMessageType.kVrMonitorResponse.getValue()){
                msgType = ProtoWrap.ToClientMessageType.kVrMonitorResponse;
            }
            switch (msgType){
                case kVersionCheckResponse:{
                    ProtoWrap.VersionCheckResponse versionCheckResponse = ProtoWrap.VersionCheckResponse.parse(message);
                    if(versionCheckResponse != null && versionCheckResponse.compatible){
                        // Monitor apps skip the task login and ask for a monitor stream at once;
                        // every other app type logs in with a TaskRequest.
                        if(CloudlarkManager.get().getAppType().equals(CloudlarkManager.APP_TYPE_VR_MONITOR)){
                            //rtc stream monitor
                            Log.d(tag, "startVrMonitorRequest");
                            if(config != null && socketChannel != null) {
                                ProtoWrap.VrMonitorRequest monitorRequest = new ProtoWrap.VrMonitorRequest(
                                        config.taskId,
                                        1280, 720,
                                        config.fps, config.bitrateKbps
                                );
                                socketChannel.send(monitorRequest.toByteArray());
                            }
                        } else {
                            if(config != null && socketChannel != null) {
                                // Any userType other than USER_TYPE_PLAYER is sent as OB.
                                ProtoWrap.TaskRequest taskRequest = new ProtoWrap.TaskRequest(config.taskId,
                                        (config.userType == EnterAppliInfo.USER_TYPE_PLAYER) ?
                                                ProtoWrap.TaskRequestType.PLAYER :
                                                ProtoWrap.TaskRequestType.OB,
                                        config.nickname);
                                socketChannel.send(taskRequest.toByteArray());
                            }
                        }
                    } else {
                        if(events != null) {
                            // A response that parses but is incompatible yields "Verson Check
                            // Error false"; a frame that fails to parse yields "Verson Check Error
                            // parse failed".
                            events.onError("Verson Check Error " + (versionCheckResponse != null ?
                                    versionCheckResponse.compatible : "parse failed"));
                        }
                    }
                    break;
                }
                case kTaskResponse:{
                    ProtoWrap.TaskResponse taskResponse = ProtoWrap.TaskResponse.parse(message);
                    if(taskResponse != null && taskResponse.result == ProtoWrap.TaskResponseResponseType.TASK_SUCCESS) {
                        //callback login
                        if(events != null) {
                            // Login is reported before the stream request is sent, so a listener
                            // learns the task id even if the stream start later fails.
                            events.onLoginSuccess(taskResponse.taskId);
                        }
                        // Only APP_TYPE_SR takes the plain stream path; every other app type gets
                        // the VR stream request.
                        if(CloudlarkManager.get().getAppType().equals(CloudlarkManager.APP_TYPE_SR)) {
                            //start stream request
                            if (config != null && socketChannel != null) {
                                ProtoWrap.StartStreamRequest streamRequest =
                                        new ProtoWrap.StartStreamRequest(20000, 10000, config.fps, config.bitrateKbps);
                                socketChannel.send(streamRequest.toByteArray());
                            }
                        } else {
                            //start vr stream request
                            if (config != null && socketChannel != null) {
                                // Both eyes use the same FOV values; bitrate and fps come from
                                // config, and the other settings are fixed here.
                                ProtoWrap.StartVrStreamRequest vrStreamRequest = new ProtoWrap.StartVrStreamRequest();
                                ProtoWrap.EyeFov fovLeft = new ProtoWrap.EyeFov(45, 45, 45, 45);
                                ProtoWrap.EyeFov fovRight = new ProtoWrap.EyeFov(45, 45, 45, 45);
                                vrStreamRequest.setBitrate_kbps(config.bitrateKbps)
                                        .setFps(config.fps)
                                        .setHas_touchcontroller(false)
                                        .setIpd(0.064f)
                                        .setRoom_set(1.7f)
                                        .setUse_h265(false)
                                        .setHas_touchcontroller(true)
                                        .setUse_kcp(false)
                                        .setFovLeft(fovLeft)
                                        .setFovRight(fovRight);
                                socketChannel.send(vrStreamRequest.toByteArray());
                            }
                        }
                    } else {
                        if(events != null) {
                            events.onError("Start Task Error " + (taskResponse != null ? taskResponse.result : "parse failed"));
                        }
                    }
                    break;
                }
                case kStartStreamResponse:{
                    ProtoWrap.StartStreamResponse startStreamResponse = ProtoWrap.StartStreamResponse.parse(message);
                    if(startStreamResponse != null && startStreamResponse.type == ProtoWrap.StartStreamResponseType.START_SUCCESS) {
                        //callback start stream
                        if(events != null) {
                            events.onAllowStreaming();
                        }
                    } else {
                        if(events != null) {
                            events.onError("Start sr stream Error " + (startStreamResponse != null ? startStreamResponse.type : "parse failed"));
                        }
                    }
                    break;
                }
                case kVrMonitorResponse:{
                    ProtoWrap.VrMonitorResponse monitorResponse = ProtoWrap.VrMonitorResponse.parse(message);
                    // A successful monitor response raises onAllowStreaming, the same callback as
                    // the plain stream path, so a listener cannot tell the two apart by the
                    // callback alone.
                    if(monitorResponse != null && monitorResponse.type == ProtoWrap.VrMonitorResponseType.MONITOR_SUCCESS) {
                        if(events != null) {
                            events.onAllowStreaming();
                        }
                    } else {
                        if(events != null) {
                            events.onError("Start monitor stream Error " + (monitorResponse != null ? monitorResponse.type : "parse failed"));
                        }
                    }
                    break;
                }
                case kStartVrstreamResponse:{
                    ProtoWrap.StartVrStreamResponse startVrStreamResponse = ProtoWrap.StartVrStreamResponse.parse(message);
                    if(startVrStreamResponse != null && startVrStreamResponse.type == ProtoWrap.StartVrStreamResponseType.START_SUCCESS) {
                        //callback start stream
                        if(events != null) {
                            // Only the VR path hands a port to the listener, taken from the
                            // response.
                            events.onAllowVrStreaming(startVrStreamResponse.port);
                        }
                    } else {
                        if(events != null) {
                            events.onError("Start vr stream Error " + (startVrStreamResponse != null ? startVrStreamResponse.type : "parse failed"));
                        }
                    }
                    break;
                }
                case kWebrtcOfferAnswer:{
                    ProtoWrap.WebrtcOfferAnswer oa = ProtoWrap.WebrtcOfferAnswer.parse(message);
                    // The server's offer or answer is forwarded unchanged; sendSdp is the outgoing
                    // counterpart.
                    if(oa != null) {
                        if(events != null) {
                            events.onWebRtcOfferAnswer(oa.sdp, oa.sdpType);
                        }
                    } else {
                        if(events != null) {
                            events.onError("webrtc offer answer parse failed");
                        }
                    }
                    break;
                }
                case kWebrtcIcecandidate:{
                    ProtoWrap.WebrtcIceCandidate iceCandidate = ProtoWrap.WebrtcIceCandidate.parse(message);
                    // A candidate frame that fails to parse produces neither a callback nor an
                    // error.
                    if(iceCandidate != null) {
                        if(events != null) {
                            events.onWebRtcIcecandidate(iceCandidate.sdpMid,
                                    iceCandidate.sdpMLineIndex,
                                    iceCandidate.candidate);
                        }
                    }
                    break;
                }
                case kWebrtcError:{
                    if(events != null) {
                        events.onError("server webrtc error");
                    }
                    break;
                }
                // Process notices are accepted but produce no callback.
                case kProcessNotifi:{
                    break;
                }
                case kLogout:{
                    if(events != null) {
                        // A server logout is reported as onAppClose, not onClose, and this handler
                        // does not close the socket.
                        events.onAppClose();
                    }
                    break;
                }

            }
        }

        @Override
        public void onClose() {
            Log.d(tag, "OnClose");
            // Drops the socket reference without calling close on it, so later sends are no-ops
            // until the next successful GetTask.
            if(events != null) {
                events.onClose();
            }
            socketChannel = null;
        }

        @Override
        public void onError(String errorStr) {
            Log.d(tag, "OnError");
            if(events != null) {
                // Like onClose, it passes the text on unchanged and drops the socket reference.
                events.onError(errorStr);
            }
            socketChannel = null;
        }
    };

    public LarkCoreClient(LarkCoreClientEvents events) {
        this.events = events;
    }

    /**
     * Drops both sockets and config, and stops and clears the GetTask retry. A GetTask answer that
     * arrives later is ignored, because its config is no longer the current one.
     */
    public void close() {
        // The scheduler is shared with later connect() calls, so its queued retry is cleared as
        // well as stopped.
        scheduleManager.clearTask();
        scheduleManager.stopTask();
        if (webSocketChannel != null) {
            webSocketChannel.close();
            webSocketChannel = null;
        }
        if(socketChannel != null) {
            socketChannel.close();
            socketChannel = null;
        }
        config = null;
    }

    /**
     * config must be non-null, because its fields are read right after close(). Calling connect
     * again starts over: close() first drops the previous sockets and the retry.
     */
    public void connect(EnterAppliInfo.Config config) {
        Log.d(tag, "connect " + config);
        close();
        // Fire-and-forget report of the device and app; both callbacks do nothing, so its outcome
        // never affects the connect flow.
        new GetClientInfo(new GetClientInfo.Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFail(String reason) {
            }

        }).dorequest(
                config.taskId,
                config.appilId,
                config.regionId,
                CloudlarkManager.get().getAppType(),
                "Android",
                "Android",
                EquipmentUtil.getSystemModel()
        );
        //choose server ip
        if(config.preferPubOutIp != null && !config.preferPubOutIp.isEmpty()) {
            webSocketChannel = new WebSocketChannel(new SocketChannelObserver() {
                // Set before each report, so at most one of this observer's three callbacks
                // reports a choice; if events is null the flag stays false and nothing is
                // reported.
                public boolean ipTestFinished = false;

                @Override
                public void onOpen() {
                    // The probe only needs to show that the address is reachable, so the socket is
                    // closed as soon as it opens and appServer is chosen.
                    webSocketChannel.close();
                    if (!ipTestFinished) {
                        if (events != null) {
                            Log.d(tag, "test local ip success, choose use local ip");
                            ipTestFinished = true;
                            events.onChooseAppServerIpFinished(config.appServer);
                        }
                    }
                }

                @Override
                public void onMessage(String message) {

                }

                @Override
                public void onMessage(byte[] message) {

                }

                @Override
                public void onClose() {
                    // A close before any open, or an error, means appServer was not reached, so
                    // preferPubOutIp is reported instead.
                    if (!ipTestFinished) {
                        if (events != null) {
                            Log.d(tag, "test local ip failed, choose use outip");
                            ipTestFinished = true;
                            events.onChooseAppServerIpFinished(config.preferPubOutIp);
                        }
                    }
                }

                @Override
                public void onError(String errorStr) {
                    if (!ipTestFinished) {
                        if (events != null) {
                            Log.d(tag, "test local ip failed, choose use outip " + errorStr);
                            ipTestFinished = true;
                            events.onChooseAppServerIpFinished(config.preferPubOutIp);
                        }
                    }
                }

            });
            webSocketChannel.connect(config.appServer, "", config.appPort);
        } else {
            if(events != null) {
                events.onChooseAppServerIpFinished(config.appServer);
            }
        }

        //normal log in
        this.config = config;
        // this.config is assigned just above, before the GetTask is built, so the identity checks
        // in its callbacks and retryGetTask see the new config.
        getTask = new GetTask(new GetTask.Callback() {
            @Override
            public void onSuccess(String message) {
                Log.d(tag, "GetTask onSuccess");
                // The callback captures this call's config. If close() or a newer connect() has
                // replaced the field, the answer is stale and is dropped without touching the
                // scheduler or sockets.
                if (config != LarkCoreClient.this.config) { return; }
                // Success ends the retries before the session socket opens, so no more task
                // requests are sent.
                scheduleManager.clearTask();
                scheduleManager.stopTask();
                // wsProxy 0 selects a direct WebSocketChannel and any other value selects
                // WebSocketProxyChannel; both share channelObserver.
                if(config.wsProxy == 0) {
                    socketChannel = new WebSocketChannel(channelObserver);
                } else {
                    socketChannel = new WebSocketProxyChannel(channelObserver);
                }
                // Connects to config.appServer, not to the address the probe chose; the probe
                // result goes only to the listener.
                socketChannel.connect(config.appServer, "", config.appPort);
            }

            @Override
            public void onFail(String errorMessage) {
                Log.d(tag, "GetTask onFail " + errorMessage);
                if (config != LarkCoreClient.this.config) { return; }
                // A failure also ends the retries, so nothing here sends another task request
                // after the error is reported.
                scheduleManager.clearTask();
                scheduleManager.stopTask();
                if(events != null) {
                    events.onError(errorMessage);
                }
            }
        });
        // The retry is queued and the scheduler started before the first request, which is sent at
        // once rather than after a full interval.
        scheduleManager.addTask(this::retryGetTask);
        scheduleManager.startTask();
        getTask.dorequest(this.config.taskId);
    }

    /**
     * Full teardown: close() plus release of the final scheduler, which cannot be replaced on this
     * instance.
     */
    public void release() {
        close();
        scheduleManager.release();
    }

    public void sendIceCandidate(String sdpMid, int sdpMLineIndex, String candidate) {
        // Dropped silently when there is no session socket, for example before GetTask succeeds or
        // after the server closes it.
        if(socketChannel == null) {return;}
        ProtoWrap.WebrtcIceCandidate webrtcIceCandidate =
                new ProtoWrap.WebrtcIceCandidate(sdpMid, sdpMLineIndex, candidate);
        socketChannel.send(webrtcIceCandidate.toByteArray());
    }

    public void sendKeepAlive() {
        // Follows the same no-socket rule as the other send methods.
        if(socketChannel != null) { socketChannel.sendKeepAlive(); }
    }

    public void sendSdp(String sdp, String sdpType) {
        // Outgoing counterpart of onWebRtcOfferAnswer, with the same silent drop when there is no
        // socket.
        if(socketChannel == null) {return;}
        ProtoWrap.WebrtcOfferAnswer webrtcOfferAnswer =
                new ProtoWrap.WebrtcOfferAnswer(sdp, sdpType);
        socketChannel.send(webrtcOfferAnswer.toByteArray());
    }
}
