/*
 * Tests the HttpRequest builder against a JDK HttpServer on a loopback port. One handler branches
 * on the request path to echo headers and body, serve gzip, redirect absolutely, relatively, or in
 * a loop, or answer 404 with JSON. Each request is recorded in seen as "METHOD uri body", and its
 * raw body in lastRaw. The tests read seen by index, so the order of requests within a test
 * matters.
 */
package com.eldatec.libs.secnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.eldatec.libs.secnet.client.HttpRequest;
import com.eldatec.libs.secnet.client.HttpResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Grows in request order; entries have a trailing space when the body is empty.
     */
    private final List<String> seen = new ArrayList<>();
    private HttpServer server;
    private String base;
    /**
     * Written on the server's thread and read on the test thread, hence volatile.
     */
    private volatile byte[] lastRaw;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the OS choose a free port; base is built after start from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastRaw = exchange.getRequestBody().readAllBytes();
            String body = new String(lastRaw, StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            switch (path) {
                case "/echo":
                    // Echoes the request back; a header that was not sent shows as "null".
                    String reply = "token=" + exchange.getRequestHeaders().getFirst("X-Token")
                            + ";auth=" + exchange.getRequestHeaders().getFirst("Authorization")
                            + ";type=" + exchange.getRequestHeaders().getFirst("Content-Type") + ";body=" + body;
                    send(exchange, 200, reply.getBytes(StandardCharsets.UTF_8));
                    break;
                case "/gzip":
                    // Compresses the body and labels it gzip, so the client must inflate it to
                    // read "unpacked".
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                        gzip.write("unpacked".getBytes(StandardCharsets.UTF_8));
                    }
                    exchange.getResponseHeaders().add("Content-Encoding", "gzip");
                    send(exchange, 200, bytes.toByteArray());
                    break;
                case "/absolute":
                    exchange.getResponseHeaders().add("Location", base + "/echo");
                    send(exchange, 302, new byte[0]);
                    break;
                case "/relative":
                    // A root-relative Location, resolved against the server's host.
                    exchange.getResponseHeaders().add("Location", "/gzip");
                    send(exchange, 302, new byte[0]);
                    break;
                case "/moved":
                    // A path without a leading slash and with its own query, resolved against
                    // /moved to /echo?from=old.
                    exchange.getResponseHeaders().add("Location", "echo?from=old");
                    send(exchange, 302, new byte[0]);
                    break;
                case "/loop":
                    // Redirects to itself forever, to test the redirect limit.
                    exchange.getResponseHeaders().add("Location", "/loop");
                    send(exchange, 301, new byte[0]);
                    break;
                default:
                    send(exchange, 404, "{\"error\":\"missing\"}".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // In HttpServer a length of -1 means no body, while 0 would mean a chunked body of unknown
        // length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void httpClientJob() throws Exception {
        // The space in the query value is encoded as '+', so the server logs "GET /echo?q=a+b ".
        HttpResponse get = HttpRequest.create(context).withUrl(base + "/echo")
                .withQueryParam("q", "a b").withHeader("X-Token", "t1").get();
        assertEquals(200, get.getStatusCode());
        assertTrue(get.getBody().startsWith("token=t1;"));
        assertEquals("GET /echo?q=a+b ", seen.get(0));
        // The header key is in the casing the JDK server writes, and its value is a one-element
        // list of the body length, for example "[40]".
        assertEquals("[" + get.getBody().length() + "]", get.getHeaders().get("Content-length").toString());

        HttpResponse post = HttpRequest.create(context).withUrl(base + "/echo")
                .withContentType("application/json").withBody(new JSONObject().put("k", "v")).post();
        assertTrue(post.getBody().endsWith(";type=application/json;body={\"k\":\"v\"}"));

        final AtomicReference<HttpResponse> async = new AtomicReference<>();
        final AtomicReference<Thread> listenerThread = new AtomicReference<>();
        // The response listener is called asynchronously; the string body "x" is sent with PUT.
        HttpRequest.create(context).withUrl(base + "/echo").withBody("x").putAsync(response -> {
            listenerThread.set(Thread.currentThread());
            async.set(response);
        });
        // Polls up to 500 × 10 ms, idling Robolectric's main looper each time, because the
        // callback is posted there and would not run otherwise.
        for (int i = 0; i < 500 && async.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(200, async.get().getStatusCode());
        assertEquals(Looper.getMainLooper().getThread(), listenerThread.get());
        // Index 2, because the GET and POST came first.
        assertEquals("PUT /echo x", seen.get(2));
    }

    @Test
    public void responsesAndRedirects() {
        assertEquals("unpacked", HttpRequest.create(context).withUrl(base + "/gzip").get().getBody());

        // The custom header survives the absolute redirect to /echo.
        HttpResponse absolute = HttpRequest.create(context).withUrl(base + "/absolute").withHeader("X-Token", "r").get();
        assertTrue(absolute.getBody().startsWith("token=r;"));

        assertEquals("unpacked", HttpRequest.create(context).withUrl(base + "/relative").get().getBody());

        HttpResponse loop = HttpRequest.create(context).withUrl(base + "/loop").get();
        assertEquals(301, loop.getStatusCode());
        // Five requests came before (/gzip, /absolute, /echo, /relative, /gzip); the loop adds the
        // first request plus 20 followed redirects, and the final 301 is returned as is.
        assertEquals(21, seen.size() - 5);

        HttpResponse missing = HttpRequest.create(context).withUrl(base + "/nothing").get();
        assertEquals(404, missing.getStatusCode());
        // A 404 body is still read and parsed as JSON.
        assertEquals("missing", missing.getBodyAsJson().optString("error"));
    }

    @Test
    public void requestsAsBuilt() throws Exception {
        int closedPort;
        // Binding and closing at once gives a port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        HttpResponse refused = HttpRequest.create(context).withUrl("http://127.0.0.1:" + closedPort + "/").get();
        // A refused connection gives status 0 and a "Client failure" message instead of throwing.
        assertEquals(0, refused.getStatusCode());
        assertTrue(refused.getStatusMessage().startsWith("Client failure"));

        HttpResponse auth = HttpRequest.create(context).withUrl(base + "/echo").withBasicAuth("a", "b").get();
        // Basic auth encodes "a:b" in Base64 as YTpi.
        assertTrue(auth.getBody().contains(";auth=Basic YTpi;"));

        HttpRequest.create(context).withUrl(base + "/echo?from=app").withQueryParam("lang", "es").get();
        // An added parameter joins a query already in the URL with '&'.
        assertEquals("GET /echo?from=app&lang=es ", seen.get(seen.size() - 1));
        HttpRequest.create(context).withUrl(base + "/moved").withQueryParam("lang", "es").get();
        // Added parameters are appended again to the redirect target's own query.
        assertEquals("GET /echo?from=old&lang=es ", seen.get(seen.size() - 1));

        // Bytes including 0xff must arrive unchanged, with no text conversion.
        byte[] raw = {1, 2, (byte) 0xff};
        HttpRequest.create(context).withUrl(base + "/echo").withBody(raw).post();
        assertArrayEquals(raw, lastRaw);

        assertTrue(TFGSecureUrlConnection.getSecureURLConnection(context, "https://127.0.0.1/") instanceof HttpsURLConnection);
    }
}
