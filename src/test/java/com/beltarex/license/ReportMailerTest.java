/*
 * Checks that ReportMailer.send runs the command in its static mailCommand field, with a subject
 * and the recipient as arguments and the report on standard input, and that a failing command only
 * prints an error to System.err. Both tests point mailCommand elsewhere and put "/usr/bin/mail"
 * back in a finally block, because the field is static and every later caller shares it.
 */
package com.beltarex.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportMailerTest {

    @Test
    void mailsTheReportWithItsSubject(@TempDir Path dir) throws IOException {
        Path script = dir.resolve("mail");
        // The script writes each argument on its own line to "<script>.args" and copies its
        // standard input to "<script>.in". $0 is the script's own path, so the assertions can read
        // both files back from the temp directory.
        Files.writeString(script, "#!/bin/sh\nprintf '%s\\n' \"$@\" > \"$0.args\"\ncat > \"$0.in\"\n");
        assertTrue(script.toFile().setExecutable(true));
        // The quotes and the newline in the report show that the body reaches the command byte for
        // byte on stdin.
        String report = "<html>report \"text\"\n</html>";
        try {
            ReportMailer.mailCommand = script.toString();
            ReportMailer.send("me@example.com", "dump.hprof", report, null);
        } finally {
            ReportMailer.mailCommand = "/usr/bin/mail";
        }
        assertEquals(List.of("-s", "BeltaRex report for dump.hprof", "me@example.com"), Files.readAllLines(dir.resolve("mail.args")));
        assertEquals(report, Files.readString(dir.resolve("mail.in")));
    }

    @Test
    void printsErrorAndReturnsWhenMailFails() {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            // With a path that does not exist, the process cannot start.
            ReportMailer.mailCommand = "/nonexistent/mail";
            ReportMailer.send("me@example.com", "dump.hprof", "<html></html>", null);
            assertTrue(captured.toString().contains("Error sending the report to me@example.com"), captured.toString());
            // Cleared so that the next check sees only the second send's output.
            captured.reset();
            // "false" starts but exits with status 1, which is the other failure case.
            ReportMailer.mailCommand = "false";
            ReportMailer.send("me@example.com", "dump.hprof", "<html></html>", null);
            assertTrue(captured.toString().contains("Error sending the report to me@example.com"), captured.toString());
        } finally {
            ReportMailer.mailCommand = "/usr/bin/mail";
            System.setErr(err);
        }
    }
}
