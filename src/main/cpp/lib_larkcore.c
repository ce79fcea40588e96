/*
 * lib_larkcore: the natives of com.evvirex.larkcore.ProtoWrap, the messages of the render session
 * (WebSocket). Format letters as in wire.h; fields go in the order of the Java arguments.
 *
 * Message                       No.  Fields
 * To the client (ToClientMessageType values; 0 is MSG_NOT_SET):
 * VersionCheckResponse            2  b compatible, i serverMajor, serverMinor, serverRevise,
 *                                    serverBuild, apiMajor, apiMinor, apiRevise, apiBuild
 * TaskResponse                    3  i result (TaskResponseResponseType), i taskId
 * StartStreamResponse             4  i type (StartStreamResponseType)
 * WebrtcOfferAnswer               5  s sdp, s sdpType                      (also sent by the client)
 * WebrtcIceCandidate              6  s sdpMid, i sdpMLineIndex, s candidate (also sent by the client)
 * WebrtcError                     7  -
 * ProcessNotifi                   8  i type (AppProcessNotificationType)   (read by type only)
 * Logout                          9  i type (NotifyClientLogoutType)       (read by type only)
 * StartVrStreamResponse          10  i type (StartVrStreamResponseType), i port
 * VrMonitorResponse              11  i type (VrMonitorResponseType)
 * From the client:
 * VersionCheck                  101  i major, minor, revise, build
 * TaskRequest                   102  s taskId, i type (TaskRequestType), s payload
 * StartStreamRequest            103  i width, height, fps, bitrateMbps
 * StartVrStreamRequest          104  i width, height, fps, bitrateKbps, f ipd, roomSet,
 *                                    f fovLeft left, right, up, down, f fovRight the same,
 *                                    b hasTouchController, useKcp, useH265
 * StartNewVrStreamRequest       105  VideoDesc: i eye_resolution_width, eye_resolution_height,
 *                                    fps, encode_bitrate_mbs, codec, target_eye_resolution_width,
 *                                    target_eye_resolution_height, f seconds_from_vsync_to_photons,
 *                                    b use10bitEncoder, FoveatedRendering (b f f f),
 *                                    ColorCorrention (b f f f f f), i stream (StreamType);
 *                                    HeadSetControllerDesc: i type (HeadSetType), b forece3dof,
 *                                    f controllerposeTimeOffset, f hapticsIntensity
 * VrMonitorRequest              106  s taskId, i monitorIndex, monitorX, monitorY, monitorFlags
 * AppProcessControl             107  i controlType (AppProcessControlType)
 * A null nested object (an EyeFov not set, say) or enum is written as zeros.
 */
#include "wire.h"

enum {
    VERSION_CHECK_RESPONSE = 2,
    TASK_RESPONSE = 3,
    START_STREAM_RESPONSE = 4,
    WEBRTC_OFFER_ANSWER = 5,
    WEBRTC_ICE_CANDIDATE = 6,
    WEBRTC_ERROR = 7,
    PROCESS_NOTIFI = 8,
    LOGOUT = 9,
    START_VR_STREAM_RESPONSE = 10,
    VR_MONITOR_RESPONSE = 11,
    VERSION_CHECK = 101,
    TASK_REQUEST = 102,
    START_STREAM_REQUEST = 103,
    START_VR_STREAM_REQUEST = 104,
    START_NEW_VR_STREAM_REQUEST = 105,
    VR_MONITOR_REQUEST = 106,
    APP_PROCESS_CONTROL = 107
};

/** The types nativeToClientMessageType reports; others read as 0. */
static const int TO_CLIENT[] = {
    VERSION_CHECK_RESPONSE, TASK_RESPONSE, START_STREAM_RESPONSE, WEBRTC_OFFER_ANSWER,
    WEBRTC_ICE_CANDIDATE, WEBRTC_ERROR, PROCESS_NOTIFI, LOGOUT, START_VR_STREAM_RESPONSE,
    VR_MONITOR_RESPONSE, 0
};

