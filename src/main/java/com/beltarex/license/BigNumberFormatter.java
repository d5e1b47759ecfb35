package com.beltarex.license;

import java.math.BigInteger;

/** Decimal text of a java.math.BigInteger read from the heap. */
public final class BigNumberFormatter {

    /** Text of the number with the given {@code signum} and big-endian {@code mag}. */
    public static String format(int signum, int[] mag) {
        byte[] bytes = new byte[mag.length * 4];
        for (int i = 0; i < mag.length; i++) {
            for (int j = 0; j < 4; j++) {
                // Each int becomes four bytes, most significant first; e.g. 0x01020304 gives 1, 2,
                // 3, 4, the big-endian order BigInteger expects.
                bytes[i * 4 + j] = (byte) (mag[i] >>> (24 - 8 * j));
            }
        }
        return new BigInteger(signum, bytes).toString();
    }
}
