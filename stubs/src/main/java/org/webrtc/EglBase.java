// Stand-in for Google's WebRTC for Android (org.webrtc): the EGL context holder that renderers
// share. The stand-in renders nothing, so its context is an empty token.
package org.webrtc;

/**
 * Holds an EGL context that renderers and decoders share.
 */
public interface EglBase {
    /**
     * The shared context handed to renderers.
     */
    interface Context {
    }

    /**
     * Creates a holder with a new context of its own.
     */
    static EglBase create() {
        Context context = new Context() {
        };
        return () -> context;
    }

    Context getEglBaseContext();
}
