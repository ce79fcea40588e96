package com.evvirex.lib_sr;

/**
 * Holds the RtcClient it was made for.
 */
public class RTCReceiver {
    private final RtcClient rtcClient;

    public RTCReceiver(RtcClient rtcClient) {
        this.rtcClient = rtcClient;
    }
}
