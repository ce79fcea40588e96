// Stand-in for Google's WebRTC for Android (org.webrtc): the base of audio and video tracks, which
// can be switched on and off.
package org.webrtc;

/**
 * A track of one media type that is on (enabled) or off.
 */
public class MediaStreamTrack {
    /**
     * The media types a transceiver carries.
     */
    public enum MediaType {
        MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO
    }

    private volatile boolean enabled = true;

    MediaStreamTrack() {
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * Switches the track on or off; returns true as the change took.
     */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
