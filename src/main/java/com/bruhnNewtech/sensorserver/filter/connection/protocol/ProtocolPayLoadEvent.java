package com.bruhnNewtech.sensorserver.filter.connection.protocol;

import java.util.EventObject;

/**
 * One payload received on a connection.
 */
public class ProtocolPayLoadEvent
        extends EventObject
{
    private static final long serialVersionUID = 1L;

    private final byte[] payload;

    private final PayloadType payloadType;

    /**
     * @param source what framed the payload
     * @param payload its bytes, sync bytes included
     * @param payloadType how it is to be passed on
     */
    public ProtocolPayLoadEvent( Object source, byte[] payload, PayloadType payloadType )
    {
        super( source );
        this.payload = payload;
        this.payloadType = payloadType;
    }

    public byte[] getPayLoad()
    {
        return payload;
    }

    public PayloadType getPayloadType()
    {
        return payloadType;
    }
}
