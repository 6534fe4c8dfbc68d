/*
 * Stand-in for the maker's commons library, which is not available here.
 */
package com.bruhnNewtech.commons.util;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Closing of sockets that may be null, ignoring errors.
 */
public final class SocketUtil
{
    private SocketUtil()
    {
    }

    public static void closeServerSocket( ServerSocket socket )
    {
        try
        {
            if ( null != socket )
            {
                socket.close();
            }
        }
        catch ( IOException e )
        {
            // nothing left to free
        }
    }

    public static void closeSocket( Socket socket )
    {
        try
        {
            if ( null != socket )
            {
                socket.close();
            }
        }
        catch ( IOException e )
        {
            // nothing left to free
        }
    }
}
