/*
 * Declares six garbage collector kinds as enum constants, in declaration order.
 */
package com.beltarex.analysis;

public enum GcType {
    SERIAL,
    PARALLEL,
    CMS,
    G1,
    SGC,
    ZGC
}
