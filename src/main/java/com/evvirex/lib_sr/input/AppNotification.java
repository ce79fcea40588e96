/*
 * Decodes messages the server sends to the client. Each raw byte array goes to a native parser
 * together with its full length, and the result comes back as one of the small value classes
 * nested here. A caller first passes the bytes to getNotificationTypeFromByteArrary, then hands
 * the same bytes to the matching parse method. The type lookup lets exceptions reach the caller,
 * while the six parse methods catch them, log a warning and return null. Value objects get their
 * fields in constructors and expose only getters; AppDataChannelMessage can also turn itself back
 * into bytes through its own native encoder.
 */
package com.evvirex.lib_sr.input;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 服务器向客户端发送的消息
 */
public class AppNotification {

    private static final String TAG = "AppNotification";

    /**
     * Yields the raw numeric code of a message; only getNotificationTypeFromByteArrary calls it,
     * and that method maps the code onto NotificationType.
     */
    private static native int nativeGetNotificationType(byte[] buffer, int dataLen);
    private static native AppResize nativeParseAppResize(byte[] buffer, int dataLen);
    private static native AppMouseMode nativeParseAppMouseMode(byte[] buffer, int dataLen);
    /**
     * Returns nothing: the list passed in, which parsePlayerList creates empty beforehand, is
     * where the parsed players end up, and parsePlayerList returns that same list.
     */
    private static native void nativeParsePlayerList(byte[] buffer, int dataLen, List<PlayerDesc> list);
    private static native AppRequestInput nativeParseAppRequestInput(byte[] buffer, int dataLen);
    private static native AppDataChannelState nativeParseAppDataChannelState(byte[] buffer, int dataLen);
    private static native AppDataChannelMessage nativeParseAppDataChannelMessage(byte[] buffer, int dataLen);


    /**
     * Returns null when native parsing throws. That includes a null data array, because the
     * length read sits inside the try. Callers must check for null before reading width or height.
     */
    public static AppResize parseAppResize(byte[] data) {
        AppResize result = null;
        try {
            result = nativeParseAppResize(data, data.length);
        } catch (Exception e) {
            Log.w(TAG, "parse app size failed  " + e.getMessage());
        }
        return result;
    }

    /**
     * Same contract as parseAppResize: any exception from the native parser, including a null
     * array failing at data.length, is logged and turned into a null result. Callers must test for
     * null before reading the flags or the lock rect.
     */
    public static AppMouseMode parseAppMouseMode(byte[] data) {
        AppMouseMode result = null;
        try {
            result = nativeParseAppMouseMode(data, data.length);
        } catch (Exception e) {
            Log.w(TAG, "parse app mouse mode failed " + e.getMessage());
        }
        return result;
    }

    /**
     * Maps the native code onto the enum by comparing it with each constant's value in turn. For
     * example, a code of 3 becomes UPDATE_PLAYERS, while 0 or any code outside 1 to 7, say 9,
     * falls through to the UNKOWN default set first.
     */
    public static NotificationType getNotificationTypeFromByteArrary(byte[] data) {
        NotificationType result = NotificationType.UNKOWN;
        // Unlike the parse methods there is no try here, so a null array or an exception from the
        // native call reaches the caller instead of becoming UNKOWN.
        int type = nativeGetNotificationType(data, data.length);
        if (type == NotificationType.APP_RESIZE.getValue()) {
            result = NotificationType.APP_RESIZE;
        } else if (type == NotificationType.MOUSE_MODE.getValue()) {
            result = NotificationType.MOUSE_MODE;
        }
        else if (type == NotificationType.UPDATE_PLAYERS.getValue()) {
            result = NotificationType.UPDATE_PLAYERS;
        }
        else if (type == NotificationType.APP_REQUEST_INPUT.getValue()) {
            result = NotificationType.APP_REQUEST_INPUT;
        } else if (type == NotificationType.GAMEPAD_OUTPUT.getValue()) {
            result = NotificationType.GAMEPAD_OUTPUT;
        } else if (type == NotificationType.DATACHANNEL_STATE.getValue()) {
            result = NotificationType.DATACHANNEL_STATE;
        } else if (type == NotificationType.APP_DATA_CHANNEL_MESSAGE.getValue()) {
            result = NotificationType.APP_DATA_CHANNEL_MESSAGE;
        }
        return result;
    }

