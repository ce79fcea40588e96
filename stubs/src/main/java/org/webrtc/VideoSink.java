// Stand-in for Google's WebRTC for Android (org.webrtc): the interface of anything that takes video frames.
package org.webrtc;

/**
 * Receives the frames of a video track.
 */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}
