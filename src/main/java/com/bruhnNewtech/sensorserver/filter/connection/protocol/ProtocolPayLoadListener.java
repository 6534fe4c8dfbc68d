package com.bruhnNewtech.sensorserver.filter.connection.protocol;

/**
 * Gets the payloads that a protocol listener has framed.
 */
public interface ProtocolPayLoadListener
{
    void payLoadReady( ProtocolPayLoadEvent payloadEvent );
}