    /**
     * Success and failure look different here. Null means the parse threw, while an empty list
     * means parsing finished with no player added, so callers need both a null check and an empty
     * check.
     */
    public static List<PlayerDesc> parsePlayerList(byte[] data) {
        List<PlayerDesc> playerList = new ArrayList<>();
        try {
            nativeParsePlayerList(data, data.length, playerList);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "parse player list failed." + e.getLocalizedMessage());
            // The list may already hold players added before the failure; setting it to null keeps
            // callers from acting on a partial result.
            playerList = null;
        }
        return playerList;
    }
    //输入法请求
    public static AppRequestInput parseAppRequestInput(byte[] data) {
        AppRequestInput result = null;
        try {
            result = nativeParseAppRequestInput(data, data.length);
        } catch (Exception e) {
            Log.w(TAG, "parse app app request intput failed " + e.getMessage());
        }
        return result;

    }

    /**
     * Null on a caught parse failure, so a null result says nothing about whether the channel is
     * open or closed.
     */
    public static AppDataChannelState parseAppDataChannelState(byte[] data) {
        AppDataChannelState result = null;
        try {
            result = nativeParseAppDataChannelState(data, data.length);
        } catch (Exception e) {
            Log.w(TAG, "parse app datachannel state failed " + e.getMessage());
        }

        return result;
    }

    /**
     * Null on a caught parse failure; callers must check for null before reading the payload or
     * the binary flag.
     */
    public static AppDataChannelMessage parseAppDataChannelMessage(byte[] data) {
        AppDataChannelMessage result = null;
        try {
            result = nativeParseAppDataChannelMessage(data, data.length);
        } catch (Exception e) {
            Log.w(TAG, "parse app datachannelmessage " + e.getMessage());
        }

        return result;

    }

    /**
     * The numbers are the codes nativeGetNotificationType returns, and
     * getNotificationTypeFromByteArrary compares them one by one. A new constant therefore needs
     * its own branch there; without one, its code maps to UNKOWN, which holds 0 and is the
     * fallback for any unmatched code.
     */
    public enum NotificationType {
        APP_RESIZE(1),
        MOUSE_MODE(2),
        UPDATE_PLAYERS(3),
        APP_REQUEST_INPUT(4),
        GAMEPAD_OUTPUT(5),
        DATACHANNEL_STATE(6),
        APP_DATA_CHANNEL_MESSAGE(7),
        UNKOWN(0);
        private final int value;

        NotificationType(int v) {
            this.value = v;
        }

        public int getValue() {
            return value;
        }
    }
    /**
     * Width and height from a resize message, fixed at construction; no range check is made here,
     * so zero or negative values are kept as decoded.
     */
    public static class AppResize  {
        private final int width;
        private final int height;

        public AppResize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        @Override
        public String toString() {
            return "AppResize{" +
                    "width=" + width +
                    ", height=" + height +
                    '}';
        }
    }

    /**
     * Constructor order is top, left, right, bottom, not left, top, right, bottom, so arguments
     * passed in another order silently swap edges. Nothing checks that left is below right or top
     * below bottom.
     */
    public static class MouseLockRect {
        private final int top;
        private final int left;
        private final int right;
        private final int bottom;

        public MouseLockRect(int top, int left, int right, int bottom) {
            this.top = top;
            this.left = left;
            this.right = right;
            this.bottom = bottom;
        }

        public int getBottom() {
            return bottom;
        }

        public int getLeft() {
            return left;
        }

        public int getRight() {
            return right;
        }

        public int getTop() {
            return top;
        }
    }
    public static class AppMouseMode {
        private final boolean mouseShow;
        private final boolean mouseLock;
        private final boolean mouseRelative;
        private final MouseLockRect mouseLockRect;

        /**
         * Stores the given rectangle as is, so a null rect stays null and getMouseLockRect then
         * returns null.
         */
        public AppMouseMode(boolean mouseShow, boolean mouseLock, boolean mouseRelative, MouseLockRect mouseLockRect) {
            this.mouseShow = mouseShow;
            this.mouseLock = mouseLock;
            this.mouseRelative = mouseRelative;
            this.mouseLockRect = mouseLockRect;
        }

        public MouseLockRect getMouseLockRect() {
            return mouseLockRect;
        }

        public boolean isMouseLock() {
            return mouseLock;
        }

        public boolean isMouseRelative() {
            return mouseRelative;
        }

        public boolean isMouseShow() {
            return mouseShow;
        }

        /**
         * Always builds a fresh MouseLockRect from the four ints, passed in top, left, right,
         * bottom order, so getMouseLockRect never returns null for objects made this way.
         */
        public AppMouseMode(boolean mouseShow, boolean mouseLock, boolean mouseRelative, int top, int left, int right, int bottom) {
            this.mouseShow = mouseShow;
            this.mouseLock = mouseLock;
            this.mouseRelative = mouseRelative;
            this.mouseLockRect = new MouseLockRect(top, left, right, bottom);
        }
    }

    /**
     * One entry of the list built by parsePlayerList. The id, nickname and two flags are fixed at
     * construction; the nickname is not checked, so a null is stored as given and printed as null
     * by toString.
     */
    public static class PlayerDesc  {
        private final int id;
        private final String nickName;
        private final boolean taskOwner;
        private final boolean controller;
        public PlayerDesc(int id, String nickName, boolean taskOwner, boolean controller) {
            this.id = id;
            this.nickName = nickName;
            this.taskOwner = taskOwner;
            this.controller = controller;
        }

        public int getId() {
            return id;
        }

        public String getNickName() {
            return nickName;
        }

        public boolean isController() {
            return controller;
        }

        public boolean isTaskOwner() {
            return taskOwner;
        }

        @Override
        public String toString() {
            return "PlayerDesc{" +
                    "id=" + id +
                    ", nickName='" + nickName + '\'' +
                    ", taskOwner=" + taskOwner +
                    ", controller=" + controller +
                    '}';
        }
    }

    /**
     * Result of parseAppRequestInput; its single flag is fixed at construction.
     */
    public static class AppRequestInput {
        private final boolean inputMethodEnable;

        public AppRequestInput(boolean inputMethodEnable) {
            this.inputMethodEnable = inputMethodEnable;
        }

        public boolean getInputMethodEnable() {
            return inputMethodEnable;
        }

        @Override
        public String toString() {
            return "AppRequestInput{" +
                    "inputMethodEnable=" + inputMethodEnable +
                    '}';
        }
    }

    /**
     * Holds a user index and two motor speeds fixed at construction; no range is enforced, so
     * values are kept exactly as passed.
     */
    public static class GamepadOutput {
        private final int userIndex;
        private final int leftMotorSpeed;
        private final int rightMotorSpeed;
        public GamepadOutput(int userIndex, int leftMotorSpeed, int rightMotorSpeed) {
            this.userIndex = userIndex;
            this.leftMotorSpeed = leftMotorSpeed;
            this.rightMotorSpeed = rightMotorSpeed;
        }

        public int getLeftMotorSpeed() {
            return leftMotorSpeed;
        }

        public int getRightMotorSpeed() {
            return rightMotorSpeed;
        }

        public int getUserIndex() {
            return userIndex;
        }

        @Override
        public String toString() {
            return "GamepadOutput{" +
                    "userIndex=" + userIndex +
                    ", leftMotorSpeed=" + leftMotorSpeed +
                    ", rightMotorSpeed=" + rightMotorSpeed +
                    '}';
        }
    }

    public static class AppDataChannelState  {
        private final boolean isOpen;

        public AppDataChannelState(boolean isOpen) {
            this.isOpen = isOpen;
        }

        /**
         * Only one flag is stored and this simply negates it, so isOpen and isClose can never
         * disagree.
         */
        public boolean isClose() {
            return !isOpen;
        }

        public boolean isOpen() {
            return isOpen;
        }

        @Override
        public String toString() {
            return "AppDataChannelState{" +
                    "isOpen=" + isOpen +
                    '}';
        }
    }

    /**
     * Payload of a data-channel message plus a binary-or-not flag. The constructor copies the
     * bytes, and toByteArray re-encodes flag and payload through native code.
     */
    public static class AppDataChannelMessage  {
        private final boolean mIsBinaryMsg;
        private final byte[] mData;
        public AppDataChannelMessage(boolean isBinaryMsg, byte[] data) {
            // data.length is read here, before the copy, so a null array throws
            // NullPointerException on this line.
            Log.d(TAG, "new datachannel msg " + data.length);
            mIsBinaryMsg = isBinaryMsg;
            // Because of this copy, later writes to the caller's array do not change this message.
            this.mData = Arrays.copyOf(data, data.length);
        }

        /**
         * Returns the stored array itself, not a copy, so a caller writing into it changes what
         * toString prints and what toByteArray encodes.
         */
        public byte[] getData() {
            return mData;
        }

        public boolean isBinaryMsg() {
            return mIsBinaryMsg;
        }

        public byte[] toByteArray() {
            // The buffer is the payload length plus 256 bytes; for a 10-byte payload that is 266
            // bytes, which the native encoder writes into before reporting how many it used.
            byte[] temp = new byte[256 + mData.length];
            int actualLen = nativeAssignByteArray(temp, mIsBinaryMsg, mData, mData.length);
            // Keeps only the reported length; if the encoder reports 20, the result is the first
            // 20 bytes. A negative length would make Arrays.copyOf throw, and one above the buffer
            // size would pad the tail with zeros.
            return Arrays.copyOf(temp, actualLen);
        }

        @Override
        public String toString() {
            return "AppDataChannelMessage{" +
                    "isBinaryMsg=" + mIsBinaryMsg +
                    ", data=" + Arrays.toString(mData) +
                    '}';
        }

        /**
         * An instance method like the ones in ClientInput: only this object's toByteArray calls
         * it, passing the stored flag and payload.
         */
        private native int nativeAssignByteArray(byte[] output, boolean isBinaryMsg, byte[] data, int dataLen);
    }


}
