/*
 * Stand-in for the management web server that the SDK's request classes call (request.*,
 * unit.Callhttp, unit.CrashHandler, ClientLifeManager), with the IM WebSocket of ImSocketChannel
 * and the relaying WebSocket of WebSocketProxyChannel. One HTTP port on OkHttp's mockwebserver.
 * Answers come from stubs-data.json (apps, users, credentials, regions, version) and from the
 * state the calls build: clients online, tasks, room codes, captchas, login tokens, error logs.
 */
package com.evvirex.stubs.web;

import com.evvirex.stubs.render.RenderServer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

public class WebServer {
    /** Result code of a success, as the SDK's Result.RESPONSE_OK. */
    public static final int RESPONSE_OK = 1000;
    /** Result code of a refused request. */
    public static final int RESPONSE_FAIL = 1001;
    /** IM text sent to a client when its socket opens. */
    public static final String IM_CONNECT_SUCCESS = "005";
    /** IM text that answers a client's keep-alive. */
    public static final String IM_KEEPALIVE = "000";
    /** The keep-alive text a client sends. */
    public static final String CLIENT_KEEPALIVE = "1000";

    /** mockwebserver logs every request; only its warnings are kept (this stand-in's and the render's). */
    private static final Logger MOCK_WEB_SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    static {
        MOCK_WEB_SERVER_LOG.setLevel(Level.WARNING);
    }

    private final MockWebServer server = new MockWebServer();
    private final JsonObject data;
    private final SecureRandom random = new SecureRandom();
    private final OkHttpClient relayClient = new OkHttpClient();
    private final Map<String, JsonObject> clients = new LinkedHashMap<>();
    private final Map<String, JsonObject> tasks = new LinkedHashMap<>();
    private final Set<String> roomCodes = new HashSet<>();
    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<Map<String, String>> errorLogs = new ArrayList<>();
    private final Map<String, WebSocket> imSockets = new ConcurrentHashMap<>();
    private final Map<String, List<String>> imMessages = new ConcurrentHashMap<>();
    private int nextId = 0;
    private volatile String renderHost = "127.0.0.1";
    private volatile int renderPort = 0;
    private boolean printCaptchas = false;

