package com.bruhnNewtech.sensorserver.devicestate;

/**
 * Main state of a device; see {@link DeviceState} for the minor states each one takes.
 */
public enum MajorStateType
{
    ACTIVE, INACTIVE, OFFLINE, ALERT, ERROR
}
