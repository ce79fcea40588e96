// Stand-in for Google's WebRTC for Android (org.webrtc): receives the report of getStats.
package org.webrtc;

/**
 * Gets the stats report of a peer connection.
 */
public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
