package fielddesk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the FieldDesk CRM server, which can't be had here: a small HTTP server on
 * 127.0.0.1 that answers the app's calls from what a test or the example put in it. It knows one
 * notify token and one tracking token.
 *
 * GET  .../poll-device             notifications newer than ?since= (X-Notify-Token)
 * GET  .../device-calendar         the events for the phone calendar (X-Notify-Token)
 * POST .../device-calendar/import  keeps the uploaded phone events (X-Notify-Token)
 * POST .../tracking                keeps a position (X-Tracking-Token)
 * GET  /update.json, /app.apk      the release put in it, with its APK
 */
public final class FieldDeskServer implements AutoCloseable {
    public final String notifyToken;
    public final String trackingToken;
    /** Notifications: id, title, body, link and created ("yyyy-MM-dd HH:mm:ss"). */
    public final List<JSONObject> notifications = new CopyOnWriteArrayList<>();
    /** Events served to the phone: id, title, description, location, start, end, all_day, tentative. */
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    /** The items of every calendar upload, in order. */
    public final List<JSONObject> imported = new CopyOnWriteArrayList<>();
    /** The tracked positions as posted. */
    public final List<JSONObject> positions = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private volatile JSONObject release;
    private volatile byte[] apk;

    public FieldDeskServer(String notifyToken, String trackingToken) throws IOException {
        this.notifyToken = notifyToken;
        this.trackingToken = trackingToken;
        format.setTimeZone(TimeZone.getTimeZone("Europe/Bratislava"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address of [path] on this server. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void addNotification(String id, String title, String body, String link, String created) throws Exception {
        notifications.add(new JSONObject().put("id", id).put("title", title).put("body", body)
                .put("link", link).put("created", created));
    }

    /** Offers [apkBytes] as version [version]; the manifest's sha256 is computed from them. */
    public void setRelease(String version, String changelog, boolean required, byte[] apkBytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apkBytes)) {
            hex.append(String.format("%02x", b));
        }
        apk = apkBytes;
        release = new JSONObject().put("version", version).put("date", "2026-12-01").put("changelog", changelog)
                .put("apk_url", url("/app.apk")).put("sha256", hex.toString()).put("required", required);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String notify = exchange.getRequestHeaders().getFirst("X-Notify-Token");
            if (path.endsWith("/poll-device") && method.equals("GET")) {
                if (!notifyToken.equals(notify)) {
                    send(exchange, 401, "{}");
                    return;
                }
                String since = query(exchange, "since");
                JSONArray items = new JSONArray();
                for (JSONObject n : notifications) {
                    if (since == null || n.getString("created").compareTo(since) > 0) {
                        items.put(new JSONObject().put("id", n.get("id")).put("title", n.get("title"))
                                .put("body", n.get("body")).put("link", n.get("link")));
                    }
                }
                String now;
                synchronized (format) {
                    now = format.format(new Date());
                }
                send(exchange, 200, new JSONObject().put("data", new JSONObject().put("items", items).put("now", now)).toString());
            } else if (path.endsWith("/device-calendar") && method.equals("GET")) {
                if (!notifyToken.equals(notify)) {
                    send(exchange, 401, "{}");
                    return;
                }
                send(exchange, 200, new JSONObject().put("data", new JSONObject().put("items", new JSONArray(events))).toString());
            } else if (path.endsWith("/device-calendar/import") && method.equals("POST")) {
                if (!notifyToken.equals(notify)) {
                    send(exchange, 401, "{}");
                    return;
                }
                JSONArray items = new JSONObject(body(exchange)).getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    imported.add(items.getJSONObject(i));
                }
                send(exchange, 200, new JSONObject().put("received", items.length()).toString());
            } else if (path.endsWith("/tracking") && method.equals("POST")) {
                if (!trackingToken.equals(exchange.getRequestHeaders().getFirst("X-Tracking-Token"))) {
                    send(exchange, 401, "{}");
                    return;
                }
                positions.add(new JSONObject(body(exchange)));
                send(exchange, 200, "{}");
            } else if (path.equals("/update.json") && release != null) {
                send(exchange, 200, release.toString());
            } else if (path.equals("/app.apk") && apk != null) {
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, apk.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(apk);
                }
            } else {
                send(exchange, 404, "{}");
            }
        } catch (Exception e) {
            send(exchange, 500, "{}");
        }
    }

    private static String query(HttpExchange exchange, String name) {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) {
            return null;
        }
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equals(name)) {
                return URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
