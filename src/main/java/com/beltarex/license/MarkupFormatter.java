/*
 * Sets how report text spells names, values, sizes and a few symbols, so the same report code can
 * write either markup or plain text. plain() returns one shared stateless instance. That instance
 * leaves names and strings unchanged and writes ASCII arrows and bare angle brackets.
 */
package com.beltarex.license;

/**
 * Markup for the names, values and sizes written into report text. The report uses the HTML form
 * (ReportHtmlFormatter); heap and collect code that has none uses {@link #plain()}.
 */
public interface MarkupFormatter {
    String newline();

    String classRef(String className);

    String fieldRef(String fieldName);

    String methodRef(String methodName);

    String stringRef(String value);

    String formatBytes(long bytes);

    String formatSize(long bytes);

    String formatCount(long count);

    String downRightArrow();

    String lessThanEntity();

    String greaterThanEntity();

    String rightColumnTab();

    String bigCode(String text);

    void setEscaping(boolean value);

    static MarkupFormatter plain() {
        return PlainText.INSTANCE;
    }

    /** Plain text: names and values unchanged. */
    final class PlainText implements MarkupFormatter {
        static final PlainText INSTANCE = new PlainText();

        public String newline() { return "\n"; }
        public String classRef(String className) { return className; }
        public String fieldRef(String fieldName) { return fieldName; }
        public String methodRef(String methodName) { return methodName; }
        public String stringRef(String value) { return value; }
        /**
         * Bytes and sizes print alike here, with no share of the heap: 2048 gives 2Kb and 900
         * gives 900b.
         */
        public String formatBytes(long bytes) { return formatSize(bytes); }
        public String formatSize(long bytes) { return ObjectStats.formatSize(bytes); }
        /**
         * Groups thousands with the default locale's separator, e.g. 1234567 as 1,234,567 in an
         * English locale.
         */
        public String formatCount(long count) { return String.format("%,d", count); }
        public String downRightArrow() { return "->"; }
        public String lessThanEntity() { return "<"; }
        public String greaterThanEntity() { return ">"; }
        /**
         * Two spaces separate the right column in plain text.
         */
        public String rightColumnTab() { return "  "; }
        public String bigCode(String text) { return text; }
        /**
         * Plain text has nothing to escape, so the switch has no effect.
         */
        public void setEscaping(boolean value) { }
    }
}
