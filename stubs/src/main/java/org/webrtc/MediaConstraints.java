// Stand-in for Google's WebRTC for Android (org.webrtc): the constraints passed to createOffer;
// the stand-in has none to give.
package org.webrtc;

/**
 * Constraints of an offer; empty here.
 */
public class MediaConstraints {
}
