/*
 * Drives one cloud-app streaming session on Android: a LarkCoreClient handles signalling with the
 * app server, and a PeerConnectionClient carries the video, audio and a data channel. connect()
 * queues the core connect on a single-thread executor. When the core callback allows streaming,
 * the peer connection is built on the UI thread and an offer is created; SDP and ICE candidates
 * are then relayed between the two clients by CoreCallback and PeerConnnectionCallback. Once ICE
 * connects, the session is marked connected, stats reports start every STATUS_PERIOD_MS, and a
 * keep-alive task begins that also enforces the no-operation timeout. Input methods encode
 * ClientInput messages and queue them for the data channel, while incoming data-channel bytes are
 * decoded by AppNotification and passed to the RtcClientEvent listener.
 */
package com.evvirex.lib_sr;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evvirex.larkcore.LarkCoreClient;
import com.evvirex.larkcore.request.EnterAppliInfo;
import com.evvirex.larkcore.request.ScheduleTaskManager;
import com.evvirex.lib_sr.input.AppNotification;
import com.evvirex.lib_sr.input.ClientInput;
import com.evvirex.lib_sr.localization.Loader;
import com.evvirex.lib_sr.render.RtcRender;
import com.evvirex.lib_sr.render.WMRender;
import com.evvirex.lib_sr.unit.EglUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSink;

/**
 * Expected call order is constructor, connect(), then close() to end a session and release() to
 * stop the executor. After release() the executor refuses new work, so no queued method may be
 * called again.
 */
public class RtcClient {
    private static final String TAG = "RtcClient";

    /**
     * Passed as the width and height fields of PeerConnectionParameters in createPeerConnection;
     * the config's own window-size setting is sent separately through the core config.
     */
    public static final int WIDTH = 1280;
    public static final int HEIGHT = 720;
    /**
     * Interval for peer-connection stats reports. onPeerConnectionStatsReady subtracts the
     * previous report's counters, so its "per second" figures hold only while this stays at 1000
     * ms.
     */
    private static final int STATUS_PERIOD_MS = 1000;

    /**
     * isObserver() treats a user as an observer only in PLAYER_MODE_INTERACTIVE.
     * dispatchController() refuses PLAYER_MODE_NORMAL and sends for both interactive modes.
     */
    public static final int PLAYER_MODE_NORMAL = 0;//观测者和游戏者都使用这个
    public static final int PLAYER_MODE_INTERACTIVE = 1;//单人交互模式
    public static final int PLAYER_MODE_INTERACTIVE_MUTIPLAYER = 2;//多人交互模式

    /**
     * Combined with playerMode in isObserver(); an observer may still gain input rights through
     * hasControlRight() when its PlayerDesc reports it as controller.
     */
    public static final int USER_TYPE_OBSERVER = 0;//只读模式
    public static final int USER_TYPE_PLAYER = 1;//正常玩家

    /**
     * Keys and values looked up in RTCStats member maps. A candidate pair contributes its
     * round-trip time only when its state equals VALUE_STATUS_SUCCESS.
     */
    private static final String CURRENT_ROUND_TRIP_TIME = "currentRoundTripTime";
    private static final String STATE = "state";
    private static final String VALUE_TYPE_CANDIDATE = "candidate-pair";
    private static final String VALUE_STATUS_SUCCESS = "succeeded";

    /**
     * Member keys of the inbound stats entry whose mediaType is video; their running totals are
     * turned into per-report deltas.
     */
    private static final String MEDIA_TYPE = "mediaType";
    private static final String BYTE_RECEIVED = "bytesReceived";
    private static final String FRAME_DECODED = "framesDecoded";
    private static final String PACKETS_RECEIVED = "packetsReceived";
    private static final String PACKETS_LOST = "packetsLost";
    private static final String VALUE_MEDAI_TYPE_VIDEO = "video";

    /**
     * Compared by exact, case-sensitive equals in isTouchScreenMode(), so any other spelling
     * counts as mouse mode.
     */
    public static final String TOUCH_OPERATE_MODE_MOUSE = "mouse";
    public static final String TOUCH_OPERATE_MODE_TOUCHSCREEN = "touchScreen";


    static {
        // Runs once when the class is first initialised. If the native library cannot be loaded,
        // an UnsatisfiedLinkError is thrown before any RtcClient can be created.
        System.loadLibrary("lib_sr");
    }

    /**
     * Single STUN server shared by every peer connection this class creates; it is handed to
     * createPeerConnection on each start.
     */
    private static final List<PeerConnection.IceServer> ICE_SERVERS = new ArrayList<>(Arrays.asList(
            PeerConnection.IceServer.builder("stun:ice.stream-service.example:3478").createIceServer()
    ));

    /**
     * Matches any dotted IPv4 address whose four parts are each 0 to 255. onWebRtcIcecandidate
     * replaces every match in a remote candidate with the preferred public IP.
     */
    private static final String IPFILTER = "(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)\\.(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)\\.(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)\\.(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)";


    /**
     * Filled fresh for each stats report and handed to onPeerStatusReport. Fields with no matching
     * stats entry in that report stay at zero.
     */
    public static class SampleRTCStats {
        /**
         * Copied from currentRoundTripTime of the succeeded candidate pair, which WebRTC reports
         * in seconds.
         */
        public double rtt = 0;
        /**
         * Holds received video bits since the last report divided by 1024 twice. Example: a delta
         * of 655,360 bytes gives 655,360 × 8 / 1,048,576 = 5.0.
         */
        public double bytesPerSec = 0;
        /**
         * Frames decoded since the previous report.
         */
        public long frameDeocdedPreSec = 0;
        /**
         * Ratio of packets lost to packets expected since the previous report, from 0 to 1, not a
         * percentage.
         */
        public double packageLostRatePerSec = 0;
    }

    /**
     * Caller-facing session settings. They are converted into EnterAppliInfo.Config before use, so
     * a field added here must also be copied in toCoreConfig, clone, writeToParcel and
     * createFromParcel.
     */
    public static class Config implements Parcelable {
        public static String name = "rtcparams";
        public String taskId = "";
        // App 服务器IP
        public String appServer = "";
        // App 服务器端口
        public int appPort = 0;
        // 用于替换远端候选地址中IP的偏好出口IP
        public String preferPubOutIp = "";
        /**
         * Used both as the start and the maximum video bitrate in PeerConnectionParameters, in
         * kbps.
         */
        public int bitrateKbps = 5000;
        /**
         * Frame rate handed to PeerConnectionParameters.
         */
        public int fps = 30;
        // 无操作自动退出时间，单位秒，0 表示不开启
        public int noOperationTimeout = 0;
        // wsProxy 是否需要sdk内开启代理服务器
        public int wsProxy = 0;
        /**
         * Parcelled as an int, 1 for true and 0 for false.
         */
        public boolean useSecurityProtocol = false;
        public String webServerIp = "";
        public int webServerPort = 0;
        /**
         * The constructors turn the watermark renderer on only when this equals 1; any other value
         * turns it off.
         */
        public int wm = 0;
        // 0-普通模式
        // 1-单人交互模式
        // 2-多人交互模式
        public int playerMode = PLAYER_MODE_NORMAL;
        // 用户身份类型
        // 0-观察者；
        // 1-玩家
        public int userType = USER_TYPE_PLAYER;
        /**
         * Sent in the core config; it is not read elsewhere in this class.
         */
        public String nickname = "";
        //房间ID
        public String roomCode = "";
        // 房间静止时背景色
        public String bgColor = "";

