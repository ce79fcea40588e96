// Stand-in for Google's WebRTC for Android (org.webrtc): makes peer connections; must be
// initialised once first, as the real one.
package org.webrtc;

import android.content.Context;

/**
 * Makes peer connections.
 */
public class PeerConnectionFactory {
    private static volatile boolean initialized;

    /**
     * Options of a factory; the stand-in has none to set.
     */
    public static class Options {
    }

    /**
     * What initialize needs: the application context.
     */
    public static class InitializationOptions {
        private InitializationOptions() {
        }

        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        /**
         * Builds InitializationOptions.
         */
        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    /**
     * Builds a factory.
     */
    public static class Builder {
        private Builder() {
        }

        public Builder setOptions(Options options) {
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory decoderFactory) {
            return this;
        }

        /**
         * Throws IllegalStateException when initialize was not called, as the real one does.
         */
        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory();
        }
    }

    private PeerConnectionFactory() {
    }

    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public void dispose() {
    }
}
