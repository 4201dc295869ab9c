// Stands in for the WingDeck desktop companion: pairing, device status, assets and the /ws WebSocket over
// HTTP (MockWebServer), plus UDP discovery and the UDP input lane, on 127.0.0.1; it records all it receives.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

/**
 * Usage: {@code new DesktopStandIn().httpPort(0).discoveryPort(0).start()}, then {@link #startPairing()} for a
 * code, the send methods to talk to the app, and {@link #log()} for what came in. Ports are 4177 (HTTP and
 * WebSocket), HTTP + 1 (UDP input) and 4179 (UDP discovery) unless set; 0 picks a free port.
 */
public final class DesktopStandIn implements AutoCloseable {
    public static final String HOST = "127.0.0.1";
    public static final int DEFAULT_HTTP_PORT = 4177;
    public static final int DEFAULT_DISCOVERY_PORT = 4179;
    public static final String SAMPLE_STATE = "sample-state.json";

    private static final String[] CHANNELS = {"control", "camera_video", "microphone_audio", "second_screen_video",
            "touch_input", "second_screen_cursor", "speaker_audio"};
    private static final String[] PACKET_TYPES = {"data", "keyframe", "config", "heartbeat", "reset"};
    private static final int MEDIA_MAGIC = 0x57444D50; // "WDMP"
    /** The cable's payload limit, as the app's: 12 MiB. */
    private static final int MAX_USB_PAYLOAD = 12 * 1024 * 1024;

    /** One pairing session, as opened by "Add a device" on a desktop. */
    private static final class PairingSession {
        final String id = UUID.randomUUID().toString();
        final String code;
        final Instant expiresAt;
        int wrongAttempts;
        boolean closed;
        /** Answers already given, by requestId, so that the app's retry of a confirm gets the same answer. */
        final Map<String, JsonObject> answers = new LinkedHashMap<>();

        PairingSession(String code, Instant expiresAt) {
            this.code = code;
            this.expiresAt = expiresAt;
        }

        boolean live() {
            return !closed && Instant.now().isBefore(expiresAt);
        }
    }

    private final ReceivedLog log;
    private final boolean ownsLog;
    private final SecureRandom random = new SecureRandom();

    private int httpPort = DEFAULT_HTTP_PORT;
    private int discoveryPort = DEFAULT_DISCOVERY_PORT;
    private int inputPort = -1;
    private String desktopId = "stand-in-desktop";
    private String desktopName = "WingDeck Stand-in";
    private Duration pairingTtl = Duration.ofMinutes(5);
    private int maxPinAttempts = 5;
    private JsonObject state;

    private MockWebServer server;
    private FastLaneReceiver input;
    private DiscoveryReplier discovery;
    private final Map<String, JsonObject> devices = new ConcurrentHashMap<>();
    private final Map<String, PairingSession> sessions = new LinkedHashMap<>();
    private final List<Peer> peers = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> assets = new ConcurrentHashMap<>();
    private volatile UsbSide usb;
    /** The hello of a phone on the cable that waits for USB pairing. */
    private JsonObject usbHello;
    /** The second screen's video while a display runs, on displayLink. */
    private ScheduledExecutorService frames;
    private Link displayLink;
    private int frameSequence;
    private volatile boolean keyframeNext;

    public DesktopStandIn() {
        this(new ReceivedLog(), true);
    }

    /** Shares log with the other stand-ins of a run. */
    public DesktopStandIn(ReceivedLog log) {
        this(log, false);
    }

    private DesktopStandIn(ReceivedLog log, boolean ownsLog) {
        this.log = log;
        this.ownsLog = ownsLog;
    }

    // ---- settings, before start() ----

    public DesktopStandIn httpPort(int port) {
        this.httpPort = port;
        return this;
    }

    public DesktopStandIn discoveryPort(int port) {
        this.discoveryPort = port;
        return this;
    }

    /** The UDP input port; by default the HTTP port + 1 (where the app's plain lane sends), else a free one. */
    public DesktopStandIn inputPort(int port) {
        this.inputPort = port;
        return this;
    }

    public DesktopStandIn desktop(String id, String name) {
        this.desktopId = id;
        this.desktopName = name;
        return this;
    }

    /** The state sent in state.snapshot; the sample state when not set. */
    public DesktopStandIn state(JsonObject state) {
        this.state = state.deepCopy();
        return this;
    }

