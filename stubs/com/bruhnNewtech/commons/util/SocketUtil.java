/*
 * Stand-in for the maker's commons library, which is not available here.
 */
package com.bruhnNewtech.commons.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Closing of sockets that may be null, ignoring errors.
 */
public final class SocketUtil
{
    private static final int RELEASE_WAIT_STEPS = 100;

    private SocketUtil()
    {
    }

    /**
     * Returns when the port is free again (at most 1 s later): the system keeps a listening port
     * until a thread blocked in accept() has left that call, and a server started right after
     * (the tests restart theirs at once) must be able to bind it.
     */
    public static void closeServerSocket( ServerSocket socket )
    {
        if ( null == socket || socket.isClosed() )
        {
            return;
        }
        InetSocketAddress address = (InetSocketAddress) socket.getLocalSocketAddress();
        StreamUtil.closeStream( socket );
        for ( int step = 0; null != address && step < RELEASE_WAIT_STEPS && !canBind( address ); step++ )
        {
            ThreadUtil.sleep( 10L );
        }
    }

    private static boolean canBind( InetSocketAddress address )
    {
        try ( ServerSocket probe = new ServerSocket() )
        {
            probe.setReuseAddress( true );
            probe.bind( address );
            return true;
        }
        catch ( IOException e )
        {
            return false;
        }
    }

    public static void closeSocket( Socket socket )
    {
        StreamUtil.closeStream( socket );
    }
}
