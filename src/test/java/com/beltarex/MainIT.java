/*
 * Runs the packaged command line as a child process and checks its exit code and combined output.
 * A licence server process is started once on a free loopback port before all tests and destroyed
 * after them. Every run points the tool at that server and at a preferences root inside the
 * per-test temporary directory, so runs share no stored settings. run writes the given text to the
 * child's standard input and records the exit code in a field that each test then checks.
 */
package com.beltarex;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command line through beltarex.sh and the packaged jar, with its own preferences, no terminal and the
 * licence server stand-in (stubs/LicenseServer.java) on loopback.
 */
class MainIT {
    private static Process standIn;
    private static String address;

    @TempDir
    Path dir;

    private int exitCode;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port 0 lets the system pick a free port. The socket is closed before the server process
        // binds the port, so the port is held only while this block runs.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            address = "http://127.0.0.1:" + free.getLocalPort();
        }
        standIn = new ProcessBuilder(java(), "-Dbeltarex.license_server=" + address, "stubs/LicenseServer.java")
                .redirectErrorStream(true).start();
        // its first line says that it listens
        assertTrue(new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine().contains(address));
    }

    @AfterAll
    static void stopStandIn() {
        standIn.destroy();
    }

    private static String java() {
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }

    // runs beltarex.sh with the given input and arguments; returns stdout and stderr together
    private String run(String input, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of("beltarex.sh").toAbsolutePath().toString(),
                "-J-Djava.util.prefs.userRoot=" + dir.resolve("prefs"), "-J-Dbeltarex.license_server=" + address));
        command.addAll(List.of(args));
        File out = dir.resolve("out.txt").toFile();
        Process child = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out).start();
        // Standard input is closed after the text, so a prompt that reads past it sees end of
        // input instead of waiting.
        child.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        child.getOutputStream().close();
        // A child still running after 60 seconds fails the test; exitValue is read only after the
        // child has ended.
        assertTrue(child.waitFor(60, SECONDS), "child JVM still running");
        exitCode = child.exitValue();
        return Files.readString(out.toPath());
    }

    @Test
    void helpPrintsTheUsage() throws Exception {
        String out = run("", "-help");
        assertEquals(0, exitCode, out);
        assertTrue(out.contains("Usage: beltarex.sh [options] dump_file [report_html_file]"), out);
    }

    @Test
    void wrongArgumentsStopWithTheirMessage() throws Exception {
        Files.createFile(dir.resolve("app.hprof"));
        // The first element of each case is the expected message and the rest are the arguments.
        String[][] cases = {
            {"Unknown flag: -bogus", "-bogus", "app.hprof"},
            {"No value for flag -min_reported_percent specified", "app.hprof", "-min_reported_percent"},
            {"abc is not a valid number", "-hprof_file_cache_size", "abc", "app.hprof"},
            {"HPROF pointer size can only be set to 4 or 8", "-hprof_pointer_size", "5", "app.hprof"},
            {"BeltaRex cannot analyze a compressed heap dump file.", "app.hprof.gz"},
            {"File missing.hprof does not exist", "missing.hprof"},
        };
        for (String[] c : cases) {
            String out = run("", List.of(c).subList(1, c.length).toArray(new String[0]));
            assertNotEquals(0, exitCode, out);
            assertTrue(out.contains(c[0]), out);
        }
    }

    @Test
    void refusedLicenceStopsAtThePromptWithoutAReport() throws Exception {
        Files.createFile(dir.resolve("app.hprof"));
        String out = run("me@example.com\n0123abcd\n", "app.hprof");
        assertNotEquals(0, exitCode, out);
        String prompt = "Please enter your email";
        int refused = out.indexOf("License server response: license refused");
        int wrong = out.indexOf("This license key is wrong.");
        // The prompt must appear again after each message: first after the refusal, then after the
        // wrong-key notice.
        assertTrue(refused > 0 && out.indexOf(prompt, refused) > refused, out);
        assertTrue(wrong > refused && out.indexOf(prompt, wrong) > wrong, out);
        assertFalse(out.contains("Reading heap dump..."), out);
        // Files.size throws when the file is absent, so this also requires the report file to
        // exist while staying empty.
        assertEquals(0, Files.size(dir.resolve("app.html")), "report named after the dump stays empty");
    }

    @Test
    void storedKeyThatIsNotValidDoesNotPass() throws Exception {
        Files.createFile(dir.resolve("app.hprof"));
        for (String key : new String[]{"not-a-key", "0123-abcd"}) {
            // Only that no dump is read is asserted; the exit code is not checked here.
            String out = run("", "-Xlk", key, "app.hprof");
            assertFalse(out.contains("Reading heap dump..."), out);
        }
    }
}
