// Stand-in for Google's WebRTC for Android (org.webrtc): an audio track. It plays nothing; it keeps
// its volume.
package org.webrtc;

/**
 * An audio track with a playout volume (0 to 10).
 */
public class AudioTrack extends MediaStreamTrack {
    private volatile double volume = 1;

    AudioTrack() {
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }
}
