/*
 * Stand-in for the render server and the cloud app it runs. Its WebSocket port speaks the SDK's
 * render session (the message format of Codec.SESSION): version check, task, stream, VR stream, VR
 * monitor, offer/answer and ICE, answered from its state and from the tasks of the web stand-in.
 * Its media port is the far end of the org.webrtc stand-in's socket, where a small cloud app plays:
 * it opens its data channel, tells its window size, players and mouse mode (Codec.CHANNEL), sends
 * video frames of that size at the asked fps, echoes app data-channel messages and decodes and
 * keeps every input. Tests and the example can make it send logout, a WebRTC error, an input
 * request or gamepad output. Runs in-process on free ports of 127.0.0.1; WebServer.main runs it
 * for a person.
 */
package com.evvirex.stubs.render;

import com.evvirex.stubs.codec.Codec;
import com.evvirex.stubs.web.WebServer;
import com.google.gson.JsonObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

public class RenderServer {
    /** The server's own version, sent in every version check response. */
    public static final int[] SERVER_VERSION = {3, 2, 7, 0};
    /** Window sizes by the app's initWinSize; 0 keeps the app's own, the first. */
    static final int[][] WIN_SIZES = {{1280, 720}, {1280, 720}, {1920, 1080}, {3840, 2160}, {2560, 1440}};
    static final int FRAME_DATA = 0;
    static final int FRAME_VIDEO = 1;

    private final WebServer web;
    private final MockWebServer server = new MockWebServer();
    private ServerSocket mediaServer;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final Queue<Session> awaitingMedia = new ConcurrentLinkedQueue<>();
    private final List<Codec.Message> inputs = new CopyOnWriteArrayList<>();
    private final AtomicInteger keepAlives = new AtomicInteger();
    /** The player in control of each task, once the first controller handed control on. */
    private final Map<String, Integer> controllers = new ConcurrentHashMap<>();
    private int nextPlayerId = 0;
    private volatile int[] minClientVersion = {3, 0, 0, 0};

    /** One client's render session, and its media socket once connected. */
    class Session extends WebSocketListener {
        WebSocket socket;
        String taskId;
        int initWinSize;
        int playerId;
        boolean observer;
        String nickname = "";
        boolean streaming;
        int fps = 30;
        DataOutputStream media;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            sessions.add(this);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (WebServer.CLIENT_KEEPALIVE.equals(text)) {
                keepAlives.incrementAndGet();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            Codec.Message message = Codec.SESSION.decode(bytes.toByteArray());
            if (message != null) {
                answer(this, message.type(), message.fields());
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            end();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            end();
        }

        void send(int type, Object... fields) {
            socket.send(ByteString.of(Codec.SESSION.encode(type, fields)));
        }

        /** Sends one data channel message; false when the media socket is not there. */
        boolean sendChannel(int type, Object... fields) {
            return sendFrame(FRAME_DATA, Codec.CHANNEL.encode(type, fields));
        }

        synchronized boolean sendFrame(int kind, byte[] payload) {
            if (media == null) {
                return false;
            }
            try {
                media.writeByte(kind);
                media.writeInt(payload.length);
                media.write(payload);
                media.flush();
                return true;
            } catch (IOException e) {
                media = null;
                return false;
            }
        }

        void end() {
            sessions.remove(this);
            awaitingMedia.remove(this);
            synchronized (this) {
                media = null;
            }
            if (taskId != null) {
                updatePlayers(taskId);
            }
        }
    }

    /** Works with the tasks that the given web stand-in creates, and names itself there. */
    public RenderServer(WebServer web) {
        this.web = web;
    }

    /** Starts the WebSocket and media ports on free ports of 127.0.0.1. */
    public void start() throws IOException {
        start(0);
    }

