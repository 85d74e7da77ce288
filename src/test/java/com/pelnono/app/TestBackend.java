/*
 * Runs an in-process HTTP server on a free loopback port and points the app at it through a system
 * property, for as long as the object is open. Every request, on any path, is written as one line
 * into requests. The reply comes from a per-path answer set by answer or redirect, or a default
 * 200 JSON body. Tests read what the app sent through matching and await, which keep the main
 * looper running so the app's network callbacks are handled. close stops the server and removes
 * the property, so this should be used in try-with-resources or closed in tearDown.
 */
package com.pelnono.app;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The tests' own backend on 127.0.0.1, which the app's setting (pelnono.backend) points at while
 * it runs. Records "METHOD path?query body" of every request; answers 200 {"status":200} unless
 * told otherwise.
 */
public class TestBackend implements AutoCloseable {
    /**
     * A copy-on-write list, because the server's handler thread adds entries while the test thread
     * reads and clears the list.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Each value is {status code, body bytes, Location header or null}, keyed by the path alone,
     * so the query string plays no part in choosing a reply.
     */
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TestBackend() throws IOException {
        // Port 0 lets the system pick a free port. url() reads the actual port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The query is URL-decoded before it is recorded. For example, the raw query a=%20b is
            // recorded as ?a= b.
            String query = ex.getRequestURI().getRawQuery();
            // The request body is read in full before replying, and an empty body is recorded as
            // an empty string.
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath();
            // The line is method, space, path with the optional query, space, body. A GET with no
            // body therefore ends in a space, as the CHECK constant in MainActivityUpdateTest
            // expects.
            requests.add(ex.getRequestMethod() + " " + path
                    + (query == null ? "" : "?" + URLDecoder.decode(query, StandardCharsets.UTF_8)) + " " + body);
            Object[] a = answers.getOrDefault(path, new Object[] {200, "{\"status\":200}".getBytes(StandardCharsets.UTF_8), null});
            if (a[2] != null) {
                ex.getResponseHeaders().set("Location", (String) a[2]);
            }
            byte[] bytes = (byte[]) a[1];
            // In HttpServer a length of -1 means no response body will follow, so an empty answer
            // such as a redirect's is sent without a body. Writing zero bytes below is then
            // harmless.
            ex.sendResponseHeaders((int) a[0], bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
        // The property is set only after start, so it carries the real port.
        System.setProperty("pelnono.backend", url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public TestBackend answer(String path, int code, String body) {
        return answer(path, code, body.getBytes(StandardCharsets.UTF_8));
    }

    public TestBackend answer(String path, int code, byte[] body) {
        // A later call for the same path replaces the earlier answer. The server reads this map on
        // each request, so a new answer takes effect for the next request.
        answers.put(path, new Object[] {code, body, null});
        return this;
    }

    public TestBackend redirect(String path, String location) {
        // A redirect is a 302 with an empty body and a Location header.
        answers.put(path, new Object[] {302, new byte[0], location});
        return this;
    }

    /** The requests seen so far whose text contains part. */
    public List<String> matching(String part) {
        // The test is a plain substring match over the whole recorded line, including method,
        // query and body.
        List<String> found = new ArrayList<>();
        for (String r : requests) {
            if (r.contains(part)) {
                found.add(r);
            }
        }
        return found;
    }

    /** Waits, running the main looper, until a request containing part arrives; returns it. */
    public String await(String part) {
        // This polls for up to 5 s. The list is checked again afterwards because idleUntil returns
        // quietly on timeout.
        idleUntil(() -> !matching(part).isEmpty());
        List<String> found = matching(part);
        if (found.isEmpty()) {
            throw new AssertionError("no request with " + part + " in " + requests);
        }
        // When several requests match, the earliest one is returned.
        return found.get(0);
    }

    /** Runs the main looper until the condition holds, for 5 s at most. */
    public static void idleUntil(BooleanSupplier condition) {
        // The limit is wall-clock time, not Robolectric's clock, because the requests arrive on
        // real server threads.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling the main looper runs callbacks that the app's network code posted to it, so
            // the condition can become true between checks.
            ShadowLooper.idleMainLooper();
            try {
                // The short sleep gives the server and network threads time to make progress
                // between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle runs anything posted just before the loop ended, even when the condition
        // already held on the first check.
        ShadowLooper.idleMainLooper();
    }

    @Override
    public void close() {
        // stop(0) closes the server at once, without waiting for requests still in progress.
        server.stop(0);
        // The property is removed so a later test does not point at a server that has stopped.
        System.clearProperty("pelnono.backend");
    }
}
