package com.bruhnNewtech.sensorserver.cbrnsimulation;

/**
 * Result of a CBRN simulation for one sensor, handed to its analyzer in place of device data.
 * Each kind of sensor has its own result type.
 */
public abstract class CBRNSimulationResultBase
{
}
