package com.bruhnNewtech.sensorserver.cbrnsimulation;

import java.util.ArrayList;

/**
 * Simulation result for a chemical sensor: the readings the sensor is to report.
 */
public class CBRNSimulationChemResult
        extends CBRNSimulationResultBase
{
    private final ArrayList<ChemSimulationResultData> simulationReadings = new ArrayList<ChemSimulationResultData>();

    /**
     * @return the simulated readings; the list itself, to be filled by the simulation
     */
    public ArrayList<ChemSimulationResultData> getSimulationReadings()
    {
        return simulationReadings;
    }
}
