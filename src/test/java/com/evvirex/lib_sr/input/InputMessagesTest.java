/*
 * Checks that the native lib_sr message format agrees with Codec.CHANNEL in both directions. The
 * first test builds notification bytes with CHANNEL.encode and expects AppNotification's type
 * lookup and parsers to read them back. The second test serializes ClientInput messages and an
 * outgoing AppDataChannelMessage, then decodes them with CHANNEL. The last test covers limits:
 * long text is shortened to fit, and bytes that are truncated or of another type parse to null or
 * UNKOWN. loadLibrary must run before any test touches the natives.
 */
package com.evvirex.lib_sr.input;

import static com.evvirex.stubs.codec.Codec.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvirex.lib_sr.input.AppNotification.NotificationType;
import com.evvirex.lib_sr.input.ClientInput.MouseKey;
import com.evvirex.stubs.codec.Codec;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * AppNotification and ClientInput in the format of lib_sr, checked against the stand-ins'
 * codec.
 */
@RunWith(RobolectricTestRunner.class)
public class InputMessagesTest {

    @BeforeClass
    public static void loadLibrary() throws Exception {
        // AppNotification's and ClientInput's natives link once RtcClient has loaded lib_sr.
        Class.forName("com.evvirex.lib_sr.RtcClient");
    }

    /**
     * The whole field list is compared with List.equals, so the count, order and boxed kinds must
     * all match. An int field decodes as Integer, and a long field as Long. A null decode throws
     * at message.type() instead of failing the assertion.
     */
    private static void assertDecoded(byte[] bytes, int type, Object... fields) {
        Codec.Message message = CHANNEL.decode(bytes);
        assertEquals(type, message.type());
        assertEquals(Arrays.asList(fields), message.fields());
    }

    private static NotificationType notification(byte[] bytes) {
        return AppNotification.getNotificationTypeFromByteArrary(bytes);
    }

    @Test
    public void notificationsParseInTheClient() {
        byte[] resize = CHANNEL.encode(APP_RESIZE, 1280, 720);
        assertEquals(NotificationType.APP_RESIZE, notification(resize));
        assertEquals("AppResize{width=1280, height=720}", AppNotification.parseAppResize(resize).toString());

        byte[] mouse = CHANNEL.encode(MOUSE_MODE, true, false, true, 1, 2, 3, 4);
        assertEquals(NotificationType.MOUSE_MODE, notification(mouse));
        AppNotification.AppMouseMode mode = AppNotification.parseAppMouseMode(mouse);
        AppNotification.MouseLockRect rect = mode.getMouseLockRect();
        assertEquals(Arrays.asList(true, false, true, 1, 2, 3, 4), Arrays.asList(mode.isMouseShow(),
                mode.isMouseLock(), mode.isMouseRelative(), rect.getTop(), rect.getLeft(), rect.getRight(),
                rect.getBottom()));

        // The "*isbb" layout is a leading count of 2, then one id, nickname, owner and controller
        // group per player. The nickname "Zoë 李" has 5 characters but 8 UTF-8 bytes, which tests
        // that the length prefix counts bytes.
        byte[] players = CHANNEL.encode(UPDATE_PLAYERS, 2, 7, "Zoë 李", true, false, 8, "bob", false, true);
        assertEquals(NotificationType.UPDATE_PLAYERS, notification(players));
        List<AppNotification.PlayerDesc> list = AppNotification.parsePlayerList(players);
        assertEquals("[PlayerDesc{id=7, nickName='Zoë 李', taskOwner=true, controller=false}, "
                + "PlayerDesc{id=8, nickName='bob', taskOwner=false, controller=true}]", list.toString());

        byte[] input = CHANNEL.encode(APP_REQUEST_INPUT, true);
        assertEquals(NotificationType.APP_REQUEST_INPUT, notification(input));
        assertTrue(AppNotification.parseAppRequestInput(input).getInputMethodEnable());

        // Only the type lookup is checked here; no parser is asserted for gamepad output.
        assertEquals(NotificationType.GAMEPAD_OUTPUT, notification(CHANNEL.encode(GAMEPAD_OUTPUT, 0, 100, 200)));

        byte[] state = CHANNEL.encode(DATACHANNEL_STATE, true);
        assertEquals(NotificationType.DATACHANNEL_STATE, notification(state));
        assertTrue(AppNotification.parseAppDataChannelState(state).isOpen());

        byte[] data = CHANNEL.encode(APP_DATA_CHANNEL_MESSAGE, true, new byte[] {1, 2, 3});
        assertEquals(NotificationType.APP_DATA_CHANNEL_MESSAGE, notification(data));
        AppNotification.AppDataChannelMessage message = AppNotification.parseAppDataChannelMessage(data);
        assertTrue(message.isBinaryMsg());
        assertArrayEquals(new byte[] {1, 2, 3}, message.getData());
    }