        //是否使用手柄
        public boolean useGamepad = false;

        /**
         * Copied into the core config as-is.
         */
        public String appilId = "";
        //资源所在的域ID
        public String regionId = "";
        //输入初始化窗口大小
        //值定义：
        // 0-保持窗口大小不动，默认值；
        // 1-1280x720；
        // 2-1920x1080;
        // 3-3840x2160；
        // 4-2560x1440；
        public int initWinSize = 0;
        //输入控制模式。触屏握持游戏为 touchScreen，鼠标操作为mouse。
        public String touchOperateMode = TOUCH_OPERATE_MODE_MOUSE;

        /**
         * Copies each field into a new core config so that later changes to this Config do not
         * alter a running client. Strings are shared, which is harmless because they are
         * immutable.
         */
        public EnterAppliInfo.Config toCoreConfig(){
            EnterAppliInfo.Config config = new EnterAppliInfo.Config();
            config.appilId = appilId;
            config.regionId = regionId;
            config.initWinSize = initWinSize;
            config.appPort = appPort;
            config.appServer = appServer;
            config.bgColor = bgColor;
            config.bitrateKbps = bitrateKbps;
            config.fps = fps;
            config.nickname = nickname;
            config.noOperationTimeout = noOperationTimeout;
            config.playerMode = playerMode;
            config.preferPubOutIp = preferPubOutIp;
            config.roomCode = roomCode;
            config.taskId = taskId;
            config.touchOperateMode = touchOperateMode;
            config.useGamepad = useGamepad;
            config.userType = userType;
            config.useSecurityProtocol = useSecurityProtocol;
            config.webServerIp = webServerIp;
            config.webServerPort = webServerPort;
            config.wm = wm;
            config.wsProxy = wsProxy;
            return config;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. Changing the order or type
         * of any write here or there without the other breaks every field after the change.
         */
        public static final Parcelable.Creator<Config> CREATOR = new Parcelable.Creator<Config>() {
            @Override
            public Config createFromParcel(Parcel source) {
                Config config = new Config();
                config.taskId = source.readString();
                config.appServer = source.readString();
                config.appPort = source.readInt();
                config.fps = source.readInt();
                config.bitrateKbps = source.readInt();
                config.preferPubOutIp = source.readString();
                config.noOperationTimeout = source.readInt();
                config.wsProxy = source.readInt();
                // Booleans travel as ints; any nonzero value reads back as true.
                config.useSecurityProtocol = source.readInt() != 0;
                config.webServerIp = source.readString();
                config.webServerPort = source.readInt();
                config.wm = source.readInt();
                config.playerMode = source.readInt();
                config.userType = source.readInt();
                config.nickname = source.readString();
                config.roomCode = source.readString();
                config.bgColor = source.readString();
                // Same int encoding as useSecurityProtocol.
                config.useGamepad = source.readInt() != 0;
                config.appilId = source.readString();
                config.regionId = source.readString();
                config.initWinSize = source.readInt();
                config.touchOperateMode = source.readString();
                return config;
            }

            @Override
            public Config[] newArray(int size) {
                return new Config[size];
            }
        };

        /**
         * Used for logging. touchOperateMode is not included in the output.
         */
        @Override
        public String toString() {
            return "Config{" +
                    "taskId='" + taskId + '\'' +
                    ", appServer='" + appServer + '\'' +
                    ", appPort=" + appPort +
                    ", preferPubOutIp='" + preferPubOutIp + '\'' +
                    ", bitrateKbps=" + bitrateKbps +
                    ", fps=" + fps +
                    ", noOperationTimeout=" + noOperationTimeout +
                    ", wsProxy=" + wsProxy +
                    ", webServerIp='" + webServerIp + '\'' +
                    ", webServerPort=" + webServerPort +
                    ", wm=" + wm +
                    ", playerMode=" + playerMode +
                    ", userType=" + userType +
                    ", nickname='" + nickname + '\'' +
                    ", roomCode='" + roomCode + '\'' +
                    ", bgColor='" + bgColor + '\'' +
                    ", useGamepad='" + useGamepad + '\'' +
                    ", appilId='" + appilId + '\'' +
                    ", regionId='" + regionId + '\'' +
                    ", initWinSize='" + initWinSize + '\'' +
                    '}';
        }

        /**
         * No file descriptors are written, so no content flags are reported.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Field order defines the wire layout that CREATOR must read back; fps is written before
         * bitrateKbps, unlike the declaration order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(taskId);
            dest.writeString(appServer);
            dest.writeInt(appPort);
            dest.writeInt(fps);
            dest.writeInt(bitrateKbps);
            dest.writeString(preferPubOutIp);
            dest.writeInt(noOperationTimeout);
            dest.writeInt(wsProxy);
            dest.writeInt(useSecurityProtocol ? 1 : 0);
            dest.writeString(webServerIp);
            dest.writeInt(webServerPort);
            dest.writeInt(wm);
            dest.writeInt(playerMode);
            dest.writeInt(userType);
            dest.writeString(nickname);
            dest.writeString(roomCode);
            dest.writeString(bgColor);
            dest.writeInt(useGamepad ? 1 : 0);
            dest.writeString(appilId);
            dest.writeString(regionId);
            dest.writeInt(initWinSize);
            dest.writeString(touchOperateMode);
        }

        /**
         * Builds a new Config field by field instead of calling super.clone, so Cloneable is not
         * required and no CloneNotSupportedException can occur.
         */
        @Override
        public Config clone() {
            Config c = new Config();
            c.taskId = this.taskId;
            c.appServer = this.appServer;
            c.appPort = this.appPort;
            c.preferPubOutIp = this.preferPubOutIp;
            c.bitrateKbps = this.bitrateKbps;
            c.fps = this.fps;
            c.noOperationTimeout = this.noOperationTimeout;
            c.wsProxy = this.wsProxy;
            c.useSecurityProtocol = this.useSecurityProtocol;
            c.webServerIp = this.webServerIp;
            c.webServerPort = this.webServerPort;
            c.wm = this.wm;
            c.playerMode = this.playerMode;
            c.userType = this.userType;
            c.nickname = this.nickname;
            c.roomCode = this.roomCode;
            c.bgColor = this.bgColor;
            c.useGamepad = this.useGamepad;
            c.appilId = this.appilId;
            c.regionId = this.regionId;
            c.initWinSize = this.initWinSize;
            c.touchOperateMode = this.touchOperateMode;
            return c;
        }
    }

