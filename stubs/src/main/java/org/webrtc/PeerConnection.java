// Stand-in for Google's WebRTC for Android (org.webrtc): a peer connection without RTP. Its offer
// is a plain SDP text and it gathers one TCP active host candidate. Given a remote TCP candidate it
// connects a socket there; over it travel frames of one kind byte, a 4-byte big-endian length and
// the payload: kind 0 a data channel message (both ways), kind 1 a video frame from the server
// (width, height, rotation as 4-byte big-endian ints). getStats reports what the socket carried.
package org.webrtc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One connection to a remote peer: transceivers, data channels, descriptions and one socket.
 */
public class PeerConnection {
    static final int FRAME_DATA = 0;
    static final int FRAME_VIDEO = 1;
    /** The one local candidate: TCP active, so its port is the discard port 9 (RFC 6544). */
    static final String LOCAL_CANDIDATE = "candidate:1 1 tcp 1518280447 127.0.0.1 9 typ host tcptype active";

    /**
     * States of ICE as a whole.
     */
    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    /**
     * A STUN or TURN server; the stand-in keeps it but uses none.
     */
    public static class IceServer {
        public final List<String> urls;

        private IceServer(List<String> urls) {
            this.urls = urls;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        /**
         * Builds an IceServer.
         */
        public static class Builder {
            private final List<String> urls = new ArrayList<>();

            private Builder(String uri) {
                urls.add(uri);
            }

            public IceServer createIceServer() {
                return new IceServer(urls);
            }
        }
    }

    /**
     * Settings of a new peer connection.
     */
    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /**
     * Told of local candidates and of state changes, on the thread where they happen.
     */
    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);

