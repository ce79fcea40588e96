// Stand-in for Google's WebRTC for Android (org.webrtc): the default decoder factory, hardware
// decoders on the shared EGL context; the stand-in decodes nothing.
package org.webrtc;

/**
 * The decoder factory a peer connection factory is given.
 */
public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
