/*
 * lib_sr: the natives of com.evvirex.lib_sr.input.AppNotification and ClientInput, the messages of
 * the stream's data channel. Format letters as in wire.h; fields go in the order of the Java
 * arguments.
 *
 * Message                       No.  Fields
 * From the app (NotificationType values; 0 is UNKOWN):
 * AppResize                       1  i width, height
 * AppMouseMode                    2  b mouseShow, mouseLock, mouseRelative, i top, left, right, bottom
 * PlayerList                      3  i count, then per player: i id, s nickName, b taskOwner,
 *                                    b controller
 * AppRequestInput                 4  b inputMethodEnable
 * GamepadOutput                   5  i userIndex, leftMotorSpeed, rightMotorSpeed (read by type only)
 * AppDataChannelState             6  b isOpen
 * AppDataChannelMessage           7  b isBinaryMsg, y data                (also sent by the client)
 * From the client (ClientInput):
 * ClientEnter                   201  b capsLockState
 * ClientLeave                   202  -
 * DispatchController            203  i userId
 * RequestController             204  b enable
 * TextInput                     205  t content (cut at a character boundary to fit 256 bytes)
 * KeyDown                       206  i vkey, b isRepeat
 * KeyUp                         207  i vkey
 * MouseMove                     208  i poseX, poseY, deltaX, deltaY
 * MouseDown                     209  i poseX, poseY, key (MouseKey)
 * MouseUp                       210  i poseX, poseY, key (MouseKey)
 * MouseWheel                    211  i poseX, poseY, delata
 * TouchDown                     212  i px, py, l timestamp, i id
 * TouchUp                       213  i px, py, l timestamp, i id
 * TouchMove                     214  i px, py, l timestamp, i id
 * GamepadInputJoyStickStates    215  i userIndex, thumbLX, thumbLY, thumbRX, thumbRY
 * GamepadInputButtonUp          216  i userIndex, button
 * GamepadInputButtonDown        217  i userIndex, button, b isRepeat
 * GamepadInputTriger            218  i userIndex, b isLeft, i value
 */
#include "wire.h"

enum {
    APP_RESIZE = 1,
    MOUSE_MODE = 2,
    UPDATE_PLAYERS = 3,
    APP_REQUEST_INPUT = 4,
    GAMEPAD_OUTPUT = 5,
    DATACHANNEL_STATE = 6,
    APP_DATA_CHANNEL_MESSAGE = 7,
    CLIENT_ENTER = 201,
    CLIENT_LEAVE = 202,
    DISPATCH_CONTROLLER = 203,
    REQUEST_CONTROLLER = 204,
    TEXT_INPUT = 205,
    KEY_DOWN = 206,
    KEY_UP = 207,
    MOUSE_MOVE = 208,
    MOUSE_DOWN = 209,
    MOUSE_UP = 210,
    MOUSE_WHEEL = 211,
    TOUCH_DOWN = 212,
    TOUCH_UP = 213,
    TOUCH_MOVE = 214,
    GAMEPAD_JOYSTICK_STATES = 215,
    GAMEPAD_BUTTON_UP = 216,
    GAMEPAD_BUTTON_DOWN = 217,
    GAMEPAD_TRIGGER = 218
};

/** The types nativeGetNotificationType reports; others read as 0. */
static const int FROM_APP[] = {
    APP_RESIZE, MOUSE_MODE, UPDATE_PLAYERS, APP_REQUEST_INPUT, GAMEPAD_OUTPUT, DATACHANNEL_STATE,
    APP_DATA_CHANNEL_MESSAGE, 0
};

#define AN "com/evvirex/lib_sr/input/AppNotification$"
#define CI(name) Java_com_evvirex_lib_1sr_input_ClientInput_00024##name##_nativeAssignByteArray

JNIEXPORT jint JNICALL Java_com_evvirex_lib_1sr_input_AppNotification_nativeGetNotificationType(
        JNIEnv *env, jclass cls, jbyteArray buffer, jint dataLen)
{
    return read_type(env, buffer, dataLen, FROM_APP);
}

JNIEXPORT jobject JNICALL Java_com_evvirex_lib_1sr_input_AppNotification_nativeParseAppResize(
        JNIEnv *env, jclass cls, jbyteArray buffer, jint dataLen)
{
    jint width, height;
    if (!decode(env, buffer, dataLen, APP_RESIZE, "ii", &width, &height)) {
        return NULL;
    }
    return make(env, AN "AppResize", "(II)V", width, height);
}

