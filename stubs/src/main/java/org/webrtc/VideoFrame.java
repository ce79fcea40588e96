// Stand-in for Google's WebRTC for Android (org.webrtc): a video frame, here only its size and
// rotation, since the stand-in decodes nothing.
package org.webrtc;

/**
 * One frame: a buffer of a width and height, shown turned by a rotation in degrees.
 */
public class VideoFrame {
    /**
     * The pixels of a frame; here only their size.
     */
    public interface Buffer {
        int getWidth();
        int getHeight();
    }

    private final Buffer buffer;
    private final int rotation;

    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
        this.rotation = rotation;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public int getRotation() {
        return rotation;
    }
}
