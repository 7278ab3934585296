/*
    Stand-in for the link service that GraphFragment's website-only button asks
    (http://service.example/webservice/ukho_link.php?port=ID&offset=MINUTES&width=PIXELS), which
    can't be had here. It answers that path with JSON {"url": "..."}, the port's page address built
    from the query, and 400 when the port is missing. Run it with
        java stubs/LinkService.java PORT
    (PORT 0 takes a free one; the port in use is printed) and point the app's HTTP at it with the
    JVM's settings -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class LinkService {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/webservice/ukho_link.php", LinkService::answer);
        server.start();
        System.out.println(server.getAddress().getPort());
    }

    // Builds the port's page address from the query.
    static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String portId = query.get("port");
        int status = 400;
        String body = "{\"error\": \"port missing\"}";
        if (portId != null && !portId.isEmpty()) {
            String url = "http://service.example/tides/"
                    + URLEncoder.encode(portId, StandardCharsets.UTF_8)
                    + "?offset=" + URLEncoder.encode(query.getOrDefault("offset", "0"), StandardCharsets.UTF_8)
                    + "&width=" + URLEncoder.encode(query.getOrDefault("width", "0"), StandardCharsets.UTF_8);
            status = 200;
            body = "{\"url\": \"" + url + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