#define PW "com/evvirex/larkcore/ProtoWrap$"

/** A field of a nested object: I int, Z boolean, F float, E enum (its value), O object. */
typedef struct Field {
    char kind;
    const char *name;
    const char *sig;
    const struct Field *sub;
} Field;

static const Field EYE_FOV[] = {
    {'F', "left"}, {'F', "right"}, {'F', "up"}, {'F', "down"}, {0}
};
static const Field FOVEATED_RENDERING[] = {
    {'Z', "enableFoveateRendering"}, {'F', "foveationStrength"}, {'F', "foveationShape"},
    {'F', "foveationVerticalOffset"}, {0}
};
static const Field COLOR_CORRENTION[] = {
    {'Z', "enableColorCorrection"}, {'F', "brightness"}, {'F', "contrast"}, {'F', "saturation"},
    {'F', "gamma"}, {'F', "sharpening"}, {0}
};
static const Field VIDEO_DESC[] = {
    {'I', "eye_resolution_width"}, {'I', "eye_resolution_height"}, {'I', "fps"},
    {'I', "encode_bitrate_mbs"}, {'I', "codec"}, {'I', "target_eye_resolution_width"},
    {'I', "target_eye_resolution_height"}, {'F', "seconds_from_vsync_to_photons"},
    {'Z', "use10bitEncoder"},
    {'O', "foveatedRendering", "L" PW "FoveatedRendering;", FOVEATED_RENDERING},
    {'O', "colorCorrention", "L" PW "ColorCorrention;", COLOR_CORRENTION},
    {'E', "stream", "L" PW "StreamType;"}, {0}
};
static const Field HEAD_SET_CONTROLLER_DESC[] = {
    {'E', "type", "L" PW "HeadSetType;"}, {'Z', "forece3dof"},
    {'F', "controllerposeTimeOffset"}, {'F', "hapticsIntensity"}, {0}
};

/** Writes the fields of a nested object in table order; a null object writes zeros. */
static void w_object(Writer *w, jobject o, const Field *f)
{
    JNIEnv *env = w->env;
    jclass c = o == NULL ? NULL : (*env)->GetObjectClass(env, o);
    for (; f->kind && !w->err; f++) {
        char prim[2] = {f->kind, 0};
        jfieldID id = c == NULL ? NULL : (*env)->GetFieldID(env, c, f->name, f->sig ? f->sig : prim);
        if (c != NULL && id == NULL) {
            w->err = 1;
            return;
        }
        switch (f->kind) {
            case 'I': w_be(w, id ? (uint32_t) (*env)->GetIntField(env, o, id) : 0, 4); break;
            case 'Z': w_be(w, id ? (*env)->GetBooleanField(env, o, id) != 0 : 0, 1); break;
            case 'F': w_float(w, id ? (*env)->GetFloatField(env, o, id) : 0); break;
            case 'O': w_object(w, id ? (*env)->GetObjectField(env, o, id) : NULL, f->sub); break;
            case 'E': {
                jobject e = id ? (*env)->GetObjectField(env, o, id) : NULL;
                jint v = 0;
                if (e != NULL) {
                    jclass ec = (*env)->GetObjectClass(env, e);
                    v = (*env)->GetIntField(env, e, (*env)->GetFieldID(env, ec, "value", "I"));
                }
                w_be(w, (uint32_t) v, 4);
                break;
            }
        }
    }
}

JNIEXPORT jint JNICALL Java_com_evvirex_larkcore_ProtoWrap_nativeToClientMessageType(
        JNIEnv *env, jclass cls, jbyteArray datas, jint dataLen)
{
    return read_type(env, datas, dataLen, TO_CLIENT);
}

