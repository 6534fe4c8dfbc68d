/*
 * Stand-in for the maker's commons library, which is not available here.
 */
package com.bruhnNewtech.commons.sensors.types;

/**
 * Dose rate units (per hour); the name is the unit suffix, the factor converts to micro-gray per
 * hour (UGH). Sievert is treated as gray 1:1 (radiation weighting factor 1, as for gamma
 * radiation).
 */
public enum DoseRateUOMType
{
    NGH( 1.0E-3 ), UGH( 1.0 ), MGH( 1.0E3 ), CGH( 1.0E4 ), GH( 1.0E6 ),
    NSH( 1.0E-3 ), USH( 1.0 ), MSH( 1.0E3 ), CSH( 1.0E4 ), SVH( 1.0E6 );

    private final double factor;

    DoseRateUOMType( double factor )
    {
        this.factor = factor;
    }

    /**
     * @return the number of UGH in one of this unit
     */
    public double getFactor()
    {
        return factor;
    }
}