        void onIceCandidate(IceCandidate candidate);
    }

    private final Observer observer;
    private final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "webrtc-stand-in-signaling");
        t.setDaemon(true);
        return t;
    });
    private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
    private final List<DataChannel> dataChannels = new CopyOnWriteArrayList<>();
    private volatile SessionDescription remoteDescription;
    private volatile boolean audioPlayout = true;

    private Socket socket;
    private DataOutputStream out;
    private boolean closed;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private long connectNanos;
    private long videoBytes;
    private long videoFrames;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver transceiver = new RtpTransceiver(mediaType, init);
        transceivers.add(transceiver);
        return transceiver;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(this);
        dataChannels.add(channel);
        return channel;
    }

    /**
     * Builds an offer from the transceivers and data channels: one media section each, the data
     * channels sharing the last.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signaling.execute(() -> {
            StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
            int mid = 0;
            for (RtpTransceiver transceiver : transceivers) {
                String media = transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? "video" : "audio";
                sdp.append("m=").append(media).append(" 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(mid++)
                        .append("\r\na=").append(transceiver.getDirection().sdpAttribute()).append("\r\n");
            }
            if (!dataChannels.isEmpty()) {
                sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(mid).append("\r\n");
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
        });
    }

    /**
     * Keeps the description, then gathers the one local candidate.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signaling.execute(() -> {
            sdpObserver.onSetSuccess();
            observer.onIceCandidate(new IceCandidate("0", 0, LOCAL_CANDIDATE));
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        signaling.execute(sdpObserver::onSetSuccess);
    }

    /**
     * Connects to the first remote TCP candidate given; false before a remote description or for
     * a line that is not a candidate.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null) {
            return false;
        }
        String[] parts = candidate.sdp.replaceFirst("^a=", "").trim().split("\\s+");
        if (parts.length < 8 || !parts[0].startsWith("candidate:")) {
            return false;
        }
        int port;
        try {
            port = Integer.parseInt(parts[5]);
        } catch (NumberFormatException e) {
            return false;
        }
        if (!"tcp".equalsIgnoreCase(parts[2])) {
            return true;
        }
        synchronized (this) {
            if (closed || socket != null) {
                return true;
            }
            socket = new Socket();
        }
        String host = parts[4];
        Thread reader = new Thread(() -> run(host, port), "webrtc-stand-in-socket");
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    /**
     * Connects, then reads frames until the socket ends.
     */
    private void run(String host, int port) {
        Socket s;
        synchronized (this) {
            s = socket;
        }
        changeState(IceConnectionState.CHECKING);
        DataInputStream in;
        try {
            long start = System.nanoTime();
            s.connect(new InetSocketAddress(host, port));
            InputStream input = s.getInputStream();
            synchronized (this) {
                connectNanos = System.nanoTime() - start;
                out = new DataOutputStream(s.getOutputStream());
            }
            in = new DataInputStream(input);
        } catch (IOException e) {
            changeState(IceConnectionState.FAILED);
            return;
        }
        changeState(IceConnectionState.CONNECTED);
        for (DataChannel channel : dataChannels) {
            channel.setState(DataChannel.State.OPEN);
        }
        try {
            while (true) {
                int kind = in.readUnsignedByte();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if (kind == FRAME_DATA) {
                    for (DataChannel channel : dataChannels) {
                        channel.receive(payload);
                    }
                } else if (kind == FRAME_VIDEO && payload.length >= 12) {
                    ByteBuffer b = ByteBuffer.wrap(payload);
                    synchronized (this) {
                        videoBytes += 5 + payload.length;
                        videoFrames++;
                    }
                    for (RtpTransceiver transceiver : transceivers) {
                        if (transceiver.getReceiver().track() instanceof VideoTrack) {
                            ((VideoTrack) transceiver.getReceiver().track()).deliverFrame(b.getInt(0), b.getInt(4), b.getInt(8));
                        }
                    }
                }
            }
        } catch (IOException e) {
            changeState(IceConnectionState.DISCONNECTED);
        }
    }

    /**
     * Moves ICE to a new state and tells the observer; nothing changes after close().
     */
    private void changeState(IceConnectionState ice) {
        synchronized (this) {
            if (closed || iceState == ice) {
                return;
            }
            iceState = ice;
        }
        observer.onIceConnectionChange(ice);
    }

    /**
     * Writes one frame; false when there is no socket or it failed.
     */
    synchronized boolean sendFrame(int kind, byte[] payload) {
        if (out == null || closed) {
            return false;
        }
        try {
            out.writeByte(kind);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Whether received audio is played; the stand-in plays none but keeps the setting.
     */
    public void setAudioPlayout(boolean playout) {
        audioPlayout = playout;
    }

    /**
     * Builds a report from what the socket carried: an inbound video entry and a candidate pair,
     * succeeded once the socket connected, whose round-trip time is the measured connect time.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        long now = System.currentTimeMillis() * 1000;
        Map<String, RTCStats> stats = new HashMap<>();
        Map<String, Object> video = new HashMap<>();
        Map<String, Object> pair = new HashMap<>();
        synchronized (this) {
            video.put("mediaType", "video");
            video.put("bytesReceived", BigInteger.valueOf(videoBytes));
            video.put("framesDecoded", videoFrames);
            video.put("packetsReceived", videoFrames);
            video.put("packetsLost", 0);
            boolean connected = out != null;
            pair.put("state", connected ? "succeeded" : "in-progress");
            if (connected) {
                pair.put("currentRoundTripTime", connectNanos / 1e9);
            }
        }
        stats.put("IT01V", new RTCStats(now, "inbound-rtp", "IT01V", video));
        stats.put("CP01", new RTCStats(now, "candidate-pair", "CP01", pair));
        signaling.execute(() -> callback.onStatsDelivered(new RTCStatsReport(now, stats)));
    }

    /**
     * Closes the socket and the data channels; ICE goes CLOSED.
     */
    public void close() {
        Socket s;
        synchronized (this) {
            if (closed) {
                return;
            }
            s = socket;
        }
        for (DataChannel channel : dataChannels) {
            channel.setState(DataChannel.State.CLOSED);
        }
        changeState(IceConnectionState.CLOSED);
        synchronized (this) {
            closed = true;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    public void dispose() {
        close();
        signaling.shutdown();
    }
}
