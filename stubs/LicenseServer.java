// Stand-in for the BeltaRex licence server, for runs and trials on this machine only.
// It refuses every licence request (get_trial_license_key, check_run_avail; GET or POST) with
// HTTP 403 and a short body, always, and prints each usage record (POST /usage) it receives.
// Start: java stubs/LicenseServer.java  (listens where -Dbeltarex.license_server points,
// by default http://127.0.0.1:8000, the same setting that BeltaRex reads)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public class LicenseServer {

    public static void main(String[] args) throws IOException {
        URI address = URI.create(System.getProperty("beltarex.license_server", "http://127.0.0.1:8000"));
        HttpServer server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.createContext("/", LicenseServer::handle);
        server.start();
        System.out.println("Licence server stand-in on " + address + ": refuses every licence request");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        if (exchange.getRequestURI().getPath().equals("/usage")) {
            System.out.println("usage record: " + body);
            reply(exchange, 200, "ok");
        } else {
            System.out.println("refused: " + request + (body.isEmpty() ? "" : " [" + body + "]"));
            reply(exchange, 403, "license refused (licence server stand-in)");
        }
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
