package com.evvirex.lib_sr.unit;

import org.webrtc.EglBase;

/**
 * The one EglBase shared by the render and the peer connection.
 */
public class EglUtils {
    private static EglBase rootEglBase;

    /**
     * Creates the shared EglBase on first use.
     */
    public static synchronized EglBase getRootEglBase() {
        if (rootEglBase == null) {
            rootEglBase = EglBase.create();
        }
        return rootEglBase;
    }
}
