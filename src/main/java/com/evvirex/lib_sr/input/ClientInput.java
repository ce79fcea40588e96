/*
 * Encodes client-to-server input into byte arrays. Each nested class keeps the values of one kind
 * of event, such as a key, mouse, touch, text, gamepad or session message, and its toByteArray
 * hands them to its own native encoder. Every encoder writes into a fresh 256-byte buffer and
 * returns a length, and the buffer is then trimmed to that length. MouseKey turns mouse buttons
 * into the small ints passed to the native side. Several gamepad classes also offer chained
 * setters, so one object can be built step by step before encoding.
 */
package com.evvirex.lib_sr.input;

import java.util.Arrays;

/**
 * 客户端发送给服务端的消息
 */
public class ClientInput {

    /**
     * Size of the scratch buffer every toByteArray here allocates; the native encoder only gets
     * this many bytes to write into, so every encoded message must fit in 256 bytes.
     */
    private static final int MAX_BUFFER_LEN = 256;
    /**
     * 客户端鼠标枚举
     */
    public enum MouseKey {
        MOUSE_KEY_LEFT(0), MOUSE_KEY_RIGHT(1), MOUSE_KEY_MIDDLE(2);
        private final int value;
        MouseKey(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
    /**
     * Carries the caps-lock state given at construction; the field has no setter, so it stays
     * fixed once built.
     */
    public static class ClientEnter {
        private boolean capsLockState;
        public ClientEnter(boolean capsLockState) {
            this.capsLockState = capsLockState;
        }

        /**
         * Pattern shared by every class here: allocate MAX_BUFFER_LEN bytes, let the native
         * encoder write the message and return its length, then copy out just that many bytes. A
         * new buffer per call means encoding the same object twice yields two independent arrays.
         */
        public byte[] toByteArray() {
            byte[] temp = new byte[MAX_BUFFER_LEN];
            int actualLen = nativeAssignByteArray(temp, capsLockState);
            // If the encoder reports 5, the result is the first 5 of the 256 bytes. A negative
            // length would make Arrays.copyOf throw, and one above 256 would pad the tail with
            // zeros.
            return Arrays.copyOf(temp, actualLen);
        }

        private native int nativeAssignByteArray(byte[] output, boolean capsLockState);
    }
    //客户端离开
    public static class ClientLeave {
        public ClientLeave() {
        }
        /**
         * There are no fields, so each call passes only the buffer and the message content comes
         * entirely from the native encoder.
         */
        public byte[] toByteArray() {
            byte[] temp = new byte[MAX_BUFFER_LEN];
            int actualLen = nativeAssignByteArray(temp);
            return Arrays.copyOf(temp, actualLen);
        }
        private native int nativeAssignByteArray(byte[] output);
    }

    /**
     * Wraps a single user id that toByteArray passes to the encoder unchecked; the getter exposes
     * the same value.
     */
    public static class DispatchController {
        private int userId;
        public DispatchController(int userId) {
            this.userId = userId;
        }
        public int getUserId() {
            return userId;
        }

        public byte[] toByteArray() {
            byte[] temp = new byte[MAX_BUFFER_LEN];
            int actualLen = nativeAssignByteArray(temp, userId);
            return Arrays.copyOf(temp, actualLen);
        }
        private native int nativeAssignByteArray(byte[] output, int userId);

    }

    /**
     * Holds one enable flag fixed at construction; true and false go through the same native
     * encoder, so one class covers both cases.
     */
    public static class RequestController {
        private boolean enable;

        public RequestController(boolean enable) {
            this.enable = enable;
        }

        public boolean isEnable() {
            return enable;
        }
        public byte[] toByteArray() {
            byte[] temp = new byte[MAX_BUFFER_LEN];
            int actualLen = nativeAssignByteArray(temp, enable);
            return Arrays.copyOf(temp, actualLen);
        }
        private native int nativeAssignByteArray(byte[] output, boolean enable);

    }

    /**
     * content is passed straight to native code; the constructor does not check for null.
     */
    public static class TextInput {
        private String content;
        public TextInput(String content) {
            this.content = content;
        }

        public String getContent() {

            return content;
        }
        public byte[] toByteArray() {
            // The buffer does not grow with the text: however long content is, the native encoder
            // writes into these 256 bytes, so the encoded string must fit.
            byte[] temp = new byte[MAX_BUFFER_LEN];
            int actualLen = nativeAssignByteArray(temp, content);
            return Arrays.copyOf(temp, actualLen);
        }
        private native int nativeAssignByteArray(byte[] output, String content);
    }
    /**
     * The key code and repeat flag are passed unchanged to the encoder, with no mapping or range
     * check on the Java side.
     */
    public static class KeyDown  {
        private int vkey = 0;
        private boolean isRepeat = false;

        public KeyDown(int vkey, boolean isRepeat) {
            this.vkey = vkey;
            this.isRepeat = isRepeat;
        }
        public boolean getIsRepeat() {
            return isRepeat;
        }
        public int getVkey() {
            return vkey;
        }
        public byte[] toByteArray() {
            byte[] temp = new byte[MAX_BUFFER_LEN];
            int actualLen = nativeAssignByteArray(temp, vkey, isRepeat);
            return Arrays.copyOf(temp, actualLen);
        }
        private native int nativeAssignByteArray(byte[] output, int vkey, boolean isRepeat);

    }
    /**
     * Only the key code is encoded; nothing here ties this to an earlier KeyDown, so pairing
     * presses with releases is up to the caller.
     */
    public static class KeyUp  {
        private int vkey = 0;
        public KeyUp(int vkey) {
            this.vkey = vkey;
        }
        public int getVkey() {
            return vkey;
        }

        public byte[] toByteArray() {
            byte[] temp = new byte[MAX_BUFFER_LEN];
            int actualLen = nativeAssignByteArray(temp, vkey);
            return Arrays.copyOf(temp, actualLen);
        }

        private native int nativeAssignByteArray(byte[] output, int vkey);

    }
    /**
     * Sends both an absolute position and a delta in one message. Neither is derived from the
     * other here, so the caller must supply both, for example position 100,200 with delta 5,-3.
     */
    public static class MouseMove  {
        private int poseX = 0;
        private int poseY = 0;
        private int deltaX = 0;
        private int deltaY = 0;

        public MouseMove(int poseX, int poseY, int deltaX, int deltaY) {
            this.poseX = poseX;
            this.poseY = poseY;
            this.deltaX = deltaX;
            this.deltaY = deltaY;
        }

        public int getDeltaX() {
            return deltaX;
        }

        public int getDeltaY() {
            return deltaY;
        }

        public int getPoseX() {
            return poseX;
        }

        public int getPoseY() {
            return poseY;
        }

        public byte[] toByteArray() {
            byte[] temp = new byte[MAX_BUFFER_LEN];
            int actualLen = nativeAssignByteArray(temp, poseX, poseY, deltaX, deltaY);
            return Arrays.copyOf(temp, actualLen);
        }
        private native int nativeAssignByteArray(byte[] output, int poseX, int poseY, int deltaX, int deltaY);
    }

    public static class MouseDown  {
        private int poseX = 0;
        private int poseY = 0;
        private MouseKey mouseKey = MouseKey.MOUSE_KEY_LEFT;

        public MouseDown(int poseX, int poseY, MouseKey mouseKey) {
            this.poseX = poseX;
            this.poseY = poseY;
            this.mouseKey = mouseKey;
        }

        public MouseKey getMouseKey() {
            return mouseKey;
        }

        public int getPoseX() {
            return poseX;
        }

        public int getPoseY() {
            return poseY;
        }

        public byte[] toByteArray() {
            byte[] temp = new byte[MAX_BUFFER_LEN];
            // mouseKey is dereferenced only here, so a null passed to the constructor throws
            // NullPointerException when encoding, not when building; MOUSE_KEY_RIGHT is sent as 1.
            int actualLen = nativeAssignByteArray(temp, poseX, poseY, mouseKey.getValue());
            return Arrays.copyOf(temp, actualLen);
        }
        private native int nativeAssignByteArray(byte[] output, int poseX, int poseY, int key);
    }

    /**
     * Mirror of MouseDown with its own native encoder; the same null rule for mouseKey applies in
     * toByteArray.
     */
    public static class MouseUp  {
        private int poseX = 0;
        private int poseY = 0;
        private MouseKey mouseKey = MouseKey.MOUSE_KEY_LEFT;
        public MouseUp(int poseX, int poseY, MouseKey mouseKey) {
            this.poseX = poseX;
            this.poseY = poseY;
            this.mouseKey = mouseKey;
        }

        public MouseKey getMouseKey() {
            return mouseKey;
        }

        public int getPoseX() {
            return poseX;
        }

        public int getPoseY() {
            return poseY;
        }

        public byte[] toByteArray() {
            byte[] temp = new byte[MAX_BUFFER_LEN];
            int actualLen = nativeAssignByteArray(temp, poseX, poseY, mouseKey.getValue());
            return Arrays.copyOf(temp, actualLen);
        }
        private native int nativeAssignByteArray(byte[] output, int poseX, int poseY, int key);
    }
    /**
     * The wheel amount delata is sent as a signed int next to the position; its sign and scale are
     * whatever the caller passes.
     */
    public static class MouseWheel {
        private int poseX = 0;
        private int poseY = 0;
        private int delata = 0;

        public MouseWheel(int poseX, int poseY, int delata) {
            this.poseX = poseX;
            this.poseY = poseY;
            this.delata = delata;
        }

        public int getDelata() {
            return delata;
        }

        public int getPoseX() {
            return poseX;
        }

        public int getPoseY() {
            return poseY;
        }
        public byte[] toByteArray() {
            byte[] temp = new byte[MAX_BUFFER_LEN];
            int actualLen = nativeAssignByteArray(temp, poseX, poseY, delata);
            return Arrays.copyOf(temp, actualLen);
        }
        private native int nativeAssignByteArray(byte[] output, int poseX, int poseY, int delata);
    }

    /**
     * Position, a long timestamp and an id are forwarded unchanged. Nothing on the Java side links
     * a down, move and up that share the same id.
     */
    public static class TouchDown {

        private int px;
        private int py;
        private long timestamp;
        private int id;

        public TouchDown(int px, int py, long timestamp, int id) {
            this.px = px;
            this.py = py;
            this.timestamp = timestamp;
            this.id = id;
        }

        @Override
        public String toString() {
            return "TouchDown{" +
                    "px=" + px +
                    ", py=" + py +
                    ", timestamp=" + timestamp +
                    ", id=" + id +
                    '}';
        }

        public byte[] toByteArray() {
            byte[] temp = new byte[MAX_BUFFER_LEN];
            int actualLen = nativeAssignByteArray(temp, px, py, timestamp, id);
            return Arrays.copyOf(temp, actualLen);
        }

        private native int nativeAssignByteArray(byte[] output, int px, int py, long timestamp, int id);
    }

    /**
     * Same four fields and encoding path as TouchDown; only the native encoder differs.
     */
    public static class TouchUp {
        private int px;
        private int py;
        private long timestamp;
        private int id;

        public TouchUp(int px, int py, long timestamp, int id) {

            this.px = px;
            this.py = py;
            this.timestamp = timestamp;
            this.id = id;
        }

        @Override
        public String toString() {
            return "TouchUp{" +
                    "px=" + px +
                    ", py=" + py +
                    ", timestamp=" + timestamp +
                    ", id=" + id +
                    '}';
        }
        public byte[] toByteArray() {
            byte[] temp = new byte[MAX_BUFFER_LEN];
            int actualLen = nativeAssignByteArray(temp, px, py, timestamp, id);
            return Arrays.copyOf(temp, actualLen);
        }

        private native int nativeAssignByteArray(byte[] output, int px, int py, long timestamp, int id);
    }

    /**
     * Same four fields again; toString is for logging only and plays no part in encoding.
     */
    public static class TouchMove {
        private int px;
        private int py;
        private long timestamp;
        private int id;
        public TouchMove(int px, int py, long timestamp, int id) {
            this.px = px;
            this.py = py;
            this.timestamp = timestamp;
            this.id = id;
        }

        @Override
        public String toString() {
            return "TouchMove{" +
                    "px=" + px +
                    ", py=" + py +
                    ", timestamp=" + timestamp +
                    ", id=" + id +
                    '}';
        }
        public byte[] toByteArray() {
            byte[] temp = new byte[MAX_BUFFER_LEN];
            int actualLen = nativeAssignByteArray(temp, px, py, timestamp, id);
            return Arrays.copyOf(temp, actualLen);
        }

        private native int nativeAssignByteArray(byte[] output, int px, int py, long timestamp, int id);
    }

    /**
     * Can be built in one step or from the no-arg constructor plus chained setters, for example
     * new GamepadInputJoyStickStates().setUserIndex(0).setThumbLX(1200). Any axis left unset stays
     * 0 and is encoded as 0.
     */
    public static class GamepadInputJoyStickStates {
        private int userIndex;
        private int thumbLX;
        private int thumbLY;
        private int thumbRX;
        private int thumbRY;

        public GamepadInputJoyStickStates() {
        }

        /**
         * Each setter returns this so calls can be chained; no value is range-checked.
         */
        public GamepadInputJoyStickStates setThumbLX(int thumbLX) {
            this.thumbLX = thumbLX;
            return this;
        }

        public GamepadInputJoyStickStates setThumbLY(int thumbLY) {
            this.thumbLY = thumbLY;
            return this;
        }

        public GamepadInputJoyStickStates setThumbRX(int thumbRX) {
            this.thumbRX = thumbRX;
            return this;
        }

        public GamepadInputJoyStickStates setThumbRY(int thumbRY) {
            this.thumbRY = thumbRY;
            return this;
        }

        public GamepadInputJoyStickStates setUserIndex(int userIndex) {
            this.userIndex = userIndex;
            return this;
        }

        public GamepadInputJoyStickStates(int userIndex, int thumbLX, int thumbLY, int thumbRX, int thumbRY) {
            this.userIndex = userIndex;
            this.thumbLX = thumbLX;
            this.thumbLY = thumbLY;
            this.thumbRX = thumbRX;
            this.thumbRY = thumbRY;
        }

        @Override
        public String toString() {
            return "GamepadInputJoyStickStates{" +
                    "userIndex=" + userIndex +
                    ", thumbLX=" + thumbLX +
                    ", thumbLY=" + thumbLY +
                    ", thumbRX=" + thumbRX +
                    ", thumbRY=" + thumbRY +
                    '}';
        }
        public byte[] toByteArray() {
            byte[] temp = new byte[MAX_BUFFER_LEN];
            int actualLen = nativeAssignByteArray(temp, userIndex, thumbLX, thumbLY, thumbRX, thumbRY);
            return Arrays.copyOf(temp, actualLen);
        }

        private native int nativeAssignByteArray(byte[] output, int userIndex, int thumbLX, int thumbLY, int thumbRX, int thumbRY);
    }

    public static class GamepadInputButtonUp {
        private int userIndex;

        private int button;

        public GamepadInputButtonUp(int userIndex, int button) {
            this.userIndex = userIndex;
            this.button = button;
        }

        public int getButton() {
            return button;
        }

        public int getUserIndex() {
            return userIndex;
        }

        /**
         * Setters change the object in place and return it, so one instance can be changed and
         * encoded again, and each toByteArray reflects the values at that moment.
         */
        public GamepadInputButtonUp setButton(int button) {
            this.button = button;
            return this;
        }

        public GamepadInputButtonUp setUserIndex(int userIndex) {
            this.userIndex = userIndex;
            return this;
        }

        @Override
        public String toString() {
            return "GamepadInputButtonUp{" +
                    "userIndex=" + userIndex +
                    ", button=" + button +
                    '}';
        }

        public byte[] toByteArray() {
            byte[] temp = new byte[MAX_BUFFER_LEN];
            int actualLen = nativeAssignByteArray(temp, userIndex, button);
            return Arrays.copyOf(temp, actualLen);
        }

        private native int nativeAssignByteArray(byte[] output, int userIndex, int button);
    }
    public static class GamepadInputButtonDown {
        private int userIndex;
        private int button;
        private boolean isRepeat;


        /**
         * Leaves userIndex 0, button 0 and isRepeat false until setters run; toByteArray encodes
         * whatever is set when it is called.
         */
        public GamepadInputButtonDown() {
        }

        public int getButton() {
            return button;
        }

        public int getUserIndex() {
            return userIndex;
        }

        public boolean isRepeat() {
            return isRepeat;
        }

        public GamepadInputButtonDown setButton(int button) {
            this.button = button;
            return this;
        }

        public GamepadInputButtonDown setRepeat(boolean repeat) {
            isRepeat = repeat;
            return this;
        }

        public GamepadInputButtonDown setUserIndex(int userIndex) {
            this.userIndex = userIndex;
            return this;
        }

        public GamepadInputButtonDown(int userIndex, int button, boolean isRepeat) {
            this.userIndex = userIndex;
            this.button = button;
            this.isRepeat = isRepeat;
        }

        @Override
        public String toString() {
            return "GamepadInputButtonDown{" +
                    "userIndex=" + userIndex +
                    ", button=" + button +
                    ", isRepeat=" + isRepeat +
                    '}';
        }

        public byte[] toByteArray() {
            byte[] temp = new byte[MAX_BUFFER_LEN];
            int actualLen = nativeAssignByteArray(temp, userIndex, button, isRepeat);
            return Arrays.copyOf(temp, actualLen);
        }

        private native int nativeAssignByteArray(byte[] output, int userIndex, int button, boolean isRepeat);
    }
    /**
     * There are no setters, so an instance from the no-arg constructor is encoded with user 0,
     * isLeft false and value 0; real values come only from the three-argument constructor.
     */
    public static class GamepadInputTriger {

        private int userIndex;

        private boolean isLeft;

        private int value;

        public GamepadInputTriger() {
        }

        @Override
        public String toString() {
            return "GamepadInputTriger{" +
                    "userIndex=" + userIndex +
                    ", isLeft=" + isLeft +
                    ", value=" + value +
                    '}';
        }

        public GamepadInputTriger(int userIndex, boolean isLeft, int value) {
            this.userIndex = userIndex;
            this.isLeft = isLeft;
            this.value = value;
        }

        /**
         * isLeft selects the trigger as a single flag, so false always means the other trigger
         * rather than none.
         */
        public byte[] toByteArray() {
            byte[] temp = new byte[MAX_BUFFER_LEN];
            int actualLen = nativeAssignByteArray(temp, userIndex, isLeft, value);
            return Arrays.copyOf(temp, actualLen);
        }

        private native int nativeAssignByteArray(byte[] output, int userIndex, boolean isLeft, int value);
    }
}
