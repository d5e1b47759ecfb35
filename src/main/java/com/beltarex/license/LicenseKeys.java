package com.beltarex.license;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;

/** Key and request helpers of the licence check. A key's day number is an epoch day. */
final class LicenseKeys {

    static final String KEY_BASE = "jmvf-run-";
    static final String CONFIRMATION_TOKEN = "jmvf-confirmed";

    private LicenseKeys() {
    }

    static LocalDateTime expiryDate(int dayNumber) {
        // A key stays valid through the last second of its day.
        return LocalDate.ofEpochDay(dayNumber).atTime(23, 59, 59);
    }

    static int dayNumber(LocalDateTime time) {
        return (int) time.toLocalDate().toEpochDay();
    }

    /** Sent with check_run_avail: mode 0 asks, mode 1 uses up a run. */
    static String checksum(String email, int mode) {
        // The first 16 hex digits of the SHA-256 of the email, '#' and the mode.
        return digest(email + '#' + mode).substring(0, 16);
    }

    /** A trial key is hex(expiry day) + '-' + 8 digest digits of the encoded email and that day; null if not valid. */
    static LocalDateTime parseTrialKey(String key, String emailEnc) {
        String[] parts = key.trim().split("-");
        try {
            // The digest covers the hex day exactly as typed, so its letter case matters even
            // though parsing ignores case.
            if (parts.length != 2 || !parts[1].equals(digest(emailEnc + '#' + parts[0]).substring(0, 8))) {
                return null;
            }
            return expiryDate(Integer.parseInt(parts[0], 16));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String digest(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Two lowercase hex digits per byte, 64 characters in all.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
