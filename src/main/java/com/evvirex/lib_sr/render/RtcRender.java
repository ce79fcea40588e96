package com.evvirex.lib_sr.render;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * A view that is a video sink: it reports the first frame and each change of size or rotation to
 * its events, and draws the app's package name as a watermark while WMRender's switch is on.
 */
public class RtcRender extends View implements VideoSink {
    private final Paint watermarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RendererCommon.RendererEvents rendererEvents;
    private boolean firstFrameRendered = false;
    private int frameWidth = 0;
    private int frameHeight = 0;
    private int frameRotation = 0;

    public RtcRender(Context context) {
        this(context, null);
    }

    public RtcRender(Context context, AttributeSet attrs) {
        super(context, attrs);
        watermarkPaint.setColor(Color.argb(64, 255, 255, 255));
        watermarkPaint.setTextSize(32);
    }

    /**
     * Keeps the events; frames before this call are not reported.
     */
    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        rendererEvents = events;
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
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (WMRender.IsRenderWM()) {
            canvas.drawText(getContext().getPackageName(), 16, getHeight() - 16, watermarkPaint);
        }
    }
}
