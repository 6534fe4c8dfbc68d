package com.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.commons.sensors.types.DoseRateUOMType;

/**
 * A dose rate reading, in the units of DoseRateUOMType.
 */
public class BasicDoseRateReading extends ScaledReading<DoseRateUOMType>
{
    public BasicDoseRateReading( String id )
    {
        super( id, DoseRateUOMType.class, DoseRateUOMType::getFactor );
    }
}
