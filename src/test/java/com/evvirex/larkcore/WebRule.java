package com.evvirex.larkcore;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evvirex.larkcore.request.Base;
import com.evvirex.stubs.web.WebServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/**
 * Starts the web stand-in on a free port of 127.0.0.1 for one test, naming a render server at
 * RENDER_PORT, and points the SDK at it with default settings.
 */
public class WebRule extends ExternalResource {
    public static final int RENDER_PORT = 7777;
    public final WebServer server = new WebServer();

    @Override
    protected void before() throws IOException {
        server.setRenderServer("127.0.0.1", RENDER_PORT);
        server.start();
        CloudlarkManager.release();
        Base.setServerAddr("127.0.0.1:" + server.getPort());
    }

    @Override
    protected void after() {
        try {
            server.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits up to 10 s for the condition, running the main looper meanwhile. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** One asynchronous outcome: a value or a failure message. */
    public static class Got<T> {
        public volatile T value;
        public volatile String fail;
        public volatile boolean done;

        public void ok(T v) {
            value = v;
            done = true;
        }

        public void fail(String message) {
            fail = message;
            done = true;
        }

        /** The value, or null after a failure. */
        public T await() {
            waitFor(() -> done);
            return value;
        }
    }
}
