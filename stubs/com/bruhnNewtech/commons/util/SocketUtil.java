/*
 * Stand-in for the maker's commons library, which is not available here.
 */
package com.bruhnNewtech.commons.util;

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
        StreamUtil.closeStream( socket );
    }

    public static void closeSocket( Socket socket )
    {
        StreamUtil.closeStream( socket );
    }
}