    /** Starts the WebSocket port on the given port (0: a free one), the media port on a free one. */
    public void start(int port) throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new Session());
            }
        });
        InetAddress local = InetAddress.getByName("127.0.0.1");
        server.start(local, port);
        mediaServer = new ServerSocket(0, 50, local);
        Thread accept = new Thread(this::acceptMedia, "render-stand-in-media");
        accept.setDaemon(true);
        accept.start();
        web.setRenderServer("127.0.0.1", getPort());
    }

    public int getPort() {
        return server.getPort();
    }

    public int getMediaPort() {
        return mediaServer.getLocalPort();
    }

    /** Closes every session and both ports. */
    public void close() throws IOException {
        for (Session session : sessions) {
            session.socket.close(1000, null);
        }
        mediaServer.close();
        server.shutdown();
    }

    /** Clients older than this version are told they are not compatible. */
    public void setMinClientVersion(int major, int minor, int revise, int build) {
        minClientVersion = new int[]{major, minor, revise, build};
    }

    /** Every input the cloud app received over data channels, decoded, in order. */
    public List<Codec.Message> getInputs() {
        return new ArrayList<>(inputs);
    }

    /** How many keep-alives the render sessions sent. */
    public int getKeepAlives() {
        return keepAlives.get();
    }

    /** Tells every client that it was logged out. */
    public void sendLogout() {
        for (Session session : sessions) {
            session.send(Codec.LOGOUT, 0);
        }
    }

    /** Tells every client that WebRTC failed on the server. */
    public void sendWebrtcError() {
        for (Session session : sessions) {
            session.send(Codec.WEBRTC_ERROR);
        }
    }

    /** The cloud app asks every connected client to show or hide its input method. */
    public void sendInputRequest(boolean enable) {
        for (Session session : sessions) {
            session.sendChannel(Codec.APP_REQUEST_INPUT, enable);
        }
    }

    /** The cloud app asks every connected client to run a gamepad's motors. */
    public void sendGamepadOutput(int userIndex, int leftMotorSpeed, int rightMotorSpeed) {
        for (Session session : sessions) {
            session.sendChannel(Codec.GAMEPAD_OUTPUT, userIndex, leftMotorSpeed, rightMotorSpeed);
        }
    }

    /** Answers one message of a render session. */
    private synchronized void answer(Session session, int type, List<Object> f) {
        switch (type) {
            case Codec.VERSION_CHECK: {
                boolean compatible = compare(f, minClientVersion) >= 0;
                session.send(Codec.VERSION_CHECK_RESPONSE, compatible, SERVER_VERSION[0], SERVER_VERSION[1],
                        SERVER_VERSION[2], SERVER_VERSION[3], minClientVersion[0], minClientVersion[1],
                        minClientVersion[2], minClientVersion[3]);
                break;
            }
            case Codec.TASK_REQUEST: {
                JsonObject task = web.getTask((String) f.get(0));
                if (task == null) {
                    session.send(Codec.TASK_RESPONSE, 1, 0); // TASK_NOTFOUND
                    break;
                }
                session.taskId = task.get("taskId").getAsString();
                session.initWinSize = task.get("initWinSize").getAsInt();
                session.playerId = ++nextPlayerId;
                session.observer = (Integer) f.get(1) == 1;
                session.nickname = (String) f.get(2);
                session.send(Codec.TASK_RESPONSE, 0, session.playerId);
                break;
            }
            case Codec.START_STREAM_REQUEST:
            case Codec.START_VR_STREAM_REQUEST: {
                boolean vr = type == Codec.START_VR_STREAM_REQUEST;
                session.streaming = session.taskId != null;
                session.fps = (Integer) f.get(2);
                if (vr) {
                    session.send(Codec.START_VR_STREAM_RESPONSE, session.streaming ? 0 : 1, session.streaming ? getMediaPort() : 0);
                } else {
                    session.send(Codec.START_STREAM_RESPONSE, session.streaming ? 0 : 3);
                }
                break;
            }
            case Codec.VR_MONITOR_REQUEST: {
                JsonObject task = web.getTask((String) f.get(0));
                int result = task == null ? 1 : 2; // MONITOR_ERROR_TASKNOTFOUND, _TASKNOTSTREAMING
                for (Session other : sessions) {
                    if (task != null && other.streaming && other.taskId.equals(task.get("taskId").getAsString())) {
                        result = 0;
                    }
                }
                if (result == 0) {
                    session.taskId = task.get("taskId").getAsString();
                    session.initWinSize = task.get("initWinSize").getAsInt();
                    session.observer = true;
                    session.fps = (Integer) f.get(3);
                }
                session.send(Codec.VR_MONITOR_RESPONSE, result);
                break;
            }
            case Codec.WEBRTC_OFFER_ANSWER: {
                if ("offer".equals(f.get(1))) {
                    String answer = ((String) f.get(0)).replace("a=recvonly", "a=sendonly");
                    session.send(Codec.WEBRTC_OFFER_ANSWER, answer, "answer");
                    awaitingMedia.add(session);
                    session.send(Codec.WEBRTC_ICE_CANDIDATE, "0", 0,
                            "candidate:1 1 tcp 1518280447 127.0.0.1 " + getMediaPort() + " typ host tcptype passive");
                }
                break;
            }
            default:
                break;
        }
    }

    /** Compares a version's four numbers with another's, as -1, 0 or 1. */
    private static int compare(List<Object> version, int[] other) {
        for (int i = 0; i < 4; i++) {
            int c = Integer.compare((Integer) version.get(i), other[i]);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /** Hands each media connection to the session that sent the oldest unanswered offer. */
    private void acceptMedia() {
        while (!mediaServer.isClosed()) {
            try {
                Socket socket = mediaServer.accept();
                Session session = awaitingMedia.poll();
                if (session == null) {
                    socket.close();
                    continue;
                }
                Thread play = new Thread(() -> play(session, socket), "render-stand-in-app");
                play.setDaemon(true);
                play.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The cloud app for one client: greeting, video frames, and what the client sends. */
    private void play(Session session, Socket socket) {
        try (Socket s = socket) {
            int[] size = WIN_SIZES[session.initWinSize];
            synchronized (session) {
                session.media = new DataOutputStream(s.getOutputStream());
            }
            session.sendChannel(Codec.DATACHANNEL_STATE, true);
            session.sendChannel(Codec.APP_RESIZE, size[0], size[1]);
            session.sendChannel(Codec.MOUSE_MODE, true, false, false, 0, 0, size[0], size[1]);
            updatePlayers(session.taskId);
            Thread video = new Thread(() -> {
                byte[] frame = ByteBuffer.allocate(12).putInt(size[0]).putInt(size[1]).putInt(0).array();
                while (session.sendFrame(FRAME_VIDEO, frame)) {
                    try {
                        Thread.sleep(1000 / Math.max(1, session.fps));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }, "render-stand-in-video");
            video.setDaemon(true);
            video.start();
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                int kind = in.readUnsignedByte();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                Codec.Message message = kind == FRAME_DATA ? Codec.CHANNEL.decode(payload) : null;
                if (message != null) {
                    receive(session, message);
                }
            }
        } catch (IOException | RuntimeException e) {
            synchronized (session) {
                session.media = null;
            }
        }
    }

    /** What the cloud app does with one message from a client. */
    private void receive(Session session, Codec.Message message) {
        inputs.add(message);
        if (message.type() == Codec.APP_DATA_CHANNEL_MESSAGE) {
            session.sendChannel(Codec.APP_DATA_CHANNEL_MESSAGE, message.fields().toArray());
        } else if (message.type() == Codec.DISPATCH_CONTROLLER && isController(session)) {
            controllers.put(session.taskId, (Integer) message.fields().get(0));
            updatePlayers(session.taskId);
        }
    }

    /** The owner is the task's first player; the controller is the owner until control is handed on. */
    private synchronized boolean isController(Session session) {
        return session.playerId == controllerOf(session.taskId, players(session.taskId));
    }

    /** The sessions that joined a task, in the order they joined. */
    private List<Session> players(String taskId) {
        List<Session> players = new ArrayList<>();
        for (Session session : sessions) {
            if (taskId.equals(session.taskId) && session.playerId != 0) {
                players.add(session);
            }
        }
        return players;
    }

    private static int ownerOf(List<Session> players) {
        for (Session player : players) {
            if (!player.observer) {
                return player.playerId;
            }
        }
        return 0;
    }

    private int controllerOf(String taskId, List<Session> players) {
        return controllers.getOrDefault(taskId, ownerOf(players));
    }

    /** Sends the players of a task (id, nickname, task owner, controller) to each of them. */
    private synchronized void updatePlayers(String taskId) {
        List<Session> players = players(taskId);
        int owner = ownerOf(players);
        int controller = controllerOf(taskId, players);
        List<Object> fields = new ArrayList<>();
        fields.add(players.size());
        for (Session player : players) {
            fields.add(player.playerId);
            fields.add(player.nickname);
            fields.add(player.playerId == owner);
            fields.add(player.playerId == controller);
        }
        for (Session player : players) {
            player.sendChannel(Codec.UPDATE_PLAYERS, fields.toArray());
        }
    }
}
