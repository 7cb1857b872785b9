// Stand-in for the merchant backend that api_base names (the real one can't be had here; a stand-in named in the README).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the merchant backend that api_base names (the real one can't be had here): a small
 * HTTP server on 127.0.0.1 and a free port. Every request needs "Authorization: Bearer {token}"
 * (401 otherwise). POST /v1/devices/{id}/detections keeps the uploaded detection;
 * GET /v1/devices/{id}/payment-events?after={eventId} serves the payment events added after that
 * one as {"events": [...]}.
 */
public final class BackendStandIn implements AutoCloseable {
    private static final Pattern PATH = Pattern.compile("/v1/devices/([^/]+)/(detections|payment-events)");

    public final String token;
    public final List<JSONObject> detections = new ArrayList<>();
    public final List<JSONObject> events = new ArrayList<>();
    /** Told of every request as "METHOD path status". */
    public volatile Consumer<String> onRequest = line -> { };
    private final HttpServer server;

    public BackendStandIn(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds a payment event; one without an id gets the next number. */
    public synchronized JSONObject addEvent(JSONObject event) throws JSONException {
        if (!event.has("id")) event.put("id", String.valueOf(events.size() + 1));
        events.add(event);
        return event;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String reply = "{}";
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else if (!path.matches()) {
                status = 404;
            } else if (path.group(2).equals("detections") && exchange.getRequestMethod().equals("POST")) {
                JSONObject detection = new JSONObject(new String(body, StandardCharsets.UTF_8));
                synchronized (this) {
                    detections.add(detection.put("deviceId", path.group(1)));
                }
                status = 201;
            } else if (path.group(2).equals("payment-events") && exchange.getRequestMethod().equals("GET")) {
                reply = new JSONObject().put("events", eventsAfter(exchange.getRequestURI().getQuery())).toString();
                status = 200;
            } else {
                status = 405;
            }
        } catch (JSONException e) {
            status = 400;
        }
        onRequest.accept(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONArray eventsAfter(String query) throws JSONException {
        String after = query != null && query.startsWith("after=") ? query.substring(6) : "";
        int start = 0;
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).getString("id").equals(after)) start = i + 1;
        }
        return new JSONArray(events.subList(start, events.size()));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
