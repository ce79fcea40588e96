// Stand-in for Google's WebRTC for Android (org.webrtc): told how creating or setting a session
// description went.
package org.webrtc;

/**
 * Results of createOffer and of setting a local or remote description.
 */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
