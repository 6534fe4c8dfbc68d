package com.bruhnNewtech.sensorserver.filter.connection.protocol;

/**
 * How a payload is passed on: ASCII as its text, BINARY as upper-case hex.
 */
public enum PayloadType
{
    ASCII, BINARY
}
