package com.evvirex.lib_sr;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * The sink of local video. The stream is receive-only, so no frames are shown and any handed in
 * are dropped.
 */
public class ProxyVideoSink implements VideoSink {
    @Override
    public void onFrame(VideoFrame frame) {
    }
}
