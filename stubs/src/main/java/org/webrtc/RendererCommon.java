// Stand-in for Google's WebRTC for Android (org.webrtc): what renderers have in common, here the
// events they report.
package org.webrtc;

/**
 * Shared renderer types.
 */
public class RendererCommon {
    /**
     * Told of the first frame a renderer shows and of each change of frame size or rotation.
     */
    public interface RendererEvents {
        void onFirstFrameRendered();
        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }
}
