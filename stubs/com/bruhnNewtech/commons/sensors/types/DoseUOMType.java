/*
 * Stand-in for the maker's commons library, which is not available here.
 */
package com.bruhnNewtech.commons.sensors.types;

/**
 * Dose units; the name is the unit suffix, the factor converts to micro-gray (UGY). Sievert is
 * treated as gray 1:1 (radiation weighting factor 1, as for gamma radiation).
 */
public enum DoseUOMType
{
    NGY( 1.0E-3 ), UGY( 1.0 ), MGY( 1.0E3 ), CGY( 1.0E4 ), GY( 1.0E6 ),
    NSV( 1.0E-3 ), USV( 1.0 ), MSV( 1.0E3 ), CSV( 1.0E4 ), SV( 1.0E6 );

    private final double factor;

    DoseUOMType( double factor )
    {
        this.factor = factor;
    }

    /**
     * @return the number of UGY in one of this unit
     */
    public double getFactor()
    {
        return factor;
    }
}
