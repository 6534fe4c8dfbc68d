package com.bruhnNewtech.sensorserver.filter.connection.protocol;

/** Kind of payload a connection reads: text or binary. */
public enum PayloadType { ASCII, BINARY }