    /**
     * Listener for all session events. Each callback site checks for a null listener first. Calls
     * come from core, peer-connection, renderer and timer threads, so implementations must switch
     * to the UI thread themselves.
     */
    public interface RtcClientEvent {
        void onError(String error);
        void onConnect();
        void onDisconnect();
        void onInfo(String msg);
        void onLoginSuccess(int uid);
        void onPlayerList(List<AppNotification.PlayerDesc> players);
        void onNoOpreationTimeout();
        void onAppResize(AppNotification.AppResize appResize);
        void onDataChannelMessage(String msg);
        void onDataChannelMessage(byte[] bytes);
        void onMouseState(AppNotification.AppMouseMode mouseMode);
        void onDataChannelOpen();
        void onDataChannelClose();
        void onMediaReady();
        void onPeerStatusReport(SampleRTCStats stats);
        void onAppRequestInput(boolean enable);
        void onAppRequestGamepadOutput();
        /**
         * webrtc onFrameResolutionChanged 回调
         */
        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    /**
     * Signalling client, created once per RtcClient and reused across connect and close cycles.
     */
    private final LarkCoreClient mCommonClient;
    /**
     * Single thread, so connect, close, release, data-channel sends and media settings run one at
     * a time in the order they were queued.
     */
    private final ExecutorService mExecutor;
    /**
     * May be null; every use is guarded.
     */
    private final RtcClientEvent mCallback;
    private final Activity mActivity;
    /**
     * Created with this client in each constructor and kept for the client's lifetime.
     */
    private final RTCReceiver mReceiver;

    private boolean isLockMouse = false;
    /**
     * Set only by setPause(); while true, checkoutNoOperationTimeout measures from mPauseTimestamp
     * instead of the last input.
     */
    private boolean mPause = false;
    /**
     * Time setPause(true) was called, in wall-clock ms; reset to 0 on resume.
     */
    private long mPauseTimestamp = 0;
    /**
     * Wall-clock ms of the last input or of ICE connecting. Zero means no session, and each
     * disconnect path restores it.
     */
    private long mOperationTimestamp = 0;
    /**
     * Seconds without input allowed before the session ends; 0 turns the check off.
     */
    private int mNoOperationTimeout = 0;
    /**
     * Read and written only inside the synchronized start and stop methods, so the timer task is
     * added once per start.
     */
    private boolean mKeepAliveStarted = false;
    /**
     * Core config for this session; read by connect, peer setup, isObserver and the candidate
     * rewrite.
     */
    private EnterAppliInfo.Config mConfig;

    /**
     * Null until streaming is allowed. Replaced each time createPeerConnection runs, so methods
     * that use it check for null on the thread they run on.
     */
    private PeerConnectionClient mPeerConnectionClient;
    private final ProxyVideoSink mLocalProxyVideoSink = new ProxyVideoSink();

    /**
     * Handles signalling events from LarkCoreClient. Error, close and app-close events reach the
     * listener only while isConnected is true, so failures before ICE connects stay silent.
     */
    public class CoreCallback implements LarkCoreClient.LarkCoreClientEvents {
        private CoreCallback() {
        }

        @Override
        public void onAllowStreaming() {
            Log.d(TAG, "on allowstreaming");
            // Media setup begins only once the server allows streaming, not on connect.
            startPeerConnection();

            if (mCallback != null) {
                mCallback.onInfo(Loader.getMessage().getVrclientLoginsuccess());
            }
        }
        @Override
        public void onConnected() {
            Log.d(TAG, "on conneced");
            if (mCallback != null) {
                mCallback.onInfo("连接服务器成功");
            }
        }
        @Override
        public void onChooseAppServerIpFinished(String ipAddr) {
        }
        @Override
        public void onAppClose() {
            Log.d(TAG, "on app close");
            // Only a session that reached ICE connection reports the app closing; the connection
            // flags are left untouched here.
            if (mCallback != null && isConnected) {
                mCallback.onError("云端应用关闭.请重新进入");
            }
        }
        @Override
        public void onAllowVrStreaming(int grade) {
        }
        @Override
        public void onClose() {
            Log.d(TAG, "on close");
            if (mCallback != null && isConnected) {
                mCallback.onDisconnect();
            }
            // Same reset as every disconnect path: clear the flag, stop keep-alive and zero the
            // operation time so a stale timestamp cannot trigger a timeout later.
            isConnected = false;
            stopKeepAlive();
            mOperationTimestamp = 0;
        }
        @Override
        public void onError(final String description) {
            Log.d(TAG, "on error" + description);
            if (mCallback != null && isConnected) {
                mCallback.onError(description);
            }
            isConnected = false;
            stopKeepAlive();
            mOperationTimestamp = 0;
        }
        @Override
        public void onLoginSuccess(int uid) {
            Log.d(TAG, "on login success " + uid);
            // Stored so updateUser can find this user's entry in later player lists.
            mUid = uid;
            if (mCallback != null) {
                mCallback.onLoginSuccess(uid);
            }
        }
        @Override
        public void onSyncTask() {
            Log.d(TAG, "on sync task");
            if (mCallback != null) {
                mCallback.onInfo("正在准备云端应用，请耐心等待一分钟");
            }
        }
        @Override
        public void onWebRtcIcecandidate(final String mid, final int index, final String sdp) {
            Log.d(TAG, "on ice candidate");
            if (null != mPeerConnectionClient) {
                // With a preferred exit IP set, a copy of the candidate with its IPv4 addresses
                // replaced is added first. The unchanged candidate below is added as well, so ICE
                // can try both.
                if (!mConfig.preferPubOutIp.isEmpty()) {
                    String ip = sdp.replaceAll(IPFILTER, mConfig.preferPubOutIp);
                    IceCandidate iceCandidate = new IceCandidate(mid, index, ip);
                    mPeerConnectionClient.addRemoteIceCandidate(iceCandidate);
                    Log.d(TAG, "on preferPubOutIp1:" + ip);
                }

                // Added in both cases. Candidates arriving before the peer connection exists are
                // dropped by the null check above.
                IceCandidate iceCandidate = new IceCandidate(mid, index, sdp);
                mPeerConnectionClient.addRemoteIceCandidate(iceCandidate);
            }
        }
        @Override
        public void onWebRtcOfferAnswer(final String sdp, final String type) {
            Log.d(TAG, "on sdp");
            if (null != mPeerConnectionClient) {
                // Maps the canonical type string to the WebRTC enum and hands the remote
                // description to the peer connection.
                SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp);
                mPeerConnectionClient.setRemoteDescription(sessionDescription);
            }
        }
    }


    /**
     * Receives peer-connection events. It forwards local SDP and candidates to the signalling
     * server, manages the connected state and keep-alive, and decodes app notifications from the
     * data channel.
     */
    public class PeerConnnectionCallback implements PeerConnectionClient.PeerConnectionEvents {
        private PeerConnnectionCallback() {
        }

        @Override
        public void onLocalDescription(SessionDescription sdp) {
            // The field is final and set in each constructor, so this guard returns only if a
            // callback arrives while construction is still in progress.
            if (mCommonClient == null) {
                Log.w(TAG, "receive sdp but common client empty");
                return;
            }

            // Sends the description text with its canonical type string, mirroring how
            // onWebRtcOfferAnswer parses the remote one.
            mCommonClient.sendSdp(sdp.description, sdp.type.canonicalForm());
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            if (mCommonClient == null) {
                Log.w(TAG, "receive sdp but common client empty");
                return;
            }

            mCommonClient.sendIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
        }

