package com.bruhnNewtech.sensorserver.filter.connection.protocol;

import com.bruhnNewtech.sensorserver.filter.connection.SerialUtils;

import java.util.Arrays;

/**
 * Reads the sync bytes (heads and tails that frame a message) of a connection's configuration,
 * and finds a tail at the end of the bytes read.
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

    /**
     * @return true if the bytes end with the tail
     */
    public static boolean endsWithTail( byte[] bytes, byte[] tail )
    {
        return bytes.length >= tail.length
                && Arrays.equals( bytes, bytes.length - tail.length, bytes.length, tail, 0, tail.length );
    }
}
