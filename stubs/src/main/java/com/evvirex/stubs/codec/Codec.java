package com.evvirex.stubs.codec;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in servers' side of the SDK's message format, whose SDK side is the native code in
 * src/main/cpp (lib_larkcore.c for the render session, lib_sr.c for the stream's data channel).
 * The type numbers and field layouts below mirror the tables at the top of those C sources.
 * <p>
 * A message is its type number (4 bytes big-endian), then its fields in order, each one written as
 * its layout letter says: {@code i} int or enum value (4 bytes BE), {@code l} long (8), {@code b}
 * boolean (1 byte, 0 or 1), {@code f} float (its 4 IEEE bytes BE), {@code s} String and {@code y}
 * byte[] (4-byte length, then the UTF-8 text or the bytes). A layout starting with {@code *} is an
 * int count followed by that many groups of the letters after it (the player list).
 * <p>
 * API: {@link #SESSION} holds the render session's messages (WebSocket), {@link #CHANNEL} those of
 * the data channel; the two reuse small numbers, so pick the codec by where the bytes travel.
 * <ul>
 * <li>{@code Message decode(byte[] data)}: the type and its field values in order, as Integer,
 * Long, Boolean, Float, String or byte[]; null when the message is short, malformed, has bytes left
 * over or is of a type the codec does not know.</li>
 * <li>{@code byte[] encode(int type, Object... fields)}: the bytes of a message, fields in the same
 * order and kinds as decode gives them (a player list: count, then id, nickName, taskOwner,
 * controller of each player). Throws for an unknown type or fields that do not match its
 * layout.</li>
 * <li>{@code static int type(byte[] data)}: the type number, 0 when shorter than 4 bytes.</li>
 * </ul>
 */
public final class Codec {
    // Render session, to the client (the SDK's ToClientMessageType values).
    public static final int VERSION_CHECK_RESPONSE = 2;
    public static final int TASK_RESPONSE = 3;
    public static final int START_STREAM_RESPONSE = 4;
    public static final int WEBRTC_OFFER_ANSWER = 5;
    public static final int WEBRTC_ICE_CANDIDATE = 6;
    public static final int WEBRTC_ERROR = 7;
    public static final int PROCESS_NOTIFI = 8;
    public static final int LOGOUT = 9;
    public static final int START_VR_STREAM_RESPONSE = 10;
    public static final int VR_MONITOR_RESPONSE = 11;
    // Render session, from the client (WEBRTC_OFFER_ANSWER and WEBRTC_ICE_CANDIDATE go both ways).
    public static final int VERSION_CHECK = 101;
    public static final int TASK_REQUEST = 102;
    public static final int START_STREAM_REQUEST = 103;
    public static final int START_VR_STREAM_REQUEST = 104;
    public static final int START_NEW_VR_STREAM_REQUEST = 105;
    public static final int VR_MONITOR_REQUEST = 106;
    public static final int APP_PROCESS_CONTROL = 107;

    // Data channel, from the app (the SDK's NotificationType values).
    public static final int APP_RESIZE = 1;
    public static final int MOUSE_MODE = 2;
    public static final int UPDATE_PLAYERS = 3;
    public static final int APP_REQUEST_INPUT = 4;
    public static final int GAMEPAD_OUTPUT = 5;
    public static final int DATACHANNEL_STATE = 6;
    public static final int APP_DATA_CHANNEL_MESSAGE = 7;
    // Data channel, from the client (APP_DATA_CHANNEL_MESSAGE goes both ways).
    public static final int CLIENT_ENTER = 201;
    public static final int CLIENT_LEAVE = 202;
    public static final int DISPATCH_CONTROLLER = 203;
    public static final int REQUEST_CONTROLLER = 204;
    public static final int TEXT_INPUT = 205;
    public static final int KEY_DOWN = 206;
    public static final int KEY_UP = 207;
    public static final int MOUSE_MOVE = 208;
    public static final int MOUSE_DOWN = 209;
    public static final int MOUSE_UP = 210;
    public static final int MOUSE_WHEEL = 211;
    public static final int TOUCH_DOWN = 212;
    public static final int TOUCH_UP = 213;
    public static final int TOUCH_MOVE = 214;
    public static final int GAMEPAD_JOYSTICK_STATES = 215;
    public static final int GAMEPAD_BUTTON_UP = 216;
    public static final int GAMEPAD_BUTTON_DOWN = 217;
    public static final int GAMEPAD_TRIGGER = 218;

    /** Messages of the render session (WebSocket). */
    public static final Codec SESSION = new Codec(
            VERSION_CHECK_RESPONSE, "biiiiiiii", TASK_RESPONSE, "ii", START_STREAM_RESPONSE, "i",
            WEBRTC_OFFER_ANSWER, "ss", WEBRTC_ICE_CANDIDATE, "sis", WEBRTC_ERROR, "",
            PROCESS_NOTIFI, "i", LOGOUT, "i", START_VR_STREAM_RESPONSE, "ii", VR_MONITOR_RESPONSE, "i",
            VERSION_CHECK, "iiii", TASK_REQUEST, "sis", START_STREAM_REQUEST, "iiii",
            // width, height, fps, bitrateKbps, ipd, roomSet, fovLeft and fovRight (left, right,
            // up, down), hasTouchController, useKcp, useH265
            START_VR_STREAM_REQUEST, "iiiiffffffffffbbb",
            // VideoDesc (7 ints, vsync float, use10bitEncoder, FoveatedRendering bfff,
            // ColorCorrention bfffff, stream), HeadSetControllerDesc (type, forece3dof, 2 floats)
            START_NEW_VR_STREAM_REQUEST, "iiiiiiifbbfffbfffffiibff",
            VR_MONITOR_REQUEST, "siiii", APP_PROCESS_CONTROL, "i");

    /** Messages of the stream's data channel (app notifications and client input). */
    public static final Codec CHANNEL = new Codec(
            APP_RESIZE, "ii", MOUSE_MODE, "bbbiiii", UPDATE_PLAYERS, "*isbb", APP_REQUEST_INPUT, "b",
            GAMEPAD_OUTPUT, "iii", DATACHANNEL_STATE, "b", APP_DATA_CHANNEL_MESSAGE, "by",
            CLIENT_ENTER, "b", CLIENT_LEAVE, "", DISPATCH_CONTROLLER, "i", REQUEST_CONTROLLER, "b",
            TEXT_INPUT, "s", KEY_DOWN, "ib", KEY_UP, "i", MOUSE_MOVE, "iiii", MOUSE_DOWN, "iii",
            MOUSE_UP, "iii", MOUSE_WHEEL, "iii", TOUCH_DOWN, "iili", TOUCH_UP, "iili",
            TOUCH_MOVE, "iili", GAMEPAD_JOYSTICK_STATES, "iiiii", GAMEPAD_BUTTON_UP, "ii",
            GAMEPAD_BUTTON_DOWN, "iib", GAMEPAD_TRIGGER, "ibi");

    /** A decoded message: its type number and its field values in order. */
    public record Message(int type, List<Object> fields) {
    }

    private final Map<Integer, String> layouts = new HashMap<>();

    private Codec(Object... typeAndLayout) {
        for (int i = 0; i < typeAndLayout.length; i += 2) {
            layouts.put((Integer) typeAndLayout[i], (String) typeAndLayout[i + 1]);
        }
    }

    /** Returns the type number of a message, 0 when it is shorter than 4 bytes. */
    public static int type(byte[] data) {
        return data.length < 4 ? 0 : ByteBuffer.wrap(data).getInt();
    }

    /** Decodes a whole message; null when short, malformed, too long or of an unknown type. */
    public Message decode(byte[] data) {
        String layout = layouts.get(type(data));
        if (data.length < 4 || layout == null) {
            return null;
        }
        ByteBuffer in = ByteBuffer.wrap(data, 4, data.length - 4);
        List<Object> fields = new ArrayList<>();
        try {
            int groups = 1;
            if (layout.startsWith("*")) {
                layout = layout.substring(1);
                groups = in.getInt();
                if (groups < 0) {
                    return null;
                }
                fields.add(groups);
            }
            for (int g = 0; g < groups; g++) {
                for (char c : layout.toCharArray()) {
                    fields.add(read(in, c));
                }
            }
        } catch (RuntimeException e) {
            return null;
        }
        return in.hasRemaining() ? null : new Message(type(data), fields);
    }

    /** Encodes a message of the given type from its field values in layout order. */
    public byte[] encode(int type, Object... fields) {
        String layout = layouts.get(type);
        if (layout == null) {
            throw new IllegalArgumentException("unknown type " + type);
        }
        List<Object> values = new ArrayList<>(Arrays.asList(fields));
        StringBuilder kinds = new StringBuilder();
        if (layout.startsWith("*")) {
            layout = layout.substring(1);
            kinds.append('i').append(layout.repeat((Integer) values.get(0)));
        } else {
            kinds.append(layout);
        }
        if (kinds.length() != values.size()) {
            throw new IllegalArgumentException("type " + type + " takes fields " + layout);
        }
        ByteBuffer out = ByteBuffer.allocate(4 + size(kinds, values)).putInt(type);
        for (int i = 0; i < values.size(); i++) {
            write(out, kinds.charAt(i), values.get(i));
        }
        return out.array();
    }

    /** Reads one field of the given kind. */
    private static Object read(ByteBuffer in, char kind) {
        switch (kind) {
            case 'i': return in.getInt();
            case 'l': return in.getLong();
            case 'f': return in.getFloat();
            case 'b': {
                byte b = in.get();
                if (b != 0 && b != 1) {
                    throw new IllegalArgumentException("boolean " + b);
                }
                return b == 1;
            }
            default: {
                int n = in.getInt();
                if (n < 0 || n > in.remaining()) {
                    throw new IllegalArgumentException("length " + n);
                }
                byte[] bytes = new byte[n];
                in.get(bytes);
                return kind == 's' ? new String(bytes, StandardCharsets.UTF_8) : bytes;
            }
        }
    }

    /** Returns the bytes the fields take. */
    private static int size(CharSequence kinds, List<Object> values) {
        int n = 0;
        for (int i = 0; i < kinds.length(); i++) {
            switch (kinds.charAt(i)) {
                case 'l': n += 8; break;
                case 'b': n += 1; break;
                case 's': n += 4 + ((String) values.get(i)).getBytes(StandardCharsets.UTF_8).length; break;
                case 'y': n += 4 + ((byte[]) values.get(i)).length; break;
                default: n += 4;
            }
        }
        return n;
    }

    /** Writes one field of the given kind. */
    private static void write(ByteBuffer out, char kind, Object value) {
        switch (kind) {
            case 'i': out.putInt((Integer) value); break;
            case 'l': out.putLong((Long) value); break;
            case 'f': out.putFloat((Float) value); break;
            case 'b': out.put((byte) ((Boolean) value ? 1 : 0)); break;
            case 's': write(out, 'y', ((String) value).getBytes(StandardCharsets.UTF_8)); break;
            default: out.putInt(((byte[]) value).length).put((byte[]) value);
        }
    }
}
