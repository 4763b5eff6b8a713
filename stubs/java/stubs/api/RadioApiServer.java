// Stand-in for the radio API server: answers the app's "?c=CODE3&action=..." requests on 127.0.0.1 from stubs/api/radio-data.json, and serves generated station icons (PNG) and audio (WAV).
package stubs.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Actions: countries; stations, cities, feedback, histories (these need a known country "c");
 * podcasts (feed "id": a service id, station id or pub date). Failures answer HTTP 404/500 with
 * {"_status":"error"}, since the app counts any parsed 200 body as success. Files named in the data
 * ("_stream_url", "_image", and "_icon" under icons/) are served from this server.
 */
public class RadioApiServer {
    private static final byte[] WAV = wav();
    private final JsonObject data;
    private final Set<String> files = new HashSet<>();
    private final List<String> feedback = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> histories = new CopyOnWriteArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "radio-api");
        t.setDaemon(true);
        return t;
    });
    private final HttpServer http;
    private final String root;

    public RadioApiServer(int port) throws IOException {
        this(port, dataFile());
    }

    public RadioApiServer(int port, Path dataFile) throws IOException {
        data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        walk(data, false);
        // Listens only on the loopback address, so only clients on the same machine can reach it,
        // unlike a public API host; port 0 lets the system pick a free port, which root then reads
        // back.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        root = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public static RadioApiServer start(int port) throws IOException {
        return new RadioApiServer(port);
    }

    /** The value for the app's native URL setting: base + code3 + "&action=..." is a request. */
    public String getBase() {
        return root + "api?c=";
    }

    public String getRoot() {
        return root;
    }

    public List<String> getFeedback() {
        return Collections.unmodifiableList(feedback);
    }

    public List<Map<String, String>> getHistories() {
        return Collections.unmodifiableList(histories);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        String port = args.length > 0 ? args[0] : setting("eradio.api.port", "ERADIO_API_PORT");
        System.out.println(start(port == null ? 8089 : Integer.parseInt(port.trim())).getBase());
    }

    private static String setting(String property, String env) {
        return System.getProperty(property, System.getenv(env));
    }

    private static Path dataFile() {
        String path = setting("eradio.api.data", "ERADIO_API_DATA");
        if (path != null) {
            return Paths.get(path);
        }
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path file = dir.resolve("stubs/api/radio-data.json");
            if (Files.exists(file)) {
                return file;
            }
        }
        throw new IllegalStateException("stubs/api/radio-data.json not found (set eradio.api.data)");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String file = ex.getRequestURI().getPath().substring(1);
            if (files.contains(file)) {
                boolean png = file.endsWith(".png");
                // Each audio file named in the data gets the same one-second 440 Hz tone from WAV,
                // and each PNG a flat 48x48 colour from png(), where a radio service would serve
                // the station's own audio and logo.
                send(ex, 200, png ? "image/png" : "audio/wav", png ? png(file) : WAV);
            } else {
                send(ex, 200, "application/json; charset=utf-8", json(api(params(ex.getRequestURI()))));
            }
        } catch (Exception e) {
            JsonObject fail = new JsonObject();
            fail.addProperty("_status", "error");
            fail.addProperty("_message", String.valueOf(e.getMessage()));
            send(ex, e instanceof IllegalArgumentException ? 404 : 500, "application/json; charset=utf-8", json(fail));
        } finally {
            ex.close();
        }
    }

    private JsonObject api(Map<String, String> q) {
        String action = q.getOrDefault("action", "");
        JsonObject out = new JsonObject();
        if (action.equals("countries")) {
            JsonArray list = new JsonArray();
            for (JsonElement c : data.getAsJsonArray("countries")) {
                JsonObject country = new JsonObject();
                country.add("_name", c.getAsJsonObject().get("_name"));
                country.add("_code3", c.getAsJsonObject().get("_code3"));
                list.add(country);
            }
            out.add("_data", list);
        } else if (action.equals("podcasts")) {
            JsonObject podcasts = data.getAsJsonObject("podcasts");
            String sid = feed(q.getOrDefault("id", ""));
            out.add("_data", podcasts.has(sid) ? abs(podcasts.get(sid)) : new JsonArray());
        } else if (!action.matches("stations|cities|feedback|histories")) {
            throw new IllegalArgumentException("unknown action: " + action);
        } else {
            JsonObject country = country(q.getOrDefault("c", ""));
            if (action.equals("stations")) {
                out.add("_data", abs(country.get("stations")));
                if (country.has("event")) {
                    out.add("_event", abs(country.get("event")));
                }
                out.addProperty("_icon_directory", root + "icons/");
            } else if (action.equals("cities")) {
                out.add("_data", country.get("cities"));
            } else if (action.equals("feedback") && q.containsKey("feedback")) {
                feedback.add(q.get("feedback"));
            } else if (action.equals("histories") && q.containsKey("radioIds")) {
                histories.add(q);
            } else {
                throw new IllegalArgumentException("missing parameters for " + action);
            }
        }
        out.addProperty("_status", "ok");
        return out;
    }

    private JsonObject country(String code) {
        for (JsonElement c : data.getAsJsonArray("countries")) {
            if (c.getAsJsonObject().get("_code3").getAsString().equalsIgnoreCase(code)) {
                return c.getAsJsonObject();
            }
        }
        throw new IllegalArgumentException("unknown country: " + code);
    }

    /** The service id of the station or sub-station whose service id, station id or pub date is id. */
    private String feed(String id) {
        for (JsonElement c : data.getAsJsonArray("countries")) {
            for (JsonElement s : c.getAsJsonObject().getAsJsonArray("stations")) {
                JsonObject station = s.getAsJsonObject();
                JsonArray entries = new JsonArray();
                entries.add(station);
                if (station.has("_subs")) {
                    entries.addAll(station.getAsJsonArray("_subs"));
                }
                for (JsonElement e : entries) {
                    JsonObject o = e.getAsJsonObject();
                    long pubDate = o.get("_pub_date").getAsLong();
                    if (id.equals(o.get("_sid").getAsString()) || (o == station && id.equals(o.get("_id").getAsString()))
                            || (pubDate > 0 && id.equals(String.valueOf(pubDate)))) {
                        return o.get("_sid").getAsString();
                    }
                }
            }
        }
        throw new IllegalArgumentException("unknown podcast feed: " + id);
    }

    /** A copy with relative "_stream_url" and "_image" values made absolute on this server. */
    private JsonElement abs(JsonElement e) {
        JsonElement copy = e.deepCopy();
        walk(copy, true);
        return copy;
    }

    /** Collects (rewrite false) or makes absolute (rewrite true) the file names in the data. */
    private void walk(JsonElement e, boolean rewrite) {
        if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(x -> walk(x, rewrite));
        }
        if (!e.isJsonObject()) {
            return;
        }
        for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
            String key = en.getKey();
            JsonElement v = en.getValue();
            if (key.matches("_stream_url|_image|_icon") && v.isJsonPrimitive() && !v.getAsString().contains("://")) {
                if (!rewrite) {
                    files.add((key.equals("_icon") ? "icons/" : "") + v.getAsString());
                } else if (!key.equals("_icon")) {
                    en.setValue(new JsonPrimitive(root + v.getAsString()));
                }
            } else {
                walk(v, rewrite);
            }
        }
    }

    /** Parameters from the path and the query, so "/&action=x" works as well as "/api?action=x". */
    private static Map<String, String> params(URI uri) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String kv : (uri.getRawPath() + "&" + uri.getRawQuery()).split("[?&]")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static byte[] json(JsonObject o) {
        return new Gson().toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.getResponseHeaders().set("Content-Type", type);
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            ex.getResponseBody().write(body);
        }
    }

    /** A 48x48 PNG filled with a colour taken from the name. */
    private static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 48 * 48; i++) {
            img.setRGB(i % 48, i / 48, name.hashCode() & 0xFFFFFF);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** One second of a 440 Hz sine tone: 8 kHz, 16-bit mono PCM WAV. */
    private static byte[] wav() {
        int rate = 8000;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * rate).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * rate);
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
        b.putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * rate);
        for (int i = 0; i < rate; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return b.array();
    }
}
