/*
 * Four generation labels, looked up by array position.
 */
package com.beltarex.collect;

public final class GenerationNames {
    
    public static final String[] NAMES = new String[] {"NONE", "YOUNG", "OLD", "PERM"};
}