JNIEXPORT jobject JNICALL Java_com_evvirex_lib_1sr_input_AppNotification_nativeParseAppMouseMode(
        JNIEnv *env, jclass cls, jbyteArray buffer, jint dataLen)
{
    jboolean show, lock, relative;
    jint top, left, right, bottom;
    if (!decode(env, buffer, dataLen, MOUSE_MODE, "bbbiiii", &show, &lock, &relative,
            &top, &left, &right, &bottom)) {
        return NULL;
    }
    return make(env, AN "AppMouseMode", "(ZZZIIII)V", show, lock, relative, top, left, right, bottom);
}

/** Adds each player to list; a short or malformed list throws IllegalArgumentException. */
JNIEXPORT void JNICALL Java_com_evvirex_lib_1sr_input_AppNotification_nativeParsePlayerList(
        JNIEnv *env, jclass cls, jbyteArray buffer, jint dataLen, jobject list)
{
    Reader r;
    jint count = 0;
    int32_t type = r_open(&r, env, buffer, dataLen);
    jclass listClass = (*env)->FindClass(env, "java/util/List");
    jmethodID add = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
    r.err |= type != UPDATE_PLAYERS;
    r_fields(&r, "i", &count);
    r.err |= count < 0;
    for (jint i = 0; i < count && !r.err; i++) {
        jint id;
        jstring nickName;
        jboolean taskOwner, controller;
        r_fields(&r, "isbb", &id, &nickName, &taskOwner, &controller);
        if (!r.err) {
            jobject player = make(env, AN "PlayerDesc", "(ILjava/lang/String;ZZ)V", id, nickName,
                    taskOwner, controller);
            (*env)->CallBooleanMethod(env, list, add, player);
            r.err |= (*env)->ExceptionCheck(env);
        }
    }
    if (!r_close(&r) && !(*env)->ExceptionCheck(env)) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
                "malformed player list");
    }
}

JNIEXPORT jobject JNICALL Java_com_evvirex_lib_1sr_input_AppNotification_nativeParseAppRequestInput(
        JNIEnv *env, jclass cls, jbyteArray buffer, jint dataLen)
{
    jboolean enable;
    if (!decode(env, buffer, dataLen, APP_REQUEST_INPUT, "b", &enable)) {
        return NULL;
    }
    return make(env, AN "AppRequestInput", "(Z)V", enable);
}

JNIEXPORT jobject JNICALL Java_com_evvirex_lib_1sr_input_AppNotification_nativeParseAppDataChannelState(
        JNIEnv *env, jclass cls, jbyteArray buffer, jint dataLen)
{
    jboolean isOpen;
    if (!decode(env, buffer, dataLen, DATACHANNEL_STATE, "b", &isOpen)) {
        return NULL;
    }
    return make(env, AN "AppDataChannelState", "(Z)V", isOpen);
}

JNIEXPORT jobject JNICALL Java_com_evvirex_lib_1sr_input_AppNotification_nativeParseAppDataChannelMessage(
        JNIEnv *env, jclass cls, jbyteArray buffer, jint dataLen)
{
    jboolean isBinary;
    jbyteArray data;
    if (!decode(env, buffer, dataLen, APP_DATA_CHANNEL_MESSAGE, "by", &isBinary, &data)) {
        return NULL;
    }
    return make(env, AN "AppDataChannelMessage", "(Z[B)V", isBinary, data);
}

JNIEXPORT jint JNICALL Java_com_evvirex_lib_1sr_input_AppNotification_00024AppDataChannelMessage_nativeAssignByteArray(
        JNIEnv *env, jobject self, jbyteArray output, jboolean isBinaryMsg, jbyteArray data, jint dataLen)
{
    return encode(env, output, APP_DATA_CHANNEL_MESSAGE, "by", isBinaryMsg, data, dataLen);
}

JNIEXPORT jint JNICALL CI(ClientEnter)(JNIEnv *env, jobject self, jbyteArray output, jboolean capsLockState)
{
    return encode(env, output, CLIENT_ENTER, "b", capsLockState);
}

JNIEXPORT jint JNICALL CI(ClientLeave)(JNIEnv *env, jobject self, jbyteArray output)
{
    return encode(env, output, CLIENT_LEAVE, "");
}

