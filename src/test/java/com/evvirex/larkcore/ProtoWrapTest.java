/*
 * Checks ProtoWrap's byte messages in both directions against the Codec SESSION. Messages the
 * client builds must decode to the expected type and field list. Messages Codec encodes must be
 * classified by nativeToClientMessageType and parsed by the matching response class. A third test
 * feeds damaged input and expects null or 0, and sends long multibyte text. The natives need
 * lib_larkcore, which is loaded once before any test runs.
 */
package com.evvirex.larkcore;

import static com.evvirex.stubs.codec.Codec.SESSION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvirex.stubs.codec.Codec;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * ProtoWrap's messages in the format of lib_larkcore, checked against the stand-ins'
 * codec.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtoWrapTest {

    @BeforeClass
    public static void loadLibrary() throws Exception {
        // ProtoWrap's natives link once LarkCoreClient has loaded lib_larkcore.
        Class.forName("com.evvirex.larkcore.LarkCoreClient");
    }

    /**
     * Compares the type and the whole ordered field list. An extra, missing or reordered field
     * fails, and so does a number of another boxed type, such as Integer 1 against Float 1f.
     */
    private static void assertDecoded(byte[] bytes, int type, Object... fields) {
        Codec.Message message = SESSION.decode(bytes);
        assertEquals(type, message.type());
        assertEquals(Arrays.asList(fields), message.fields());
    }

    @Test
    public void clientMessagesDecodeInTheStandIn() {
        assertDecoded(new ProtoWrap.VersionCheck(3, 2, 7, 0).toByteArray(), Codec.VERSION_CHECK, 3, 2, 7, 0);
        // TaskRequestType.OB goes out as 1, and PLAYER, in the wide-text test, as 0. The non-ASCII
        // nickname checks that UTF-8 text survives.
        assertDecoded(new ProtoWrap.TaskRequest("task-1", ProtoWrap.TaskRequestType.OB, "Zoë").toByteArray(),
                Codec.TASK_REQUEST, "task-1", 1, "Zoë");
        assertDecoded(new ProtoWrap.StartStreamRequest(20000, 10000, 60, 8000).toByteArray(),
                Codec.START_STREAM_REQUEST, 20000, 10000, 60, 8000);
        // The setters chain. The decoded order is width, height, fps, bitrate, ipd and room set,
        // then four floats each for the left and right fov, then three booleans, of which only the
        // middle one is true after setUse_kcp(true).
        ProtoWrap.StartVrStreamRequest vr = new ProtoWrap.StartVrStreamRequest().setWidth(1920).setHeight(1080)
                .setFps(72).setBitrate_kbps(5000).setIpd(0.064f).setRoom_set(1.7f).setUse_kcp(true)
                .setFovLeft(new ProtoWrap.EyeFov(1, 2, 3, 4)).setFovRight(new ProtoWrap.EyeFov(5, 6, 7, 8));
        assertDecoded(vr.toByteArray(), Codec.START_VR_STREAM_REQUEST, 1920, 1080, 72, 5000, 0.064f, 1.7f,
                1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, false, true, false);
        // An EyeFov never set goes out as zeros.
        assertEquals(List.of(0f, 0f, 0f, 0f), SESSION.decode(new ProtoWrap.StartVrStreamRequest().toByteArray())
                .fields().subList(6, 10));
        // A default-built VideoDesc and HeadSetControllerDesc carry non-zero defaults. The
        // expected list pins every one of them, including the stream type and headset type enum
        // values, so any change to a default must be made here as well.
        assertDecoded(new ProtoWrap.StartNewVrStreamRequest(new ProtoWrap.VideoDesc(),
                        new ProtoWrap.HeadSetControllerDesc()).toByteArray(), Codec.START_NEW_VR_STREAM_REQUEST,
                2048, 1024, 72, 40, 0, 2048, 1024, 0.005f, false, true, 2.0f, 1.5f, 0f,
                true, 0f, 0f, 0f, 1f, 0f, ProtoWrap.StreamType.KCP.getValue(),
                ProtoWrap.HeadSetType.HTC.getValue(), false, 0.01f, 4f);
        assertDecoded(new ProtoWrap.VrMonitorRequest("task-1", 1280, 720, 30, 8000).toByteArray(),
                Codec.VR_MONITOR_REQUEST, "task-1", 1280, 720, 30, 8000);
        // A default AppProcessControl carries a single field, 0.
        assertDecoded(new ProtoWrap.AppProcessControl().toByteArray(), Codec.APP_PROCESS_CONTROL, 0);
        // The SDP holds CRLF line breaks and a non-ASCII dash, so string fields must keep both.
        assertDecoded(new ProtoWrap.WebrtcOfferAnswer("v=0\r\ns=–\r\n", "offer").toByteArray(),
                Codec.WEBRTC_OFFER_ANSWER, "v=0\r\ns=–\r\n", "offer");
        assertDecoded(new ProtoWrap.WebrtcIceCandidate("0", 1, "candidate:1 1 tcp 1 127.0.0.1 9 typ host")
                .toByteArray(), Codec.WEBRTC_ICE_CANDIDATE, "0", 1, "candidate:1 1 tcp 1 127.0.0.1 9 typ host");
    }

    /**
     * Passes the whole array length as dataLen.
     */
    private static int type(byte[] bytes) {
        return ProtoWrap.nativeToClientMessageType(bytes, bytes.length);
    }

    @Test
    public void serverMessagesParseInTheClient() {
        // Only compatible is asserted, yet parse must accept the full field list to return a
        // response.
        byte[] version = SESSION.encode(Codec.VERSION_CHECK_RESPONSE, true, 3, 2, 7, 0, 1, 0, 0, 0);
        assertEquals(ProtoWrap.ToClientMessageType.kVersionCheckResponse.getValue(), type(version));
        assertTrue(ProtoWrap.VersionCheckResponse.parse(version).compatible);

        // Result 1 maps to TASK_NOTFOUND, and the second value becomes taskId 42.
        byte[] task = SESSION.encode(Codec.TASK_RESPONSE, 1, 42);
        assertEquals(ProtoWrap.ToClientMessageType.kTaskResponse.getValue(), type(task));
        ProtoWrap.TaskResponse taskResponse = ProtoWrap.TaskResponse.parse(task);
        assertEquals(ProtoWrap.TaskResponseResponseType.TASK_NOTFOUND, taskResponse.result);
        assertEquals(42, taskResponse.taskId);

        byte[] stream = SESSION.encode(Codec.START_STREAM_RESPONSE, 3);
        assertEquals(ProtoWrap.ToClientMessageType.kStartStreamResponse.getValue(), type(stream));
        assertEquals(ProtoWrap.StartStreamResponseType.START_STREAM_NOT_STREAMING,
                ProtoWrap.StartStreamResponse.parse(stream).type);

        // Only the port, the second value 9000, is asserted.
        byte[] vr = SESSION.encode(Codec.START_VR_STREAM_RESPONSE, 0, 9000);
        assertEquals(ProtoWrap.ToClientMessageType.kStartVrstreamResponse.getValue(), type(vr));
        assertEquals(9000, ProtoWrap.StartVrStreamResponse.parse(vr).port);

        byte[] monitor = SESSION.encode(Codec.VR_MONITOR_RESPONSE, 2);
        assertEquals(ProtoWrap.ToClientMessageType.kVrMonitorResponse.getValue(), type(monitor));
        assertEquals(ProtoWrap.VrMonitorResponseType.MONITOR_ERROR_TASKNOTSTREAMING,
                ProtoWrap.VrMonitorResponse.parse(monitor).type);

        // An SDP from the server with CRLF and a non-ASCII letter must come back unchanged, along
        // with its type string.
        byte[] answer = SESSION.encode(Codec.WEBRTC_OFFER_ANSWER, "v=0\r\ns=ü\r\n", "answer");
        assertEquals(ProtoWrap.ToClientMessageType.kWebrtcOfferAnswer.getValue(), type(answer));
        ProtoWrap.WebrtcOfferAnswer oa = ProtoWrap.WebrtcOfferAnswer.parse(answer);
        assertEquals(Arrays.asList("v=0\r\ns=ü\r\n", "answer"), Arrays.asList(oa.sdp, oa.sdpType));

        byte[] ice = SESSION.encode(Codec.WEBRTC_ICE_CANDIDATE, "0", 0, "candidate:2");
        assertEquals(ProtoWrap.ToClientMessageType.kWebrtcIcecandidate.getValue(), type(ice));
        ProtoWrap.WebrtcIceCandidate candidate = ProtoWrap.WebrtcIceCandidate.parse(ice);
        assertEquals(Arrays.asList("0", 0, "candidate:2"),
                Arrays.asList(candidate.sdpMid, candidate.sdpMLineIndex, candidate.candidate));

        // These three types are only classified here, not parsed. The error message is encoded
        // with no fields at all.
        assertEquals(ProtoWrap.ToClientMessageType.kWebrtcError.getValue(), type(SESSION.encode(Codec.WEBRTC_ERROR)));
        assertEquals(ProtoWrap.ToClientMessageType.kProcessNotifi.getValue(), type(SESSION.encode(Codec.PROCESS_NOTIFI, 0)));
        assertEquals(ProtoWrap.ToClientMessageType.kLogout.getValue(), type(SESSION.encode(Codec.LOGOUT, 0)));
    }

    @Test
    public void badInputParsesToNothingAndWideTextFitsItsBuffer() {
        // Each damaged variant starts from a valid message, so only the damage can explain the
        // null.
        byte[] task = SESSION.encode(Codec.TASK_RESPONSE, 0, 42);
        byte[] stream = SESSION.encode(Codec.START_STREAM_RESPONSE, 0);
        // Truncated, longer than the message, of another type, or a string length past the end.
        assertNull(ProtoWrap.TaskResponse.parse(Arrays.copyOf(task, task.length - 1)));
        // One extra byte also fails, so the length must match exactly, not merely be enough.
        assertNull(ProtoWrap.TaskResponse.parse(Arrays.copyOf(task, task.length + 1)));
        // A well-formed message of another type is rejected, whichever way the classes are
        // swapped.
        assertNull(ProtoWrap.TaskResponse.parse(stream));
        assertNull(ProtoWrap.VrMonitorResponse.parse(task));
        // Cutting the stream response to 6 bytes must also give null.
        assertNull(ProtoWrap.StartStreamResponse.parse(Arrays.copyOf(stream, 6)));
        byte[] answer = SESSION.encode(Codec.WEBRTC_OFFER_ANSWER, "v=0", "answer");
        // Index 7 is overwritten with 100, and parse must refuse the message instead of reading
        // beyond the array.
        answer[7] = 100;
        assertNull(ProtoWrap.WebrtcOfferAnswer.parse(answer));
        // The type reader stays within dataLen and the array, and knows only the to-client types.
        assertEquals(0, ProtoWrap.nativeToClientMessageType(task, 3));
        // dataLen 100 over a 4-byte copy still classifies the message as 3, reading only what the
        // array holds.
        assertEquals(3, ProtoWrap.nativeToClientMessageType(Arrays.copyOf(task, 4), 100));
        assertEquals(0, type(new ProtoWrap.VersionCheck(3, 2, 7, 0).toByteArray()));
        // Three UTF-8 bytes a char: longer than 256 bytes plus the char count, yet all sent.
        String wide = "€".repeat(300);
        // 300 three-byte characters make 900 bytes against 256 plus 300 = 556. Both the nickname
        // and the SDP must still decode whole.
        assertDecoded(new ProtoWrap.TaskRequest("task-1", ProtoWrap.TaskRequestType.PLAYER, wide).toByteArray(),
                Codec.TASK_REQUEST, "task-1", 0, wide);
        assertDecoded(new ProtoWrap.WebrtcOfferAnswer(wide, "offer").toByteArray(), Codec.WEBRTC_OFFER_ANSWER, wide, "offer");
    }
}
