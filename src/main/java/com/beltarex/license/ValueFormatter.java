/*
 * String-rendering helpers that do not depend on each other and share only the LT_ENTITY constant.
 * They quote text with line breaks escaped and '<' written as an entity, join lists, show byte
 * arrays as quoted printable runs mixed with numbers, detect Java or Scala stack-frame lines with
 * a small state machine, and print primitive arrays with extreme values named.
 */
package com.beltarex.license;

import java.util.Arrays;
import java.util.List;

public final class ValueFormatter {
    /**
     * Held as a char array so it can be copied with arraycopy or appended directly; its 4 chars
     * set the widest expansion of any input char.
     */
    private static final char[] LT_ENTITY = "&lt;".toCharArray();

    public static String formatLimitedText(LimitedText value) {
        if (value == null || value.text == null) {
            return "null";
        }
        // The max length is the length of the held text, so the truncation marker appears only
        // when totalLength is larger; for example 10 held chars with totalLength 500 gain "
        // ...[length 500]".
        return formatQuoted(value.text, value.text.length(), value.totalLength);
    }

    public static String formatQuoted(String value, int maxLen, int totalLen) {
        if (value == null) {
            return "null";
        }
        String text = value;
        // A max length of zero or less disables truncation.
        if (maxLen > 0 && totalLen > maxLen) {
            String cut = text.length() > maxLen ? text.substring(0, maxLen) : text;
            text = cut + " ...[length " + totalLen + ']';
        }
        // Text without '\n', '\r' or '<' is only wrapped in quotes and skips the char buffer.
        boolean simple = text.indexOf('\n') == -1 && text.indexOf('\r') == -1 && text.indexOf('<') == -1;
        if (simple) {
            return new StringBuilder("\"").append(text).append("\"").toString();
        }
        // Four slots per input char cover the "&lt;" expansion, and two more slots hold the
        // quotes.
        char[] out = new char[(text.length() << 2) + 2];
        out[0] = '"';
        int idx = 1;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                out[idx] = '\\';
                out[idx + 1] = 'n';
                idx += 2;
            } else if (ch == '\r') {
                out[idx] = '\\';
                out[idx + 1] = 'r';
                idx += 2;
            } else if (ch == '<') {
                System.arraycopy(LT_ENTITY, 0, out, idx, LT_ENTITY.length);
                idx += LT_ENTITY.length;
            } else {
                out[idx] = ch;
                idx++;
            }
        }
        out[idx] = '"';
        idx++;
        return new String(out, 0, idx);
    }

    public static String joinWithSeparator(List parts, String start, String separator, String end) {
        // With the limit fixed at Integer.MAX_VALUE every element is joined and the truncate
        // marker is never added.
        int maxItems = Integer.MAX_VALUE;
        String truncateMarker = "";
        StringBuilder builder = new StringBuilder(100);
        builder.append(start);
        int count = Math.min(maxItems, parts.size());
        for (int i = 0; i < count; i++) {
            builder.append(parts.get(i));
            builder.append(separator);
        }
        if (count > 0) {
            // Removes the separator added after the last element; an empty list yields just start
            // followed by end.
            builder.setLength(builder.length() - separator.length());
        }
        if (parts.size() > count) {
            builder.append(truncateMarker);
        }
        builder.append(end);
        return builder.toString();
    }

    public static String formatBytes(byte[] data, int maxChars, Counter countHolder) {
        // The empty-input return leaves countHolder untouched.
        if (data.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder(data.length << 2);
        int textCount = 0;
        for (byte b : data) {
            if ((b >= 32 && b <= 126) || b == 0) {
                textCount++;
            }
        }
        // Text mode is used when at least half the bytes are printable ASCII or zero, using
        // integer division; for example 5 bytes need 2. Zero bytes still print as numbers below.
        if (textCount >= data.length / 2) {
            int printed = 0;
            int total = 0;
            StringBuilder run = new StringBuilder();
            for (byte b : data) {
                if (b < 32 || b > 126) {
                    // Runs of three or more printable chars are quoted as one item, shorter runs
                    // are quoted char by char, and the non-printable byte is then written as a
                    // signed decimal. For example 'a','b','c',10,'x' gives "'abc', 10, 'x'" with a
                    // count of 5.
                    if (run.length() >= 3) {
                        builder.append('\'').append(run).append('\'').append(", ");
                        printed += run.length();
                        total += run.length();
                        run.setLength(0);
                    } else if (run.length() > 0) {
                        for (int i = 0; i < run.length(); i++) {
                            builder.append('\'').append(run.charAt(i)).append('\'').append(", ");
                            // printed estimates output width at 4 per item and is compared with
                            // maxChars to stop early.
                            printed += 4;
                            total++;
                        }
                        run.setLength(0);
                    }
                    builder.append(b).append(", ");
                    printed += 4;
                    total++;
                } else {
                    if (b == '<') {
                        run.append(LT_ENTITY);
                        total -= LT_ENTITY.length - 1; // one byte, though the run holds its entity
                    } else {
                        run.append((char) b);
                    }
                    if (printed + run.length() >= maxChars) {
                        break;
                    }
                }
                if (printed >= maxChars) {
                    break;
                }
            }
            if (run.length() > 0) {
                builder.append('\'').append(run).append('\'');
                total += run.length();
            } else {
                // When the output ends with a number, its trailing ", " is removed; it cannot be
                // empty here, because the first byte either starts a run or adds a number.
                builder.setLength(builder.length() - 2);
            }
            countHolder.count = total;
            return builder.toString();
        }
        int maxLen = maxChars / 4;
        // Numeric mode shows maxChars / 4 bytes; for example maxChars 20 gives the first 5, and
        // the brackets from Arrays.toString are removed.
        byte[] subset = maxLen < data.length ? Arrays.copyOf(data, maxLen) : data;
        String repr = Arrays.toString(subset);
        countHolder.count = subset.length;
        return repr.substring(1, repr.length() - 1);
    }

    public static boolean isStackFrameLine(String line) {
        int pos = 0;
        // Each "at " occurrence is tried in turn; stages match "at ", an identifier start,
        // identifier or dot chars, '(', a ".java" or ".scala" suffix, ':', digits and ')'. For
        // example "at a.B.c(B.java:12)" matches, while "at a.B.c(Native Method)" does not.
        while ((pos = line.indexOf("at ", pos)) != -1) {
            int stage = 0;
            int i = pos;
            int len = line.length();
            boolean matched = false;
            for (; i < len; i++) {
                char ch = line.charAt(i);
                switch (stage) {
                    case 0:
                        if (ch == ' ' || ch == '\t') {
                            continue;
                        }
                        if (ch != 'a') {
                            break;
                        }
                        stage++;
                        continue;
                    case 1:
                        if (ch != 't') {
                            break;
                        }
                        stage++;
                        continue;
                    case 2:
                        if (ch != ' ') {
                            break;
                        }
                        stage++;
                        continue;
                    case 3:
                        if (!Character.isJavaIdentifierStart(ch)) {
                            break;
                        }
                        stage++;
                        continue;
                    case 4:
                        if (Character.isJavaIdentifierPart(ch) || ch == '.') {
                            continue;
                        }
                        if (ch != '(') {
                            break;
                        }
                        stage++;
                        continue;
                    case 5: {
                        int idx = line.indexOf(".java", i);
                        if (idx != -1) {
                            // This points i at the last char of ".java", so the loop's increment
                            // moves stage 6 onto the character right after the suffix; the .scala
                            // case uses +5 for the same reason.
                            i = idx + 4;
                            stage++;
                            continue;
                        }
                        idx = line.indexOf(".scala", i);
                        if (idx != -1) {
                            i = idx + 5;
                            stage++;
                            continue;
                        }
                        matched = false;
                        break;
                    }
                    case 6:
                        if (ch != ':') {
                            break;
                        }
                        stage++;
                        continue;
                    case 7:
                        if (!Character.isDigit(ch)) {
                            break;
                        }
                        stage++;
                        continue;
                    case 8:
                        if (Character.isDigit(ch)) {
                            continue;
                        }
                        matched = ch == ')';
                        break;
                    default:
                        stage++;
                        continue;
                }
                if (matched) {
                    return true;
                }
                // the current stage did not match: give up on this occurrence
                break;
            }
            // Steps past this occurrence so the next indexOf finds a later one.
            pos += 3;
        }
        return false;
    }

    public static String formatShortArray(short[] values) {
        if (values == null) {
            return "null";
        }
        int last = values.length - 1;
        if (last == -1) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder(values.length * 6);
        sb.append('[');
        int i = 0;
        while (true) {
            // The extreme values print by name; for example {1, 32767} gives "[1, MAX_VALUE]".
            if (values[i] == Short.MIN_VALUE) {
                sb.append("MIN_VALUE");
            } else if (values[i] == Short.MAX_VALUE) {
                sb.append("MAX_VALUE");
            } else {
                sb.append(values[i]);
            }
            if (i == last) {
                return sb.append(']').toString();
            }
            sb.append(", ");
            i++;
        }
    }

    public static String formatIntArray(int[] values) {
        if (values == null) {
            return "null";
        }
        int last = values.length - 1;
        if (last == -1) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder(values.length << 3);
        sb.append('[');
        int i = 0;
        while (true) {
            if (values[i] == Integer.MIN_VALUE) {
                sb.append("MIN_VALUE");
            } else if (values[i] == Integer.MAX_VALUE) {
                sb.append("MAX_VALUE");
            } else {
                sb.append(values[i]);
            }
            if (i == last) {
                return sb.append(']').toString();
            }
            sb.append(", ");
            i++;
        }
    }

    public static String formatLongArray(long[] values) {
        if (values == null) {
            return "null";
        }
        int last = values.length - 1;
        if (last == -1) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder(values.length * 10);
        sb.append('[');
        int i = 0;
        while (true) {
            if (values[i] == Long.MIN_VALUE) {
                sb.append("MIN_VALUE");
            } else if (values[i] == Long.MAX_VALUE) {
                sb.append("MAX_VALUE");
            } else {
                sb.append(values[i]);
            }
            if (i == last) {
                return sb.append(']').toString();
            }
            sb.append(", ");
            i++;
        }
    }

    public static String formatFloatArray(float[] values) {
        if (values == null) {
            return "null";
        }
        int last = values.length - 1;
        if (last == -1) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder(values.length * 10);
        sb.append('[');
        int i = 0;
        while (true) {
            // Float.MIN_VALUE is the smallest positive float, so -Float.MAX_VALUE prints as a
            // number and not as MIN_VALUE.
            if (values[i] == Float.MIN_VALUE) {
                sb.append("MIN_VALUE");
            } else if (values[i] == Float.MAX_VALUE) {
                sb.append("MAX_VALUE");
            } else {
                sb.append(values[i]);
            }
            if (i == last) {
                return sb.append(']').toString();
            }
            sb.append(", ");
            i++;
        }
    }

    public static String formatDoubleArray(double[] values) {
        if (values == null) {
            return "null";
        }
        int last = values.length - 1;
        if (last == -1) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder(values.length * 10);
        sb.append('[');
        int i = 0;
        while (true) {
            // As with floats, Double.MIN_VALUE is the smallest positive double, not the most
            // negative value.
            if (values[i] == Double.MIN_VALUE) {
                sb.append("MIN_VALUE");
            } else if (values[i] == Double.MAX_VALUE) {
                sb.append("MAX_VALUE");
            } else {
                sb.append(values[i]);
            }
            if (i == last) {
                return sb.append(']').toString();
            }
            sb.append(", ");
            i++;
        }
    }

    public static String[] appendElement(String[] arr, String item) {
        // Builds a new array one element longer and leaves the input array unchanged.
        String[] result = new String[arr.length + 1];
        System.arraycopy(arr, 0, result, 0, arr.length);
        result[arr.length] = item;
        return result;
    }
}
