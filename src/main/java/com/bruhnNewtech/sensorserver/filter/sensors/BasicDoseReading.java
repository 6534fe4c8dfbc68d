package com.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.commons.sensors.types.DoseUOMType;

/**
 * A dose reading, in the units of DoseUOMType.
 */
public class BasicDoseReading extends ScaledReading<DoseUOMType>
{
    public BasicDoseReading( String id )
    {
        super( id, DoseUOMType.class, DoseUOMType::getFactor );
    }
}
