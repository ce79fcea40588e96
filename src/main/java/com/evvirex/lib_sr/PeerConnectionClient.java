/*
 * Wraps one WebRTC PeerConnection that only receives: remote video goes to a caller-given sink,
 * remote audio plays, and one data channel carries bytes. Every public method queues its work on
 * one static single-thread executor, so calls run in the order made, even before earlier ones
 * finish. The work needs createPeerConnectionFactory, then createPeerConnection, then createOffer,
 * with setRemoteDescription and addRemoteIceCandidate after and close last. PCObserver and
 * SDPObserver move WebRTC callbacks back onto that executor before touching state or calling
 * events, while DCObserver runs on the data channel's thread.
 */
package com.evvirex.lib_sr;

import android.content.Context;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/**
 * One receive-only WebRTC peer connection: remote video to a sink, remote audio, and one data
 * channel. Every operation runs in order on one executor; results come back through
 * PeerConnectionEvents.
 */
public class PeerConnectionClient {
    private static final String TAG = "PeerConnectionClient";
    private static final String DATA_CHANNEL_LABEL = "data";

    /**
     * Static, so all instances share one thread and their operations interleave in submission
     * order; a task queued after another always sees the state that one left.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Settings of the data channel, as in DataChannel.Init.
     */
    public static class DataChannelParameters {
        /**
         * Copied field by field into DataChannel.Init by createPeerConnection; a null
         * DataChannelParameters means no data channel is made at all.
         */
        public final boolean ordered;
        public final int maxRetransmitTimeMs;
        public final int maxRetransmits;
        public final String protocol;
        public final boolean negotiated;
        public final int id;

        public DataChannelParameters(boolean ordered, int maxRetransmitTimeMs, int maxRetransmits, String protocol, boolean negotiated, int id) {
            this.ordered = ordered;
            this.maxRetransmitTimeMs = maxRetransmitTimeMs;
            this.maxRetransmits = maxRetransmits;
            this.protocol = protocol;
            this.negotiated = negotiated;
            this.id = id;
        }
    }

    /**
     * Settings of a peer connection. A receive-only connection uses only whether video is received
     * and the data channel settings; the other arguments describe sending and local audio.
     */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final DataChannelParameters dataChannelParameters;