    @Test
    public void inputsDecodeInTheStandIn() {
        // ClientLeave has an empty layout, so its bytes are only the 4-byte type number.
        assertDecoded(new ClientInput.ClientEnter(true).toByteArray(), CLIENT_ENTER, true);
        assertDecoded(new ClientInput.ClientLeave().toByteArray(), CLIENT_LEAVE);
        assertDecoded(new ClientInput.DispatchController(5).toByteArray(), DISPATCH_CONTROLLER, 5);
        assertDecoded(new ClientInput.RequestController(true).toByteArray(), REQUEST_CONTROLLER, true);
        assertDecoded(new ClientInput.TextInput("héllo 世界").toByteArray(), TEXT_INPUT, "héllo 世界");
        assertDecoded(new ClientInput.KeyDown(65, true).toByteArray(), KEY_DOWN, 65, true);
        assertDecoded(new ClientInput.KeyUp(65).toByteArray(), KEY_UP, 65);
        assertDecoded(new ClientInput.MouseMove(10, 20, -3, 4).toByteArray(), MOUSE_MOVE, 10, 20, -3, 4);
        // These assertions expect MOUSE_KEY_RIGHT to be sent as 1 and MOUSE_KEY_MIDDLE as 2.
        assertDecoded(new ClientInput.MouseDown(10, 20, MouseKey.MOUSE_KEY_RIGHT).toByteArray(), MOUSE_DOWN, 10, 20, 1);
        assertDecoded(new ClientInput.MouseUp(10, 20, MouseKey.MOUSE_KEY_MIDDLE).toByteArray(), MOUSE_UP, 10, 20, 2);
        assertDecoded(new ClientInput.MouseWheel(10, 20, -120).toByteArray(), MOUSE_WHEEL, 10, 20, -120);
        // This value is beyond the int range, so it needs the 8-byte 'l' slot of the "iili" touch
        // layouts, and it decodes as a Long equal to t.
        long t = 1_700_000_000_123L;
        assertDecoded(new ClientInput.TouchDown(1, 2, t, 0).toByteArray(), TOUCH_DOWN, 1, 2, t, 0);
        assertDecoded(new ClientInput.TouchUp(3, 4, t, 1).toByteArray(), TOUCH_UP, 3, 4, t, 1);
        assertDecoded(new ClientInput.TouchMove(5, 6, t, 2).toByteArray(), TOUCH_MOVE, 5, 6, t, 2);
        // -32768 and 32767 are the ends of the 16-bit range; they travel as 4-byte ints.
        assertDecoded(new ClientInput.GamepadInputJoyStickStates(1, -32768, 32767, 5, -5).toByteArray(),
                GAMEPAD_JOYSTICK_STATES, 1, -32768, 32767, 5, -5);
        assertDecoded(new ClientInput.GamepadInputButtonUp(1, 4096).toByteArray(), GAMEPAD_BUTTON_UP, 1, 4096);
        assertDecoded(new ClientInput.GamepadInputButtonDown(1, 8192, true).toByteArray(),
                GAMEPAD_BUTTON_DOWN, 1, 8192, true);
        assertDecoded(new ClientInput.GamepadInputTriger(1, true, 255).toByteArray(), GAMEPAD_TRIGGER, 1, true, 255);

        // The array field is checked with assertArrayEquals because List.equals compares byte
        // arrays by identity.
        byte[] hi = {'h', 'i'};
        Codec.Message data = CHANNEL.decode(new AppNotification.AppDataChannelMessage(false, hi).toByteArray());
        assertEquals(Arrays.asList(APP_DATA_CHANNEL_MESSAGE, false), Arrays.asList(data.type(), data.fields().get(0)));
        assertArrayEquals(hi, (byte[]) data.fields().get(1));
    }

    @Test
    public void longTextIsCutAndBadMessagesParseToNothing() {
        // 900 bytes of text cut at a character boundary to fit the 256-byte buffer.
        String text = "€".repeat(300);
        // "€" is 3 UTF-8 bytes, so the 300 repeats make 900 bytes.
        byte[] bytes = new ClientInput.TextInput(text).toByteArray();
        assertTrue(bytes.length <= 256);
        String sent = (String) CHANNEL.decode(bytes).fields().get(0);
        assertTrue(text.startsWith(sent));
        // After 4 bytes of type and 4 of length, 248 bytes remain for text. 248 is not a multiple
        // of 3, so the cut lands at 246 bytes, which is 82 whole characters and a 254-byte
        // message.
        assertEquals(246, sent.getBytes(StandardCharsets.UTF_8).length);

        byte[] resize = CHANNEL.encode(APP_RESIZE, 1280, 720);
        // Dropping the last byte leaves 11 bytes, which is too few for the type plus two 4-byte
        // ints, so the resize parser yields null.
        assertNull(AppNotification.parseAppResize(Arrays.copyOf(resize, resize.length - 1)));
        // Three bytes cannot hold the 4-byte type number.
        assertEquals(NotificationType.UNKOWN, notification(Arrays.copyOf(resize, 3)));
        // Another type's bytes, a client message included, parse to nothing.
        assertNull(AppNotification.parseAppMouseMode(resize));
        assertNull(AppNotification.parsePlayerList(resize));
        // KEY_UP (207) is a client-to-app type with no NotificationType, so client bytes are never
        // mistaken for notifications.
        assertEquals(NotificationType.UNKOWN, notification(new ClientInput.KeyUp(65).toByteArray()));
    }
}
