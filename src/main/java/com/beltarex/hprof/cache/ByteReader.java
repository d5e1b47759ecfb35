package com.beltarex.hprof.cache;

public final class ByteReader
{
    /**
     * 读取指定长度的数字
     *
     * @param position 位置
     * @param arr 数组
     * @param len 长度
     * @return long
     */
    public static long readLongOfSize( final int position, final byte[] arr, final int len )
    {
        // Four-byte values are widened without sign extension; any other length reads eight bytes.
        if ( len == 4 )
        {
            // The mask keeps the value unsigned: bytes FF FF FF FE give 4294967294, not -2.
            return readInt( position, arr ) & 0xFFFFFFFFL;
        }
        else
        {
            return readLong( position, arr );
        }

    }

    /**
     * 读取char
     *
     * @param i 位置
     * @param arr 数组
     * @return char
     */
    public static char readChar( int i, final byte[] arr )
    {
        // Big-endian: the first byte is the high byte, so 01 02 gives 0x0102.
        return ( char ) ( ( ( arr[i++] & 0xFF ) << 8 ) + ( arr[i] & 0xFF ) );
    }

    /**
     * 读取short
     *
     * @param position 位置
     * @param arr 数组
     * @return short
     */
    public static short readShort( int position, final byte[] arr )
    {
        return ( short ) ( ( ( arr[position++] & 0xFF ) << 8 ) + ( arr[position] & 0xFF ) );
    }

    /**
     * 读取int
     *
     * @param position 位置
     * @param arr 数组
     * @return int
     */
    public static int readInt( int position, final byte[] arr )
    {
            return ( ( arr[position++] & 0xFF ) << 24 ) + ( ( arr[position++] & 0xFF ) << 16 ) + ( ( arr[position++] & 0xFF ) << 8 ) + ( arr[position] & 0xFF );
    }

    /**
     * 读取long
     *
     * @param position 位置
     * @param arr 数组
     * @return long
     */
    public static long readLong( int position, final byte[] arr )
    {
        long res = 0;
        // Reads exactly eight bytes big-endian, so position + 8 must stay within the array.
        for ( int i = position, e = i + 8; i < e; i++ )
        {
            res = ( res << 8 ) | ( arr[i] & 0xFF );
        }
        return res;
    }

    /**
     * 读取float
     *
     * @param i 位置
     * @param arr 数组
     * @return float
     */
    public static float readFloat( final int i, final byte[] arr )
    {
        return Float.intBitsToFloat( readInt( i, arr ) );
    }

    /**
     * 读取double
     *
     * @param i 位置
     * @param arr 数组
     * @return double
     */
    public static double readDouble( final int i, final byte[] arr )
    {
        return Double.longBitsToDouble( readLong( i, arr ) );
    }
}
