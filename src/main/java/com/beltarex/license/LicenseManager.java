/*
 * Decides at startup whether the tool may run, keeping license state in a user-level
 * java.util.prefs node and in a few static fields that other code reads. acquireLicense is the
 * entry point: on a first run it reads standard input and treats the line either as an email,
 * which starts a trial-key request to the license server, or as a permanent key, which
 * validateLicenseKey checks by arithmetic alone. On later runs loadLicense re-reads the stored
 * state and may ask the server again. Server calls go through requestServer, whose status is
 * mapped through StatusCodeMap.CODES before applyServerResponse updates serverConfirmed. Stored
 * values pass through encodeValue and decodeValue, which must stay exact inverses, and several
 * failure paths end the process with System.exit(0).
 */
package com.beltarex.license;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Scanner;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public final class LicenseManager {

    /**
     * Node names walked in order from the user root by getPreferences before it descends into the
     * final child node.
     */
    private static final String[] PREFERENCE_PATH = {"com", "oracle"};
    /**
     * Preference key whose value must equal MARKER_VALUE for the installation to count as set up;
     * acquireLicense and storeLicenseKey write that pair.
     */
    private static String EMAIL_KEY = "nNa349GGz";
    private static String MARKER_VALUE = "98hK1b5Zi";
    /**
     * Key for the encoded timestamp written by storeExpiry; loadLicense exits when it is missing
     * and, on the trial path, parses it back with LocalDateTime.parse.
     */
    private static String EXPIRY_KEY = "yU894NPrR";
    /**
     * Key for the permanent key as hex digits without dashes; loadPermanentLicense parses it back
     * as a base-16 long.
     */
    private static String LICENSE_KEY_PREF = "88dAPfM79";
    /**
     * Key for the email in the form returned by ClientIdentity.encodeEmail, wrapped once more by
     * encodeValue.
     */
    private static String STORED_EMAIL_KEY = "ka754csI9";

    /**
     * Set true by every successful path in this class and never set back to false here.
     */
    public static boolean licensed = false;

    /**
     * Set true when a permanent key is accepted, and replaced by applyServerResponse whenever a
     * server reply has a body.
     */
    private static boolean serverConfirmed;

    /**
     * Holds the multiplier count taken from a permanent key, which LicenseKeys.expiryDate turns
     * into a date; the trial paths overwrite it with the constant 14001.
     */
    static int remainingDays;

    /**
     * Base URL from a system property with a local default; request paths and query strings are
     * appended to it directly.
     */
    static final String SERVER = System.getProperty("beltarex.license_server", "http://127.0.0.1:8000");

    /**
     * Formats the trial end date as an unpadded day, an abbreviated month name and the year.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("d MMM uuuu");

    public static LicenseStatus acquireLicense() {
        LicenseStatus result;
        try {
            Preferences prefs = getPreferences();
            String stored = prefs.get(EMAIL_KEY, "");
            // First-run test: the marker is absent, or there is no stored email and no permanent
            // key. loadPermanentLicense is reached only when the email is empty, and it has side
            // effects even here: it may exit, prompt for a key, or set licensed, serverConfirmed
            // and remainingDays.
            if (!MARKER_VALUE.equals(stored) || (readStoredEmail(prefs).isEmpty() && loadPermanentLicense(prefs) == null)) {
                System.out.println("Welcome to BeltaRex Memory Analyzer!");
                System.out.println("It looks like you are running this version of the tool on this machine for the first time.");
                System.out.println("To start BeltaRex in trial mode, please enter your email now.");
                System.out.println("We will send your trial license key, valid for limited time, to that email.");
                System.out.println("We promise that we will not share your address or send any spam to it.");
                System.out.println("If you don't receive an email from analyzer-vendor.example in a few minutes, please check your Spam folder.");
                System.out.println("Alternatively, enter your permanent license key if you have already purchased one.\n");
                LicenseStatus status;
                Scanner scanner = new Scanner(System.in);
                while (true) {
                    System.out.println("Please enter your email, or PERMANENT (paid) license key, if you already have one):");
                    String input = scanner.nextLine().trim();
                    // The input is already trimmed, so only inner spaces reject it; the input is
                    // checked before either branch is chosen.
                    if (input.indexOf(' ') != -1) {
                        logError("Sorry, this doesn't look like a valid input", false);
                        continue;
                    }
                    // Any '@' selects the trial route; every other input is treated as a permanent
                    // key.
                    if (input.indexOf('@') != -1) {
                        // Lowercasing first means case variants of one address give the same query
                        // and the same value for parseTrialKey to check against.
                        String emailEnc = ClientIdentity.encodeEmail(input.toLowerCase());
                        ServerResponse resp = requestServer(SERVER + "/get_trial_license_key?" + emailEnc, null);
                        LocalDateTime expiry = null;
                        // resp.status is used as a 1-based index into CODES. Only a mapped value
                        // of 4 leads to the key prompt; values 1 to 3 leave expiry null, so the
                        // outer loop asks again.
                        switch (StatusCodeMap.CODES[resp.status - 1]) {
                            case 4:
                                Scanner sc = new Scanner(System.in);
                                while (true) {
                                    System.out.println("\nPlease enter the trial license key that you should have received by email:");
                                    String trialKey = sc.nextLine();
                                    // parseTrialKey returns null for a rejected key, so this inner
                                    // loop repeats until a key matching this encoded email is
                                    // entered.
                                    expiry = LicenseKeys.parseTrialKey(trialKey, emailEnc);
                                    if (expiry != null)
                                        break;
                                    System.out.println("Sorry, this doesn't look like a valid license key.");
                                }
                                int expiryDay = LicenseKeys.dayNumber(expiry);
                                int todayDay = LicenseKeys.dayNumber(LocalDateTime.now());
                                System.out.println("Thank you, your trial license key is confirmed.");
                                // The end date is printed only while today's day number has not
                                // passed the expiry's day number.
                                if (todayDay <= expiryDay)
                                    System.out.println("Your trial period will end on "
                                            + expiry.format(DATE_FORMAT));
                                applyServerResponse(resp);
                                break;
                            case 1:
                            case 2:
                            case 3:
                                break;
                        }
                        if (expiry == null)
                            continue;
                        // Persists the marker, the expiry and the email. The email ends up encoded
                        // twice, and readStoredEmail removes only the outer layer, so later reads
                        // return the ClientIdentity form that checkRunAvailable sends.
                        prefs.put(EMAIL_KEY, MARKER_VALUE);
                        storeExpiry(prefs, expiry.toString());
                        prefs.put(STORED_EMAIL_KEY, encodeValue(emailEnc));
                        licensed = true;
                        remainingDays = 14001;
                        // Whole days from now to the expiry, truncated toward zero; the result is
                        // negative once the expiry has passed, which sends the flow to loadLicense
                        // below.
                        status = new LicenseStatus(false, (int) LocalDateTime.now().until(expiry, ChronoUnit.DAYS));
                        break;
                    }
                    // A null result means the key was rejected and already reported. On success
                    // the key has already been saved to prefs.
                    status = validateLicenseKey(input, prefs);
                    if (status == null)
                        continue;
                    prefs.put(EMAIL_KEY, MARKER_VALUE);
                    // Writes the current time so that loadLicense's empty-expiry check passes on
                    // later runs of the permanent-key path.
                    storeExpiry(prefs, LocalDateTime.now().toString());
                    licensed = true;
                    serverConfirmed = true;
                    break;
                }
                // Keeps a permanent or still-running result; a trial that has already ended falls
                // back to loadLicense, which asks the server and may require a paid key.
                if (status.permanent || status.days >= 0) {
                    result = status;
                } else {
                    result = loadLicense(prefs);
                }
            } else {
                result = loadLicense(prefs);
            }
            // Writes the puts made above to the backing store; a failure here is reported only in
            // debug mode, and then the process exits.
            prefs.flush();
        } catch (BackingStoreException e) {
            logError("BeltaRex installation error 4: " + e.getMessage(), true);
            System.exit(0);
            // Unreachable after System.exit, but the assignment keeps result definitely assigned
            // so the method compiles.
            result = null;
        }
        return result;
    }

    public static boolean isRunAllowed(String keyParam) {
        Preferences prefs = getPreferences();
        String email = readStoredEmail(prefs);
        // Passing a non-null keyParam makes checkRunAvailable use mode 0 instead of 1 and send the
        // key as the request body.
        return checkRunAvailable(email, 1, keyParam);
    }

    public static String getStoredEmail() {
        return readStoredEmail(getPreferences());
    }

    public static void storeLicenseKey(String key) {
        try {
            Preferences prefs = getPreferences();
            // clear removes every entry in the node, including the stored email and expiry, before
            // the marker, the key and a fresh timestamp are written; nothing is flushed here.
            prefs.clear();
            prefs.put(EMAIL_KEY, MARKER_VALUE);
            prefs.put(LICENSE_KEY_PREF, key.replaceAll("-", ""));
            storeExpiry(prefs, LocalDateTime.now().toString());
        } catch (Exception e) {
            // Any exception is only logged, and only in debug mode.
            logError("BeltaRex installation error 5: " + e.getMessage(), true);
        }
    }

    public static boolean isServerConfirmed() {
        return serverConfirmed;
    }

    private static String readStoredEmail(Preferences prefs) {
        // A missing entry decodes to an empty string, which acquireLicense treats as having no
        // email.
        String enc = prefs.get(STORED_EMAIL_KEY, "");
        return decodeValue(enc);
    }

    /**
     * Each level is flushed as it is created, then the final child node is returned. A
     * BackingStoreException ends the process, so callers never receive null.
     */
    private static Preferences getPreferences() {
        try {
            Preferences prefs = Preferences.userRoot();
            for (String node : PREFERENCE_PATH) {
                prefs = prefs.node(node);
                prefs.flush();
            }
            prefs = prefs.node("jmvf");
            prefs.flush();
            return prefs;
        } catch (BackingStoreException e) {
            logError("BeltaRex installation error 5: " + e.getMessage(), true);
            System.exit(0);
            return null;
        }
    }

    private static void storeExpiry(Preferences prefs, String expiryStr) {
        String encoded = encodeValue(expiryStr);
        prefs.put(EXPIRY_KEY, encoded);
    }

    /**
     * Trial path after the permanent check: the warning is printed, and the server is asked with
     * mode 0. If it agrees, a paid key is optional and pressing Enter keeps the stored expiry. If
     * it refuses, a paid key is required.
     */
    private static LicenseStatus loadLicense(Preferences prefs) {
        LicenseStatus ls;
        String enc = prefs.get(EXPIRY_KEY, "");
        // After a normal setup the timestamp is always written, so an empty value means the node
        // is inconsistent and the process exits.
        if (enc.isEmpty()) {
            logError("BeltaRex has been installed incorrectly 1", true);
            System.exit(0);
        }
        LicenseStatus perm = loadPermanentLicense(prefs);
        if (perm != null) {
            return perm;
        }
        printTrialWarning();
        String email = readStoredEmail(prefs);
        if (checkRunAvailable(email, 0, null)) {
            LicenseStatus chosen = promptForLicense(prefs, false);
            if (chosen != null) {
                ls = chosen;
            } else {
                licensed = true;
                remainingDays = 14001;
                // The parse succeeds because storeExpiry was given LocalDateTime.toString output;
                // any other text would throw DateTimeParseException.
                LocalDateTime expiry = LocalDateTime.parse(decodeValue(enc));
                LocalDateTime now = LocalDateTime.now();
                ls = new LicenseStatus(false, (int) now.until(expiry, ChronoUnit.DAYS));
            }
        } else {
            ls = promptForLicense(prefs, true);
        }
        return ls;
    }

    private static LicenseStatus loadPermanentLicense(Preferences prefs) {
        String keyStr = prefs.get(LICENSE_KEY_PREF, "");
        if (keyStr.isEmpty()) {
            return null;
        }
        long keyVal = 0L;
        try {
            // Values above Long.MAX_VALUE or containing non-hex characters throw here, and the
            // process exits.
            keyVal = Long.parseLong(keyStr, 16);
        } catch (NumberFormatException e) {
            logError("BeltaRex has been installed incorrectly 2", true);
            System.exit(0);
        }
        // a valid key is offset + n * multiplier for one of the two key schemes
        boolean cond1 = (keyVal - 6516L) % 57630248424242L == 0L;
        // Java's % keeps the sign of the left operand, so a value below the offset yields a
        // negative, nonzero remainder; for example a key of 0 gives -6516 for the first test.
        boolean cond2 = (keyVal - 8210L) % 318145784730417L == 0L;
        if (!(cond1 || cond2)) {
            logError("BeltaRex has been installed incorrectly 3", true);
            System.exit(0);
        }
        // When both tests hold, the first scheme's quotient is the one used.
        if (cond1) {
            remainingDays = (int) ((keyVal - 6516L) / 57630248424242L);
        } else if (cond2) {
            remainingDays = (int) ((keyVal - 8210L) / 318145784730417L);
        }
        LocalDateTime expiry = LicenseKeys.expiryDate(remainingDays);
        if (expiry.isBefore(LocalDateTime.now())) {
            logError("Current BeltaRex license has expired.\n", false);
            // The returned status is discarded, but validateLicenseKey has already replaced
            // remainingDays and the stored key, so the status built below reflects the new key.
            promptLicenseKey(prefs, true, "Please enter your new permanent license key:");
        }
        licensed = true;
        serverConfirmed = true;
        return new LicenseStatus(true, remainingDays);
    }

    private static LicenseStatus promptForLicense(Preferences prefs, boolean mandatory) {
        String prompt;
        if (mandatory) {
            System.out.println("To run BeltaRex now, you need to purchase a permanent license,");
            System.out.println("or add money to your pay-as-you-go account and restart the tool.");
            System.out.println("Please visit https://analyzer-vendor.example/buy for details.\n");
            // The required-key message includes the stored email, so the user knows which account
            // the server expects to be topped up.
            prompt = "Please either enter your PERMANENT (paid) license key, or press Ctrl+C,\n"
                    + "add pay-as-you-go money on https://analyzer-vendor.example/buy using your email\n"
                    + readStoredEmail(prefs) + ", and restart the tool.";
        } else {
            prompt = "Please enter your PERMANENT (paid) license key, if you have purchased one,\n"
                    + "or press Enter to continue running without a permanent license.";
        }
        return promptLicenseKey(prefs, mandatory, prompt);
    }

    private static LicenseStatus promptLicenseKey(Preferences prefs, boolean mandatory, String prompt) {
        Scanner scanner = new Scanner(System.in);
        while (true) {
            System.out.println(prompt);
            String input = scanner.nextLine();
            // Enter ends the prompt only when a key is optional. In required mode an empty line
            // fails the hex parse, is reported as wrong, and the prompt repeats.
            if (input.isEmpty() && !mandatory) {
                return null;
            }
            LicenseStatus status = validateLicenseKey(input, prefs);
            if (status != null) {
                return status;
            }
        }
    }

    private static boolean checkRunAvailable(String email, int mode, String licenseKey) {
        String actualEmail = email;
        int actualMode = mode;
        if (licenseKey != null) {
            // Any key forces mode 0, so the checksum is computed as if no mode had been requested.
            actualMode = 0;
        }
        String check = LicenseKeys.checksum(actualEmail, actualMode);
        // The query is the stored email, an ampersand, and a checksum of the email and mode.
        String query = actualEmail + '&' + check;
        ServerResponse resp = requestServer(SERVER + "/check_run_avail?" + query, licenseKey);
        boolean ok = false;
        // Returns true only for a mapped value of 4; in that case the response body also refreshes
        // serverConfirmed.
        switch (StatusCodeMap.CODES[resp.status - 1]) {
            case 4:
                ok = true;
                applyServerResponse(resp);
                break;
            case 1:
            case 2:
            case 3:
                break;
        }
        return ok;
    }

    private static ServerResponse requestServer(String urlStr, String payload) {
        BufferedReader reader;
        StringBuilder sb;
        String responseText = null;
        int status = ResponseStatus.OK;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Only the connect phase has an 8-second limit; no read timeout is set.
            conn.setConnectTimeout(8000);
            conn.setDoOutput(true);
            conn.connect();
            // A request body is written only when a payload is given; that payload also silences
            // every diagnostic below.
            if (payload != null) {
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
                writer.write(payload);
                writer.close();
            }
            int httpStatus = conn.getResponseCode();
            InputStream in;
            if (httpStatus == HttpURLConnection.HTTP_OK) {
                in = conn.getInputStream();
            } else {
                // Any status other than 200 is reported as HTTP_ERROR, and the error stream's body
                // is still read and returned.
                status = ResponseStatus.HTTP_ERROR;
                in = conn.getErrorStream();
            }
            if (in == null) {
                // A missing stream is turned into an IOException, which the catch below maps to
                // TIMEOUT.
                throw new IOException("null input stream returned by the server, response code = " + httpStatus);
            }
            reader = new BufferedReader(new InputStreamReader(in));
            sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, so callers see the body as a single line.
                sb.append(line);
            }
            reader.close();
            responseText = sb.toString();
            if (payload == null) {
                System.out.println("License server response: " + sb);
            }
        } catch (SocketTimeoutException e) {
            if (payload == null) {
                logError("Timed out when trying to connect to the license server.", false);
                printFirewallHelp();
            }
            status = ResponseStatus.TIMEOUT;
        } catch (MalformedURLException e) {
            if (payload == null) {
                logError("Malformed URL: " + e.getMessage(), false);
            }
            status = ResponseStatus.BAD_URL;
        } catch (IOException e) {
            if (payload == null) {
                logError("Error communicating with the license server: " + e.getMessage(), false);
                printFirewallHelp();
            }
            // General I/O failures share the TIMEOUT status, and the body stays null.
            status = ResponseStatus.TIMEOUT;
        }
        return new ServerResponse(status, responseText);
    }

    private static void printTrialWarning() {
        System.out.println("\nWARNING:");
        System.out.println("You are currently running BeltaRex in trial mode.");
        System.out.println("To run BeltaRex after trial mode expiration, you will need to purchase a");
        System.out.println("permanent license, or add money to your pay-as-you go account.");
        System.out.println("To purchase a license or add money, please visit https://analyzer-vendor.example/buy\n");
    }

    private static LicenseStatus validateLicenseKey(String rawInput, Preferences prefs) {
        LicenseStatus result;
        try {
            // Dashes are removed first, so a grouped key such as "AB-CD" parses the same as
            // "ABCD".
            String clean = rawInput.replaceAll("-", "");
            long value = Long.parseLong(clean, 16);
            boolean cond1 = (value - 6516L) % 57630248424242L == 0L;
            boolean cond2 = (value - 8210L) % 318145784730417L == 0L;
            if (!(cond1 || cond2)) {
                logError("This license key is wrong.", false);
                result = null;
            } else {
                if (cond1) {
                    remainingDays = (int) ((value - 6516L) / 57630248424242L);
                } else {
                    remainingDays = (int) ((value - 8210L) / 318145784730417L);
                }
                LocalDateTime expiry = LicenseKeys.expiryDate(remainingDays);
                if (expiry.isBefore(LocalDateTime.now())) {
                    logError("This license key has expired.", false);
                    result = null;
                } else {
                    // Stores the normalised form: lowercase hex without dashes or leading zeros.
                    // It is persisted when acquireLicense flushes.
                    prefs.put(LICENSE_KEY_PREF, Long.toHexString(value));
                    licensed = true;
                    serverConfirmed = true;
                    System.out.println("Thank you, your license key has been confirmed.");
                    result = new LicenseStatus(true, remainingDays);
                }
            }
        } catch (NumberFormatException e) {
            logError("This license key is wrong.", false);
            result = null;
        }
        return result;
    }

    private static void applyServerResponse(ServerResponse resp) {
        String body = resp.body;
        if (body == null) {
            return;
        }
        String primaryMarker = LicenseKeys.KEY_BASE + 7;
        String altMarker = LicenseKeys.KEY_BASE + 6;
        // serverConfirmed becomes exactly whether the body contains the token, so a body without
        // it clears a flag that was set earlier.
        serverConfirmed = body.contains(LicenseKeys.CONFIRMATION_TOKEN);
        if (!body.contains(primaryMarker)) {
            body.contains(altMarker);
        }
    }

    /**
     * Shown only for timeouts and I/O failures of requests sent without a payload.
     */
    private static void printFirewallHelp() {
        System.out.println("Maybe we couldn't reach the license server because your machine is behind a firewall.");
        System.out.println("Please verify that the following server is reachable: " + SERVER);
        System.out.println("After that, restart BeltaRex and retry entering your email.");
        System.out.println("If you don't use a firewall, then maybe the BeltaRex license server is down.");
        System.out.println("Please notify info@analyzer-vendor.example about this problem immediately.");
    }

    // stored preference values are obscured by shifting each char by 11
    private static String encodeValue(String raw) {
        StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            sb.append((char) (raw.charAt(i) + 11));
        }
        return sb.toString();
    }

    /**
     * Reverses encodeValue; char arithmetic wraps modulo 65536, so any string round-trips, for
     * example 'a' (97) stored as 'l' (108) and read back as 'a'.
     */
    private static String decodeValue(String enc) {
        StringBuilder sb = new StringBuilder(enc.length());
        for (int i = 0; i < enc.length(); i++) {
            sb.append((char) (enc.charAt(i) - 11));
        }
        return sb.toString();
    }

    private static void logError(String msg, boolean silent) {
        // Messages marked silent reach stderr only in debug mode; all other messages always do.
        if (silent && !ClientIdentity.isDebug()) {
            return;
        }
        System.err.println(msg);
    }
}