JNIEXPORT jint JNICALL CI(DispatchController)(JNIEnv *env, jobject self, jbyteArray output, jint userId)
{
    return encode(env, output, DISPATCH_CONTROLLER, "i", userId);
}

JNIEXPORT jint JNICALL CI(RequestController)(JNIEnv *env, jobject self, jbyteArray output, jboolean enable)
{
    return encode(env, output, REQUEST_CONTROLLER, "b", enable);
}

JNIEXPORT jint JNICALL CI(TextInput)(JNIEnv *env, jobject self, jbyteArray output, jstring content)
{
    return encode(env, output, TEXT_INPUT, "t", content);
}

JNIEXPORT jint JNICALL CI(KeyDown)(JNIEnv *env, jobject self, jbyteArray output, jint vkey, jboolean isRepeat)
{
    return encode(env, output, KEY_DOWN, "ib", vkey, isRepeat);
}

JNIEXPORT jint JNICALL CI(KeyUp)(JNIEnv *env, jobject self, jbyteArray output, jint vkey)
{
    return encode(env, output, KEY_UP, "i", vkey);
}

JNIEXPORT jint JNICALL CI(MouseMove)(JNIEnv *env, jobject self, jbyteArray output, jint poseX, jint poseY,
        jint deltaX, jint deltaY)
{
    return encode(env, output, MOUSE_MOVE, "iiii", poseX, poseY, deltaX, deltaY);
}

JNIEXPORT jint JNICALL CI(MouseDown)(JNIEnv *env, jobject self, jbyteArray output, jint poseX, jint poseY, jint key)
{
    return encode(env, output, MOUSE_DOWN, "iii", poseX, poseY, key);
}

JNIEXPORT jint JNICALL CI(MouseUp)(JNIEnv *env, jobject self, jbyteArray output, jint poseX, jint poseY, jint key)
{
    return encode(env, output, MOUSE_UP, "iii", poseX, poseY, key);
}

JNIEXPORT jint JNICALL CI(MouseWheel)(JNIEnv *env, jobject self, jbyteArray output, jint poseX, jint poseY,
        jint delata)
{
    return encode(env, output, MOUSE_WHEEL, "iii", poseX, poseY, delata);
}

JNIEXPORT jint JNICALL CI(TouchDown)(JNIEnv *env, jobject self, jbyteArray output, jint px, jint py,
        jlong timestamp, jint id)
{
    return encode(env, output, TOUCH_DOWN, "iili", px, py, timestamp, id);
}

JNIEXPORT jint JNICALL CI(TouchUp)(JNIEnv *env, jobject self, jbyteArray output, jint px, jint py,
        jlong timestamp, jint id)
{
    return encode(env, output, TOUCH_UP, "iili", px, py, timestamp, id);
}

JNIEXPORT jint JNICALL CI(TouchMove)(JNIEnv *env, jobject self, jbyteArray output, jint px, jint py,
        jlong timestamp, jint id)
{
    return encode(env, output, TOUCH_MOVE, "iili", px, py, timestamp, id);
}

JNIEXPORT jint JNICALL CI(GamepadInputJoyStickStates)(JNIEnv *env, jobject self, jbyteArray output,
        jint userIndex, jint thumbLX, jint thumbLY, jint thumbRX, jint thumbRY)
{
    return encode(env, output, GAMEPAD_JOYSTICK_STATES, "iiiii", userIndex, thumbLX, thumbLY, thumbRX, thumbRY);
}

JNIEXPORT jint JNICALL CI(GamepadInputButtonUp)(JNIEnv *env, jobject self, jbyteArray output, jint userIndex,
        jint button)
{
    return encode(env, output, GAMEPAD_BUTTON_UP, "ii", userIndex, button);
}

JNIEXPORT jint JNICALL CI(GamepadInputButtonDown)(JNIEnv *env, jobject self, jbyteArray output, jint userIndex,
        jint button, jboolean isRepeat)
{
    return encode(env, output, GAMEPAD_BUTTON_DOWN, "iib", userIndex, button, isRepeat);
}

JNIEXPORT jint JNICALL CI(GamepadInputTriger)(JNIEnv *env, jobject self, jbyteArray output, jint userIndex,
        jboolean isLeft, jint value)
{
    return encode(env, output, GAMEPAD_TRIGGER, "ibi", userIndex, isLeft, value);
}
