package com.bruhnNewtech.sensorserver.filter.sensors;

/**
 * Average of the last values inserted, up to a fixed number of them.
 */
public class RunningAverage
{
    private final double[] values;
    private int count;
    private int next;

    /**
     * @param size number of values averaged at most
     */
    public RunningAverage( int size )
    {
        values = new double[size];
    }

    /**
     * Insert a value; when the window is full it replaces the oldest.
     */
    public void insertValue( double value )
    {
        values[next] = value;
        next = ( next + 1 ) % values.length;
        count = Math.min( count + 1, values.length );
    }

    /**
     * @return the mean of the values in the window (NaN before the first insert)
     */
    public double getAverage()
    {
        double sum = 0.0;
        for ( int i = 0; i < count; i++ )
        {
            sum += values[i];
        }
        return sum / count;
    }
}
