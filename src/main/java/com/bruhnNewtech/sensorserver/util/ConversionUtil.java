package com.bruhnNewtech.sensorserver.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HexFormat;

/**
 * Conversions between numbers and their bytes in either byte order. Unsigned 16 and 32 bit
 * values are carried in int and long.
 */
public final class ConversionUtil
{
    public static final long UNSIGNED_32_MAX_VALUE = 0xFFFFFFFFL;

    private ConversionUtil()
    {
    }

    public static byte[] u16ToBytes( int value, boolean littleEndian )
    {
        return buffer( new byte[2], littleEndian ).putShort( (short) value ).array();
    }

    public static byte[] u32ToBytes( long value, boolean littleEndian )
    {
        return buffer( new byte[4], littleEndian ).putInt( (int) value ).array();
    }

    public static byte[] f64ToBytes( double value, boolean littleEndian )
    {
        return buffer( new byte[8], littleEndian ).putDouble( value ).array();
    }

    /**
     * Read an unsigned 16 bit value, little-endian.
     */
    public static int bytesToU16( byte[] bytes )
    {
        return bytesToU16( bytes, true );
    }

    public static int bytesToU16( byte[] bytes, boolean littleEndian )
    {
        return buffer( bytes, littleEndian ).getShort() & 0xFFFF;
    }

    /**
     * Read an unsigned 32 bit value, little-endian.
     */
    public static long bytesToU32( byte[] bytes )
    {
        return bytesToU32( bytes, true );
    }

    public static long bytesToU32( byte[] bytes, boolean littleEndian )
    {
        return buffer( bytes, littleEndian ).getInt() & UNSIGNED_32_MAX_VALUE;
    }

    public static double bytesToF64( byte[] bytes, boolean littleEndian )
    {
        return buffer( bytes, littleEndian ).getDouble();
    }

    /**
     * @return the bytes as upper-case hex digits without separators, as "3FF0"
     */
    public static String toHexString( byte[] bytes )
    {
        return HexFormat.of().withUpperCase().formatHex( bytes );
    }

    private static ByteBuffer buffer( byte[] bytes, boolean littleEndian )
    {
        return ByteBuffer.wrap( bytes ).order( littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN );
    }
}
