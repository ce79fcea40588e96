// Stand-in for Google's WebRTC for Android (org.webrtc): a data channel. It opens when the peer
// connection's socket connects; each message travels as one frame of kind 0 over that socket.
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * A message channel of a peer connection.
 */
public class DataChannel {
    /**
     * Settings of a new channel, with WebRTC's defaults.
     */
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated;
        public int id = -1;
    }

    /**
     * One message: its bytes and whether they are binary.
     */
    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    /**
     * Told of the channel's state changes and messages.
     */
    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    /**
     * The channel's states.
     */
    public enum State {
        CONNECTING, OPEN, CLOSING, CLOSED
    }

    private final PeerConnection peerConnection;
    private volatile Observer observer;
    private volatile State state = State.CONNECTING;

    DataChannel(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public State state() {
        return state;
    }

    /**
     * Sends one message to the other side; false when the channel is not open or the socket
     * failed.
     */
    public boolean send(Buffer buffer) {
        if (state != State.OPEN) {
            return false;
        }
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return peerConnection.sendFrame(PeerConnection.FRAME_DATA, bytes);
    }

    /**
     * Closes the channel, tells the observer and lets it go.
     */
    public void dispose() {
        setState(State.CLOSED);
        observer = null;
    }

    /**
     * Moves to a new state and tells the observer, once per change.
     */
    void setState(State newState) {
        synchronized (this) {
            if (state == newState || state == State.CLOSED) {
                return;
            }
            state = newState;
        }
        Observer o = observer;
        if (o != null) {
            o.onStateChange();
        }
    }

    /**
     * Hands a received message to the observer while the channel is open.
     */
    void receive(byte[] bytes) {
        Observer o = observer;
        if (state == State.OPEN && o != null) {
            o.onMessage(new Buffer(ByteBuffer.wrap(bytes), true));
        }
    }
}
