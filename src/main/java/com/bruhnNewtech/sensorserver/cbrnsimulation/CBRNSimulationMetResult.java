package com.bruhnNewtech.sensorserver.cbrnsimulation;

import java.util.ArrayList;
import java.util.List;

/**
 * Simulation result for a meteorological sensor: wind samples, oldest first, each a direction
 * and a speed as a number followed by its unit, e.g. "90DGT" and "10MPS".
 */
public class CBRNSimulationMetResult
        extends CBRNSimulationResultBase
{
    /**
     * One wind sample.
     */
    public static final class WindSample
    {
        private final String direction;
        private final String speed;

        private WindSample( String direction, String speed )
        {
            this.direction = direction;
            this.speed = speed;
        }

        public String getDirection()
        {
            return direction;
        }

        public String getSpeed()
        {
            return speed;
        }
    }

    private final ArrayList<WindSample> samples = new ArrayList<WindSample>();

    /**
     * Adds a wind sample after those added before.
     */
    public void addSimulationResult( String direction, String speed )
    {
        samples.add( new WindSample( direction, speed ) );
    }

    /**
     * @return the wind samples, oldest first
     */
    public List<WindSample> getSimulationResults()
    {
        return samples;
    }
}
