/*
 * Builds a form-encoded usage record from the version, licence state, client id, dump size, run
 * time, Java version, chain report count and test flag. It then posts the record on a new thread
 * to the licence server's /usage path. A failure is only logged, and only when debug output is on.
 */
package com.beltarex.license;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Sends one usage record per analysis to the licence server, in the background; it never throws. */
public final class UsageReporter {

    private UsageReporter() {
    }

    public static void send(String version, LicenseStatus status, String clientId, long fileSize, long timeMillis,
                            String javaVersion, int chainReportCount, boolean test) {
        // Only the Java version is URL-encoded; String.valueOf turns a null version into the text
        // null instead of throwing.
        String record = "version=" + version + "&permanent=" + status.permanent + "&days=" + status.days
                + "&client=" + clientId + "&file_size=" + fileSize + "&time_ms=" + timeMillis
                + "&java=" + URLEncoder.encode(String.valueOf(javaVersion), StandardCharsets.UTF_8)
                + "&chain_reports=" + chainReportCount + "&test=" + test;
        // The caller returns at once; the post runs on its own thread.
        new Thread(() -> post(record), "usage reporter").start();
    }

    private static void post(String record) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(LicenseManager.SERVER + "/usage").openConnection();
            // Two-second connect and read timeouts bound how long the thread can take.
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(2000);
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(record.getBytes(StandardCharsets.UTF_8));
            }
            // Asking for the response code completes the exchange; the code itself is ignored.
            conn.getResponseCode();
            conn.disconnect();
        } catch (Exception e) {
            // Any failure, including a bad URL or a timeout, ends here, so the thread finishes
            // quietly.
            ClientIdentity.log("Usage record not sent: " + e.getMessage());
        }
    }
}
