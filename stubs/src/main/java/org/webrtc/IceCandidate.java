// Stand-in for Google's WebRTC for Android (org.webrtc): one ICE candidate line and the media
// section it belongs to.
package org.webrtc;

/**
 * A candidate: its SDP "candidate:..." line, the mid and the index of its media section.
 */
public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
