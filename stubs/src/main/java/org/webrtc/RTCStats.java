// Stand-in for Google's WebRTC for Android (org.webrtc): one entry of a stats report, a type and
// its named members.
package org.webrtc;

import java.util.Map;

/**
 * One stats entry: its type (e.g. "inbound-rtp", "candidate-pair") and its members.
 */
public class RTCStats {
    private final String type;
    private final Map<String, Object> members;

    public RTCStats(long timestampUs, String type, String id, Map<String, Object> members) {
        this.type = type;
        this.members = members;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
