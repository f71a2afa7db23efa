// Stand-in for the SDK's back-end push server, which can't be had here: a small in-memory
// replacement on com.sun.net.httpserver. It answers the requests that the SDK sends, with the
// apps, messages and campaigns of data/push-data.json and the placeholder images of data/images.
package com.belnovex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

public class PushServer {
    static final String OK = "0000";

    /** A request the server refuses, with the code and message of its reply. */
    static class Refused extends Exception {
        final String code;

        Refused(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    static class App {
        final JSONObject config;
        final PrivateKey privateKey;
        final Map<String, Device> devices = new LinkedHashMap<>();
        final Set<String> opened = new HashSet<>();
        int campaignReads;
        int campaignClicks;

        App(JSONObject config) throws Exception {
            this.config = config;
            byte[] key = Base64.getDecoder().decode(config.getString("private_key"));
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
        }
    }

    static class Device {
        final String ti;
        JSONObject record = new JSONObject();
        final Set<String> tags = new TreeSet<>();
        String identity;
        boolean pushEnable = true;
        boolean advertiseEnable = true;
        boolean alive = true;
        /** Messages handed to this device alone, such as a unique identity's notice. */
        final List<JSONObject> received = new ArrayList<>();

        Device(String ti) {
            this.ti = ti;
        }
    }

    private final HttpServer http;
    private final Path dataDir;
    private final Map<String, App> apps = new LinkedHashMap<>();
    private int nextDevice = 1;
    private int nextMessage = 1;

    public PushServer(Path dataDir) throws Exception {
        this.dataDir = dataDir;
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataDir.resolve("push-data.json")), StandardCharsets.UTF_8));
        JSONArray list = data.getJSONArray("apps");
        for (int i = 0; i < list.length(); i++) {
            App app = new App(list.getJSONObject(i));
            apps.put(app.config.getString("app_key"), app);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newSingleThreadExecutor());
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    /** The secret that the app's console issues with its key: the public half of its key pair. */
    public String secretOf(String appKey) {
        return apps.get(appKey).config.optString("public_key");
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/images/")) {
            Path image = dataDir.resolve("images").resolve(path.substring("/images/".length()).replace("/", ""));
            if (Files.isRegularFile(image)) {
                reply(exchange, 200, "image/png", Files.readAllBytes(image));
            } else {
                reply(exchange, 404, "text/plain", new byte[0]);
            }
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer.put("data", dispatch(path, request));
            answer.put("code", OK);
            answer.put("message", "success");
        } catch (Refused refused) {
            answer.put("code", refused.code);
            answer.put("message", refused.getMessage());
        } catch (JSONException e) {
            answer.put("code", "2000");
            answer.put("message", "bad request: " + e.getMessage());
        }
        reply(exchange, 200, "application/json; charset=utf-8", new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject dispatch(String path, JSONObject request) throws Refused, JSONException {
        App app = apps.get(request.optString("app_key"));
        if (app == null) {
            throw new Refused("2001", "unknown app key");
        }
        String ti = signedDeviceId(app, request.optString("signature"));
        if (path.equals("/device")) {
            return register(app, ti, request);
        }
        if (path.equals("/tag/all")) {
            Set<String> tags = new TreeSet<>();
            for (Device device : app.devices.values()) {
                tags.addAll(device.tags);
            }
            return new JSONObject().put("tags", new JSONArray(tags));
        }
        if (path.equals("/app/report")) {
            return report(app);
        }
        Device device = app.devices.get(ti);
        if (device == null) {
            throw new Refused("2003", "device is not registered");
        }
        switch (path) {
            case "/device/info":
                return info(device);
            case "/tag/device":
                return new JSONObject().put("tags", new JSONArray(device.tags));
            case "/tag/add":
                device.tags.add(request.getString("tag"));
                return null;
            case "/tag/remove":
                if (!device.tags.remove(request.getString("tag"))) {
                    throw new Refused("2004", "tag not set on this device");
                }
                return null;
            case "/tag/remove_all":
                device.tags.clear();
                return null;
            case "/identity/set":
                device.identity = request.getString("identity");
                return null;
            case "/identity/remove":
                device.identity = null;
                return null;
            case "/identity/unique":
                unique(app, device, request);
                return null;
            case "/push/enable":
                device.pushEnable = request.getBoolean("enable");
                return null;
            case "/push/advertise":
                device.advertiseEnable = request.getBoolean("enable");
                return null;
            case "/push/alive":
                device.alive = request.getBoolean("alive");
                return null;
            case "/push/list":
                return page(messagesOf(app, device), request);
            case "/push/content":
                return content(app, device, request);
            case "/push/open":
                return open(app, device, request);
            case "/campaign":
                return new JSONObject().put("list", campaigns(app));
            case "/campaign/read":
                campaign(app, request);
                app.campaignReads++;
                return null;
            case "/campaign/click":
                campaign(app, request);
                app.campaignClicks++;
                return null;
            default:
                throw new Refused("2000", "unknown request " + path);
        }
    }

    /**
     * The signature is "device id|UTC yyyyMMddHHmm" encrypted with the app's public key; only the
     * app's private key opens it, and it holds for ten minutes.
     */
    private static String signedDeviceId(App app, String signature) throws Refused {
        String text;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, app.privateKey);
            text = new String(cipher.doFinal(Base64.getDecoder().decode(signature)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Refused("2002", "invalid signature");
        }
        int bar = text.lastIndexOf('|');
        if (bar < 0) {
            throw new Refused("2002", "invalid signature");
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            long signedAt = format.parse(text.substring(bar + 1)).getTime();
            if (Math.abs(System.currentTimeMillis() - signedAt) > 10 * 60 * 1000) {
                throw new Refused("2002", "signature expired");
            }
        } catch (java.text.ParseException e) {
            throw new Refused("2002", "invalid signature");
        }
        return text.substring(0, bar);
    }

    /** The signed device id names a known device again; else the same hashed device id does. */
    private JSONObject register(App app, String ti, JSONObject request) throws Refused, JSONException {
        String token = request.optString("token");
        String deviceId = request.optString("device_id");
        if (token.isEmpty() || deviceId.isEmpty()) {
            throw new Refused("2005", "token and device id are required");
        }
        Device device = app.devices.get(ti);
        for (Device other : app.devices.values()) {
            if (device == null && deviceId.equals(other.record.optString("device_id"))) {
                device = other;
            }
        }
        if (device == null) {
            device = new Device(String.valueOf(nextDevice++));
            app.devices.put(device.ti, device);
        }
        device.record = new JSONObject(request.toString());
        device.record.remove("signature");
        device.record.remove("push_key");
        return new JSONObject().put("ti", device.ti);
    }

    private static JSONObject info(Device device) throws JSONException {
        JSONObject info = new JSONObject(device.record.toString());
        info.put("ti", device.ti).put("tags", new JSONArray(device.tags)).put("identity", device.identity == null ? "" : device.identity);
        return info.put("push_enable", device.pushEnable).put("advertise_enable", device.advertiseEnable).put("alive", device.alive);
    }

    /** Other devices of the app lose the identity; with receive_message they get the message. */
    private void unique(App app, Device device, JSONObject request) throws JSONException {
        String identity = request.getString("identity");
        for (Device other : app.devices.values()) {
            if (other != device && identity.equals(other.identity)) {
                other.identity = null;
                if (request.optBoolean("receive_message")) {
                    other.received.add(new JSONObject().put("idx", "u" + nextMessage++).put("tag", "unique_identity")
                            .put("mode", "push").put("title", identity).put("msg", request.optString("message")));
                }
            }
        }
        device.identity = identity;
    }

    /**
     * The data file's messages that reach this device (to all, to one of its tags, to its
     * identity), while its push is on, advertising ones only with advertising push on.
     */
    private static List<JSONObject> messagesOf(App app, Device device) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray messages = app.config.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            String target = message.optString("target");
            boolean reaches = target.equals("all")
                    || target.startsWith("tag:") && device.tags.contains(target.substring(4))
                    || target.startsWith("identity:") && target.substring(9).equals(device.identity);
            if (reaches && device.pushEnable && (device.advertiseEnable || !message.optString("mode").equals("ad"))) {
                list.add(message);
            }
        }
        list.addAll(device.received);
        return list;
    }

    /** Page numbers start at 1; without page the whole list comes back. */
    private static JSONObject page(List<JSONObject> messages, JSONObject request) throws Refused, JSONException {
        int page = request.optInt("page", 1);
        int count = request.optInt("list_cnt", Math.max(messages.size(), 1));
        if (page < 1 || count < 1) {
            throw new Refused("2006", "page and list count start at 1");
        }
        int from = (page - 1) * count;
        if (page > 1 && from >= messages.size()) {
            throw new Refused("2004", "no messages on page " + page);
        }
        JSONArray list = new JSONArray();
        for (int i = from; i < Math.min(from + count, messages.size()); i++) {
            list.put(messages.get(i));
        }
        return new JSONObject().put("list", list).put("page", page).put("total", messages.size());
    }

    private static JSONObject content(App app, Device device, JSONObject request) throws Refused {
        for (JSONObject message : messagesOf(app, device)) {
            if (message.optString("tag").equals(request.optString("tag")) && message.optString("mode").equals(request.optString("mode"))) {
                return message;
            }
        }
        throw new Refused("2004", "no message with that tag and mode");
    }

    /** The payload is the notification's extras, where the message's idx is "data.idx". */
    private static JSONObject open(App app, Device device, JSONObject request) throws Refused {
        JSONObject payload = request.optJSONObject("payload");
        String idx = payload == null ? "" : payload.optString("data.idx");
        for (JSONObject message : messagesOf(app, device)) {
            if (message.optString("idx").equals(idx)) {
                app.opened.add(device.ti + "/" + idx);
                return null;
            }
        }
        throw new Refused("2004", "no such message for this device");
    }

    private JSONArray campaigns(App app) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray campaigns = app.config.optJSONArray("campaigns");
        for (int i = 0; campaigns != null && i < campaigns.length(); i++) {
            JSONObject campaign = new JSONObject(campaigns.getJSONObject(i).toString());
            campaign.put("m_img_link", url() + campaign.optString("m_img_link"));
            list.put(campaign);
        }
        return list;
    }

    private static void campaign(App app, JSONObject request) throws Refused {
        JSONArray campaigns = app.config.optJSONArray("campaigns");
        for (int i = 0; campaigns != null && i < campaigns.length(); i++) {
            JSONObject campaign = campaigns.optJSONObject(i);
            if (campaign.optString("c_idx").equals(request.optString("c_idx")) && campaign.optString("m_idx").equals(request.optString("m_idx"))) {
                return;
            }
        }
        throw new Refused("2004", "no such campaign");
    }

    /** The app's figures, computed from its devices, their messages, opens and campaign events. */
    private static JSONObject report(App app) throws JSONException {
        int pushOn = 0, advertiseOn = 0, alive = 0, sent = 0;
        Set<String> tags = new TreeSet<>();
        for (Device device : app.devices.values()) {
            pushOn += device.pushEnable ? 1 : 0;
            advertiseOn += device.advertiseEnable ? 1 : 0;
            alive += device.alive ? 1 : 0;
            sent += messagesOf(app, device).size();
            tags.addAll(device.tags);
        }
        return new JSONObject().put("devices", app.devices.size()).put("push_enabled", pushOn).put("advertise_enabled", advertiseOn)
                .put("alive", alive).put("tags", tags.size()).put("sent", sent).put("opened", app.opened.size())
                .put("campaign_read", app.campaignReads).put("campaign_click", app.campaignClicks);
    }
}
