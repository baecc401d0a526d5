/*
 * Stand-in for the app's weather server, which can't be had here: a small working replacement that
 * answers only what the app calls, computed from its own store (see README). It starts with the
 * stations and readings of a JSON file and listens on the ports of config_release.properties.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Serves weather stations and readings loaded from a JSON file on two localhost ports, each taken
 * from a URI in the config. An HTTP server under /api/ returns the station list or the newest
 * reading of a station, and accepts a new reading posted as JSON. A WebSocket server pushes
 * station messages to clients. A client registers for one station with a registerReceiver action
 * and at once gets a message with the newest values, their change from the reading before, and a
 * daily archive of the temperature's high, low, average and midpoint. Each reading added later for
 * that station is sent to its open receivers. Readings are kept sorted by their date string in a
 * map that every access locks, start blocks until the WebSocket server reports it is running, and
 * a JSON error in an HTTP request gives status 400.
 */
public final class WeatherServer extends WebSocketServer {

    private static final String[] VALUES = {"temp", "hum", "press"};

    private final JSONArray stations;
    // Readings of each station id, oldest first.
    private final Map<String, List<JSONObject>> readings = new HashMap<>();
    private final Map<WebSocket, String> receivers = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final CountDownLatch started = new CountDownLatch(1);

    public WeatherServer(JSONObject data, Properties config) throws IOException, JSONException {
        super(new InetSocketAddress("localhost", URI.create(config.getProperty("webSocket.server")).getPort()));
        setReuseAddr(true);
        // The library can lose the write demand of a message sent while it finishes another write,
        // which leaves the message queued; the pings of a short lost-connection check flush it.
        setConnectionLostTimeout(2);
        stations = data.getJSONArray("stations");
        final JSONObject stored = data.getJSONObject("readings");
        for (Iterator<String> ids = stored.keys(); ids.hasNext(); ) {
            final String id = ids.next();
            final JSONArray list = stored.getJSONArray(id);
            for (int i = 0; i < list.length(); i++) {
                addReading(id, list.getJSONObject(i));
            }
        }
        http = HttpServer.create(new InetSocketAddress("localhost", URI.create(config.getProperty("api.server")).getPort()), 0);
        http.createContext("/api/", this::handle);
    }

    /** Arguments: the data file, and optionally the app's config (default: its assets' one). */
    public static void main(String[] args) throws Exception {
        final Properties config = new Properties();
        config.load(new FileInputStream(args.length > 1 ? args[1] : "src/main/assets/config_release.properties"));
        new WeatherServer(new JSONObject(Files.readString(Path.of(args[0]))), config).start();
        System.out.println("Weather server stand-in: " + config.getProperty("webSocket.server")
                + " and " + config.getProperty("api.server"));
    }

    @Override
    public void start() {
        http.start();
        super.start();
        try {
            started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void stop() throws InterruptedException {
        http.stop(0);
        super.stop();
    }

    /** Stores a reading and sends the new message to every receiver of that station. */
    public void addReading(String id, JSONObject reading) throws JSONException {
        synchronized (readings) {
            reading.getString("date");
            for (String key : VALUES) reading.getInt(key); // a reading without them is refused
            final List<JSONObject> list = readings.computeIfAbsent(id, k -> new ArrayList<>());
            list.add(reading);
            list.sort(Comparator.comparing(r -> r.optString("date")));
            for (Map.Entry<WebSocket, String> receiver : receivers.entrySet()) {
                if (receiver.getValue().equals(id) && receiver.getKey().isOpen()) {
                    receiver.getKey().send(message(id).toString());
                }
            }
        }
    }

    private JSONObject message(String id) throws JSONException {
        final List<JSONObject> list = readings.getOrDefault(id, List.of());
        final JSONObject message = new JSONObject().put("ort", id).put("archiv", archive(list));
        if (list.isEmpty()) {
            return message.put("warn", JSONObject.NULL).put("dwd", JSONObject.NULL);
        }
        final JSONObject newest = list.get(list.size() - 1);
        final JSONObject previous = list.get(Math.max(0, list.size() - 2));
        final JSONObject valdif = new JSONObject();
        for (String key : VALUES) {
            message.put(key, newest.getInt(key));
            valdif.put(key, newest.getInt(key) - previous.getInt(key));
        }
        return message.put("valdif", valdif).put("date", newest.getString("date"))
                .put("warn", orNull(newest.opt("warn"))).put("dwd", orNull(newest.opt("dwd")));
    }

    // One object a calendar day, newest first.
    private static JSONArray archive(List<JSONObject> list) throws JSONException {
        final Map<String, List<JSONObject>> days = new TreeMap<>(Comparator.reverseOrder());
        for (JSONObject reading : list) {
            days.computeIfAbsent(reading.getString("date").substring(0, 10), k -> new ArrayList<>()).add(reading);
        }
        final JSONArray archive = new JSONArray();
        for (Map.Entry<String, List<JSONObject>> entry : days.entrySet()) {
            final String day = entry.getKey();
            final List<JSONObject> dayReadings = entry.getValue();
            JSONObject high = dayReadings.get(0), low = high;
            long sum = 0;
            for (JSONObject reading : dayReadings) {
                if (reading.getInt("temp") > high.getInt("temp")) high = reading;
                if (reading.getInt("temp") < low.getInt("temp")) low = reading;
                sum += reading.getInt("temp");
            }
            archive.put(new JSONObject()
                    .put("name", day.substring(8) + "." + day.substring(5, 7) + "." + day.substring(0, 4))
                    .put("high", point(high))
                    .put("low", point(low))
                    .put("avg", Math.round(sum / (double) dayReadings.size()))
                    .put("mid", (high.getInt("temp") + low.getInt("temp")) / 2));
        }
        return archive;
    }

    private static JSONObject point(JSONObject reading) throws JSONException {
        return new JSONObject().put("temp", reading.getInt("temp"))
                .put("time", reading.getString("date").substring(11, 16));
    }

    private static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    private void handle(HttpExchange exchange) throws IOException {
        final Map<String, String> query = new HashMap<>();
        final String rawQuery = exchange.getRequestURI().getQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            final String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        int status = 200;
        String body;
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/api/locations":
                    body = stations.toString();
                    break;
                case "/api/tempdata":
                    body = light(query.get("ort")).toString();
                    break;
                case "/api/reading":
                    addReading(query.get("ort"), new JSONObject(
                            new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                    body = "{}";
                    break;
                default:
                    status = 404;
                    body = "{}";
            }
        } catch (JSONException e) {
            status = 400;
            body = JSONObject.quote(e.getMessage());
        }
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // What the widget asks for: the newest reading of a station.
    private JSONObject light(String id) throws JSONException {
        synchronized (readings) {
            final List<JSONObject> list = readings.getOrDefault(id, List.of());
            if (list.isEmpty()) return new JSONObject();
            final JSONObject newest = list.get(list.size() - 1);
            final JSONObject light = new JSONObject().put("datetime", newest.getString("date"));
            for (String key : VALUES) {
                light.put(key, new JSONObject().put("val", newest.getInt(key)));
            }
            return light.put("warn", orNull(newest.opt("warn")));
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        synchronized (readings) {
            try {
                final JSONObject request = new JSONObject(text);
                if ("registerReceiver".equals(request.optString("action"))) {
                    receivers.put(conn, request.getString("location"));
                    conn.send(message(request.getString("location")).toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        receivers.remove(conn);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
