/*
 * Certainty levels that JvmInfo attaches to its garbage collector and region-size findings.
 */
package com.beltarex.analysis;

public enum Confidence {
    EXACT,
    DEDUCED,
    GUESSED
}
