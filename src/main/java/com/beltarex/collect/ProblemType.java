/*
 * Four plain constants with no fields or behavior.
 */
package com.beltarex.collect;

public enum ProblemType {
    HIGH_NUM_OBJS, LAMBDA_INNER_CLASS, BUILDER_NESTED_CLASS, BIG_OBJS
}
