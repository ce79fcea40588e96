// Stand-in for Google's WebRTC for Android (org.webrtc): the source of video decoders; the
// stand-in decodes nothing.
package org.webrtc;

/**
 * Makes video decoders; none here.
 */
public interface VideoDecoderFactory {
}
