package com.beltarex.heap;

/**
 * The kind of a class, as far as the analysis treats it specially.
 */
public enum FieldType {
    STRING,
    STRING_BUILDER_OR_BUFFER,
    BOXED_NUM,
    /**
     * isStrong is false only for this kind.
     */
    WEAK_REF_OR_COLL,
    CHAR_ARRAY,
    DIRECT_BB,
    OTHER
}
