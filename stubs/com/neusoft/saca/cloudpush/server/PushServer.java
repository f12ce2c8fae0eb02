/*
 * Stand-in for the cloud push server, on loopback only, for the tests and the start.
 * HTTP under /CloudPushANC/: register (assigns a device token, a verification code and the
 * access node URL), password (the app's decryption keys, "key1:key2" and "salt1:salt2"),
 * unregister and offline (the acks of offline messages); files under /files/.
 * The access node is a WebSocket at /CloudPushANC/websocket: a message frame is the message JSON
 * with msgId first, acked by the client with "msgid:<id>"; "{ok:1}" is the heartbeat, answered
 * with a ping. Messages pushed while a device is offline are sent when it connects, followed by
 * a {"messageIds":[...]} notice. A message is encrypted with one of the app's keys when asked,
 * as EncryptUtil.decryptData expects.
 */
package com.neusoft.saca.cloudpush.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PushServer {

    private static final Gson GSON = new Gson();
    private static final String BASE = "/CloudPushANC/";

    private final HttpServer http;
    private final AccessNode ws;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, String[]> keys = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<Long, String> frames = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);
    private final SecureRandom random = new SecureRandom();

    /** Message ids acked over the WebSocket, in order. */
    public final List<Long> acks = new CopyOnWriteArrayList<>();
    /** Message ids acked to the offline URL. */
    public final List<Long> offlineAcks = new CopyOnWriteArrayList<>();
    /** Pings received, each a client's answer to a heartbeat. */
    public final AtomicInteger pings = new AtomicInteger();
    /** WebSocket connections opened. */
    public final AtomicInteger connections = new AtomicInteger();

    private static class Device {
        final String appKey;
        final String token;
        final String verifyCode;
        volatile WebSocket socket;
        final List<Long> offline = new CopyOnWriteArrayList<>();

        Device(String appKey, String token, String verifyCode) {
            this.appKey = appKey;
            this.token = token;
            this.verifyCode = verifyCode;
        }
    }

    public PushServer() throws IOException, InterruptedException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext(BASE, this::api);
        http.createContext("/files/", this::file);
        http.start();
        ws = new AccessNode();
        ws.setReuseAddr(true);
        ws.start();
        ws.started.await(10, TimeUnit.SECONDS);
        timer.scheduleAtFixedRate(this::heartbeat, 30, 30, TimeUnit.SECONDS);
    }

    /** The registration URL that the SDK is given. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + BASE;
    }

    /** Sets an app's decryption keys, "key1:key2" and "salt1:salt2". */
    public void setKeys(String appKey, String pwd, String salt) {
        keys.put(appKey, new String[]{pwd, salt});
    }

    /** Serves a file under /files/ and returns its URL. */
    public String putFile(String name, byte[] data) {
        files.put(name, data);
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/files/" + name;
    }

    /** The device tokens registered for an app. */
    public List<String> devices(String appKey) {
        List<String> list = new ArrayList<>();
        for (Device d : devices.values()) {
            if (d.appKey.equals(appKey)) {
                list.add(d.token);
            }
        }
        return list;
    }

    public boolean isOnline(String deviceToken) {
        Device d = devices.get(deviceToken);
        return d != null && d.socket != null && d.socket.isOpen();
    }

    /**
     * Pushes a message to a device: sent now when it is connected, else kept as offline.
     * key is the index of the app's key to encrypt with, or -1 for plain text.
     */
    public long push(String deviceToken, String type, String title, String content, String extras, int key)
            throws GeneralSecurityException {
        Device d = device(deviceToken);
        long id = nextId.getAndIncrement();
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("msgId", id);
        msg.put("appKey", d.appKey);
        msg.put("type", type);
        if (key >= 0) {
            String[] k = keys.get(d.appKey);
            String pwd = k[0].split(":")[key];
            String salt = k[1].split(":")[key];
            title = encrypt(title, pwd, salt);
            content = encrypt(content, pwd, salt);
            extras = encrypt(extras, pwd, salt);
            msg.put("encrypt", 1);
        }
        msg.put("title", title);
        msg.put("content", content);
        msg.put("extras", extras);
        frames.put(id, GSON.toJson(msg));
        if (!send(d, id)) {
            d.offline.add(id);
        }
        return id;
    }

    /** Sends a message again, as a server does when it is not sure of the ack. */
    public boolean resend(String deviceToken, long msgId) {
        return send(device(deviceToken), msgId);
    }

    private boolean send(Device d, long id) {
        WebSocket socket = d.socket;
        if (socket == null || !socket.isOpen()) {
            return false;
        }
        socket.send(frames.get(id));
        return true;
    }

    /** Sends the heartbeat to every connected device. */
    public void heartbeat() {
        for (WebSocket socket : ws.getConnections()) {
            socket.send("{ok:1}");
        }
    }

    /** Drops a device's connection as a network failure would. */
    public void drop(String deviceToken) {
        WebSocket socket = device(deviceToken).socket;
        if (socket != null) {
            socket.closeConnection(1006, "dropped");
        }
    }

    public void stop() throws InterruptedException {
        timer.shutdownNow();
        http.stop(0);
        ws.stop(1000);
    }

    private Device device(String deviceToken) {
        Device d = devices.get(deviceToken);
        if (d == null) {
            throw new IllegalArgumentException("unknown device " + deviceToken);
        }
        return d;
    }

    static String encrypt(String text, String pwd, String salt) throws GeneralSecurityException {
        if (text == null) {
            return null;
        }
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(pwd.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 1000, 128))
                .getEncoded();
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    private void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(BASE.length());
        JsonObject req;
        try {
            req = GSON.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        } catch (RuntimeException e) {
            req = null;
        }
        if (req == null || !"POST".equals(ex.getRequestMethod())) {
            reply(ex, 400, "{\"error\":\"bad request\"}");
            return;
        }
        Map<String, Object> ack = new LinkedHashMap<>();
        String appKey = string(req, "appKey");
        Device d = devices.get(String.valueOf(string(req, "deviceToken")));
        switch (path) {
            case "register":
                if (appKey == null || appKey.isEmpty()) {
                    reply(ex, 400, "{\"error\":\"no appKey\"}");
                    return;
                }
                Device device = new Device(appKey, "DT" + UUID.randomUUID().toString().replace("-", ""),
                        Long.toHexString(random.nextLong()));
                devices.put(device.token, device);
                ack.put("appKey", appKey);
                ack.put("deviceToken", device.token);
                ack.put("verificationCode", device.verifyCode);
                ack.put("accessNodeURL", "http://127.0.0.1:" + ws.getPort() + BASE + "reg");
                break;
            case "password":
                String[] k = appKey == null ? null : keys.get(appKey);
                if (d == null || k == null) {
                    reply(ex, 404, "{\"error\":\"no keys\"}");
                    return;
                }
                ack.put("appKey", appKey);
                ack.put("pwd", k[0]);
                ack.put("salt", k[1]);
                break;
            case "unregister":
                if (d == null) {
                    reply(ex, 404, "{\"error\":\"unknown device\"}");
                    return;
                }
                devices.remove(d.token);
                if (d.socket != null) {
                    d.socket.close(1000, "unregistered");
                }
                ack.put("appKey", d.appKey);
                ack.put("deviceToken", d.token);
                break;
            case "offline":
                if (d == null || !req.has("messageIds")) {
                    reply(ex, 404, "{\"error\":\"unknown device\"}");
                    return;
                }
                for (com.google.gson.JsonElement id : req.getAsJsonArray("messageIds")) {
                    d.offline.remove(id.getAsLong());
                    offlineAcks.add(id.getAsLong());
                }
                ack.put("ok", 1);
                break;
            default:
                reply(ex, 404, "{\"error\":\"not found\"}");
                return;
        }
        reply(ex, 200, GSON.toJson(ack));
    }

    private static String string(JsonObject obj, String name) {
        return obj.has(name) && !obj.get(name).isJsonNull() ? obj.get(name).getAsString() : null;
    }

    private void file(HttpExchange ex) throws IOException {
        byte[] data = files.get(ex.getRequestURI().getPath().substring("/files/".length()));
        if (data == null) {
            reply(ex, 404, "");
            return;
        }
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private class AccessNode extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        AccessNode() {
            super(new InetSocketAddress("127.0.0.1", 0));
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            URI uri = URI.create(handshake.getResourceDescriptor());
            Map<String, String> query = new LinkedHashMap<>();
            if (uri.getRawQuery() != null) {
                for (String pair : uri.getRawQuery().split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            Device d = devices.get(String.valueOf(query.get("deviceToken")));
            String code = query.get("verifyCode");
            if (!uri.getPath().equals(BASE + "websocket") || d == null || (code != null && !code.equals(d.verifyCode))) {
                conn.close(4003, "unknown device");
                return;
            }
            d.socket = conn;
            connections.incrementAndGet();
            if (!d.offline.isEmpty()) {
                List<Long> ids = new ArrayList<>(d.offline);
                for (long id : ids) {
                    send(d, id);
                }
                conn.send("{\"messageIds\":" + GSON.toJson(ids) + "}");
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            if (message.startsWith("msgid:")) {
                try {
                    acks.add(Long.parseLong(message.substring("msgid:".length())));
                } catch (NumberFormatException e) {
                    // not a message id: ignored
                }
            }
        }

        @Override
        public void onWebsocketPing(WebSocket conn, Framedata f) {
            pings.incrementAndGet();
            super.onWebsocketPing(conn, f);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }
    }
}
