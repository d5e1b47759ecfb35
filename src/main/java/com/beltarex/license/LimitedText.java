package com.beltarex.license;

/** The start of a text and the length of the whole text. */
public final class LimitedText {
    public final String text;
    /**
     * Larger than text.length() when the text was cut.
     */
    public final int totalLength;

    public LimitedText(String text, int totalLength) {
        this.text = text;
        this.totalLength = totalLength;
    }
}
