package com.beltarex.license;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The licence check in child JVMs, each with its own preferences, against a server that refuses. */
class LicenseManagerTest {

    private static final String STARTED = "licence check starts";
    private static final String PASSED = "licence check passed";
    private static HttpServer server;

    @TempDir
    Path dir;

    /** What Main does: -Xlk stores the key given, then the licence check. */
    public static void main(String[] args) {
        System.out.println(STARTED);
        if (args.length > 0) {
            LicenseManager.storeLicenseKey(args[0]);
        }
        LicenseManager.acquireLicense();
        if (Checks.isValid()) {
            System.out.println(PASSED);
        }
    }

    @BeforeAll
    static void startRefusingServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "license refused".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private String runCheck(String input, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Djava.util.prefs.userRoot=" + dir.resolve("prefs"),
                "-Dbeltarex.license_server=http://127.0.0.1:" + server.getAddress().getPort(), getClass().getName()));
        command.addAll(List.of(args));
        File out = dir.resolve("out.txt").toFile();
        Process child = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
        child.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        child.getOutputStream().close();
        assertTrue(child.waitFor(60, SECONDS), "child JVM still running");
        String text = Files.readString(out.toPath());
        assertTrue(text.contains(STARTED), text);
        return text;
    }

    @Test
    void firstRunAsksAgainAfterRefusedEmailAndWrongKey() throws Exception {
        String out = runCheck("me@example.com\n0123abcd\n");
        String prompt = "Please enter your email, or PERMANENT";
        int refused = out.indexOf("License server response: license refused");
        int wrong = out.indexOf("This license key is wrong.");
        assertTrue(out.indexOf(prompt) >= 0 && refused > out.indexOf(prompt), out);
        assertTrue(wrong > refused && out.indexOf(prompt, refused) > refused && out.indexOf(prompt, wrong) > wrong, out);
        assertFalse(out.contains(PASSED), out);
    }

    @Test
    void storedKeyThatIsNotValidDoesNotPass() throws Exception {
        for (String key : new String[]{"not-a-key", "0123-abcd"}) {
            String out = runCheck("", key);
            assertFalse(out.contains(PASSED), out);
        }
    }
}
