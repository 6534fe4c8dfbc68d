package com.bruhnNewtech.sensorserver.cbrnsimulation;

/**
 * A sensor that a CBRN simulation can drive: while a simulation is started, the simulation's
 * results stand in for the sensor's data.
 */
public interface CBRNSimulationListenerInterface
{
    /**
     * How the simulation is run.
     */
    enum SimulationType
    {
        /** The simulation runs by itself, e.g. from a scenario. */
        SIMULATED_AUTO,
        /** An operator sets the simulation's results by hand. */
        SIMULATED_MANUAL
    }

    /**
     * Allows a simulation of the given type; it runs once started.
     */
    void enableSimulation( SimulationType type );

    /**
     * Withdraws the simulation type given by {@link #enableSimulation}.
     */
    void disableSimulation();

    void startSimulation();

    void stopSimulation();

    /**
     * Hands over the simulation's latest result; it is taken only while a simulation is started.
     */
    void updateSimulationPayload( CBRNSimulationResultBase simulationResult );
}