    public DesktopStandIn stateFile(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            this.state = readState(reader);
        }
        return this;
    }

    public DesktopStandIn pairingTtl(Duration ttl) {
        this.pairingTtl = ttl;
        return this;
    }

    /** Wrong codes allowed on one session; the last one answers 429 and closes the session. */
    public DesktopStandIn maxPinAttempts(int attempts) {
        this.maxPinAttempts = attempts;
        return this;
    }

    /** Bytes served by GET /assets/{id} and sent in asset.response. */
    public DesktopStandIn registerAsset(String id, byte[] bytes) {
        assets.put(id, bytes.clone());
        return this;
    }

    // ---- life ----

    public synchronized DesktopStandIn start() throws IOException {
        if (state == null) {
            state = loadSampleState();
        }
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return route(request);
            }
        });
        server.start(InetAddress.getByName(HOST), httpPort);

        input = new FastLaneReceiver(log, devices::containsKey);
        if (inputPort >= 0) {
            input.start(HOST, inputPort);
        } else {
            try {
                input.start(HOST, server.getPort() + 1);
            } catch (BindException e) {
                input.start(HOST, 0);
                log.note("udp-input", "port " + (server.getPort() + 1) + " is taken: the plain lane (HTTP port + 1) is unreachable");
            }
        }
        discovery = new DiscoveryReplier(log, () -> DiscoveryReplier.replyFor(desktopId, desktopName, httpPort(), baseUrl()));
        discovery.start(HOST, discoveryPort);
        log.note("desktop", "listening: " + baseUrl() + ", UDP input " + inputPort() + ", UDP discovery " + discoveryPort());
        return this;
    }

    @Override
    public synchronized void close() {
        for (Peer peer : peers) {
            peer.webSocket.close(1001, "stand-in stopped");
        }
        long deadline = System.currentTimeMillis() + 2000;
        while (!peers.isEmpty() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        usbClosed();
        synchronized (this) {
            stopFrames();
        }
        if (server != null) {
            try {
                server.shutdown();
            } catch (Throwable e) {
                log.note("desktop", "shutdown: " + e);
            }
        }
        if (input != null) {
            input.close();
        }
        if (discovery != null) {
            discovery.close();
        }
        log.note("desktop", "stopped");
        if (ownsLog) {
            log.close();
        }
    }

    // ---- what a test or run reads ----

    public ReceivedLog log() {
        return log;
    }

    public int httpPort() {
        return server.getPort();
    }

    public String baseUrl() {
        return "http://" + HOST + ":" + server.getPort();
    }

    public int inputPort() {
        return input.port();
    }

    public int discoveryPort() {
        return discovery.port();
    }

    public FastLaneReceiver inputLane() {
        return input;
    }

    /** The code of the live pairing session, or null when there is none. */
    public synchronized String pairingCode() {
        PairingSession session = liveSession();
        return session == null ? null : session.code;
    }

    public Set<String> tokens() {
        return devices.keySet();
    }

    public List<JsonObject> pairedDevices() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject device : devices.values()) {
            list.add(device.deepCopy());
        }
        return list;
    }

    public synchronized JsonObject state() {
        return state.deepCopy();
    }

    public int openSockets() {
        return peers.size();
    }

    /** The WebSocket text messages received of this type ("client.hello", "trackpad.event", …), in order. */
    public List<JsonObject> messages(String type) {
        return messages("ws", type);
    }

    /** The text messages of this type received on one link: "ws" or "usb". */
    public List<JsonObject> messages(String channel, String type) {
        List<JsonObject> list = new ArrayList<>();
        for (ReceivedLog.Entry entry : log.received(channel)) {
            if (entry.type.equals(type)) {
                list.add(entry.data);
            }
        }
        return list;
    }

    /** The first WebSocket message of this type received at log index fromIndex or later, waiting for it. */
    public JsonObject awaitMessage(long fromIndex, String type, long timeoutMillis) throws InterruptedException {
        ReceivedLog.Entry entry = log.await(fromIndex,
                e -> e.dir.equals("in") && e.channel.equals("ws") && e.type.equals(type), timeoutMillis);
        return entry == null ? null : entry.data;
    }

    public JsonObject awaitMessage(String type, long timeoutMillis) throws InterruptedException {
        return awaitMessage(0, type, timeoutMillis);
    }

    /** Binary WDMP frames received on the WebSocket: header fields in data, payload in bytes. */
    public List<ReceivedLog.Entry> mediaFrames() {
        return log.received("ws-binary");
    }

    /** UDP input packets received (decoded fields in data; type "rejected" for those not taken). */
    public List<ReceivedLog.Entry> inputPackets() {
        return log.received("udp-input");
    }

    // ---- pairing ----

    /** Opens a new pairing session (as "Add a device" would), prints its code and returns it. */
    public synchronized String startPairing() {
        for (PairingSession old : sessions.values()) {
            old.closed = true;
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        PairingSession session = new PairingSession(code, Instant.now().plus(pairingTtl).truncatedTo(ChronoUnit.MILLIS));
        sessions.put(session.id, session);
        String text = "pairing code " + code + " (session " + session.id + ", expires " + session.expiresAt + ")";
        System.out.println("[desktop stand-in] " + text);
        JsonObject info = new JsonObject();
        info.addProperty("code", code);
        info.addProperty("sessionId", session.id);
        info.addProperty("expiresAt", session.expiresAt.toString());
        log.out("pairing", "pairing.code", info);
        return code;
    }

    /** Pairs a device without the HTTP round trip (as if it had paired earlier) and returns its token. */
    public String pairDevice(String name, String platform) {
        String token = newToken();
        devices.put(token, device(name, platform));
        return token;
    }

    private PairingSession liveSession() {
        PairingSession found = null;
        for (PairingSession session : sessions.values()) {
            if (session.live()) {
                found = session;
            }
        }
        return found;
    }

    private synchronized MockResponse pairSession() {
        PairingSession session = liveSession();
        if (session == null) {
            startPairing();
            session = liveSession();
        }
        JsonObject json = new JsonObject();
        json.addProperty("id", session.id);
        // The app never reads pin; sending the code here would give it to anyone who asks, so it stays null.
        json.add("pin", null);
        json.addProperty("desktopId", desktopId);
        json.addProperty("desktopName", desktopName);
        json.addProperty("pairUrl", baseUrl() + "/pair");
        json.addProperty("expiresAt", session.expiresAt.toString());
        json.add("secureUrl", null);
        json.add("secureWsUrl", null);
        json.add("certificateSha256", null);
        json.addProperty("transportProtocolVersion", 1);
        return json(200, json);
    }

    private synchronized MockResponse confirm(JsonObject body) {
        String pin = string(body, "pin");
        String sessionId = string(body, "sessionId");
        String requestId = string(body, "requestId");
        PairingSession session = sessionId == null ? null : sessions.get(sessionId);
        if (session == null) {
            return error(401, "pairing_session_unknown");
        }
        if (requestId != null && session.answers.containsKey(requestId) && session.code.equals(pin)) {
            return json(200, session.answers.get(requestId));
        }
        if (!session.live()) {
            return error(401, session.wrongAttempts >= maxPinAttempts ? "too_many_attempts" : "pairing_expired");
        }
        if (!session.code.equals(pin)) {
            session.wrongAttempts++;
            if (session.wrongAttempts >= maxPinAttempts) {
                session.closed = true;
                return error(429, "too_many_attempts");
            }
            return error(401, "pairing_code_invalid");
        }
        String token = newToken();
        String name = string(body, "name");
        String platform = string(body, "platform");
        JsonObject device = device(name == null ? "Android device" : name, platform == null ? "android" : platform);
        devices.put(token, device);
        session.closed = true;
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        answer.add("device", device.deepCopy());
        if (requestId != null) {
            session.answers.put(requestId, answer);
        }
        System.out.println("[desktop stand-in] paired " + device.get("name").getAsString() + " (" + device.get("id").getAsString() + ")");
        return json(200, answer);
    }

    private JsonObject device(String name, String platform) {
        String now = now();
        JsonObject device = new JsonObject();
        device.addProperty("id", "device-" + UUID.randomUUID());
        device.addProperty("name", name);
        device.addProperty("platform", platform);
        device.addProperty("pairedAt", now);
        device.addProperty("lastSeenAt", now);
        return device;
    }

    private String newToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // ---- HTTP ----

    private MockResponse route(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String method = request.getMethod() == null ? "" : request.getMethod();
        String path = url == null ? String.valueOf(request.getPath()) : url.encodedPath();
        String bodyText = request.getBody().readUtf8();
        JsonObject info = new JsonObject();
        info.addProperty("method", method);
        info.addProperty("path", request.getPath());
        String bearer = bearer(request);
        if (bearer != null) {
            info.addProperty("bearer", bearer);
        }
        JsonObject body = null;
        if (!bodyText.isEmpty()) {
            body = parseObject(bodyText);
            if (body != null) {
                info.add("body", body);
            } else {
                info.addProperty("bodyText", bodyText);
            }
        }
        log.in("http", method + " " + path, info);

        List<String> segments = url == null ? List.of() : url.pathSegments();
        String first = segments.isEmpty() ? "" : segments.get(0);
        if (segments.size() == 1 && first.equals("pair")) {
            return method.equals("GET") ? pairSession() : error(405, "method_not_allowed");
        }
        if (segments.size() == 2 && first.equals("pair") && segments.get(1).equals("confirm")) {
            if (!method.equals("POST")) {
                return error(405, "method_not_allowed");
            }
            return body == null ? error(400, "bad_request") : confirm(body);
        }
        if (segments.size() == 2 && first.equals("device") && segments.get(1).equals("status")) {
            String token = bearer != null ? bearer : url.queryParameter("token");
            JsonObject device = token == null ? null : devices.get(token);
            if (device == null) {
                return error(401, "unauthorized");
            }
            device.addProperty("lastSeenAt", now());
            JsonObject answer = new JsonObject();
            answer.add("device", device.deepCopy());
            return json(200, answer);
        }
        if (segments.size() == 2 && first.equals("assets") && method.equals("GET")) {
            if (bearer == null || !devices.containsKey(bearer)) {
                return error(401, "unauthorized");
            }
            byte[] bytes = assets.get(segments.get(1));
            if (bytes == null) {
                return error(404, "asset_not_found");
            }
            return new MockResponse().setResponseCode(200).setHeader("Content-Type", imageType(bytes))
                    .setBody(new Buffer().write(bytes));
        }
        if (segments.size() == 1 && first.equals("ws") && method.equals("GET")) {
            if (bearer == null || !devices.containsKey(bearer)) {
                return error(401, "unauthorized");
            }
            return new MockResponse().withWebSocketUpgrade(new Peer(bearer));
        }
        return error(404, "not_found");
    }

    private static String bearer(RecordedRequest request) {
        String header = request.getHeader("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        String token = header.substring(7).trim();
        return token.isEmpty() ? null : token;
    }

    static MockResponse json(int code, JsonObject body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    static MockResponse error(int code, String error) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        return json(code, body);
    }

    private static String imageType(byte[] bytes) {
        if (bytes.length > 4 && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            return "image/png";
        }
        if (bytes.length > 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }

    // ---- the app's links: the /ws WebSocket and the USB cable ----

    /** One way to the app; the desktop answers what comes in on each the same way. */
    private interface Link {
        /** The log channel of what comes in and goes out on it: ws or usb. */
        String channel();

        /** The device's token: known from the start on /ws, from its hello (or USB pairing) on the cable. */
        String token();

        boolean sendText(String text);

        boolean sendBinary(byte[] frame);

        /** A hello whose token the desktop does not know. */
        void unknownHello(JsonObject hello);
    }

    /** One app connection on /ws, opened with a known token. */
    private final class Peer extends WebSocketListener implements Link {
        final String token;
        volatile WebSocket webSocket;

        Peer(String token) {
            this.token = token;
        }

        @Override
        public String channel() {
            return "ws";
        }

        @Override
        public String token() {
            return token;
        }

        @Override
        public boolean sendText(String text) {
            return webSocket != null && webSocket.send(text);
        }

        @Override
        public boolean sendBinary(byte[] frame) {
            return webSocket != null && webSocket.send(ByteString.of(frame));
        }

        @Override
        public void unknownHello(JsonObject hello) {
            webSocket.close(1008, "unauthorized");
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            this.webSocket = webSocket;
            peers.add(this);
            log.note("ws", "socket opened for " + deviceName(token));
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            onText(this, text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            onMedia("ws-binary", bytes.toByteArray());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            log.note("ws", "app closed the socket: " + code + " " + reason);
            webSocket.close(1000, null);
            peers.remove(this);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            peers.remove(this);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            peers.remove(this);
            log.note("ws", "socket failed: " + t);
        }
    }

    /**
     * The desktop's end of the USB cable (UsbCable opens one per openAccessory): packets each a u32 big-endian
     * length and the payload, either a WDMP media frame or a JSON message. The desktop sends the keepalive that
     * starts the app's detection as soon as the link is up.
     */
    private final class UsbSide implements Link, Runnable {
        final SocketChannel channel;
        final DataInputStream in;
        final DataOutputStream out;
        volatile String token;

        UsbSide(SocketChannel channel) throws IOException {
            // The socket's own streams, since the Channels ones share one lock between a read and a write.
            this.channel = channel;
            this.in = new DataInputStream(new BufferedInputStream(channel.socket().getInputStream()));
            this.out = new DataOutputStream(channel.socket().getOutputStream());
        }

        @Override
        public String channel() {
            return "usb";
        }

        @Override
        public String token() {
            return token;
        }

        @Override
        public boolean sendText(String text) {
            return sendBinary(text.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public synchronized boolean sendBinary(byte[] payload) {
            try {
                out.writeInt(payload.length);
                out.write(payload);
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public void unknownHello(JsonObject hello) {
            synchronized (DesktopStandIn.this) {
                usbHello = hello;
            }
            JsonObject required = new JsonObject();
            required.addProperty("type", "usb.pairing_required");
            sendTo(this, required);
        }

        @Override
        public void run() {
            try {
                while (true) {
                    int length = in.readInt();
                    if (length < 0 || length > MAX_USB_PAYLOAD) {
                        log.note("usb", "a packet length of " + (length & 0xFFFFFFFFL) + " bytes: the stream is out of step");
                        break;
                    }
                    byte[] payload = new byte[length];
                    in.readFully(payload);
                    if (length >= 4 && ByteBuffer.wrap(payload).getInt() == MEDIA_MAGIC) {
                        onMedia("usb", payload);
                    } else {
                        onText(this, new String(payload, StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException e) {
                // The cable was pulled or the app closed its end.
            }
            usbEnded(this);
        }

        void close() {
            try {
                channel.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** UsbCable: the app opened the accessory; this link replaces any older one. */
    void usbOpened(SocketChannel desktopEnd) throws IOException {
        UsbSide link = new UsbSide(desktopEnd);
        UsbSide old;
        synchronized (this) {
            old = usb;
            usb = link;
        }
        if (old != null) {
            old.close();
        }
        log.note("usb", "the app opened the accessory");
        Thread reader = new Thread(link, "desktop-stand-in-usb");
        reader.setDaemon(true);
        reader.start();
        JsonObject keepalive = new JsonObject();
        keepalive.addProperty("type", "transport.keepalive");
        sendTo(link, keepalive);
    }

    /** UsbCable: the cable was pulled. */
    void usbClosed() {
        UsbSide link = usb;
        if (link != null) {
            link.close();
        }
    }

    /** A link's end: a second screen it carried stops, and the device hears of it on its WebSocket. */
    private void usbEnded(UsbSide link) {
        boolean displayLost;
        synchronized (this) {
            if (usb == link) {
                usb = null;
            }
            displayLost = displayLink == link;
            if (displayLost) {
                stopFrames();
            }
        }
        log.note("usb", "link closed");
        if (displayLost && link.token != null) {
            JsonObject status = displayStatus(false);
            status.addProperty("reason", "usb_disconnected");
            for (Peer peer : peers) {
                if (peer.token.equals(link.token)) {
                    sendTo(peer, status);
                }
            }
        }
    }

    /**
     * What the desktop's user does when a phone asks to pair over USB: approves it. The phone gets usb.paired
     * with its new token, then the state. Returns the token.
     */
    public String approveUsbPairing() {
        UsbSide link;
        JsonObject hello;
        synchronized (this) {
            link = usb;
            hello = usbHello;
            usbHello = null;
        }
        if (link == null || hello == null) {
            throw new IllegalStateException("no phone is waiting for USB pairing");
        }
        String name = string(hello, "deviceName");
        String platform = string(hello, "platform");
        String token = newToken();
        devices.put(token, device(name == null ? "Android device" : name, platform == null ? "android" : platform));
        link.token = token;
        JsonObject paired = new JsonObject();
        paired.addProperty("type", "usb.paired");
        paired.addProperty("token", token);
        paired.addProperty("desktopId", desktopId);
        paired.addProperty("desktopName", desktopName);
        sendTo(link, paired);
        sendTo(link, snapshot());
        return token;
    }

    private void onText(Link link, String text) {
        JsonObject message = parseObject(text);
        String type = message == null ? null : string(message, "type");
        if (message == null || type == null) {
            JsonObject info = new JsonObject();
            info.addProperty("text", text);
            log.in(link.channel(), "unparsed", info);
            return;
        }
        log.in(link.channel(), type, message);
        if (type.equals("client.hello")) {
            String helloToken = string(message, "token");
            if (helloToken == null || !devices.containsKey(helloToken)) {
                link.unknownHello(message);
                return;
            }
            if (link instanceof UsbSide) {
                ((UsbSide) link).token = helloToken;
            }
            devices.get(helloToken).addProperty("lastSeenAt", now());
            sendTo(link, snapshot());
        } else if (link.token() == null) {
            // An unpaired cable gets nothing but the pairing answer to its hello.
            return;
        } else if (type.equals("asset.request")) {
            String assetId = string(message, "assetId");
            if (assetId != null) {
                sendTo(link, assetResponse(assetId, assets.get(assetId)));
            }
        } else if (type.equals("camera.audio.request")) {
            // As the desktop: a new audio session (numbered by the requests so far) with the
            // microphone and speaker the phone asked for.
            JsonObject control = new JsonObject();
            control.addProperty("type", "camera.control");
            control.addProperty("action", "audio");
            control.addProperty("sessionId", messages(link.channel(), "camera.audio.request").size());
            control.add("microphone", message.get("microphone"));
            control.add("speaker", message.get("speaker"));
            sendTo(link, control);
        } else if (type.equals("display.control")) {
            displayControl(link, message);
        } else if (type.equals("display.status")) {
            boolean active;
            synchronized (this) {
                active = displayLink == link;
            }
            sendTo(link, displayStatus(active));
        }
    }

    private JsonObject snapshot() {
        JsonObject snapshot = new JsonObject();
        snapshot.addProperty("type", "state.snapshot");
        snapshot.add("state", state());
        return snapshot;
    }

    /** A binary WDMP frame from the app (camera video, microphone audio): header fields in data, payload in bytes. */
    private void onMedia(String channel, byte[] frame) {
        JsonObject info = new JsonObject();
        info.addProperty("length", frame.length);
        if (frame.length < 24) {
            info.addProperty("reason", "shorter than the 24-byte WDMP header");
            log.in(channel, "invalid", info, frame);
            return;
        }
        ByteBuffer b = ByteBuffer.wrap(frame); // big-endian
        int magic = b.getInt();
        int mediaChannel = b.get() & 0xFF;
        int packetType = b.get() & 0xFF;
        int flags = b.getShort() & 0xFFFF;
        long payloadLength = b.getInt() & 0xFFFFFFFFL;
        long sequence = b.getInt() & 0xFFFFFFFFL;
        long timestampUs = b.getLong();
        byte[] magicBytes = {(byte) (magic >>> 24), (byte) (magic >>> 16), (byte) (magic >>> 8), (byte) magic};
        info.addProperty("magic", FastLaneReceiver.magicText(magicBytes));
        info.addProperty("channel", mediaChannel);
        info.addProperty("channelName", mediaChannel < CHANNELS.length ? CHANNELS[mediaChannel] : "unknown");
        info.addProperty("packetType", packetType);
        info.addProperty("packetTypeName", packetType < PACKET_TYPES.length ? PACKET_TYPES[packetType] : "unknown");
        info.addProperty("flags", flags);
        info.addProperty("payloadLength", payloadLength);
        info.addProperty("sequence", sequence);
        info.addProperty("timestampUs", timestampUs);
        byte[] payload = java.util.Arrays.copyOfRange(frame, 24, frame.length);
        boolean valid = magic == MEDIA_MAGIC && payloadLength == payload.length;
        if (!valid) {
            info.addProperty("reason", magic != MEDIA_MAGIC ? "magic is not WDMP" : "payloadLength differs from the payload");
        }
        log.in(channel, valid ? "media" : "invalid", info, payload);
    }

    // ---- the second screen: display.control over the cable ----

    private void displayControl(Link link, JsonObject request) {
        String action = string(request, "action");
        if ("start".equals(action)) {
            int width = request.has("width") ? request.get("width").getAsInt() : 1920;
            int height = request.has("height") ? request.get("height").getAsInt() : 1080;
            int framerate = request.has("framerate") ? Math.max(1, request.get("framerate").getAsInt()) : 30;
            synchronized (this) {
                stopFrames();
                displayLink = link;
                frameSequence = 0;
                keyframeNext = true;
                frames = Executors.newSingleThreadScheduledExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "desktop-stand-in-display");
                    thread.setDaemon(true);
                    return thread;
                });
            }
            JsonObject status = displayStatus(true);
            status.addProperty("width", width);
            status.addProperty("height", height);
            status.addProperty("framerate", framerate);
            sendTo(link, status);
            // The pointer starts in the middle of the display, shown.
            link.sendBinary(mediaFrame(5, 0, 0, 0, ByteBuffer.allocate(5).putShort((short) 32768).putShort((short) 32768).put((byte) 1).array()));
            synchronized (this) {
                frames.scheduleAtFixedRate(() -> sendFrame(link, width, height), 0, 1000 / framerate, TimeUnit.MILLISECONDS);
            }
        } else if ("stop".equals(action)) {
            boolean wasActive;
            synchronized (this) {
                wasActive = displayLink == link;
                if (wasActive) {
                    stopFrames();
                }
            }
            sendTo(link, displayStatus(false));
        } else if ("refresh".equals(action)) {
            keyframeNext = true;
        }
    }

    /**
     * One video frame of the display: an Annex-B access unit, an IDR slice (NAL type 5) for a keyframe and a
     * non-IDR one (type 1) after it. There is no screen or encoder here, so the slice carries the size asked
     * for and the frame number rather than a picture.
     */
    private void sendFrame(Link link, int width, int height) {
        int sequence;
        boolean keyframe;
        synchronized (this) {
            if (displayLink != link) {
                return;
            }
            sequence = frameSequence++;
            keyframe = keyframeNext;
            keyframeNext = false;
        }
        byte[] unit = ByteBuffer.allocate(13).putInt(1).put((byte) (keyframe ? 0x65 : 0x41))
                .putShort((short) width).putShort((short) height).putInt(sequence).array();
        link.sendBinary(mediaFrame(3, keyframe ? 1 : 0, keyframe ? 1 : 0, sequence, unit));
        if (keyframe) {
            JsonObject info = new JsonObject();
            info.addProperty("sequence", sequence);
            info.addProperty("width", width);
            info.addProperty("height", height);
            log.out(link.channel(), "keyframe", info);
        }
    }

    private void stopFrames() {
        if (frames != null) {
            // No interrupt: a write to the cable's channel that is interrupted closes the channel.
            frames.shutdown();
            frames = null;
        }
        displayLink = null;
    }

    private static JsonObject displayStatus(boolean active) {
        JsonObject status = new JsonObject();
        status.addProperty("type", "display.status");
        status.addProperty("active", active);
        return status;
    }

    /** A WDMP frame: the 24-byte big-endian header, then the payload. */
    public static byte[] mediaFrame(int channel, int packetType, int flags, int sequence, byte[] payload) {
        return ByteBuffer.allocate(24 + payload.length).putInt(MEDIA_MAGIC).put((byte) channel).put((byte) packetType)
                .putShort((short) flags).putInt(payload.length).putInt(sequence)
                .putLong(System.currentTimeMillis() * 1000L).put(payload).array();
    }

    private String deviceName(String token) {
        JsonObject device = devices.get(token);
        return device == null ? "a revoked device" : device.get("name").getAsString();
    }

    private boolean sendTo(Link link, JsonObject message) {
        boolean sent = link.sendText(message.toString());
        JsonObject logged = message.deepCopy();
        if (!sent) {
            logged.addProperty("_notSent", true);
        }
        log.out(link.channel(), string(message, "type"), logged);
        return sent;
    }

    /** The app's links that the desktop sends on: a device on the cable is sent to there, not on its WebSocket. */
    private List<Link> links() {
        UsbSide cable = usb;
        String cableToken = cable == null ? null : cable.token;
        List<Link> links = new ArrayList<>();
        if (cableToken != null) {
            links.add(cable);
        }
        for (Peer peer : peers) {
            if (!peer.token.equals(cableToken)) {
                links.add(peer);
            }
        }
        return links;
    }

    /**
     * Sends a binary media frame (a whole "WDMP" frame: header and payload) on every link, as the desktop does
     * for second-screen video, cursor and speaker audio; returns how many took it.
     */
    public int sendMedia(byte[] frame) {
        int count = 0;
        for (Link link : links()) {
            if (link.sendBinary(frame)) {
                count++;
            }
        }
        log.note("media", "sent a " + frame.length + "-byte media frame to " + count + " link(s)");
        return count;
    }

    /** Sends message on every link; returns how many took it. */
    public int send(JsonObject message) {
        int count = 0;
        List<Link> links = links();
        for (Link link : links) {
            if (sendTo(link, message)) {
                count++;
            }
        }
        if (links.isEmpty()) {
            log.note("ws", "no socket open, not sent: " + message);
        }
        return count;
    }

    /** state.patch: each key given replaces the whole old value, here and in the app. */
    public int sendStatePatch(JsonObject subset) {
        synchronized (this) {
            for (Map.Entry<String, JsonElement> entry : subset.entrySet()) {
                state.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        JsonObject message = new JsonObject();
        message.addProperty("type", "state.patch");
        message.add("state", subset.deepCopy());
        return send(message);
    }

    public int sendClipboard(String id, String text) {
        JsonObject message = new JsonObject();
        message.addProperty("type", "clipboard.update");
        message.addProperty("id", id);
        message.addProperty("text", text);
        return send(message);
    }

    /** asset.response with the registered bytes (no data when none are registered). */
    public int sendAssetResponse(String assetId) {
        return send(assetResponse(assetId, assets.get(assetId)));
    }

    public int sendAssetResponse(String assetId, byte[] data) {
        return send(assetResponse(assetId, data));
    }

    private static JsonObject assetResponse(String assetId, byte[] data) {
        JsonObject message = new JsonObject();
        message.addProperty("type", "asset.response");
        message.addProperty("assetId", assetId);
        if (data != null) {
            message.addProperty("data", Base64.getEncoder().encodeToString(data));
        }
        return message;
    }

    /** Makes a new fast-lane session on the UDP input port and announces it with transport.ready. */
    public FastLaneReceiver.Keys sendTransportReady() {
        FastLaneReceiver.Keys keys = input.newSession();
        JsonObject message = new JsonObject();
        message.addProperty("type", "transport.ready");
        message.add("fastLane", keys.toJson());
        send(message);
        return keys;
    }

    /** gamepad.status; targetToken null addresses every app. */
    public int sendGamepadStatus(String targetToken, boolean available, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("type", "gamepad.status");
        if (targetToken != null) {
            json.addProperty("targetToken", targetToken);
        }
        json.addProperty("available", available);
        if (message != null) {
            json.addProperty("message", message);
        }
        return send(json);
    }

    /** camera.control with action (start, stop, switch, audio, audioError) and any further fields. */
    public int sendCameraControl(String action, JsonObject fields) {
        JsonObject json = fields == null ? new JsonObject() : fields.deepCopy();
        json.addProperty("type", "camera.control");
        json.addProperty("action", action);
        return send(json);
    }

    public int sendDisplayStatus(boolean active, String error, String reason, String message) {
        JsonObject json = displayStatus(active);
        if (error != null) {
            json.addProperty("error", error);
        }
        if (reason != null) {
            json.addProperty("reason", reason);
        }
        if (message != null) {
            json.addProperty("message", message);
        }
        return send(json);
    }

    /** device.revoked to every open socket; their tokens are forgotten, so status and /ws answer 401 after. */
    public int sendDeviceRevoked() {
        JsonObject json = new JsonObject();
        json.addProperty("type", "device.revoked");
        int count = 0;
        for (Peer peer : peers) {
            if (sendTo(peer, json)) {
                count++;
            }
            devices.remove(peer.token);
        }
        return count;
    }

    // ---- state files ----

    /** The sample state: the classpath resource sample-state.json, else stubs/sample-state.json. */
    public static JsonObject loadSampleState() throws IOException {
        InputStream stream = DesktopStandIn.class.getResourceAsStream("/" + SAMPLE_STATE);
        if (stream != null) {
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return readState(reader);
            }
        }
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs", SAMPLE_STATE), StandardCharsets.UTF_8)) {
            return readState(reader);
        }
    }

    /** A state file is the ControlPadState JSON; keys starting with "_" are comments and are dropped. */
    public static JsonObject readState(Reader reader) {
        JsonObject state = JsonParser.parseReader(reader).getAsJsonObject();
        for (String key : new ArrayList<>(state.keySet())) {
            if (key.startsWith("_")) {
                state.remove(key);
            }
        }
        return state;
    }

    // ---- small helpers ----

    static JsonObject parseObject(String text) {
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || !element.isJsonPrimitive() ? null : element.getAsString();
    }

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }
}
