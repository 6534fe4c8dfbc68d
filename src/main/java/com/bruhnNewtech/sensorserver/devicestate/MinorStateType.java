package com.bruhnNewtech.sensorserver.devicestate;

/**
 * Detail of a major state: NORMAL and WARNING for ACTIVE, NOMINOR for INACTIVE and OFFLINE,
 * NEW, MANUALACK and AUTOACK (acknowledged by an operator or by the server) for ALERT and ERROR.
 */
public enum MinorStateType
{
    NORMAL, WARNING, NOMINOR, NEW, MANUALACK, AUTOACK
}
