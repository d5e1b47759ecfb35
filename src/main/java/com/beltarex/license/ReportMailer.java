/*
 * Sends the report text as a message body: it runs the mail command with a subject and recipient,
 * writes the text to the command's input and waits for it to exit.
 */
package com.beltarex.license;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Mails the report with /usr/bin/mail; a failure is printed, never thrown. */
public final class ReportMailer {

    /**
     * Package-visible and not final, so code in this package can change which program is run.
     */
    static String mailCommand = "/usr/bin/mail";

    private ReportMailer() {
    }

    public static void send(String to, String dumpName, String reportText, String subject) {
        if (subject == null) {
            subject = "BeltaRex report for " + dumpName;
        }
        try {
            // The command's output and errors go to this process's streams; only its input is a
            // pipe, so the body can be written to it.
            Process mail = new ProcessBuilder(mailCommand, "-s", subject, to).inheritIO()
                    .redirectInput(ProcessBuilder.Redirect.PIPE).start();
            // Closing the pipe gives the command its end of input; waitFor is called only after
            // that.
            try (OutputStream in = mail.getOutputStream()) {
                in.write(reportText.getBytes(StandardCharsets.UTF_8));
            }
            int status = mail.waitFor();
            // A non-zero exit status is printed like an exception, and the caller is not told.
            if (status != 0) {
                System.err.println("Error sending the report to " + to + ": " + mailCommand + " exited with status " + status);
            }
        } catch (IOException | InterruptedException e) {
            System.err.println("Error sending the report to " + to + ": " + e.getMessage());
        }
    }
}
