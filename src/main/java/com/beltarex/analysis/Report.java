/*
 * A fixed value object for one report entry: the constructor fills every field, and nothing
 * changes afterwards. Details are rows of string arrays, while trace and payload are untyped and
 * kept exactly as given.
 */
package com.beltarex.analysis;

import com.beltarex.collect.PathNode;
import java.util.List;

/** One entry of a problem report: the objects found under one reference path. */
public final class Report {
    public final long weight;
    public final int size;
    public final String title;
    public final List<String[]> details;
    public final PathNode root;
    public final List trace;
    public final Object payload;

    public Report(long weight, int size, String title, List<String[]> details, PathNode root, List trace, Object payload) {
        this.weight = weight;
        this.size = size;
        this.title = title;
        this.details = details;
        this.root = root;
        this.trace = trace;
        this.payload = payload;
    }
}