JNIEXPORT jint JNICALL Java_com_evvirex_larkcore_ProtoWrap_00024WebrtcOfferAnswer_nativeAssignByteArray(
        JNIEnv *env, jobject self, jbyteArray datas, jstring sdp, jstring sdpType)
{
    return encode(env, datas, WEBRTC_OFFER_ANSWER, "ss", sdp, sdpType);
}

JNIEXPORT jobject JNICALL Java_com_evvirex_larkcore_ProtoWrap_00024WebrtcOfferAnswer_nativeParse(
        JNIEnv *env, jclass cls, jbyteArray datas, jint dataLen)
{
    jstring sdp, sdpType;
    if (!decode(env, datas, dataLen, WEBRTC_OFFER_ANSWER, "ss", &sdp, &sdpType)) {
        return NULL;
    }
    return make(env, PW "WebrtcOfferAnswer", "(Ljava/lang/String;Ljava/lang/String;)V", sdp, sdpType);
}

JNIEXPORT jint JNICALL Java_com_evvirex_larkcore_ProtoWrap_00024WebrtcIceCandidate_nativeAssignByteArray(
        JNIEnv *env, jobject self, jbyteArray datas, jstring sdpMid, jint sdpMLineIndex, jstring candidate)
{
    return encode(env, datas, WEBRTC_ICE_CANDIDATE, "sis", sdpMid, sdpMLineIndex, candidate);
}

JNIEXPORT jobject JNICALL Java_com_evvirex_larkcore_ProtoWrap_00024WebrtcIceCandidate_nativeParse(
        JNIEnv *env, jclass cls, jbyteArray datas, jint dataLen)
{
    jstring sdpMid, candidate;
    jint index;
    if (!decode(env, datas, dataLen, WEBRTC_ICE_CANDIDATE, "sis", &sdpMid, &index, &candidate)) {
        return NULL;
    }
    return make(env, PW "WebrtcIceCandidate", "(Ljava/lang/String;ILjava/lang/String;)V",
            sdpMid, index, candidate);
}

JNIEXPORT jobject JNICALL Java_com_evvirex_larkcore_ProtoWrap_00024VersionCheckResponse_nativeParse(
        JNIEnv *env, jclass cls, jbyteArray datas, jint dataLen)
{
    jboolean compatible;
    jint v[8];
    if (!decode(env, datas, dataLen, VERSION_CHECK_RESPONSE, "biiiiiiii", &compatible,
            &v[0], &v[1], &v[2], &v[3], &v[4], &v[5], &v[6], &v[7])) {
        return NULL;
    }
    return make(env, PW "VersionCheckResponse", "(ZIIIIIIII)V", compatible,
            v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]);
}

JNIEXPORT jint JNICALL Java_com_evvirex_larkcore_ProtoWrap_00024VersionCheck_nativeAssignByteArray(
        JNIEnv *env, jobject self, jbyteArray datas, jint major, jint minor, jint revise, jint build)
{
    return encode(env, datas, VERSION_CHECK, "iiii", major, minor, revise, build);
}

JNIEXPORT jobject JNICALL Java_com_evvirex_larkcore_ProtoWrap_00024TaskResponse_nativeParse(
        JNIEnv *env, jclass cls, jbyteArray datas, jint dataLen)
{
    jint result, taskId;
    if (!decode(env, datas, dataLen, TASK_RESPONSE, "ii", &result, &taskId)) {
        return NULL;
    }
    return make(env, PW "TaskResponse", "(II)V", result, taskId);
}

JNIEXPORT jint JNICALL Java_com_evvirex_larkcore_ProtoWrap_00024TaskRequest_nativeAssignByteArray(
        JNIEnv *env, jobject self, jbyteArray datas, jstring taskId, jint type, jstring payload)
{
    return encode(env, datas, TASK_REQUEST, "sis", taskId, type, payload);
}

JNIEXPORT jint JNICALL Java_com_evvirex_larkcore_ProtoWrap_00024StartStreamResponse_nativeParse(
        JNIEnv *env, jclass cls, jbyteArray datas, jint dataLen)
{
    jint type;
    return decode(env, datas, dataLen, START_STREAM_RESPONSE, "i", &type) ? type : -1;
}

