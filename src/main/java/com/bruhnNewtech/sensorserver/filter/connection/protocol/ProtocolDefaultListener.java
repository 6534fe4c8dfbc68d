package com.bruhnNewtech.sensorserver.filter.connection.protocol;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.w3c.dom.Element;

/**
 * Frames the bytes received on a connection into payloads and hands each to the payload
 * listener. A payload starts with the head sync bytes, if given; it is the given length long,
 * or else ends with the tail sync bytes, if given; with neither, the bytes of each read are one
 * payload. Bytes before a head are dropped.
 */
public class ProtocolDefaultListener
{
    private PayloadType payloadType = PayloadType.ASCII;

    private byte[] head;

    private byte[] tail;

    private int length;

    /** Bytes received and not yet framed; a subclass that frames in its own way keeps them here too. */
    protected final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    private ProtocolPayLoadListener payloadListener;

    /**
     * @param protocolSetup the ProtocolSetup element, or null for ASCII payloads one a read;
     *        its attributes, all optional: payloadtype ASCII (the default) or BINARY, head and
     *        tail sync bytes as hex (see {@link ProtocolSyncUtil#extractSync(String)}), length of
     *        a payload with its sync bytes
     */
    public ProtocolDefaultListener( Element protocolSetup )
    {
        if ( null != protocolSetup )
        {
            String type = protocolSetup.getAttribute( "payloadtype" );
            String payloadLength = protocolSetup.getAttribute( "length" );
            payloadType = type.isEmpty() ? PayloadType.ASCII : PayloadType.valueOf( type );
            head = ProtocolSyncUtil.extractSync( protocolSetup.getAttribute( "head" ) );
            tail = ProtocolSyncUtil.extractSync( protocolSetup.getAttribute( "tail" ) );
            length = payloadLength.isEmpty() ? 0 : Integer.parseInt( payloadLength );
        }
    }

    /**
     * A listener with no sync bytes and no length.
     */
    protected ProtocolDefaultListener( PayloadType payloadType )
    {
        this.payloadType = payloadType;
    }

    public void setPayloadListener( ProtocolPayLoadListener payloadListener )
    {
        this.payloadListener = payloadListener;
    }

    /**
     * Takes the bytes of one read from the connection, in the reader's thread, and hands on the
     * payloads they complete.
     * @param data buffer of the read, reused by the reader after the call
     * @param count number of bytes read into it
     */
    public void dataReceived( byte[] data, int count )
    {
        pending.write( data, 0, count );
        byte[] bytes = pending.toByteArray();
        int start = 0;
        for ( int[] frame = findFrame( bytes, start ); null != frame; frame = findFrame( bytes, start ) )
        {
            firePayload( Arrays.copyOfRange( bytes, frame[0], frame[1] ) );
            start = frame[1];
        }
        if ( null != head )
        {
            // keep from the next head on, or the tail end that may begin one
            int next = indexOf( bytes, head, start );
            start = next >= 0 ? next : Math.max( start, bytes.length - head.length + 1 );
        }
        pending.reset();
        pending.write( bytes, start, bytes.length - start );
    }

    /**
     * @return start and end (exclusive) of the first whole payload from the offset on, or null
     */
    private int[] findFrame( byte[] bytes, int offset )
    {
        int start = null == head ? offset : indexOf( bytes, head, offset );
        if ( start < 0 || start == bytes.length )
        {
            return null;
        }
        int end = bytes.length;
        if ( length > 0 )
        {
            end = start + length;
        }
        else if ( null != tail )
        {
            int tailStart = indexOf( bytes, tail, start + ( null == head ? 0 : head.length ) );
            end = tailStart < 0 ? -1 : tailStart + tail.length;
        }
        return end < 0 || end > bytes.length ? null : new int[] { start, end };
    }

    private static int indexOf( byte[] bytes, byte[] sync, int from )
    {
        for ( int i = from; i <= bytes.length - sync.length; i++ )
        {
            if ( Arrays.equals( bytes, i, i + sync.length, sync, 0, sync.length ) )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Hands a payload to the payload listener.
     */
    protected void firePayload( byte[] payload )
    {
        if ( null != payloadListener )
        {
            payloadListener.payLoadReady( new ProtocolPayLoadEvent( this, payload, payloadType ) );
        }
    }
}
