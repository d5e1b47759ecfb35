package com.beltarex.heap;

/**
 * An instance or static field of a class, with its HPROF basic type.
 */
public final class FieldInfo {
    /**
     * Shared by all fields; 8 until setPointerSize is called.
     */
    private static byte pointerSize = 8;
    public final String name;
    public final byte type;

    public FieldInfo(String name, byte type) {
        this.name = name;
        this.type = type;
    }

    public static void setPointerSize(byte size) {
        pointerSize = size;
    }

    public boolean isReference() {
        // HPROF basic type 2 is an object reference; type 1 is treated as a reference too.
        return type == 2 || type == 1;
    }

    // size in memory; references take the JVM pointer size
    public int getSize() {
        return hprofSize(type, pointerSize);
    }

    public static int hprofSize(byte type, int idSize) {
        switch (type) {
            case 4: case 8: return 1;
            case 5: case 9: return 2;
            case 6: case 10: return 4;
            case 7: case 11: return 8;
            // References and any unknown type code take the given id size.
            default: return idSize;
        }
    }
}
