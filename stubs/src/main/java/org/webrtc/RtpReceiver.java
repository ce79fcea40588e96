// Stand-in for Google's WebRTC for Android (org.webrtc): the receiving side of a transceiver and
// its track.
package org.webrtc;

/**
 * Receives one track.
 */
public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
