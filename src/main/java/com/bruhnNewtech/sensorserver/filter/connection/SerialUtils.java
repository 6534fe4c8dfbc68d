package com.bruhnNewtech.sensorserver.filter.connection;

import java.util.HexFormat;

/**
 * Hex text for bytes, both ways; the one place the connection filters convert hex.
 */
public final class SerialUtils
{
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    private SerialUtils()
    {
    }

    /**
     * @param hex hex digits, two a byte, upper or lower case, e.g. "7C53"
     * @return the bytes
     * @throws IllegalArgumentException if the text is not such hex
     */
    public static byte[] convertHexToByte( String hex )
    {
        return HEX.parseHex( hex );
    }

    /**
     * @return the first length bytes as upper-case hex, two digits a byte
     */
    public static String asHex( byte[] bytes, int length )
    {
        return HEX.formatHex( bytes, 0, length );
    }
}
