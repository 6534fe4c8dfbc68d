package com.bruhnNewtech.sensorserver.filter.connection.protocol;

import com.bruhnNewtech.sensorserver.filter.connection.SerialUtils;

/**
 * Reads the sync bytes (heads and tails that frame a message) of a connection's configuration.
 */
public final class ProtocolSyncUtil
{
    private ProtocolSyncUtil()
    {
    }

    /**
     * Turns the configuration's sync text into bytes. The text is hexadecimal, two digits a byte,
     * upper or lower case, nothing between: "0D0A" is carriage return, line feed.
     * @param sync the sync text
     * @return the bytes; null if the text is missing, empty or not such hex
     */
    public static byte[] extractSync( String sync )
    {
        try
        {
            return null == sync || sync.trim().isEmpty() ? null : SerialUtils.convertHexToByte( sync.trim() );
        }
        catch ( IllegalArgumentException e )
        {
            return null;
        }
    }
}
