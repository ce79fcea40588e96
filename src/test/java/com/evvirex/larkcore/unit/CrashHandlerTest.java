/*
 * Checks CrashHandler's crash path without ending the JVM. init must install the handler as the
 * default uncaught-exception handler, after which the previous handler is put back, and the
 * private handlerException is then called by reflection with an exception that has a cause. The
 * test waits for the fixed toast, checks the collected device info, waits for the error log to
 * reach the local server and reads the single file written under pxy/error on external storage.
 */
package com.evvirex.larkcore.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.evvirex.larkcore.WebRule;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** An uncaught exception after CrashHandler.init. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Rule
    public final WebRule web = new WebRule();

    /**
     * uncaughtException ends the process (Process.killProcess, System.exit(1)) after its handling,
     * which would end the test JVM; the handling is called the way uncaughtException calls it.
     */
    @Test
    public void crashIsToastedLoggedAndWrittenToTheCrashFolder() throws Exception {
        CrashHandler handler = CrashHandler.getInstance();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        handler.init(RuntimeEnvironment.getApplication());
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
        // Putting the previous handler back at once keeps any real uncaught exception in this JVM
        // away from CrashHandler, whose handling ends the process.
        Thread.setDefaultUncaughtExceptionHandler(previous);
        // The test marks storage as mounted and creates the folder itself, then expects exactly
        // one file in it afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(Environment.getExternalStorageDirectory(), "pxy/error");
        assertTrue(folder.mkdirs());

        Method handling = CrashHandler.class.getDeclaredMethod("handlerException", Throwable.class);
        handling.setAccessible(true);
        Exception crash = new IllegalStateException("crash", new ArithmeticException("cause"));
        // Method.invoke boxes the boolean result, so it is compared with true instead of being
        // passed to assertTrue.
        assertEquals(true, handling.invoke(handler, crash));

        WebRule.waitFor(() -> "程序异常，请联系管理员".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(handler.deviceInfo.containsKey("MODEL"));
        WebRule.waitFor(() -> !web.server.getErrorLogs().isEmpty());
        Map<String, String> log = web.server.getErrorLogs().get(0);
        assertEquals("1", log.get("errorCode"));
        // The message must include the cause's line, so the stack text with its causes is sent,
        // not only the top exception's message.
        assertTrue(log.get("errorMsg").contains("java.lang.ArithmeticException: cause"));
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        assertTrue(new String(Files.readAllBytes(files[0].toPath())).contains("IllegalStateException: crash"));
    }
}
