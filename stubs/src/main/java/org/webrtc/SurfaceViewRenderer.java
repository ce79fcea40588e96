// Stand-in for Google's WebRTC for Android (org.webrtc): a SurfaceView that shows a video track.
// It draws nothing; it reports the first frame and each size change to its events.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * A view that is a video sink: it tells its events of the first frame and of each new size.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents rendererEvents;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the events; frames before this call are dropped.
     */
    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
        firstFrameRendered = false;
        frameWidth = 0;
        frameHeight = 0;
        frameRotation = 0;
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (rendererEvents == null) {
            return;
        }
        if (!firstFrameRendered) {
            firstFrameRendered = true;
            rendererEvents.onFirstFrameRendered();
        }
        VideoFrame.Buffer buffer = frame.getBuffer();
        if (buffer.getWidth() != frameWidth || buffer.getHeight() != frameHeight || frame.getRotation() != frameRotation) {
            frameWidth = buffer.getWidth();
            frameHeight = buffer.getHeight();
            frameRotation = frame.getRotation();
            rendererEvents.onFrameResolutionChanged(frameWidth, frameHeight, frameRotation);
        }
    }
}
