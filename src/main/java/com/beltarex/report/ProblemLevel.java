/*
 * Severity of a reported problem; its label, in bold, opens each issue summary line before the
 * problem text.
 */
package com.beltarex.report;

enum ProblemLevel {

    REAL("Problem"),
    POTENTIAL("Potential problem"),
    WARNING("Warning");

    private final String label;

    private ProblemLevel(String label) {
        this.label = label;
    }

    @Override
    public final String toString() {
        return this.label;
    }
}
