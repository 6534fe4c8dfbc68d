package com.bruhnNewtech.sensorserver.cbrnsimulation;

/**
 * A simulated reading of a chemical sensor, as a {@link CBRNSimulationChemResult} holds it.
 */
public interface ChemSimulationResultData
{
}