JNIEXPORT jint JNICALL Java_com_evvirex_larkcore_ProtoWrap_00024StartStreamRequest_nativeAssignByteArray(
        JNIEnv *env, jobject self, jbyteArray datas, jint width, jint height, jint fps, jint bitrateMbps)
{
    return encode(env, datas, START_STREAM_REQUEST, "iiii", width, height, fps, bitrateMbps);
}

JNIEXPORT jint JNICALL Java_com_evvirex_larkcore_ProtoWrap_00024StartVrStreamRequest_nativeAssignByteArray(
        JNIEnv *env, jobject self, jbyteArray datas, jint width, jint height, jint fps, jint bitrateKbps,
        jfloat ipd, jfloat roomSet, jobject fovLeft, jobject fovRight, jboolean hasTouchController,
        jboolean useKcp, jboolean useH265)
{
    Writer w;
    w_open(&w, env, datas, START_VR_STREAM_REQUEST);
    w_be(&w, (uint32_t) width, 4);
    w_be(&w, (uint32_t) height, 4);
    w_be(&w, (uint32_t) fps, 4);
    w_be(&w, (uint32_t) bitrateKbps, 4);
    w_float(&w, ipd);
    w_float(&w, roomSet);
    w_object(&w, fovLeft, EYE_FOV);
    w_object(&w, fovRight, EYE_FOV);
    w_be(&w, hasTouchController != 0, 1);
    w_be(&w, useKcp != 0, 1);
    w_be(&w, useH265 != 0, 1);
    return w_close(&w, datas);
}

JNIEXPORT jobject JNICALL Java_com_evvirex_larkcore_ProtoWrap_00024StartVrStreamResponse_nativeParse(
        JNIEnv *env, jclass cls, jbyteArray datas, jint dataLen)
{
    jint type, port;
    if (!decode(env, datas, dataLen, START_VR_STREAM_RESPONSE, "ii", &type, &port)) {
        return NULL;
    }
    return make(env, PW "StartVrStreamResponse", "(II)V", type, port);
}

JNIEXPORT jint JNICALL Java_com_evvirex_larkcore_ProtoWrap_00024StartNewVrStreamRequest_nativeAssignByteArray(
        JNIEnv *env, jobject self, jbyteArray datas, jobject videoDesc, jobject headSetControllerDesc)
{
    Writer w;
    w_open(&w, env, datas, START_NEW_VR_STREAM_REQUEST);
    w_object(&w, videoDesc, VIDEO_DESC);
    w_object(&w, headSetControllerDesc, HEAD_SET_CONTROLLER_DESC);
    return w_close(&w, datas);
}

JNIEXPORT jint JNICALL Java_com_evvirex_larkcore_ProtoWrap_00024VrMonitorResponse_nativeParse(
        JNIEnv *env, jclass cls, jbyteArray datas, jint dataLen)
{
    jint type;
    return decode(env, datas, dataLen, VR_MONITOR_RESPONSE, "i", &type) ? type : -1;
}

JNIEXPORT jint JNICALL Java_com_evvirex_larkcore_ProtoWrap_00024VrMonitorRequest_nativeAssignByteArray(
        JNIEnv *env, jobject self, jbyteArray datas, jstring taskId, jint monitorIndex, jint monitorX,
        jint monitorY, jint monitorFlags)
{
    return encode(env, datas, VR_MONITOR_REQUEST, "siiii", taskId, monitorIndex, monitorX, monitorY,
            monitorFlags);
}

JNIEXPORT jint JNICALL Java_com_evvirex_larkcore_ProtoWrap_00024AppProcessControl_nativeAssignByteArray(
        JNIEnv *env, jobject self, jbyteArray datas, jint controlType)
{
    return encode(env, datas, APP_PROCESS_CONTROL, "i", controlType);
}
