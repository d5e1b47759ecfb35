package com.beltarex.license;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class ReportMailerTest {

    @Test
    void printsErrorAndReturnsWhenMailFails() {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            ReportMailer.mailCommand = "/nonexistent/mail";
            ReportMailer.send("me@example.com", "dump.hprof", "<html></html>", null);
            assertTrue(captured.toString().contains("Error sending the report to me@example.com"), captured.toString());
            captured.reset();
            ReportMailer.mailCommand = "false";
            ReportMailer.send("me@example.com", "dump.hprof", "<html></html>", null);
            assertTrue(captured.toString().contains("Error sending the report to me@example.com"), captured.toString());
        } finally {
            ReportMailer.mailCommand = "/usr/bin/mail";
            System.setErr(err);
        }
    }
}
