package com.bruhnNewtech.sensorserver.filter.connection.protocol;

import com.bruhnNewtech.sensorserver.filter.connection.SerialUtils;

/**
 * Reads the sync bytes (head, tail) of a protocol setup.
 */
public final class ProtocolSyncUtil
{
    private ProtocolSyncUtil()
    {
    }

    /**
     * @param sync the bytes as hex, e.g. "0D0A"; each byte may carry a 0x prefix and the bytes may
     *        be parted by commas or blanks, e.g. "0x0D, 0x0A"
     * @return the bytes, or null if the text is empty or not such hex
     */
    public static byte[] extractSync( String sync )
    {
        if ( null == sync )
        {
            return null;
        }
        String hex = sync.replaceAll( "0[xX]", "" ).replaceAll( "[,\\s]", "" );
        if ( hex.isEmpty() || 0 != hex.length() % 2 || !hex.matches( "[0-9a-fA-F]*" ) )
        {
            return null;
        }
        return SerialUtils.convertHexToByte( hex );
    }
}
