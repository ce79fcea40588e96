// Stand-in for Google's WebRTC for Android (org.webrtc): a video track. A received video frame
// message goes to its sinks while the track is enabled.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A video track that hands each frame to its sinks while enabled.
 */
public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack() {
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    /**
     * Hands a frame of the given size and rotation to every sink, unless the track is off.
     */
    void deliverFrame(int width, int height, int rotation) {
        if (!enabled()) {
            return;
        }
        VideoFrame frame = new VideoFrame(new SizeBuffer(width, height), rotation, System.nanoTime());
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
    }

    /**
     * A buffer that has only a size.
     */
    private static class SizeBuffer implements VideoFrame.Buffer {
        private final int width;
        private final int height;

        SizeBuffer(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }
    }
}