        /**
         * Candidate removal is not relayed to the server.
         */
        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {}

        @Override
        public void onIceConnected() {
            Log.d(TAG, "onIceConnected");

            if (null != mPeerConnectionClient) {
                // Starts the periodic reports that feed onPeerConnectionStatsReady.
                mPeerConnectionClient.enableStatsEvents(true, STATUS_PERIOD_MS);
            }

            if (mCallback != null) {
                // The listener is told before isConnected becomes true, so it sees the connected
                // state only after its callback returns.
                mCallback.onConnect();
            }

            isConnected = true;
            startKeepAlive();
            // flush state timestamp
            mOperationTimestamp = System.currentTimeMillis();
        }

        @Override
        public void onIceDisconnected() {
            Log.d(TAG, "onIceDisconnected");

            if (null != mPeerConnectionClient) {
                // Stops stats reports; they restart on the next ICE connection.
                mPeerConnectionClient.enableStatsEvents(false, STATUS_PERIOD_MS);
            }

            if (mCallback != null && isConnected) {
                mCallback.onDisconnect();
            }

            isConnected = false;
            stopKeepAlive();
            mOperationTimestamp = 0;
        }

        @Override
        public void onPeerConnectionClosed() {
            Log.d(TAG, "onPeerConnectionClosed");
            // Reports only; flags and keep-alive are reset by whichever path ended the connection.
            if (mCallback != null && isConnected) {
                mCallback.onDisconnect();
            }
        }

        @Override
        public void onPeerConnectionError(final String description) {
            Log.d(TAG, "onPeerConnectionStatsReady " + description);
            // Reported only while connected, then the same reset as a disconnect.
            if (mCallback != null && isConnected) {
                mCallback.onError(description);
            }

            isConnected = false;
            stopKeepAlive();
            mOperationTimestamp = 0;
        }

        @Override
        public void onPeerConnectionStatsReady(final RTCStatsReport report) {
            Log.d(TAG, "onPeerConnectionStatsReady");

            // Builds one SampleRTCStats by scanning every stats entry. Counters from the previous
            // report are kept in the last* fields, so the first report after start compares
            // against zero.
            SampleRTCStats stats = new SampleRTCStats();
            for(RTCStats rtcStats: report.getStatsMap().values()) {
                Map<String, Object> rtcMembers = rtcStats.getMembers();
                // 优先使用media
                if(VALUE_MEDAI_TYPE_VIDEO.equals(rtcMembers.get(MEDIA_TYPE)) && rtcStats.getMembers().get(BYTE_RECEIVED) != null) {
                    // WebRTC exposes bytesReceived as a BigInteger, which is narrowed to long
                    // before subtracting.
                    long bytesReceived = ((BigInteger)rtcMembers.get(BYTE_RECEIVED)).longValue();
                    double bytesPerMb = (bytesReceived - lastBytesReceived) * 8;
                    bytesPerMb = bytesPerMb / 1024.0 / 1024.0;
                    lastBytesReceived = bytesReceived;

                    // These members are cast to long or int here; a different boxed type in the
                    // map would throw, which the caller does not catch.
                    long frameDecoded = (long)rtcMembers.get(FRAME_DECODED);
                    long frameDecodedPreSec = frameDecoded - lastFrameDecoded;
                    lastFrameDecoded = frameDecoded;

                    long packetsReceived = (long)rtcMembers.get(PACKETS_RECEIVED);
                    int packetsLost = (int)rtcMembers.get(PACKETS_LOST);
                    long packetsReceivedPreSec = packetsReceived - lastPackageReceived;
                    // Loss rate is lost ÷ (received + lost) since the last report. Example: 990
                    // received and 10 lost give 10 / 1000 = 0.01.
                    double packetlostRate = 0;
                    int deltaPackageLost = packetsLost - lastPackageLost;
                    // Avoids division by zero when no packets moved since the last report; the
                    // rate then stays 0.
                    if ((packetsReceivedPreSec+deltaPackageLost) == 0) {
                        packetlostRate = 0;
                    } else {
                        packetlostRate = deltaPackageLost;
                        packetlostRate = packetlostRate / (packetsReceivedPreSec+deltaPackageLost);
                    }
                    // Saved only after both deltas are computed, so the next report measures from
                    // here.
                    lastPackageReceived = packetsReceived;
                    lastPackageLost = packetsLost;

                    stats.bytesPerSec = bytesPerMb;
                    stats.frameDeocdedPreSec = frameDecodedPreSec;
                    stats.packageLostRatePerSec = packetlostRate;
                }
                // If several pairs have succeeded, the last one met in map order sets the RTT.
                if(VALUE_TYPE_CANDIDATE.equals(rtcStats.getType()) && VALUE_STATUS_SUCCESS.equals(rtcMembers.get(STATE))) {
                    stats.rtt = (double)rtcMembers.get(CURRENT_ROUND_TRIP_TIME);
                }
            }

            if (mCallback != null) {
                mCallback.onPeerStatusReport(stats);
            }
        }

