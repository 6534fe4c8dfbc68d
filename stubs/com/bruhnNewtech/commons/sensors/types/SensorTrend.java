/*
 * Stand-in for the maker's commons library, which is not available here.
 */
package com.bruhnNewtech.commons.sensors.types;

/**
 * Direction of a sensor value over its trend window; INIT until the window is filled.
 */
public enum SensorTrend
{
    INIT, INCR, DECR, SAME
}
