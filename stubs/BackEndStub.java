// Stand-in for the back-end service that AsyncServiceHttpClient calls; not the real service.
// Start: java stubs/BackEndStub.java PORT (listens on 127.0.0.1). GET and POST with query
// parameters get {"isSuccess":true,"data":{...the parameters received...}}; without any,
// {"isSuccess":false,"description":"..."}.

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class BackEndStub {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String body;
            if (query == null || query.isEmpty()) {
                body = "{\"isSuccess\":false,\"description\":\"no parameters in " + exchange.getRequestMethod() + " request\"}";
            } else {
                StringBuilder data = new StringBuilder();
                for (String pair : query.split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    data.append(data.length() == 0 ? "" : ",")
                            .append(quote(keyValue[0])).append(':')
                            .append(quote(keyValue.length > 1 ? keyValue[1] : ""));
                }
                body = "{\"isSuccess\":true,\"data\":{" + data + "}}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Back-end stand-in listening on http://127.0.0.1:" + args[0] + "/");
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
