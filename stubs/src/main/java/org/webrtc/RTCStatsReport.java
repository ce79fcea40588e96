// Stand-in for Google's WebRTC for Android (org.webrtc): the report getStats delivers, its entries
// by id.
package org.webrtc;

import java.util.Map;

/**
 * The stats entries of one moment, keyed by id.
 */
public class RTCStatsReport {
    private final Map<String, RTCStats> stats;

    public RTCStatsReport(long timestampUs, Map<String, RTCStats> stats) {
        this.stats = stats;
    }

    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }
}
