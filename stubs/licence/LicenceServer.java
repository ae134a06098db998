// Stand-in for the licence server that the capture server reaches at `licence.server.url` (POST /activation and
// POST /check, JSON). It grants nothing: every activation and every check is refused with 403.
// Run: java stubs/licence/LicenceServer.java [port]   (default 9200; 0 picks a free port)
package licence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9200;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", LicenceServer::handle);
        server.start();
        System.out.println("licence server stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        int status;
        String error;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            error = "method not allowed";
        } else if ("/activation".equals(path)) {
            status = 403;
            error = "activation refused";
        } else if ("/check".equals(path)) {
            status = 403;
            error = "licence refused";
        } else {
            status = 404;
            error = "unknown path";
        }
        byte[] body = ("{\"error\":\"" + error + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " -> " + status);
    }
}
