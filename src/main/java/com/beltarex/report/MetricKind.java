/*
 * Names the measure that heads the first column of a section's threshold table.
 */
package com.beltarex.report;

enum MetricKind {

    OVHD("Overhead"),
    SIZE("Total size");

    private final String label;

    private MetricKind(String label) {
        this.label = label;
    }

    @Override
    public final String toString() {
        return this.label;
    }
}
