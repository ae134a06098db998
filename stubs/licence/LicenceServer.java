// Stand-in for the licence server that the capture server reaches at `licence.server.url` (POST /activation and
// POST /check, JSON). It grants nothing: every request is refused with 403.
// Run: java stubs/licence/LicenceServer.java [port]   (default 9200). Tests call LicenceServer.start(0) (a free port).
package licence;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class LicenceServer {

    public static void main(String[] args) throws IOException {
        System.out.println("licence server stand-in listening on port " + start(args.length > 0 ? Integer.parseInt(args[0]) : 9200));
    }

    public static int start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }
}
