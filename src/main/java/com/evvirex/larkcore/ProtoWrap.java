/*
 * Defines the Java-side messages exchanged with a server, each encoded or decoded by native
 * methods. Outgoing messages implement toByteArray: they allocate a buffer, let a native method
 * fill it and return the written length, then trim the buffer to that length with Arrays.copyOf.
 * Incoming messages expose a static parse that calls a native parser and returns null if that
 * throws. Enums hold the integer codes that cross the native boundary, and their fromInt methods
 * map received codes back. nativeToClientMessageType returns an int to compare with
 * ToClientMessageType.value.
 */
package com.evvirex.larkcore;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ProtoWrap {
    /**
     * Kinds of message sent to the client. They are matched to the int from
     * nativeToClientMessageType through value, and this enum has no fromInt, so callers compare
     * values themselves. MSG_NOT_SET uses 0 and no constant uses 1.
     */
    public enum ToClientMessageType {
        kVersionCheckResponse(2),
        kTaskResponse(3),
        kStartStreamResponse(4),
        kWebrtcOfferAnswer(5),
        kWebrtcIcecandidate(6),
        kWebrtcError(7),
        kProcessNotifi(8),
        kLogout(9),
        kStartVrstreamResponse(10),
        kVrMonitorResponse(11),
        MSG_NOT_SET(0);

        public final int value;

        private ToClientMessageType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }
    /**
     * Receives the whole buffer and its length and returns a kind code as an int; the Java side
     * declares no mapping back to the enum.
     */
    public static native int nativeToClientMessageType(byte[] datas, int dataLen);


    /**
     * Carries an sdp string and its type string in both directions: toByteArray encodes one to
     * send, and parse decodes a received one.
     */
    public static class WebrtcOfferAnswer {
        public String sdp;
        public String sdpType;
        public WebrtcOfferAnswer(String sdp, String sdpType) {
            this.sdp = sdp;
            this.sdpType = sdpType;
        }

        /**
         * Writes the encoded message into datas and returns the number of bytes written, which
         * toByteArray then uses to trim the buffer.
         */
        private native int nativeAssignByteArray(byte[] datas, String sdp, String sdpType);
        /**
         * Static, so it returns the decoded object itself rather than filling an existing
         * instance.
         */
        private static native WebrtcOfferAnswer nativeParse(byte[] datas, int dataLen);

        /**
         * Both sdp and sdpType must be non-null, because getBytes is called on each of them before
         * the native call.
         */
        public byte[] toByteArray() {
            // The buffer has 256 bytes of headroom plus the UTF-8 bytes of each string. For
            // example, a 1000-byte sdp and "offer" give 256 + 1000 + 5 = 1261 bytes.
            byte[] buffer = new byte[256 + sdp.getBytes(StandardCharsets.UTF_8).length
                    + sdpType.getBytes(StandardCharsets.UTF_8).length];
            int len = nativeAssignByteArray(buffer, sdp, sdpType);
            // If len is larger than the buffer, copyOf pads the result with zeros; a negative len
            // makes it throw NegativeArraySizeException, so the native return must stay within 0
            // to buffer.length.
            return Arrays.copyOf(buffer, len);
        }

        /**
         * Decodes a received buffer. Any Exception from the native parser is printed and becomes a
         * null result, and so is the NullPointerException from datas.length when datas is null, so
         * callers must check for null.
         */
        public static WebrtcOfferAnswer parse(byte[] datas) {
            WebrtcOfferAnswer ret = null;
            try {
                ret = nativeParse(datas, datas.length);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }
    }

    /**
     * ICE candidate exchange: sdpMid names the media section, sdpMLineIndex gives its index and
     * candidate holds the candidate line. Encoding and decoding follow the same pattern as
     * WebrtcOfferAnswer.
     */
    public static class WebrtcIceCandidate {
        public String sdpMid;
        public int sdpMLineIndex;
        public String candidate;

        private native int nativeAssignByteArray(byte[] datas, String sdpMid, int sdpMLineIndex, String candidate);
        private static native WebrtcIceCandidate nativeParse(byte[] datas, int dataLen);

        public WebrtcIceCandidate(String sdpMid, int sdpMLineIndex, String candidate) {
            this.sdpMid = sdpMid;
            this.sdpMLineIndex = sdpMLineIndex;
            this.candidate = candidate;
        }

        /**
         * Handles failure the same way as WebrtcOfferAnswer.parse: any exception, including one
         * from a null datas, prints a stack trace and returns null.
         */
        public static WebrtcIceCandidate parse(byte[] datas) {
            WebrtcIceCandidate ret = null;
            try {
                ret = nativeParse(datas, datas.length);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }
        public byte[] toByteArray() {
            // Sized by UTF-8 bytes: sdpMid "0" and a 120-byte candidate give 256 + 1 + 120 = 377
            // bytes. A null sdpMid or candidate throws here, before the native call.
            byte[] buffer = new byte[256 + sdpMid.getBytes(StandardCharsets.UTF_8).length
                    + candidate.getBytes(StandardCharsets.UTF_8).length];
            // sdpMLineIndex adds nothing to the size computed above, so the fixed 256 bytes must
            // also cover it and all framing.
            int len = nativeAssignByteArray(buffer, sdpMid, sdpMLineIndex, candidate);
            return Arrays.copyOf(buffer, len);
        }
    }
    public static class WebrtcError {
    }
    /**
     * Decoded answer holding a compatible flag plus server and API Version values.
     */
    public static class VersionCheckResponse {
        public boolean compatible;
        public Version serverVersion;
        public Version apiVersion;

        private static native VersionCheckResponse nativeParse(byte[] datas, int dataLen);

        /**
         * Flat form that takes eight ints, each group in major, minor, revise, build order, and
         * builds two new Version objects from them.
         */
        public VersionCheckResponse (boolean compatible, int serverMajor, int serverMinor, int serverRevise, int serverBuild, int apiMajor, int apiMinor, int apiRevise, int apiBuild) {
            this.compatible = compatible;
            this.serverVersion = new Version(serverMajor, serverMinor, serverRevise, serverBuild);
            this.apiVersion = new Version(apiMajor, apiMinor, apiRevise, apiBuild);
        }

        /**
         * Stores the given Version references as they are, so later changes to those objects show
         * through this response.
         */
        public VersionCheckResponse(boolean compatible, Version serverVersion, Version apiVersion) {
            this.compatible = compatible;
            this.serverVersion = serverVersion;
            this.apiVersion = apiVersion;
        }

        /**
         * Returns null on any exception, including a null datas.
         */
        public static VersionCheckResponse parse(byte[] datas) {
            VersionCheckResponse ret = null;
            try {
                ret = nativeParse(datas, datas.length);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }
    }

    /**
     * Outgoing version check; its four numbers go to the native encoder in major, minor, revise,
     * build order.
     */
    public static class VersionCheck {
        public int major;
        public int minor;
        public int revise;
        public int build;

        private native int nativeAssignByteArray(byte[] datas, int major, int minor, int revise, int build);
        public VersionCheck(int major, int minor, int revise, int build) {
            this.major = major;
            this.minor = minor;
            this.revise = revise;
            this.build = build;
        }
        public byte[] toByteArray() {
            // A fixed 256-byte buffer is used because every field is an int, so the size does not
            // depend on content.
            byte[] buffer = new byte[256];
            int len = nativeAssignByteArray(buffer, major, minor, revise, build);
            return Arrays.copyOf(buffer, len);
        }
    }

    /**
     * Four-part version number held by VersionCheckResponse; all of its fields are public and
     * mutable.
     */
    public static class Version {
        public int marjor;
        public int minor;
        public int revise;
        public int build;

        public Version(int marjor, int minor, int revise, int build) {
            this.marjor = marjor;
            this.minor = minor;
            this.revise = revise;
            this.build = build;
        }
    }

    /**
     * Result codes carried by TaskResponse; fromInt below maps received ints back to these
     * constants.
     */
    public enum TaskResponseResponseType {
        TASK_SUCCESS(0),
        TASK_NOTFOUND(1),
        TASK_SERVER_ERROR(2),
        TASK_APP_WRONGPARAM(3),
        TASK_NO_GPU_RESOURCE(4);

        public final int value;

        private TaskResponseResponseType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        /**
         * Maps a received code to a constant. Any value outside 0 to 4, such as 7 or -1, returns
         * TASK_SUCCESS, so an unknown code reads as success.
         */
        static public TaskResponseResponseType fromInt(int value) {
            switch (value) {
                case 0:
                    return TASK_SUCCESS;
                case 1:
                    return TASK_NOTFOUND;
                case 2:
                    return TASK_SERVER_ERROR;
                case 3:
                    return TASK_APP_WRONGPARAM;
                case 4:
                    return TASK_NO_GPU_RESOURCE;
                default:
                    return TASK_SUCCESS;
            }
        }
    }

    /**
     * Decoded reply to a task, holding a result and a numeric taskId, whereas TaskRequest sends
     * its taskId as a String.
     */
    public static class TaskResponse {
        public TaskResponseResponseType result;
        public int taskId;
        public TaskResponse(TaskResponseResponseType result, int taskId) {
            this.result = result;
            this.taskId = taskId;
        }
        /**
         * Takes the raw result code and maps it through fromInt, so 3 becomes TASK_APP_WRONGPARAM
         * and an unknown 9 becomes TASK_SUCCESS.
         */
        public TaskResponse(int result, int taskId) {
            this.result = TaskResponseResponseType.fromInt(result);
            this.taskId = taskId;
        }
        private static native TaskResponse nativeParse(byte[] datas, int dataLen);

        /**
         * Returns null on any exception or on null input.
         */
        public static TaskResponse parse(byte[] datas) {
            TaskResponse ret = null;
            try {
                ret = nativeParse(datas, datas.length);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }
    }

    /**
     * The field initializers are overwritten by the constructor, so passing null for any argument
     * makes toByteArray throw before the native call.
     */
    public static class TaskRequest {
        public String taskId = "";
        public TaskRequestType type = TaskRequestType.PLAYER;
        public String payload = "";

        public TaskRequest(String taskId, TaskRequestType type, String payload) {
            this.taskId = taskId;
            this.type = type;
            this.payload = payload;
        }

        public byte[] toByteArray() {
            // Sized by UTF-8 bytes: a 10-byte taskId and a 40-byte payload give 256 + 10 + 40 = 306.
            byte[] buffer = new byte[256+ taskId.getBytes(StandardCharsets.UTF_8).length
                    + payload.getBytes(StandardCharsets.UTF_8).length];
            // type travels as its int code: 0 for PLAYER and 1 for OB.
            int len = nativeAssignByteArray(buffer, taskId, type.getValue(), payload);
            return Arrays.copyOf(buffer, len);
        }
        private native int nativeAssignByteArray(byte[] datas, String taskId, int type, String payload);
    }


    /**
     * Request kinds; TaskRequest starts out as PLAYER.
     */
    public enum TaskRequestType {
        PLAYER(0),
        OB(1);

        public final int value;

        private TaskRequestType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * Transport selector carried in VideoDesc.stream, where the default is KCP (3).
     */
    public enum StreamType {
        UDP(0),
        TCP(1),
        THROTTLED_UDP(2),
        KCP(3);
        public final int value;

        private StreamType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * Result codes carried by StartStreamResponse.
     */
    public enum StartStreamResponseType {
        START_SUCCESS(0),
        START_STREAM_PROCESS_START_FAILED(1),
        START_STREAM_PROCESS_START_TIMEOUT(2),
        START_STREAM_NOT_STREAMING(3),
        START_STREAM_ENCODER_ERROR(4);

        public final int value;

        private StartStreamResponseType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        /**
         * Any code outside 0 to 4 returns START_SUCCESS. A -1 never reaches this method, because
         * parse filters it out first.
         */
        static public StartStreamResponseType fromInt(int value) {
            switch (value) {
                case 0:
                    return StartStreamResponseType.START_SUCCESS;
                case 1:
                    return StartStreamResponseType.START_STREAM_PROCESS_START_FAILED;
                case 2:
                    return StartStreamResponseType.START_STREAM_PROCESS_START_TIMEOUT;
                case 3:
                    return StartStreamResponseType.START_STREAM_NOT_STREAMING;
                case 4:
                    return StartStreamResponseType.START_STREAM_ENCODER_ERROR;
                default:
                    return StartStreamResponseType.START_SUCCESS;
            }
        }
    }
    public static class StartStreamResponse {
        public StartStreamResponseType type;
        public StartStreamResponse(StartStreamResponseType type) {
            this.type = type;
        }
        /**
         * Returns only the response code as an int, and parse treats -1 as meaning there is no
         * result.
         */
        private static native int nativeParse(byte[] datas, int dataLen);

        /**
         * Returns null when the native code gives -1 or throws. Otherwise it wraps the result of
         * fromInt, so 2 gives START_STREAM_PROCESS_START_TIMEOUT.
         */
        public static StartStreamResponse parse(byte[] datas) {
            StartStreamResponse ret = null;
            try {
                int type = nativeParse(datas, datas.length);
                if (type != -1) {
                    ret = new StartStreamResponse(StartStreamResponseType.fromInt(type));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }
    }

    public static class StartStreamRequest {
        public int width;
        public int height;
        public int fps;
        public int bitrateMbps;
        public StartStreamRequest(int width, int height, int fps, int bitrate_mbps) {
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.bitrateMbps = bitrate_mbps;
        }
        public byte [] toByteArray() {
            // Fixed at 256 bytes because the four fields are ints and nothing is sized by content.
            byte[] buffer = new byte[256];

            int len = nativeAssignByteArray(buffer, width, height, fps, bitrateMbps);
            return Arrays.copyOf(buffer, len);
        }
        private native int nativeAssignByteArray(byte[] datas, int width, int height, int fps, int bitrateMbps);
    }

    /**
     * Extents of one eye's field of view in four directions, passed by reference inside
     * StartVrStreamRequest.
     */
    public static class EyeFov {
        public float left;
        public float right;
        public float up;
        public float down;

        public EyeFov(float left, float right, float up, float down) {
            this.left = left;
            this.right = right;
            this.up = up;
            this.down = down;
        }
    }

    /**
     * Filled through chained setters that each return this. Fields that are never set stay 0,
     * false or null and go to the native encoder unchanged, including a null fovLeft or fovRight.
     */
    public static class StartVrStreamRequest {
        public int width;
        public int height;
        public int fps;
        public float ipd;
        public float roomSet;
        public EyeFov fovLeft;
        public EyeFov fovRight;
        public boolean hasTouchController;
        public boolean useKcp;
        public boolean useH265;
        public int bitrateKbps;


        public StartVrStreamRequest setBitrate_kbps(int bitrate_kbps) {
            this.bitrateKbps = bitrate_kbps;
            return this;
        }
        public StartVrStreamRequest setFovLeft(EyeFov fov_left) {
            this.fovLeft = fov_left;
            return this;
        }
        public StartVrStreamRequest setFovRight(EyeFov fov_right) {
            this.fovRight = fov_right;
            return this;
        }
        public StartVrStreamRequest setFps(int fps) {
            this.fps = fps;
            return this;
        }
        public StartVrStreamRequest setHas_touchcontroller(boolean has_touchcontroller) {
            this.hasTouchController = has_touchcontroller;
            return this;
        }
        public StartVrStreamRequest setHeight(int height) {
            this.height = height;
            return this;
        }
        public StartVrStreamRequest setIpd(float ipd) {
            this.ipd = ipd;
            return this;
        }
        public StartVrStreamRequest setRoom_set(float room_set) {
            this.roomSet = room_set;
            return this;
        }
        public StartVrStreamRequest setUse_h265(boolean use_h265) {
            this.useH265 = use_h265;
            return this;
        }
        public StartVrStreamRequest setUse_kcp(boolean use_kcp) {
            this.useKcp = use_kcp;
           return this;
        }
        public StartVrStreamRequest setWidth(int width) {
            this.width = width;
            return this;
        }
        public byte [] toByteArray() {
            byte[] buffer = new byte[256];

            // Eleven values, two of them EyeFov objects, go into a fixed 256-byte buffer. The
            // order here must match the native signature below, where bitrateKbps comes fourth
            // although its field is declared last.
            int len = nativeAssignByteArray(buffer, width, height, fps, bitrateKbps, ipd, roomSet, fovLeft, fovRight, hasTouchController, useKcp, useH265);
            return Arrays.copyOf(buffer, len);
        }
        private native int nativeAssignByteArray(byte[] datas, int width, int height, int fps, int bitrate_kbps, float ipd, float room_set,
                EyeFov fov_left, EyeFov fov_right, boolean has_touchcontroller, boolean use_kcp, boolean use_h265);
    }

    /**
     * Result codes carried by StartVrStreamResponse.
     */
    public enum StartVrStreamResponseType {
        START_SUCCESS(0),
        START_PROCESS_FAILED(1),
        START_DRIVER_RUNTIME_TIMEOUT(2),
        START_DRIVER_RUNTIME_UDPPORT_ERROR(3),
        START_DRIVER_RUNTIME_ENCODER_ERROR(4);

        public final int value;

        private StartVrStreamResponseType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        /**
         * Unknown codes map to START_SUCCESS, as in the other fromInt methods.
         */
        static public StartVrStreamResponseType fromInt(int value) {
            switch (value) {
                case 0:
                    return START_SUCCESS;
                case 1:
                    return START_PROCESS_FAILED;
                case 2:
                    return START_DRIVER_RUNTIME_TIMEOUT;
                case 3:
                    return START_DRIVER_RUNTIME_UDPPORT_ERROR;
                case 4:
                    return START_DRIVER_RUNTIME_ENCODER_ERROR;
                default:
                    return START_SUCCESS;
            }
        }
    }
    public static class StartVrStreamResponse {
        public StartVrStreamResponseType type;
        public int port;
        public StartVrStreamResponse(StartVrStreamResponseType type, int port) {
            this.type = type;
            this.port = port;
        }
        /**
         * Raw-code form: type goes through fromInt and port is stored as given.
         */
        public StartVrStreamResponse(int type, int port) {
            this.type = StartVrStreamResponseType.fromInt(type);
            this.port = port;
        }
        private static native StartVrStreamResponse nativeParse(byte[] datas, int dataLen);

        /**
         * Returns null on any exception or on null input.
         */
        public static StartVrStreamResponse parse(byte[] datas) {
            StartVrStreamResponse ret = null;
            try {
                ret = nativeParse(datas, datas.length);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }
    }

    /**
     * Headset kinds carried in HeadSetControllerDesc.type, where HTC (0) is the default.
     */
    public enum HeadSetType {
        HTC(0),
        OCULUS(1),
        PICO2(2),
        PICO3(3),
        NOLO_Sonic_1(4);

        public final int value;

        private HeadSetType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * Controller settings sent inside StartNewVrStreamRequest. A new instance starts with HTC,
     * forece3dof false, a 0.01 controllerposeTimeOffset and a hapticsIntensity of 4.
     */
    public static class HeadSetControllerDesc {
        public HeadSetType type = HeadSetType.HTC;
        public boolean forece3dof = false;
        public float  controllerposeTimeOffset  = 0.01f;
        public float hapticsIntensity = 4;
    }

    public static class FoveatedRendering {
        public boolean  enableFoveateRendering = true;
        public float foveationStrength  = 2.0f;
        public float foveationShape = 1.5f;
        public float foveationVerticalOffset = 0;
    }
    public static class ColorCorrention {
        public boolean  enableColorCorrection = true;
        public float  brightness  = 0.0f;
        public float contrast = 0.0f;
        public float saturation = 0.0f;
        public float gamma = 1.0f;
        public float sharpening = 0.0f;
    }

    /**
     * Video settings that default to 2048 by 1024 per eye, 72 fps, an encode_bitrate_mbs of 40,
     * codec 0 and KCP streaming. Each instance creates its own FoveatedRendering and
     * ColorCorrention, so changing the nested settings of one desc does not affect another.
     */
    public static class VideoDesc {
        public int eye_resolution_width = 2048;
        public int eye_resolution_height = 1024;
        public int fps = 72;
        public int encode_bitrate_mbs = 40;
        public int codec = 0;
        public int target_eye_resolution_width = 2048;
        public int target_eye_resolution_height = 1024;
        public float seconds_from_vsync_to_photons = 0.005f;
        public boolean use10bitEncoder = false;

        public FoveatedRendering foveatedRendering = new FoveatedRendering();
        public ColorCorrention colorCorrention = new ColorCorrention();
        public StreamType stream = StreamType.KCP;
    }

    public static class StartNewVrStreamRequest {
        public VideoDesc videoDesc;
        public HeadSetControllerDesc headSetControllerDesc;
        public StartNewVrStreamRequest(VideoDesc videoDesc, HeadSetControllerDesc headSetControllerDesc) {
            this.videoDesc = videoDesc;
            this.headSetControllerDesc = headSetControllerDesc;
        }
        public byte [] toByteArray() {
            // The nested VideoDesc and HeadSetControllerDesc objects go into a fixed 256-byte
            // buffer, because none of their fields is a string.
            byte[] buffer = new byte[256];

            int len = nativeAssignByteArray(buffer, videoDesc, headSetControllerDesc);
            return Arrays.copyOf(buffer, len);
        }
        private native int nativeAssignByteArray(byte[] datas, VideoDesc videoDesc, HeadSetControllerDesc headSetControllerDesc);
    }

    public enum NotifyClientLogoutType {
        PLAYER_LOGOUT(0);
        public final int value;
        private NotifyClientLogoutType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * Result codes carried by VrMonitorResponse.
     */
    public enum VrMonitorResponseType {
        MONITOR_SUCCESS(0),
        MONITOR_ERROR_TASKNOTFOUND(1),
        MONITOR_ERROR_TASKNOTSTREAMING(2);
        public final int value;

        private VrMonitorResponseType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }

        /**
         * Codes outside 0 to 2 map to MONITOR_SUCCESS.
         */
        public static VrMonitorResponseType fromInt(int value) {
            switch (value) {
                case 0:
                    return MONITOR_SUCCESS;
                case 1:
                    return MONITOR_ERROR_TASKNOTFOUND;
                case 2:
                    return MONITOR_ERROR_TASKNOTSTREAMING;
                default:
                    return MONITOR_SUCCESS;
            }
        }
    }

    /**
     * Holds only the decoded result code.
     */
    public static class VrMonitorResponse {
        public VrMonitorResponseType type;

        public VrMonitorResponse(VrMonitorResponseType type) {
            this.type = type;
        }

        private static native int nativeParse(byte[] datas, int dataLen);

        /**
         * Works like StartStreamResponse.parse: a -1 from the native code or an exception gives
         * null, and any other code goes through fromInt, so 1 yields MONITOR_ERROR_TASKNOTFOUND.
         */
        public static VrMonitorResponse parse(byte[] datas) {
            VrMonitorResponse ret = null;
            try {
                int type = nativeParse(datas, datas.length);
                if (type != -1) {
                    ret = new VrMonitorResponse(VrMonitorResponseType.fromInt(type));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }
    }

    /**
     * Request identified by a String taskId together with an int index, x, y and flags.
     */
    public static class VrMonitorRequest {
        public String taskId;
        public int monitorIndex;
        public int monitorX;
        public int monitorY;
        public int monitorFlags;
        public VrMonitorRequest(String taskId, int monitorIndex, int monitorX, int monitorY, int monitorFlags) {
            this.taskId = taskId;
            this.monitorIndex = monitorIndex;
            this.monitorX = monitorX;
            this.monitorY = monitorY;
            this.monitorFlags = monitorFlags;
        }
        public byte [] toByteArray() {
            // Sized as 256 plus the taskId's UTF-8 byte count. For example, a 12-byte taskId gives
            // 268 bytes. A null taskId throws here.
            byte[] buffer = new byte[256 + taskId.getBytes(StandardCharsets.UTF_8).length];

            int len = nativeAssignByteArray(buffer, taskId, monitorIndex, monitorX, monitorY, monitorFlags);
            return Arrays.copyOf(buffer, len);
        }
        private native int nativeAssignByteArray(byte[] datas, String taskId, int monitorIndex, int monitorX, int monitorY, int monitorFlags);
    }


    public enum AppProcessNotificationType {
        QUIT(0);
        public final int value;
        private AppProcessNotificationType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }
    static public class AppQuit {
        public AppQuit(boolean mark) {
        }
    }
    public enum AppProcessControlType {
        ProcessRestart(0);
        public final int value;
        private AppProcessControlType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * Has no fields, and every encoding carries ProcessRestart, the only AppProcessControlType
     * constant.
     */
    static public class AppProcessControl {
        private native int nativeAssignByteArray(byte[] datas, int controlType);
        public byte[] toByteArray() {
            byte[] buffer = new byte[256];
            int len = nativeAssignByteArray(buffer, AppProcessControlType.ProcessRestart.getValue());
            return Arrays.copyOf(buffer, len);
        }
    }

}