        /**
         * Decodes app notifications from raw data-channel bytes. The type is read first and the
         * matching parser is used. Any exception from parsing or from a listener is caught and
         * logged, so one bad message cannot stop later ones.
         */
        @Override
        public void onDataChannelMessage(byte[] bytes) {
            Log.d(TAG, "onDataChannelMessage");
            try{
                AppNotification.NotificationType type = AppNotification.getNotificationTypeFromByteArrary(bytes);
                Log.d(TAG, "onDataChannelMessage " + type + " " + bytes.length);
                switch (type) {
                    case UPDATE_PLAYERS:
                        List<AppNotification.PlayerDesc> players = AppNotification.parsePlayerList(bytes);
                        // The current player's description is refreshed before listeners run, so
                        // hasControlRight() already reflects the new list inside onPlayerList.
                        updateUser(players);
                        if (players != null && mCallback != null) {
                            mCallback.onPlayerList(players);
                        }
                        break;
                    case APP_RESIZE:
                        AppNotification.AppResize appResize = AppNotification.parseAppResize(bytes);
                        Log.d(TAG, "AppNotification " + appResize);
                        if (appResize != null && mCallback != null) {
                            mCallback.onAppResize(appResize);
                        }
                        break;
                    case DATACHANNEL_STATE:
                        Log.d(TAG, "app data channelstate");
                        AppNotification.AppDataChannelState appDataChannelState = AppNotification.parseAppDataChannelState(bytes);
                        if (appDataChannelState != null && mCallback != null) {
                            // The open flag gates sendToAppDataChannel. It changes only when a
                            // listener is registered, because the null check covers both the state
                            // and the callback.
                            if (appDataChannelState.isOpen()) {
                                mIsDataChannelOpen = true;
                                mCallback.onDataChannelOpen();
                            } else {
                                mIsDataChannelOpen = false;
                                mCallback.onDataChannelClose();
                            }
                        }
                        break;
                    case APP_DATA_CHANNEL_MESSAGE:
                        Log.d(TAG, "app datachannel message");
                        AppNotification.AppDataChannelMessage appDataChannelMsg = AppNotification.parseAppDataChannelMessage(bytes);
                        if (appDataChannelMsg != null && mCallback != null) {
                            // Binary payloads are passed as bytes; others are decoded as UTF-8
                            // text.
                            if (appDataChannelMsg.isBinaryMsg()) {
                                mCallback.onDataChannelMessage(appDataChannelMsg.getData());
                            } else {
                                String m = new String(appDataChannelMsg.getData(), StandardCharsets.UTF_8);
                                mCallback.onDataChannelMessage(m);
                            }
                        }
                        break;
                    case GAMEPAD_OUTPUT:
                        Log.d(TAG, "app gamepad output.");
                        if (mCallback != null) {
                            mCallback.onAppRequestGamepadOutput();
                        }
                        break;
                    case MOUSE_MODE:
                        AppNotification.AppMouseMode appMouseMode = AppNotification.parseAppMouseMode(bytes);
                        if (appMouseMode != null && mCallback != null) {
                            mCallback.onMouseState(appMouseMode);
                        }
                        break;
                    case APP_REQUEST_INPUT:
                        Log.d(TAG, "app request input.");
                        AppNotification.AppRequestInput appRequestInput = AppNotification.parseAppRequestInput(bytes);
                        if (appRequestInput != null && mCallback != null) {
                            mCallback.onAppRequestInput(appRequestInput.getInputMethodEnable());
                        }
                        break;
                    default:
                        Log.d(TAG, "unknown msg type.");
                        break;
                }
            }catch (Exception e){
                Log.w(TAG,"parse data channel failed." + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Bridges renderer events to the listener. The first rendered frame is reported as media
     * ready.
     */
    public class RenderEvents implements RendererCommon.RendererEvents {
        @Override
        public void onFirstFrameRendered() {
            Log.d(TAG, "onFirstFrameRendered");
            if (mCallback != null) {
                mCallback.onMediaReady();
            }
        }

        @Override
        public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
            Log.d(TAG, "onFrameResolutionChanged " + videoWidth + " " + videoHeight + " " + rotation);
            if( mCallback != null){
                mCallback.onFrameResolutionChanged(videoWidth,videoHeight,rotation);
            }
        }
    }

    /**
     * Video target passed to each new peer connection; initRender initialises it if it is a
     * SurfaceViewRenderer or RtcRender.
     */
    private VideoSink mRender = null;

    /**
     * Builds a new PeerConnectionClient and its factory from the session config. It must run
     * before createPeerConnection and createOffer are called on the client.
     */
    private void createPeerConnection() {
        // Called only from startPeerConnection, where an activity is present, so in practice this
        // returns whenever no render target was given, leaving the previous client in place.
        if (mRender == null && mActivity != null) {
            Log.w(TAG, "start peerconnection with out a render");
            return;
        }

        final EglBase eglBase = EglUtils.getRootEglBase();
        DataChannel.Init init = new DataChannel.Init();
        // Copies WebRTC's default data-channel settings into the parameter object
        // PeerConnectionClient expects.
        final PeerConnectionClient.DataChannelParameters dataChannelParameters = new PeerConnectionClient.DataChannelParameters(init.ordered, init.maxRetransmitTimeMs, init.maxRetransmits, init.protocol, init.negotiated, init.id);
        // Preferred video codec, with Opus audio at the bitrate below in kbps.
        final String mode = "H264 High";
        final int audiobitrate = 128;
        final String audiomode = "opus";

        // Positional arguments whose meaning is set by
        // PeerConnectionClient.PeerConnectionParameters. Here fps comes from the config, and
        // bitrateKbps fills two slots.
        PeerConnectionClient.PeerConnectionParameters peerConnectionParameters =
                new PeerConnectionClient.PeerConnectionParameters(
                        true,
                        false,
                        false,
                        WIDTH,
                        HEIGHT,
                        mConfig.fps,
                        mConfig.bitrateKbps,
                        mConfig.bitrateKbps,
                        mode,
                        true,
                        false,
                        audiobitrate,
                        audiomode,
                        true,
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        dataChannelParameters);
        // Uses the application context so the peer connection does not hold the activity itself.
        mPeerConnectionClient =
                new PeerConnectionClient(
                        mActivity.getApplicationContext(), eglBase, peerConnectionParameters, new PeerConnnectionCallback());

        // Default factory options.
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        mPeerConnectionClient.createPeerConnectionFactory(options);
    }

    /**
     * True only between ICE connecting and any disconnect, error or close. It gates keep-alive
     * sends, timeout checks and error reporting.
     */
    private boolean isConnected = false;
    /**
     * Cumulative counters from the previous stats report, used to compute per-report deltas.
     */
    private long lastBytesReceived = 0;
    private long lastFrameDecoded = 0;
    private long lastPackageReceived = 0;
    private int lastPackageLost = 0;

    /**
     * Zero means not logged in; updateUser skips matching until onLoginSuccess sets it.
     */
    private int mUid = 0;
    /**
     * This user's entry from the latest player list; null until one matches and reset by close().
     */
    private AppNotification.PlayerDesc mPlayerDesc = null;

    /**
     * Timer whose period is built from ScheduleTaskManager.SCHEDULE_TIME_SECOND_MS times five. It
     * is started by startKeepAlive and released by stopKeepAlive.
     */
    private ScheduleTaskManager mKeepAliveTimer = new ScheduleTaskManager(ScheduleTaskManager.SCHEDULE_TIME_SECOND_MS * 5);
    /**
     * Reflects the app's data-channel state notifications, not the WebRTC channel itself.
     */
    private boolean mIsDataChannelOpen = false;

    /**
     * Non-observers always have control. An observer gets it only once the player list marks its
     * entry as controller.
     */
    public boolean hasControlRight() {
        if (!isObserver()) { // 正常用户
            return true;
        }

        if (mPlayerDesc == null) {
            return false;
        }
        return mPlayerDesc.isController();
    }

    /**
     * The renderer must be initialised with the shared root EGL context on the UI thread before
     * frames arrive. RenderEvents is registered here so first-frame and resolution events reach
     * the listener.
     */
    private void initRender() {
        if (mActivity != null) {
            mActivity.runOnUiThread(() -> {
                EglBase eglBase = EglUtils.getRootEglBase();
                if (mRender instanceof SurfaceViewRenderer) {
                    ((SurfaceViewRenderer)mRender).init(eglBase.getEglBaseContext(), new RenderEvents());
                }
                if (mRender instanceof RtcRender) {
                    ((RtcRender)mRender).init(eglBase.getEglBaseContext(), new RenderEvents());
                }
            });
        }
    }

    /**
     * Queued on the executor so sends keep their call order. A null client or payload is dropped
     * silently, so callers get true even if nothing is sent.
     */
    private void sendToDataChannel(final byte[] bytes) {
        mExecutor.submit(() -> {
            if(mPeerConnectionClient == null || bytes == null){
                return;
            }
            mPeerConnectionClient.sendDataChannel(bytes);
        });
    }

    /**
     * Synchronized with stopKeepAlive so repeated ICE-connected events add the task only once.
     */
    private synchronized void startKeepAlive() {
        Log.d(TAG, "startKeepAlive. set alarm manager");
        if (mKeepAliveStarted) {
            Log.d(TAG, "keep alive already started");
            return;
        }

        mKeepAliveStarted = true;

        // Each tick first runs the idle check, which may end the session. A keep-alive is sent
        // only when the check did not time out and the session is still connected.
        mKeepAliveTimer.addTask(()->{
            if (mCommonClient == null || !isConnected) {
                return;
            }
            // 发送前先检测是否超时
            if (checkoutNoOperationTimeout()) {
                Log.d(TAG, "close when NoOperationTimeout:" + getNoOperationTimeout() + "pause:" + getPause());
                return;
            }
            Log.d(TAG, "sendKeepAlive.");
            mCommonClient.sendKeepAlive();
        });
        // The task runs until stopKeepAlive releases the timer.
        mKeepAliveTimer.startTask();
    }

    /**
     * Peer setup runs on the UI thread; without an activity nothing starts. createOffer follows
     * createPeerConnection so the offer is made on the new connection.
     */
    private void startPeerConnection() {
        if (mActivity != null) {
            mActivity.runOnUiThread(() -> {
                createPeerConnection();
                Log.d(TAG, "start peerconnection: " + mPeerConnectionClient);
                if (null != mPeerConnectionClient) {
                    mPeerConnectionClient.createPeerConnection(mRender, ICE_SERVERS);
                    mPeerConnectionClient.createOffer();
                }
            });
        }
    }

    /**
     * Releases the timer; a later startKeepAlive adds a new task to it.
     */
    private synchronized void stopKeepAlive() {
        if (!mKeepAliveStarted) {
            Log.d(TAG, "keep alive not started");
            return;
        }
        mKeepAliveStarted = false;
        mKeepAliveTimer.release();
    }

    /**
     * Keeps the first entry whose id equals mUid. If none matches, the previous description stays.
     */
    private void updateUser(List<AppNotification.PlayerDesc> players) {
        if (mUid == 0) {
            Log.w(TAG, "update user failed. current user empty");
            return;
        }

        for (AppNotification.PlayerDesc player: players) {
            if (player.getId() == mUid) {
                mPlayerDesc = player;
                break;
            }
        }
    }

    /**
     * Takes a ready core config and uses it directly, with no copy. The core client, executor and
     * receiver are created here, and the render target is initialised on the UI thread.
     */
    public RtcClient(EnterAppliInfo.Config rtcConfig, VideoSink renderTarget, RtcClientEvent callback, Activity activity) {
        Log.d(TAG, "init rtc client " + rtcConfig.taskId + ";appServer " + rtcConfig.appServer + ";port " + rtcConfig.appPort + ";player mode " + rtcConfig.playerMode + ";user type " + rtcConfig.userType);
        mConfig = rtcConfig;
        mCallback = callback;
        mActivity = activity;
        mRender = renderTarget;

        mCommonClient = new LarkCoreClient(new CoreCallback());

        mExecutor = Executors.newSingleThreadExecutor();
        // Seconds of allowed idle time, copied once; later changes to the config do not affect it.
        mNoOperationTimeout = mConfig.noOperationTimeout;
        mReceiver = new RTCReceiver(this);
        // Watermark rendering is enabled only when wm equals 1.
        WMRender.SetRenderWM(rtcConfig.wm == 1);
        // Loads localised messages for the activity before any callback reads them.
        Loader.update(activity);
        initRender();
    }

    /**
     * Same setup as the other constructor, but the caller's Config is first converted to a new
     * core config.
     */
    public RtcClient(Config rtcConfig, VideoSink renderTarget, RtcClientEvent callback, Activity activity) {
        Log.d(TAG, "init rtc client " + rtcConfig.taskId + ";appServer " + rtcConfig.appServer + ";port " + rtcConfig.appPort + ";player mode " + rtcConfig.playerMode + ";user type " + rtcConfig.userType);
        mConfig = rtcConfig.toCoreConfig();
        mCallback = callback;
        mActivity = activity;
        mRender = renderTarget;

        mCommonClient = new LarkCoreClient(new CoreCallback());

        mExecutor = Executors.newSingleThreadExecutor();
        mNoOperationTimeout = rtcConfig.noOperationTimeout;
        mReceiver = new RTCReceiver(this);
        WMRender.SetRenderWM(rtcConfig.wm == 1);
        Loader.update(activity);
        initRender();
    }


    /************************      App Methods     ******************************/
    public void connect() {
        // The core connect runs on the executor so it stays ordered with close and release.
        Log.d(TAG, "connect " + mConfig.taskId + ";appServer " + mConfig.appServer + ";port " + mConfig.appPort);
        mExecutor.submit(() -> {
            mCommonClient.connect(mConfig);
        });
    }

    /**
     * Queued so it runs after earlier sends. The executor stays alive, so connect() can start a
     * new session afterwards.
     */
    public void close() {
        mExecutor.submit(() -> {
            mCommonClient.close();
            if (mPeerConnectionClient != null) {
                // Stats reporting is stopped before the peer connection is closed.
                mPeerConnectionClient.enableStatsEvents(false, STATUS_PERIOD_MS);
                mPeerConnectionClient.close();
            }

            isConnected = false;
            stopKeepAlive();

            mOperationTimestamp = 0;
            // Clearing the user forces updateUser to wait for the next login before matching
            // players.
            mUid = 0;
            mPlayerDesc = null;
        });
    }

    /**
     * Connection state and keep-alive are reset at once on the calling thread. The core client
     * release is queued behind pending executor tasks, and the executor's thread ends after them;
     * a call that queues work after release() throws RejectedExecutionException.
     */
    public void release() {
        isConnected = false;
        stopKeepAlive();
        mOperationTimestamp = 0;
        // Queued behind pending tasks so they can still use the core client before it is released.
        mExecutor.submit(mCommonClient::release);
        mExecutor.shutdown();
    }

    /**
     * True only for an observer in single-player interactive mode.
     */
    public boolean isObserver() {
        return mConfig.playerMode == PLAYER_MODE_INTERACTIVE && mConfig.userType == USER_TYPE_OBSERVER;
    }

    /**
     * Returns false only in normal mode; otherwise the request is queued and true is returned
     * without a control-right check.
     */
    public boolean dispatchController(int index) {
        if (mConfig.playerMode == PLAYER_MODE_NORMAL) {
            return false;
        }
        ClientInput.DispatchController dispatchController = new ClientInput.DispatchController(index);
        sendToDataChannel(dispatchController.toByteArray());
        return true;
    }

    /**
     * Returns true when the idle limit has passed; the keep-alive task then skips its send.
     * Observers, disconnected sessions and a limit of 0 never time out.
     */
    public boolean checkoutNoOperationTimeout() {
        Log.d(TAG, "checkoutNoOperationTimeout" + mNoOperationTimeout + "isConnected" + isConnected + " " + isObserver());
        if (isObserver()) {
            return false;
        }
        if (!isConnected) {
            return false;
        }

        if (mNoOperationTimeout == 0) {
            // 不开启自动释放
            return false;
        }
        boolean timeout = false;
        // While paused, idle time counts from the pause. Example: limit 300 s and paused 301 s ago
        // gives 301 > 300, a timeout, while exactly 300 s does not.
        if (mPause) {
            long pauseSec = (System.currentTimeMillis() - mPauseTimestamp)/1000;
            if (pauseSec > mNoOperationTimeout) {
                timeout = true;
            }
        } else {
            // Otherwise idle time counts from the last input or from ICE connecting, using integer
            // seconds.
            long timeoutSec = (System.currentTimeMillis() - mOperationTimestamp)/1000;
            if (timeoutSec > mNoOperationTimeout) {
                timeout = true;
            }
        }
        // When a listener is registered, it is told first and then close() is queued.
        if (timeout) {
            if (mCallback != null) {
                mCallback.onNoOpreationTimeout();
                this.close();
            }
        }

        return timeout;
    }

    public AppNotification.PlayerDesc getCurrentPlayerDesc() {
        return mPlayerDesc;
    }

    //返回暂停状态
    public boolean getPause() {
        return mPause;
    }

    /**
     * Pausing records its own start time, so the idle check measures from the pause instead of the
     * last input.
     */
    public void setPause(boolean pause) {
        if (pause) {
            mPauseTimestamp = System.currentTimeMillis();
        } else {
            mPauseTimestamp = 0;
        }
        mPause = pause;
    }

    public int getNoOperationTimeout() {
        return mNoOperationTimeout;
    }

    /**
     * Exact comparison against the touch-screen constant; a null mode would throw here.
     */
    public boolean isTouchScreenMode() {
        return mConfig.touchOperateMode.equals(TOUCH_OPERATE_MODE_TOUCHSCREEN);
    }

    public boolean getIsLockMouse() {
        return isLockMouse;
    }

    /**
     * Sends a keep-alive outside the timer. It does nothing unless connected, and it skips the
     * idle check.
     */
    public void sendKeepAlive() {
        if (!isConnected) {
            return;
        }
        if (mCommonClient != null) {
            mCommonClient.sendKeepAlive();
        }
    }

    /**
     * This and the other input senders below share one pattern: refuse without control rights,
     * queue the encoded message, and refresh the idle clock.
     */
    public boolean sendClientEnter(boolean keyboardOnly) {
        if (!hasControlRight()) {
            return false;
        }
        ClientInput.ClientEnter clientEnter = new ClientInput.ClientEnter(keyboardOnly);
        sendToDataChannel(clientEnter.toByteArray());
        // flush state timestamp
        mOperationTimestamp = System.currentTimeMillis();
        return true;
    }

    public boolean sendClientLeave() {
        if (!hasControlRight()) {
            return false;
        }
        ClientInput.ClientLeave clientLeave = new ClientInput.ClientLeave();
        sendToDataChannel(clientLeave.toByteArray());
        // flush state timestamp
        mOperationTimestamp = System.currentTimeMillis();
        return true;
    }

    /**
     * Convenience overload that builds the message and uses the same checks as the one below.
     */
    public boolean sendMouseMove(int x, int y, int deltaX, int deltaY) {
        ClientInput.MouseMove mouseMove = new ClientInput.MouseMove(x, y, deltaX, deltaY);
        return sendMouseMove(mouseMove);
    }

    /**
     * Returning true means the message was queued, not delivered.
     */
    public boolean sendMouseMove(final ClientInput.MouseMove mouseMove) {
        if (!hasControlRight()) {
            return false;
        }
        sendToDataChannel(mouseMove.toByteArray());
        // flush state timestamp
        mOperationTimestamp = System.currentTimeMillis();
        return true;
    }

    public boolean sendMouseDown(int x, int y, ClientInput.MouseKey mouseKey) {
        ClientInput.MouseDown mouseDown = new ClientInput.MouseDown(x, y, mouseKey);
        return sendMouseDown(mouseDown);
    }

    /**
     * Same control-right gate and idle-clock refresh as the other mouse messages.
     */
    public boolean sendMouseDown(final ClientInput.MouseDown mouseDown) {
        if (!hasControlRight()) {
            return false;
        }
        sendToDataChannel(mouseDown.toByteArray());
        // flush state timestamp
        mOperationTimestamp = System.currentTimeMillis();
        return true;
    }

    public boolean sendMouseUp(int x, int y, ClientInput.MouseKey mouseKey) {
        ClientInput.MouseUp mouseUp = new ClientInput.MouseUp(x, y, mouseKey);
        return sendMouseUp(mouseUp);
    }

    /**
     * Mouse buttons released after losing control are refused, so the app may not see a matching
     * up event.
     */
    public boolean sendMouseUp(final ClientInput.MouseUp mouseUp) {
        if (!hasControlRight()) {
            return false;
        }
        sendToDataChannel(mouseUp.toByteArray());
        // flush state timestamp
        mOperationTimestamp = System.currentTimeMillis();
        return true;
    }

    public boolean sendMouseWheel(int x, int y, int delta) {
        ClientInput.MouseWheel mouseWheel = new ClientInput.MouseWheel(x, y, delta);
        return sendMouseWheel(mouseWheel);
    }

    /**
     * Wheel input counts as activity for the idle timeout.
     */
    public boolean sendMouseWheel(final ClientInput.MouseWheel mouseWheel) {
        if (!hasControlRight()) {
            return false;
        }
        sendToDataChannel(mouseWheel.toByteArray());
        // flush state timestamp
        mOperationTimestamp = System.currentTimeMillis();
        return true;
    }

    public boolean sendKeyDown(int keyCode, boolean isRepeat) {
        ClientInput.KeyDown keyDown = new ClientInput.KeyDown(keyCode, isRepeat);
        return sendKeyDown(keyDown);
    }

    /**
     * The repeat flag is carried inside the message; auto-repeats also refresh the idle clock.
     */
    public boolean sendKeyDown(final ClientInput.KeyDown keyDown) {
        if (!hasControlRight()) {
            return false;
        }
        sendToDataChannel(keyDown.toByteArray());
        // flush state timestamp
        mOperationTimestamp = System.currentTimeMillis();
        return true;
    }

    public boolean sendKeyUp(int keyCode) {
        ClientInput.KeyUp keyUp = new ClientInput.KeyUp(keyCode);
        return sendKeyUp(keyUp);
    }

    /**
     * Same gate as key down.
     */
    public boolean sendKeyUp(final ClientInput.KeyUp keyUp) {
        if (!hasControlRight()) {
            return false;
        }
        sendToDataChannel(keyUp.toByteArray());
        // flush state timestamp
        mOperationTimestamp = System.currentTimeMillis();
        return true;
    }

    public boolean sendGamepadButtonDown(int controllerId, int keyCode, boolean isRepeat) {
        ClientInput.GamepadInputButtonDown gamepadInputButtonDown = new ClientInput.GamepadInputButtonDown(controllerId, keyCode, isRepeat);
        return sendGamepadButtonDown(gamepadInputButtonDown);
    }

    /**
     * Logs each button message before queuing it.
     */
    public boolean sendGamepadButtonDown(final ClientInput.GamepadInputButtonDown keyDown) {
        if (!hasControlRight()) {
            return false;
        }
        Log.d(TAG, "send gampad button down " + keyDown);
        sendToDataChannel(keyDown.toByteArray());
        // flush state timestamp
        mOperationTimestamp = System.currentTimeMillis();
        return true;
    }

    public boolean sendGamepadButtonUp(int controllerId, int keyCode) {
        ClientInput.GamepadInputButtonUp gamepadInputButtonUp = new ClientInput.GamepadInputButtonUp(controllerId, keyCode);
        return sendGamepadButtonUp(gamepadInputButtonUp);
    }

    /**
     * Same pattern as button down.
     */
    public boolean sendGamepadButtonUp(ClientInput.GamepadInputButtonUp keyUp) {
        if (!hasControlRight()) {
            return false;
        }
        Log.d(TAG, "send gampad button up " + keyUp);
        sendToDataChannel(keyUp.toByteArray());
        // flush state timestamp
        mOperationTimestamp = System.currentTimeMillis();
        return true;
    }

    public boolean sendGamepadTrigger(int controllerId, boolean isLeftTrigger, int value) {
        ClientInput.GamepadInputTriger gamepadInputTriger = new ClientInput.GamepadInputTriger(controllerId, isLeftTrigger, value);
        return sendGamepadTrigger(gamepadInputTriger);
    }

    /**
     * Trigger value is passed through unchecked.
     */
    public boolean sendGamepadTrigger(ClientInput.GamepadInputTriger trigger) {
        if (!hasControlRight()) {
            return false;
        }
        Log.d(TAG, "send gampad trigger " + trigger);
        sendToDataChannel(trigger.toByteArray());
        // flush state timestamp
        mOperationTimestamp = System.currentTimeMillis();
        return true;
    }

    /**
     * No convenience overload exists; callers build the joystick state themselves.
     */
    public boolean sendGamepadJoyStickStates(ClientInput.GamepadInputJoyStickStates joystickStates) {
        if (!hasControlRight()) {
            return false;
        }
        Log.d(TAG, "send gampad joystick " + joystickStates);
        sendToDataChannel(joystickStates.toByteArray());
        // flush state timestamp
        mOperationTimestamp = System.currentTimeMillis();
        return true;
    }

    public boolean sendTouchDown(int x, int y, long timestamp, int pointerId) {
        ClientInput.TouchDown touchDown = new ClientInput.TouchDown(x, y, timestamp, pointerId);
        return sendTouchDown(touchDown);
    }

    /**
     * Here the idle clock is refreshed before the send is queued; the effect matches the other
     * senders because the send is asynchronous.
     */
    public boolean sendTouchDown(final ClientInput.TouchDown touchDown) {
        if (!hasControlRight()) {
            return false;
        }
        // flush state timestamp
        mOperationTimestamp = System.currentTimeMillis();
        sendToDataChannel(touchDown.toByteArray());
        return true;
    }

    public boolean sendTouchMove(int x, int y, long timestamp, int pointerId) {
        ClientInput.TouchMove touchMove = new ClientInput.TouchMove(x, y, timestamp, pointerId);
        return sendTouchMove(touchMove);
    }

    /**
     * Same order as touch down.
     */
    public boolean sendTouchMove(final ClientInput.TouchMove touchMove) {
        if (!hasControlRight()) {
            return false;
        }
        // flush state timestamp
        mOperationTimestamp = System.currentTimeMillis();
        sendToDataChannel(touchMove.toByteArray());
        return true;
    }

    public boolean sendTouchUp(int x, int y, long timestamp, int pointerId) {
        ClientInput.TouchUp touchUp = new ClientInput.TouchUp(x, y, timestamp, pointerId);
        return sendTouchUp(touchUp);
    }

    /**
     * Same order as touch down.
     */
    public boolean sendTouchUp(final ClientInput.TouchUp touchUp) {
        if (!hasControlRight()) {
            return false;
        }
        // flush state timestamp
        mOperationTimestamp = System.currentTimeMillis();
        sendToDataChannel(touchUp.toByteArray());
        return true;
    }

    /**
     * Unlike the other input senders, this skips the control-right check and does not refresh the
     * idle clock.
     */
    public void sendInputText(final String text) {
        ClientInput.TextInput textInput = new ClientInput.TextInput(text);
        sendToDataChannel(textInput.toByteArray());
    }

    /**
     * Refused until the app reports its data channel open; text is wrapped as a non-binary message
     * in UTF-8.
     */
    public boolean sendToAppDataChannel(final String msg) {
        if (!this.mIsDataChannelOpen) {
            return false;
        }
        final AppNotification.AppDataChannelMessage message = new AppNotification.AppDataChannelMessage(false, msg.getBytes(StandardCharsets.UTF_8));
        this.sendToDataChannel(message.toByteArray());
        return true;
    }

    /**
     * Same gate, with the bytes wrapped as a binary message.
     */
    public boolean sendToAppDataChannel(final byte[] msg) {
        if (!this.mIsDataChannelOpen) {
            return false;
        }
        final AppNotification.AppDataChannelMessage message = new AppNotification.AppDataChannelMessage(true, msg);
        this.sendToDataChannel(message.toByteArray());
        return true;
    }

    //设置是否播放视频
    public void setMediaEnabled(final boolean enabled) {
        // Queued so it applies after any pending work; it does nothing before the peer connection
        // exists.
        mExecutor.submit(() -> {
            if(mPeerConnectionClient == null){
                return;
            }
            mPeerConnectionClient.setMediaEnabled(enabled);
        });
    }

    //设置音量
    public void setVolume(final double value) {
        // Value is passed to PeerConnectionClient unchanged.
        mExecutor.submit(() -> {
            if(mPeerConnectionClient == null){
                return;
            }
            mPeerConnectionClient.setVolume(value);
        });
    }

    /**
     *  静音视频
     */
    public void setAudioPlayout(final boolean enabled) {
        // Controls audio playout on the peer connection.
        mExecutor.submit(() -> {
            if (mPeerConnectionClient == null) {
                return;
            }
            mPeerConnectionClient.setAudioPlayout(enabled);
        });
    }

    /**
     *  设置是否静音
     */
    public void setAudioEnable(final boolean enable) {
        // Enables or disables audio on the peer connection.
        mExecutor.submit(() -> {
            if (mPeerConnectionClient == null) {
                return;
            }
            mPeerConnectionClient.setAudioEnabled(enable);
        });
    }

    /**
     * Mirrors the last data-channel state notification from the app.
     */
    public boolean isDataChannelOpen() {
        return this.mIsDataChannelOpen;
    }
}
