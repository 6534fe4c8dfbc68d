package com.bruhnNewtech.sensorserver.filter.sensors;

/**
 * Running average of directions in degrees: the circular mean, the direction of the summed unit
 * vectors, so 350 and 10 average to 0 (not 180).
 */
public class RunningAverageDirection
{
    private final RunningAverage sines;
    private final RunningAverage cosines;

    /**
     * @param size number of directions averaged at most
     */
    public RunningAverageDirection( int size )
    {
        sines = new RunningAverage( size );
        cosines = new RunningAverage( size );
    }

    /**
     * Insert a direction in degrees; when the window is full it replaces the oldest.
     */
    public void insertValue( double degrees )
    {
        double radians = Math.toRadians( degrees );
        sines.insertValue( Math.sin( radians ) );
        cosines.insertValue( Math.cos( radians ) );
    }

    /**
     * @return the mean direction in degrees, from 0 up to 360
     */
    public double getAverage()
    {
        double degrees = Math.toDegrees( Math.atan2( sines.getAverage(), cosines.getAverage() ) );
        return degrees < 0.0 ? degrees + 360.0 : degrees;
    }
}
