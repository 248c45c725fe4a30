/*
 * Stand-in for the ad server, which is not part of this project. It listens on loopback only and
 * answers banner requests from an inventory JSON file:
 *   {"configVersion": 3, "banners": {"APPOPEN": [...], "ORIENTATION": [...], "REFRESH": [...]}}
 * with {"configVersion": ..., "banners": [the request source's banners]}. "${server}" in the file
 * stands for this server's address, so tracking, click and media URLs can point back at it. Every
 * other request (tracking pixels, click URLs) is recorded and printed, so a run shows what fired.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class AdServer {
    private final HttpServer server;
    private final JSONObject inventory;
    private final List<JSONObject> requests = new ArrayList<>();
    private final List<String> hits = new ArrayList<>();

    private AdServer(String inventoryText) throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        inventory = new JSONObject(inventoryText.replace("${server}", url()));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free loopback port that serves the given inventory text. */
    public static AdServer start(String inventoryText) throws IOException, JSONException {
        return new AdServer(inventoryText);
    }

    public static AdServer start(Path inventoryFile) throws IOException, JSONException {
        return start(new String(Files.readAllBytes(inventoryFile), StandardCharsets.UTF_8));
    }

    /** The address banner requests go to, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The banner requests received so far. */
    public synchronized List<JSONObject> requests() {
        return new ArrayList<>(requests);
    }

    /** The paths (with query) of the other requests received so far, in order. */
    public synchronized List<String> hits() {
        return new ArrayList<>(hits);
    }

    /** Waits up to five seconds for at least count other requests, then returns them. */
    public synchronized List<String> awaitHits(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (hits.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return hits();
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] reply = new byte[0];
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                JSONObject request = new JSONObject(read(exchange.getRequestBody()));
                synchronized (this) {
                    requests.add(request);
                }
                JSONArray banners = inventory.getJSONObject("banners").optJSONArray(request.optString("source"));
                JSONObject response = new JSONObject();
                response.put("configVersion", inventory.optLong("configVersion"));
                response.put("banners", banners != null ? banners : new JSONArray());
                reply = response.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            } else {
                String hit = exchange.getRequestURI().toString();
                System.out.println("ad server: " + exchange.getRequestMethod() + " " + hit);
                synchronized (this) {
                    hits.add(hit);
                    notifyAll();
                }
            }
            exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
