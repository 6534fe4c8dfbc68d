/*
 * Stand-in for the maker's commons library, which is not available here.
 */
package com.bruhnNewtech.commons.math.util;

public final class SensorMathUtil
{
    /**
     * Relative tolerance of equal (absolute for values below 1).
     */
    public static final double EPSILON = 1.0E-9;

    private SensorMathUtil()
    {
    }

    /**
     * @return true if the two values differ by no more than EPSILON times the larger magnitude
     *         (or EPSILON itself when both are below 1)
     */
    public static boolean equal( double a, double b )
    {
        return Math.abs( a - b ) <= EPSILON * Math.max( 1.0, Math.max( Math.abs( a ), Math.abs( b ) ) );
    }
}
