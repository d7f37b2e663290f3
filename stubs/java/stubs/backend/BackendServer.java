// Stand-in for the app's backend (ServerApi's https://api.service.example/ and the log host): a small
// HTTP server on 127.0.0.1 answering the endpoints the app calls from the data in backend.json beside
// this file. Point the app at it with the pref "v2mate_debug_server_key" = baseUrl().
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {
    public static final File DEFAULT_DATA = new File("stubs/java/stubs/backend/backend.json");
    /** The fields ServerApi signs (HMAC-SHA256 keyed by mid); the rest of a form is sent unsigned. */
    private static final String[] SIGNED = {"appver", "channel", "device", "format", "mid",
            "sign_method", "sign_version", "signnonce", "timestamp", "version"};

    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final List<String> uploadedLogs = new CopyOnWriteArrayList<>();

    private BackendServer(File dataFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        data = JsonParser.parseString(text.replace("${base}", baseUrl())).getAsJsonObject();
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendServer start() throws IOException {
        return new BackendServer(DEFAULT_DATA);
    }

    public static BackendServer start(File dataFile) throws IOException {
        return new BackendServer(dataFile);
    }

    /** Base URL ending in "/", as ServerApi appends paths to it. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The "content" field of every log upload received, in order. */
    public List<String> uploadedLogs() {
        return Collections.unmodifiableList(uploadedLogs);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            Map<String, String> form = parseForm(readBody(ex.getRequestBody()));
            if (path.startsWith("files/")) {
                JsonElement file = data.getAsJsonObject("files").get(path.substring(6));
                if (file == null) {
                    send(ex, 404, "not found");
                } else {
                    send(ex, 200, file.getAsString());
                }
                return;
            }
            if (path.equals("qs/plog.php")) {
                String content = form.get("content");
                if (content == null || content.isEmpty()) {
                    send(ex, 200, reply(1, "no content", null));
                    return;
                }
                uploadedLogs.add(content);
                send(ex, 200, reply(0, "ok", null));
                return;
            }
            if (!signatureValid(form)) {
                send(ex, 200, reply(401, "bad sign", null));
                return;
            }
            send(ex, 200, answer(path, form));
        } catch (RuntimeException e) {
            send(ex, 500, reply(500, String.valueOf(e), null));
        }
    }

    private String answer(String path, Map<String, String> form) {
        switch (path) {
            case "cms/app/region": {
                JsonObject d = new JsonObject();
                d.add("region", data.get("region"));
                return reply(0, "ok", d);
            }
            case "cms/app/upgrade":
                return reply(0, "ok", upgrade(form.get("appver")));
            case "vpn/info/get":
                return reply(0, "ok", data.get("vpn"));
            case "cms/key/mget":
                return reply(0, "ok", keys(form.get("key_list")));
            case "v1/hotkey/listtype": {
                JsonObject d = new JsonObject();
                JsonArray list = new JsonArray();
                JsonArray titles = data.getAsJsonObject("hotkeys").getAsJsonArray(value(form, "type"));
                if (titles != null) {
                    for (JsonElement t : titles) {
                        JsonObject item = new JsonObject();
                        item.add("title", t);
                        list.add(item);
                    }
                }
                d.add("list", list);
                return reply(0, "ok", d);
            }
            case "v1/s/ob/sug":
                return reply(0, "ok", suggest(value(form, "wd")));
            case "user/auth/reg": {
                String email = value(form, "email");
                if (!email.contains("@")) {
                    return reply(1, "invalid email", null);
                }
                users.put(email.toLowerCase(Locale.ROOT), value(form, "password"));
                JsonObject d = new JsonObject();
                d.addProperty("email", email);
                return reply(0, "ok", d);
            }
            case "user/auth/findpwd": {
                String email = value(form, "email").toLowerCase(Locale.ROOT);
                if (!users.containsKey(email)) {
                    return reply(2, "email not registered", null);
                }
                JsonObject d = new JsonObject();
                d.addProperty("email", email);
                return reply(0, "mail sent", d);
            }
            case "v1/music/list":
                return musicList(value(form, "id"), value(form, "next_page_token"), value(form, "size"));
            case "v1/music/listInfo": {
                JsonObject list = data.getAsJsonObject("music").getAsJsonObject(value(form, "id"));
                return list == null ? reply(404, "no such list", null) : reply(0, "ok", list.get("info"));
            }
            default:
                return reply(404, "unknown path " + path, null);
        }
    }

    /** The key values asked for; ad-config items naming a file get its URL and md5. */
    private JsonObject keys(String keyList) {
        JsonObject out = new JsonObject();
        JsonObject all = data.getAsJsonObject("keys");
        if (keyList == null) {
            return out;
        }
        for (String key : keyList.split(",")) {
            JsonElement value = all.get(key.trim());
            if (value == null) {
                continue;
            }
            value = value.deepCopy();
            if (value.isJsonObject() && value.getAsJsonObject().has("list")) {
                for (JsonElement item : value.getAsJsonObject().getAsJsonArray("list")) {
                    if (item.isJsonObject() && item.getAsJsonObject().has("file")) {
                        JsonObject o = item.getAsJsonObject();
                        String file = o.remove("file").getAsString();
                        o.addProperty("url", baseUrl() + "files/" + file);
                        o.addProperty("md5", md5(data.getAsJsonObject("files").get(file).getAsString()));
                    }
                }
            }
            out.add(key.trim(), value);
        }
        return out;
    }

    /** Notice for callers up to notice_lte_version, forced update up to force_lte_version. */
    private JsonObject upgrade(String appver) {
        JsonObject detail = data.getAsJsonObject("upgrade").deepCopy();
        String v = appver == null ? "" : appver;
        detail.addProperty("isnotice", compareVersions(v, detail.get("notice_lte_version").getAsString()) <= 0 ? 1 : 0);
        detail.addProperty("isforce", compareVersions(v, detail.get("force_lte_version").getAsString()) <= 0 ? 1 : 0);
        JsonObject d = new JsonObject();
        d.add("android", detail);
        return d;
    }

    /** Suggestion groups whose keyword starts with the typed words (case-insensitive). */
    private JsonObject suggest(String wd) {
        JsonArray list = new JsonArray();
        String q = wd.trim().toLowerCase(Locale.ROOT);
        for (JsonElement e : data.getAsJsonArray("suggest")) {
            JsonObject group = e.getAsJsonObject();
            if (!q.isEmpty() && group.get("keyword").getAsString().toLowerCase(Locale.ROOT).startsWith(q)) {
                JsonObject item = new JsonObject();
                item.add("type", group.get("type"));
                item.add("res", group.get("res"));
                list.add(item);
            }
        }
        JsonObject d = new JsonObject();
        d.add("list", list);
        return d;
    }

    private String musicList(String id, String token, String size) {
        JsonObject music = data.getAsJsonObject("music").getAsJsonObject(id);
        if (music == null) {
            return reply(404, "no such list", null);
        }
        JsonArray tracks = music.getAsJsonArray("tracks");
        int from = token.isEmpty() ? 0 : Integer.parseInt(token);
        int count = size.isEmpty() ? 20 : Integer.parseInt(size);
        int to = Math.min(tracks.size(), from + count);
        JsonArray page = new JsonArray();
        for (int i = from; i < to; i++) {
            page.add(tracks.get(i));
        }
        JsonObject d = new JsonObject();
        d.add("list", page);
        d.addProperty("next_page_token", to < tracks.size() ? String.valueOf(to) : "");
        return reply(0, "ok", d);
    }

    private static boolean signatureValid(Map<String, String> form) {
        String mid = form.get("mid");
        String sign = form.get("sign");
        if (mid == null || mid.isEmpty() || sign == null) {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        for (String key : SIGNED) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(key).append('=').append(form.get(key));
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mid.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8))).equalsIgnoreCase(sign);
        } catch (Exception e) {
            return false;
        }
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parseInt(x[i]) : 0;
            int q = i < y.length ? parseInt(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String value(Map<String, String> form, String key) {
        String v = form.get(key);
        return v == null ? "" : v;
    }

    private static String reply(int code, String msg, JsonElement d) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        if (d != null) {
            o.add("data", d);
        }
        return new Gson().toJson(o);
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** application/x-www-form-urlencoded; the log upload's "content" is sent raw (Base64), so '+' is kept there. */
    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new TreeMap<>();
        if (body.isEmpty()) {
            return form;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String raw = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(key, key.equals("content") ? raw : URLDecoder.decode(raw, "UTF-8"));
        }
        return form;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
