package com.bruhnNewtech.sensorserver.filter.connection;

/**
 * Hex text for bytes, both ways.
 */
public final class SerialUtils
{
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private SerialUtils()
    {
    }

    /**
     * @param hex hex digits, two a byte, e.g. "7C53"; an odd count is read with a leading 0
     * @return the bytes
     */
    public static byte[] convertHexToByte( String hex )
    {
        String digits = 0 == hex.length() % 2 ? hex : "0" + hex;
        byte[] bytes = new byte[digits.length() / 2];
        for ( int i = 0; i < bytes.length; i++ )
        {
            bytes[i] = (byte) Integer.parseInt( digits.substring( 2 * i, 2 * i + 2 ), 16 );
        }
        return bytes;
    }

    /**
     * @return the first length bytes as upper-case hex, two digits a byte
     */
    public static String asHex( byte[] bytes, int length )
    {
        StringBuilder hex = new StringBuilder( 2 * length );
        for ( int i = 0; i < length; i++ )
        {
            hex.append( HEX_DIGITS[( bytes[i] >> 4 ) & 0xF] ).append( HEX_DIGITS[bytes[i] & 0xF] );
        }
        return hex.toString();
    }
}
