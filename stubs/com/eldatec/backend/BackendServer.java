package com.eldatec.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the maker's backend (analytics and monitoring events, push registration and
 * sending, receipt checks): a small HTTP server on a free local port that keeps, per path and in order, the bodies
 * it receives. start() points the clients at it through the system property {@link #PROPERTY}.
 */
public class BackendServer {

    public static final String PROPERTY = "eldatec.backend.url";

    private final HttpServer server;
    private final Map<String, List<String>> received = new HashMap<>();
    // Push registrations: the device tokens of each user
    private final Map<String, Set<String>> devices = new HashMap<>();
    // Receipt checks answer not valid unless a test's own call accepts them
    private boolean receiptsValid;
    private long receiptExpiryTime;

    private BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String answer = answer(exchange.getRequestURI().getPath(), body);
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
    }

    public static BackendServer start() throws IOException {
        BackendServer backend = new BackendServer();
        backend.server.start();
        System.setProperty(PROPERTY, "http://127.0.0.1:" + backend.server.getAddress().getPort());
        return backend;
    }

    public void stop() {
        System.clearProperty(PROPERTY);
        server.stop(0);
    }

    private synchronized String answer(String path, String body) {
        received.computeIfAbsent(path, p -> new ArrayList<>()).add(body);
        notifyAll();
        try {
            switch (path) {
                case "/push/register":
                    JSONObject registration = new JSONObject(body);
                    devices.computeIfAbsent(registration.getString("user_id"), u -> new LinkedHashSet<>())
                            .add(registration.getString("token"));
                    break;
                case "/billing/verify":
                    return "{\"valid\":" + receiptsValid + ",\"expiry_time\":" + receiptExpiryTime + "}";
                case "/push/send":
                    String to = new JSONObject(body).getString("to");
                    return "{\"devices\":" + devices.getOrDefault(to, Set.of()).size() + "}";
            }
        } catch (JSONException e) {
            return "{\"ok\":false}";
        }
        return "{\"ok\":true}";
    }

    /**
     * From now on, receipt checks answer valid, with this subscription expiry time.
     */
    public synchronized void acceptReceipts(long expiryTime) {
        receiptsValid = true;
        receiptExpiryTime = expiryTime;
    }

    /**
     * The bodies received on a path so far, waiting up to five seconds for at least count of them.
     */
    public synchronized List<String> received(String path, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (received.getOrDefault(path, List.of()).size() < count && System.currentTimeMillis() < end) {
            wait(100);
        }
        return new ArrayList<>(received.getOrDefault(path, List.of()));
    }
}