    /** Loads stubs-data.json from the class path. */
    public WebServer() {
        try (InputStreamReader reader = new InputStreamReader(
                WebServer.class.getResourceAsStream("/stubs-data.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts on a free port of 127.0.0.1. */
    public void start() throws IOException {
        start(0);
    }

    /** Starts on the given port of 127.0.0.1 (0: a free one). */
    public void start(int port) throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return WebServer.this.dispatch(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public int getPort() {
        return server.getPort();
    }

    /** Closes the IM sockets and stops the server. */
    public void close() throws IOException {
        for (WebSocket socket : imSockets.values()) {
            socket.close(1000, null);
        }
        server.shutdown();
    }

    /** The render server that new tasks name (renderServerIp, renderServerPort) and regions list. */
    public void setRenderServer(String host, int port) {
        renderHost = host;
        renderPort = port;
    }

    /** The code of a captcha handed out and not yet used, or null. */
    public String getCaptchaCode(String captchaId) {
        return captchas.get(captchaId);
    }

    /** The error logs received, each the form fields of one /client/log/error. */
    public synchronized List<Map<String, String>> getErrorLogs() {
        return new ArrayList<>(errorLogs);
    }

    /** A task created by /appli/getSdkStartInfo, or null. */
    public synchronized JsonObject getTask(String taskId) {
        JsonObject task = tasks.get(taskId);
        return task == null ? null : task.deepCopy();
    }

    /** A client that went online (status "1" while online), or null. */
    public synchronized JsonObject getClient(String clientMac) {
        JsonObject client = clients.get(clientMac);
        return client == null ? null : client.deepCopy();
    }

    /** Sends a text message to the IM socket of a client; false when that client has none open. */
    public boolean sendImMessage(String clientMac, String text) {
        WebSocket socket = imSockets.get(clientMac);
        return socket != null && socket.send(text);
    }

    /** The text messages an IM client sent, keep-alives left out. */
    public List<String> getImMessages(String clientMac) {
        return new ArrayList<>(imMessages.getOrDefault(clientMac, List.of()));
    }

    private synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath().replaceAll("/+", "/");
        Map<String, String> p = params(request, url);
        if (path.equals("/websocket/imServer")) {
            return imServer(p.get("clientMac"));
        }
        if (path.equals("/websocket/proxy")) {
            return proxy(p.get("server"), p.get("port"), p.get("path"));
        }
        if (path.startsWith("/images/")) {
            return image(path);
        }
        String keyError = checkAppKey(p);
        if (keyError != null) {
            return fail(keyError);
        }
        switch (path) {
            case "/appli/getAppliList": return appliList(p);
            case "/appli/getSdkStartInfo": return startInfo(p);
            case "/taskInfo/getTask": return getTaskResponse(p.get("taskId"));
            case "/captcha": return captcha(p.get("base64"));
            case "/doLogin": return login(p, request.getHeader("captchaId"));
            case "/client/online": return online(p.get("clientMac"));
            case "/client/offline": return offline(p.get("clientMac"));
            case "/client/heartbeat": return heartbeat(p.get("clientMac"));
            case "/client/reportResource": return reportResource(p);
            case "/client/info": return clientInfo(p);
            case "/client/search": return clientSearch(p);
            case "/client/getRunMode": return runMode(p.get("clientMac"));
            case "/credential/search": return credentials(p.get("authorization"));
            case "/renderServer/regionList": return regionList();
            case "/getVersionInfo": return versionInfo();
            case "/getRoomCode": return roomCode();
            case "/client/log/error": return logError(p);
            default: return new MockResponse().setResponseCode(404);
        }
    }

    /** Query parameters, then the form or JSON fields of the body. */
    private static Map<String, String> params(RecordedRequest request, HttpUrl url) {
        Map<String, String> p = new HashMap<>();
        for (String name : url.queryParameterNames()) {
            p.put(name, url.queryParameter(name));
        }
        String body = request.getBody().readUtf8();
        String type = request.getHeader("Content-Type");
        if (type != null && type.startsWith("application/json") && !body.isEmpty()) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                p.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
            }
        } else if (!body.isEmpty()) {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                p.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    /** Util.useAppKey's check: a known appKey and, when signed, sha256hex(appKey + appSecret + appTimestamp). */
    private String checkAppKey(Map<String, String> p) {
        String appKey = p.get("appKey");
        if (appKey == null) {
            return null;
        }
        JsonObject credential = find(data.getAsJsonArray("credentials"), "appKey", appKey);
        if (credential == null) {
            return "invalid appKey";
        }
        String signature = p.get("appSignature");
        if (signature != null && !signature.equals(sha256Hex(appKey + str(credential, "appSecret") + p.get("appTimestamp")))) {
            return "invalid appSignature";
        }
        return null;
    }

    private MockResponse appliList(Map<String, String> p) {
        List<JsonObject> apps = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("apps")) {
            JsonObject app = e.getAsJsonObject();
            if (str(app, "appliType").equals(p.get("appliType"))) {
                JsonObject item = new JsonObject();
                item.addProperty("appliId", str(app, "appliId"));
                item.addProperty("appliName", str(app, "appliName"));
                item.addProperty("instanceMax", app.get("instanceMax").getAsInt());
                item.addProperty("runCnt", runCount(str(app, "appliId")));
                item.addProperty("picUrl", "/images/start_logo.png");
                item.addProperty("useGamepad", app.get("useGamepad").getAsInt());
                apps.add(item);
            }
        }
        return ok(page(apps, p));
    }

    private int runCount(String appliId) {
        int count = 0;
        for (JsonObject task : tasks.values()) {
            count += str(task, "appliId").equals(appliId) ? 1 : 0;
        }
        return count;
    }

    /** Joins the task named by taskId or roomCode, or creates a task of the app on the render server. */
    private MockResponse startInfo(Map<String, String> p) {
        String roomCode = p.get("roomCode");
        JsonObject task = null;
        if (p.get("taskId") != null) {
            task = tasks.get(p.get("taskId"));
            if (task == null) {
                return fail("task not found");
            }
        } else if (roomCode != null) {
            for (JsonObject t : tasks.values()) {
                task = str(t, "roomCode").equals(roomCode) ? t : task;
            }
            if (task == null && !roomCodes.contains(roomCode)) {
                return fail("room code not found");
            }
        }
        if (task == null) {
            JsonObject app = find(data.getAsJsonArray("apps"), "appliId", p.get("appliId"));
            if (app == null) {
                return fail("application not found");
            }
            String regionId = p.getOrDefault("regionId", "r1");
            JsonObject region = find(data.getAsJsonArray("regions"), "regionId", regionId);
            if (region == null) {
                return fail("region not found");
            }
            task = new JsonObject();
            task.addProperty("taskId", String.valueOf(++nextId));
            task.addProperty("appliId", str(app, "appliId"));
            task.addProperty("appliName", str(app, "appliName"));
            task.addProperty("appliType", str(app, "appliType"));
            task.addProperty("regionId", regionId);
            task.addProperty("renderServerIp", renderHost);
            task.addProperty("renderServerPort", renderPort);
            task.addProperty("preferPublicIp", str(region, "preferPublicIp"));
            task.addProperty("initWinSize", app.get("initWinSize").getAsInt());
            task.addProperty("useGamepad", app.get("useGamepad").getAsInt());
            task.addProperty("touchOperateMode", app.has("touchOperateMode") ? str(app, "touchOperateMode") : "mouse");
            task.addProperty("noOperationTimeout", String.valueOf(app.get("noOperationTimeout").getAsInt()));
            task.addProperty("wsProxy", String.valueOf(app.get("wsProxy").getAsInt()));
            task.addProperty("playerMode", Integer.parseInt(p.getOrDefault("playerMode", "0")));
            task.addProperty("roomCode", roomCode == null ? "" : roomCode);
            task.addProperty("clientMac", p.getOrDefault("clientMac", ""));
            task.addProperty("nickname", p.getOrDefault("nickname", ""));
            task.addProperty("createDate", now());
            tasks.put(str(task, "taskId"), task);
        }
        JsonObject client = clients.get(p.getOrDefault("clientMac", ""));
        if (client != null) {
            client.addProperty("taskId", str(task, "taskId"));
        }
        JsonObject reply = task.deepCopy();
        reply.addProperty("userType", Integer.parseInt(p.getOrDefault("userType", "1")));
        return ok(reply);
    }

    private MockResponse getTaskResponse(String taskId) {
        JsonObject task = tasks.get(taskId);
        return task == null ? fail("task not found") : ok(task);
    }

    /** A new captcha: its id in the captchaId header, a placeholder PNG as bytes or as base64 in message. */
    private MockResponse captcha(String base64) {
        String captchaId = UUID.randomUUID().toString();
        captchas.put(captchaId, newCode(captchas.values(), 4));
        if (printCaptchas) {
            System.out.println("captcha " + captchaId + ": " + captchas.get(captchaId));
        }
        byte[] png = png(100, 40, Color.LIGHT_GRAY);
        if ("1".equals(base64)) {
            return result(RESPONSE_OK, Base64.getEncoder().encodeToString(png), null).addHeader("captchaId", captchaId);
        }
        return new MockResponse().addHeader("Content-Type", "image/png").addHeader("captchaId", captchaId)
                .setBody(new Buffer().write(png));
    }

    /** Spends the captcha, checks the password and hands out a token. */
    private MockResponse login(Map<String, String> p, String captchaId) {
        String code = captchaId == null ? null : captchas.remove(captchaId);
        if (code == null || !code.equalsIgnoreCase(p.get("captcha"))) {
            return fail("wrong captcha");
        }
        JsonObject user = find(data.getAsJsonArray("users"), "loginId", p.get("loginId"));
        if (user == null || !str(user, "password").equals(p.get("password"))) {
            return fail("wrong account or password");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, str(user, "loginId"));
        JsonObject reply = user.deepCopy();
        reply.remove("password");
        reply.addProperty("token", token);
        return ok(reply);
    }

    private MockResponse online(String mac) {
        if (mac == null || mac.isEmpty()) {
            return fail("clientMac missing");
        }
        JsonObject client = clients.get(mac);
        if (client == null) {
            client = new JsonObject();
            client.addProperty("clientId", String.valueOf(++nextId));
            client.addProperty("clientMac", mac);
            client.addProperty("clientName", mac);
            client.addProperty("groupId", "0");
            client.addProperty("onlineCnt", 0);
            client.addProperty("taskId", "");
            client.addProperty("createDate", now());
            clients.put(mac, client);
        }
        // Only 127.0.0.1 is listened on, so every client comes from there.
        client.addProperty("clientIp", "127.0.0.1");
        client.addProperty("status", "1");
        client.addProperty("onlineCnt", client.get("onlineCnt").getAsInt() + 1);
        client.addProperty("lastOnlineDate", now());
        client.addProperty("onlineMillis", System.currentTimeMillis());
        client.addProperty("updateDate", now());
        return ok(null);
    }

    private MockResponse offline(String mac) {
        JsonObject client = clients.get(mac);
        if (client == null || !str(client, "status").equals("1")) {
            return fail("client not online");
        }
        client.addProperty("status", "0");
        client.addProperty("updateDate", now());
        return ok(null);
    }

    private MockResponse heartbeat(String mac) {
        JsonObject client = clients.get(mac);
        if (client == null || !str(client, "status").equals("1")) {
            return fail("client not online");
        }
        client.addProperty("updateDate", now());
        return ok(null);
    }

    /** Keeps the reported resources on the client; its brand becomes its name. */
    private MockResponse reportResource(Map<String, String> p) {
        JsonObject client = clients.get(p.get("clientMac"));
        if (client == null) {
            return fail("client not found");
        }
        JsonObject resource = new Gson().toJsonTree(p).getAsJsonObject();
        client.add("resource", resource);
        client.addProperty("clientName", p.get("clientBrand"));
        client.addProperty("updateDate", now());
        return ok(null);
    }

    /** Keeps the client's description on its task (sent as tastId). */
    private MockResponse clientInfo(Map<String, String> p) {
        JsonObject task = tasks.get(p.get("tastId"));
        if (task == null) {
            return fail("task not found");
        }
        task.add("clientInfo", new Gson().toJsonTree(p));
        return ok(null);
    }

    /** Signed (adminKey holds the admin name): every client; unsigned: the clients on a task of appliType. */
    private MockResponse clientSearch(Map<String, String> p) {
        List<JsonObject> found = new ArrayList<>();
        String signature = p.get("signature");
        if (signature != null) {
            JsonObject admin = find(data.getAsJsonArray("credentials"), "adminKey", p.get("adminKey"));
            if (admin == null || !signature.equals(sha256Hex(p.get("adminKey") + str(admin, "adminSecret") + p.get("timestamp")))) {
                return fail("signature error");
            }
        }
        for (JsonObject client : clients.values()) {
            JsonObject task = tasks.get(str(client, "taskId"));
            if (signature != null || (task != null && str(task, "appliType").equals(p.get("appliType")))) {
                JsonObject item = client.deepCopy();
                item.remove("resource");
                item.remove("onlineMillis");
                long seconds = (System.currentTimeMillis() - client.get("onlineMillis").getAsLong()) / 1000;
                item.addProperty("usedSeconds", String.valueOf(seconds));
                item.addProperty("serverIp", renderHost);
                item.addProperty("preferPubOutIp", task == null ? "" : str(task, "preferPublicIp"));
                item.addProperty("appliName", task == null ? "" : str(task, "appliName"));
                found.add(item);
            }
        }
        return ok(page(found, p));
    }

    /** The run mode is the player mode of the client's task ("0" without one); the primary is its starter. */
    private MockResponse runMode(String mac) {
        JsonObject client = clients.get(mac);
        if (client == null) {
            return fail("client not found");
        }
        JsonObject task = tasks.get(str(client, "taskId"));
        JsonObject starter = task == null ? client : clients.getOrDefault(str(task, "clientMac"), client);
        JsonObject mode = new JsonObject();
        mode.addProperty("runMode", task == null ? "0" : String.valueOf(task.get("playerMode").getAsInt()));
        mode.addProperty("primaryClientId", str(starter, "clientId"));
        return ok(mode);
    }

    private MockResponse credentials(String token) {
        if (token == null || !tokens.containsKey(token)) {
            return fail("not logged in");
        }
        List<JsonObject> records = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("credentials")) {
            records.add(e.getAsJsonObject());
        }
        JsonObject reply = page(records, new HashMap<>());
        reply.add("orders", new JsonArray());
        reply.addProperty("searchCount", true);
        return ok(reply);
    }

    /** The whole body is the bean: code, message and the regions on the render server. */
    private MockResponse regionList() {
        JsonArray regions = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("regions")) {
            JsonObject region = e.getAsJsonObject().deepCopy();
            region.addProperty("serverIp", renderHost);
            region.addProperty("serverPort", String.valueOf(renderPort));
            region.addProperty("publicIp", renderHost);
            regions.add(region);
        }
        return ok(regions);
    }

    /** The version bean travels as JSON text in the message field. */
    private MockResponse versionInfo() {
        JsonObject bean = new JsonObject();
        bean.addProperty("code", RESPONSE_OK);
        bean.addProperty("message", "");
        bean.add("result", data.get("version"));
        return result(RESPONSE_OK, bean.toString(), null);
    }

    /** A new six-digit room code, kept so that a start request may name it. */
    private MockResponse roomCode() {
        String code = newCode(roomCodes, 6);
        roomCodes.add(code);
        return ok(new JsonPrimitive(code));
    }

    private MockResponse logError(Map<String, String> p) {
        errorLogs.add(p);
        return result(RESPONSE_OK, "error log " + errorLogs.size() + " received", null);
    }

    private MockResponse image(String path) {
        switch (path) {
            case "/images/start_logo.png": return pngResponse(png(64, 64, new Color(0x1E, 0x88, 0xE5)));
            case "/images/footer.png": return pngResponse(png(128, 24, Color.DARK_GRAY));
            default: return new MockResponse().setResponseCode(404);
        }
    }

    /** Keeps the client's socket, greets it with IM_CONNECT_SUCCESS and answers its keep-alives. */
    private MockResponse imServer(String mac) {
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                imSockets.put(mac, webSocket);
                webSocket.send(IM_CONNECT_SUCCESS);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                if (text.equals(CLIENT_KEEPALIVE)) {
                    webSocket.send(IM_KEEPALIVE);
                } else {
                    imMessages.computeIfAbsent(mac, k -> new CopyOnWriteArrayList<>()).add(text);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                imSockets.remove(mac, webSocket);
                webSocket.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                imSockets.remove(mac, webSocket);
            }
        });
    }

    /** Relays every message both ways between the client and ws://server:port/path. */
    private MockResponse proxy(String host, String port, String wsPath) {
        String path = wsPath == null ? "" : wsPath.replaceFirst("^/+", "");
        Request target = new Request.Builder().url("http://" + host + ":" + port + "/" + path).build();
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            private volatile WebSocket out;

            @Override
            public void onOpen(WebSocket client, Response response) {
                out = relayClient.newWebSocket(target, new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        client.send(text);
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, ByteString bytes) {
                        client.send(bytes);
                    }

                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        webSocket.close(1000, null);
                        client.close(1000, null);
                    }

                    @Override
                    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                        client.close(1011, "render server unreachable");
                    }
                });
            }

            @Override
            public void onMessage(WebSocket client, String text) {
                out.send(text);
            }

            @Override
            public void onMessage(WebSocket client, ByteString bytes) {
                out.send(bytes);
            }

            @Override
            public void onClosing(WebSocket client, int code, String reason) {
                client.close(1000, null);
                out.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket client, Throwable t, Response response) {
                out.cancel();
            }
        });
    }

    /** One page of records: current, size, total, pages and records, from page and pageSize. */
    private static JsonObject page(List<JsonObject> all, Map<String, String> p) {
        int current = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
        int size = Integer.parseInt(p.getOrDefault("pageSize", "20"));
        size = size < 1 ? 20 : size;
        JsonArray records = new JsonArray();
        for (int i = (current - 1) * size; i < Math.min(all.size(), current * size); i++) {
            records.add(all.get(i));
        }
        JsonObject page = new JsonObject();
        page.add("records", records);
        page.addProperty("current", current);
        page.addProperty("size", size);
        page.addProperty("total", all.size());
        page.addProperty("pages", (all.size() + size - 1) / size);
        return page;
    }

    private static MockResponse ok(JsonElement result) {
        return result(RESPONSE_OK, "success", result);
    }

    private static MockResponse fail(String message) {
        return result(RESPONSE_FAIL, message, null);
    }

    /** The envelope that Result.fromJsonString reads: code, message and result. */
    private static MockResponse result(int code, String message, JsonElement result) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("message", message);
        if (result != null) {
            body.add("result", result);
        }
        return new MockResponse().addHeader("Content-Type", "application/json;charset=utf-8").setBody(body.toString());
    }

    private static MockResponse pngResponse(byte[] png) {
        return new MockResponse().addHeader("Content-Type", "image/png").setBody(new Buffer().write(png));
    }

    /** A solid placeholder PNG. */
    private static byte[] png(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A random code of the given number of digits that is not among used. */
    private String newCode(Collection<String> used, int digits) {
        String code;
        do {
            code = String.format("%0" + digits + "d", random.nextInt((int) Math.pow(10, digits)));
        } while (used.contains(code));
        return code;
    }

    private static JsonObject find(JsonArray array, String field, String value) {
        for (JsonElement e : array) {
            if (str(e.getAsJsonObject(), field).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String str(JsonObject object, String field) {
        JsonElement e = object.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Lower-case hex SHA-256 of the UTF-8 text, as Util.getSignature makes it. */
    private static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the web and render stand-ins for a person: arguments [webPort [renderPort]]. */
    public static void main(String[] args) throws Exception {
        WebServer web = new WebServer();
        web.printCaptchas = true;
        web.start(args.length >= 1 ? Integer.parseInt(args[0]) : 0);
        RenderServer render = new RenderServer(web);
        render.start(args.length >= 2 ? Integer.parseInt(args[1]) : 0);
        System.out.println("web stand-in on http://127.0.0.1:" + web.getPort() + ", render stand-in on ws://127.0.0.1:"
                + render.getPort() + " (media port " + render.getMediaPort() + "); Ctrl-C stops them");
        Thread.currentThread().join();
    }
}
