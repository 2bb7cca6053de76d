/*
 * Tests the asynchronous HTTP client against a JDK HttpServer on a loopback port, using
 * RecordingCallback to capture the order of hook calls. Each test gets a fresh server, started
 * before it and stopped after it, so no state is carried between tests. The server echoes the
 * request method and raw query string as data. The /fail, /missing and /slow paths produce a
 * reported failure, a 404 and a 500 ms delay. Assertions follow each call directly, so the tests
 * expect every hook, ending with close, to have run by the time doGet or doPost returns.
 */
package co.obdeno.network;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AsyncServiceHttpClientTest {

    private HttpServer server;
    private String base;

    @BeforeEach
    void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Data is the method and the still-encoded query, so a GET carrying a=1&b=x answers
            // "GET a=1&b=x".
            String body = "{\"isSuccess\":true,\"data\":\"" + exchange.getRequestMethod() + " "
                    + exchange.getRequestURI().getRawQuery() + "\"}";
            int status = 200;
            if (path.equals("/fail")) {
                body = "{\"isSuccess\":false,\"description\":\"no such user\"}";
            } else if (path.equals("/missing")) {
                // The 404 still carries the echo body with isSuccess true, so the failure the test
                // expects must come from the status code itself.
                status = 404;
            } else if (path.equals("/slow")) {
                try {
                    // 500 ms is longer than the 100 ms timeout and shorter than the 2000 ms
                    // timeout used in the last test.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching InterruptedException clears.
                    Thread.currentThread().interrupt();
                }
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void getWithMapSendsJoinedQueryAndHandsDataToOnSuccess() throws Exception {
        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("a", 1);
        parameters.put("b", "x");
        RecordingCallback callback = new RecordingCallback();

        // URLs here end in '?'; the echoed query shows the map's pairs arriving in LinkedHashMap
        // insertion order.
        new AsyncServiceHttpClient<Object>(1000).doGet(base + "/ok?", parameters, callback);

        // No "status" event is expected for a 200 response, only success and then close.
        assertEquals(Arrays.asList("success GET a=1&b=x", "close"), callback.events);
    }

    @Test
    void postWithJsonObjectSendsPostAndHandsDataToOnSuccess() throws Exception {
        JSONObject parameters = new JSONObject();
        parameters.put("id", 42);
        RecordingCallback callback = new RecordingCallback();

        new AsyncServiceHttpClient<Object>(1000).doPost(base + "/ok?", parameters, callback);

        // The echo shows the JSONObject's fields arriving as the query string even for POST.
        assertEquals(Arrays.asList("success POST id=42", "close"), callback.events);
    }

    @Test
    void getParametersJoinsEncodedPairsInOrderAndEmptyMapGivesEmptyString() {
        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("a", 1);
        parameters.put("b", "x y&z=\u00e9");

        // Traced: a space becomes %20 (not '+'), & becomes %26, = becomes %3D, and é becomes its
        // UTF-8 bytes %C3%A9.
        assertEquals("a=1&b=x%20y%26z%3D%C3%A9", AsyncServiceHttpClient.getParameters(parameters));
        assertEquals("", AsyncServiceHttpClient.getParameters(Collections.emptyMap()));
    }

    @Test
    void failuresReachOnFailureAndCloseFollows() throws Exception {
        RecordingCallback refused = new RecordingCallback();
        RecordingCallback unsuccessful = new RecordingCallback();
        RecordingCallback notFound = new RecordingCallback();
        int closedPort;
        // Binding to port 0 and closing the socket yields a port with no listener, so the third
        // request is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        new AsyncServiceHttpClient<Object>(1000).doGet(base + "/fail?", "q=1", unsuccessful);
        new AsyncServiceHttpClient<Object>(1000).doPost(base + "/missing?", "q=1", notFound);
        new AsyncServiceHttpClient<Object>(1000).doGet("http://127.0.0.1:" + closedPort + "/?", "q=1", refused);

        assertEquals(Arrays.asList("failure no such user", "close"), unsuccessful.events);
        // For the 404, onStatusCode fires first, then a failure whose text is not fixed, then
        // close.
        assertEquals("status 404", notFound.events.get(0));
        assertTrue(notFound.events.get(1).startsWith("failure "), notFound.events.toString());
        assertEquals("close", notFound.events.get(2));
        // A refused connection gets no status event, only failure then close.
        assertEquals(2, refused.events.size(), refused.events.toString());
        assertTrue(refused.events.get(0).startsWith("failure "), refused.events.toString());
        assertEquals("close", refused.events.get(1));
    }

    @Test
    void eachClientWaitsItsOwnReadTimeoutBeforeClose() throws Exception {
        RecordingCallback callback = new RecordingCallback();
        AsyncServiceHttpClient<Object> patient = new AsyncServiceHttpClient<>(2000);
        // If this client's 100 ms timeout carried over to the second client, the /slow call would
        // time out and record a failure instead of success.
        new AsyncServiceHttpClient<Object>(100).doGet(base + "/ok?", "q=1", new RecordingCallback());

        patient.doGet(base + "/slow?", "q=1", callback);

        assertEquals(Arrays.asList("success GET q=1", "close"), callback.events);
    }
}
