// Stand-in for Google's WebRTC for Android (org.webrtc): one media section of a peer connection,
// its type, direction and receiver.
package org.webrtc;

import java.util.Locale;

/**
 * A media section: the media type, the direction and the receiver with its remote track.
 */
public class RtpTransceiver {
    /**
     * Which way media flows; its SDP attribute is the lower-case name without the underscore.
     */
    public enum RtpTransceiverDirection {
        SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE;

        String sdpAttribute() {
            return name().replace("_", "").toLowerCase(Locale.US);
        }
    }

    /**
     * Settings of a new transceiver: its direction.
     */
    public static final class RtpTransceiverInit {
        private final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this.direction = direction;
        }
    }

    private final MediaStreamTrack.MediaType mediaType;
    private final RtpTransceiverDirection direction;
    private final RtpReceiver receiver;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiverInit init) {
        this.mediaType = mediaType;
        this.direction = init.direction;
        this.receiver = new RtpReceiver(mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? new VideoTrack() : new AudioTrack());
    }

    public MediaStreamTrack.MediaType getMediaType() {
        return mediaType;
    }

    public RtpTransceiverDirection getDirection() {
        return direction;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }
}