        /**
         * Only videoCallEnabled and dataChannelParameters are stored; every other argument is
         * accepted and dropped.
         */
        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
                int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate, int videoStartBitrate,
                String videoCodec, boolean videoCodecHwAcceleration, boolean videoFlexfecEnabled,
                int audioStartBitrate, String audioCodec, boolean noAudioProcessing, boolean aecDump,
                boolean saveInputAudioToFile, boolean useOpenSLES, boolean disableBuiltInAEC,
                boolean disableBuiltInAGC, boolean disableBuiltInNS, boolean disableWebRtcAGCAndHPF,
                boolean enableRtcEventLog, boolean useLegacyAudioDevice,
                DataChannelParameters dataChannelParameters) {
            this.videoCallEnabled = videoCallEnabled;
            this.dataChannelParameters = dataChannelParameters;
        }
    }

    /**
     * Events of the peer connection, called on the client's executor or the data channel's
     * thread.
     */
    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onIceConnected();
        void onIceDisconnected();
        void onPeerConnectionClosed();
        void onPeerConnectionError(String description);
        void onPeerConnectionStatsReady(RTCStatsReport report);
        void onDataChannelMessage(byte[] bytes);
    }

    private final Context appContext;
    private final EglBase rootEglBase;
    private final PeerConnectionParameters peerConnectionParameters;
    private final PeerConnectionEvents events;
    /**
     * One instance each, reused for every connection event and every SDP operation,
     * setLocalDescription included.
     */
    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver sdpObserver = new SDPObserver();

    /**
     * These six fields are written only on the executor; DCObserver.onStateChange alone reads
     * dataChannel from another thread.
     */
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private DataChannel dataChannel;
    private VideoTrack remoteVideoTrack;
    private AudioTrack remoteAudioTrack;
    private Timer statsTimer;

    public PeerConnectionClient(Context appContext, EglBase eglBase, PeerConnectionParameters peerConnectionParameters, PeerConnectionEvents events) {
        this.appContext = appContext;
        this.rootEglBase = eglBase;
        this.peerConnectionParameters = peerConnectionParameters;
        this.events = events;
    }

    /**
     * Initialises WebRTC and makes the factory, with decoders on the shared EGL context.
     */
    public void createPeerConnectionFactory(PeerConnectionFactory.Options options) {
        executor.execute(() -> {
            // Runs on the executor, so a createPeerConnection queued right after this call finds
            // factory already set.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions());
            factory = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext()))
                    .createPeerConnectionFactory();
        });
    }

    /**
     * Makes the connection: receive-only audio and (if enabled) video, the remote video to the
     * given sink, and one data channel from the parameters.
     */
    public void createPeerConnection(VideoSink remoteSink, List<PeerConnection.IceServer> iceServers) {
        executor.execute(() -> {
            // Reached when no factory exists, such as when createPeerConnectionFactory was never
            // called or close already ran; this case is logged without any event.
            if (factory == null) {
                Log.e(TAG, "peerconnection factory is not created");
                return;
            }
            peerConnection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(iceServers), pcObserver);
            if (peerConnection == null) {
                // A null connection is reported as an error and makes every later call a no-op,
                // since each checks peerConnection.
                events.onPeerConnectionError("Failed to create peer connection.");
                return;
            }
            // One init object serves both transceivers, so neither side sends media.
            RtpTransceiver.RtpTransceiverInit recvOnly = new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
            if (peerConnectionParameters.videoCallEnabled) {
                // The receiver's track exists before any media arrives, so the sink attached now
                // gets frames as soon as video flows.
                remoteVideoTrack = (VideoTrack) peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, recvOnly).getReceiver().track();
                remoteVideoTrack.setEnabled(true);
                remoteVideoTrack.addSink(remoteSink);
            }
            // Audio is added whether or not video is enabled.
            remoteAudioTrack = (AudioTrack) peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, recvOnly).getReceiver().track();
            DataChannelParameters dcp = peerConnectionParameters.dataChannelParameters;
            if (dcp != null) {
                DataChannel.Init init = new DataChannel.Init();
                init.ordered = dcp.ordered;
                init.maxRetransmitTimeMs = dcp.maxRetransmitTimeMs;
                init.maxRetransmits = dcp.maxRetransmits;
                init.protocol = dcp.protocol;
                init.negotiated = dcp.negotiated;
                init.id = dcp.id;
                // The label is always "data"; when negotiated is true, the remote side must create
                // a channel with the same id itself, as WebRTC pairs pre-negotiated channels by
                // id.
                dataChannel = peerConnection.createDataChannel(DATA_CHANNEL_LABEL, init);
                dataChannel.registerObserver(new DCObserver());
            }
        });
    }

    /**
     * Empty constraints; the offer reflects the transceivers and data channel added above and
     * arrives in SDPObserver.onCreateSuccess.
     */
    public void createOffer() {
        executor.execute(() -> {
            if (peerConnection != null) {
                peerConnection.createOffer(sdpObserver, new MediaConstraints());
            }
        });
    }

    /**
     * Takes the remote answer; a failure comes back through onSetFailure as a peer connection
     * error.
     */
    public void setRemoteDescription(SessionDescription sdp) {
        executor.execute(() -> {
            if (peerConnection != null) {
                peerConnection.setRemoteDescription(sdpObserver, sdp);
            }
        });
    }

    /**
     * Ignored when no connection exists, such as before createPeerConnection or after close.
     */
    public void addRemoteIceCandidate(IceCandidate candidate) {
        executor.execute(() -> {
            if (peerConnection != null) {
                peerConnection.addIceCandidate(candidate);
            }
        });
    }

    /**
     * While enabled, asks for a stats report every periodMs and hands it to
     * onPeerConnectionStatsReady; disabling stops it.
     */
    public void enableStatsEvents(boolean enable, int periodMs) {
        executor.execute(() -> {
            // Any earlier timer is cancelled first, so at most one runs: enable(true, 1000) then
            // enable(true, 500) leaves only the 500 ms timer.
            if (statsTimer != null) {
                statsTimer.cancel();
                statsTimer = null;
            }
            if (enable) {
                statsTimer = new Timer("peerconnection-stats", true);
                // The first request goes out at once (delay 0), then every periodMs; periodMs must
                // be above zero or Timer.schedule throws IllegalArgumentException. The timer
                // thread is a daemon, so it does not keep the process alive.
                statsTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The timer thread only queues the request, so reading peerConnection
                        // stays ordered with close, and reports stop once it is null.
                        executor.execute(() -> {
                            if (peerConnection != null) {
                                // The report goes to events straight from getStats's callback,
                                // without another hop onto the executor.
                                peerConnection.getStats(events::onPeerConnectionStatsReady);
                            }
                        });
                    }
                }, 0, periodMs);
            }
        });
    }

    public void sendDataChannel(byte[] bytes) {
        executor.execute(() -> {
            if (dataChannel != null) {
                // ByteBuffer.wrap shares the caller's array, so it must not change before this
                // task has run; true marks the message binary. Without a data channel the bytes
                // are dropped.
                dataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(bytes), true));
            }
        });
    }

    /**
     * Switches the remote video on or off.
     */
    public void setMediaEnabled(boolean enable) {
        executor.execute(() -> {
            // Before createPeerConnection or after close the track is null and the call does
            // nothing; the same holds for the audio setters below.
            if (remoteVideoTrack != null) {
                remoteVideoTrack.setEnabled(enable);
            }
        });
    }

    /**
     * Sets the remote audio's volume (0 to 10).
     */
    public void setVolume(double volume) {
        executor.execute(() -> {
            if (remoteAudioTrack != null) {
                remoteAudioTrack.setVolume(volume);
            }
        });
    }

    /**
     * Switches the playout of received audio on or off.
     */
    public void setAudioPlayout(boolean enable) {
        executor.execute(() -> {
            if (peerConnection != null) {
                peerConnection.setAudioPlayout(enable);
            }
        });
    }

    /**
     * Switches the remote audio track on or off.
     */
    public void setAudioEnabled(boolean enable) {
        executor.execute(() -> {
            if (remoteAudioTrack != null) {
                remoteAudioTrack.setEnabled(enable);
            }
        });
    }

    /**
     * Stops the stats, disposes of the data channel, connection and factory, then reports
     * onPeerConnectionClosed.
     */
    public void close() {
        executor.execute(() -> {
            // Stats stop first, so no further requests are queued. The data channel and connection
            // are disposed before the factory that made them, and nulling the fields turns later
            // queued calls into no-ops. Calls queued before close still run first.
            if (statsTimer != null) {
                statsTimer.cancel();
                statsTimer = null;
            }
            if (dataChannel != null) {
                dataChannel.dispose();
                dataChannel = null;
            }
            if (peerConnection != null) {
                peerConnection.dispose();
                peerConnection = null;
            }
            if (factory != null) {
                factory.dispose();
                factory = null;
            }
            remoteVideoTrack = null;
            remoteAudioTrack = null;
            events.onPeerConnectionClosed();
        });
    }

    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Moved onto the executor so events reach the listener in order with the other
            // operations.
            executor.execute(() -> events.onIceCandidate(candidate));
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            executor.execute(() -> {
                Log.d(TAG, "IceConnectionState: " + newState);
                // Only CONNECTED, DISCONNECTED and FAILED produce events; every other state is
                // only logged.
                if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                    events.onIceConnected();
                } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    events.onIceDisconnected();
                } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                    events.onPeerConnectionError("ICE connection failed.");
                }
            });
        }
    }

    private class SDPObserver implements SdpObserver {
        /**
         * Sets the created offer as local description and hands it out.
         */
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            executor.execute(() -> {
                // After close the connection is null and the created offer is dropped.
                if (peerConnection != null) {
                    peerConnection.setLocalDescription(sdpObserver, sdp);
                    // Handed out right after setLocalDescription is queued, not once it succeeds;
                    // a failure comes later through onSetFailure.
                    events.onLocalDescription(sdp);
                }
            });
        }

        /**
         * Nothing follows a successful set, so this is empty.
         */
        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            executor.execute(() -> events.onPeerConnectionError("createSDP error: " + error));
        }

        @Override
        public void onSetFailure(String error) {
            executor.execute(() -> events.onPeerConnectionError("setSDP error: " + error));
        }
    }

    private class DCObserver implements DataChannel.Observer {
        @Override
        public void onBufferedAmountChange(long previousAmount) {
        }

        @Override
        public void onStateChange() {
            // Runs on the data channel's thread and reads the field directly; after close it logs
            // null.
            Log.d(TAG, "Data channel state changed: " + (dataChannel == null ? null : dataChannel.state()));
        }

        /**
         * Copies the message out and hands it to onDataChannelMessage.
         */
        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            // Copies the bytes from the buffer's position to its limit into an array the listener
            // can keep after the callback returns. The binary flag is not checked, so text
            // messages arrive as their bytes too.
            byte[] bytes = new byte[buffer.data.remaining()];
            buffer.data.get(bytes);
            events.onDataChannelMessage(bytes);
        }
    }
}
