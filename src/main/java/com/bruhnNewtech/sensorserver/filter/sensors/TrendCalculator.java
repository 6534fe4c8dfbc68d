package com.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.commons.math.util.SensorMathUtil;
import com.bruhnNewtech.commons.sensors.types.SensorTrend;

import java.util.ArrayDeque;

/**
 * Trend of a value over a window of steps: the newest value compared with the one window steps
 * before it. INIT until window + 1 values have come in.
 */
public class TrendCalculator
{
    private static final int DEFAULT_WINDOW = 3;

    private final int window;
    private final ArrayDeque<Double> values = new ArrayDeque<Double>();
    private SensorTrend trend = SensorTrend.INIT;

    public TrendCalculator()
    {
        this( DEFAULT_WINDOW );
    }

    /**
     * @param window number of steps looked back over
     */
    public TrendCalculator( int window )
    {
        this.window = window;
    }

    public void updateTrend( double value )
    {
        values.addLast( value );
        if ( values.size() > window + 1 )
        {
            values.removeFirst();
        }
        if ( values.size() == window + 1 )
        {
            double oldest = values.getFirst();
            trend = SensorMathUtil.equal( value, oldest ) ? SensorTrend.SAME
                    : value > oldest ? SensorTrend.INCR : SensorTrend.DECR;
        }
    }

    public SensorTrend getTrend()
    {
        return trend;
    }

    /**
     * Forget all values: INIT again until the window is filled anew.
     */
    public void reset()
    {
        values.clear();
        trend = SensorTrend.INIT;
    }
}
