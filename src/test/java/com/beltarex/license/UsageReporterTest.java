/*
 * Checks that UsageReporter.send POSTs a usage record to the /usage path of the licence server
 * address. It does this by starting a JDK HttpServer on that host and port, which queues each
 * request it receives as "METHOD URI BODY".
 */
package com.beltarex.license;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** The usage record goes to the licence server that LicenseManager.SERVER names (pom.xml points it at this machine). */
class UsageReporterTest {

    @Test
    void postsTheRecordToUsage() throws Exception {
        URI address = URI.create(LicenseManager.SERVER);
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        // Binds to the same host and port that the reporter sends to; a backlog of 0 lets the
        // system pick its default.
        HttpServer server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends a 200 reply with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            UsageReporter.send("2.10", new LicenseStatus(false, 5), "client", 123456789L, 42L, "17", 3, true);
            // Waits at most 10 seconds; a null result means no request arrived, and assertNotNull
            // then fails.
            String request = requests.poll(10, TimeUnit.SECONDS);
            assertNotNull(request);
            // The body is form-encoded and joined by '&', with version first, test last and
            // file_size in between.
            assertTrue(request.startsWith("POST /usage version=2.10&") && request.contains("&file_size=123456789&")
                    && request.endsWith("&test=true"), request);
        } finally {
            server.stop(0);
        }
    }
}
