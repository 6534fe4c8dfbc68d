package com.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.commons.math.util.SensorMathUtil;
import com.bruhnNewtech.commons.sensors.types.SensorTrend;

/**
 * A sensor value with its unit, alarm flag and trend. Each update records whether it changed
 * what the value reports: the first update always does, later ones when the value, unit or alarm
 * changes, and, while trend calculation is on, when the trend changes.
 */
public abstract class BasicValue
{
    private TrendCalculator trendCalculator = new TrendCalculator();
    private boolean trendActive = true;
    private SensorTrend trend = SensorTrend.INIT;
    private boolean updated;
    private boolean changed;
    private double value;
    private String uom;
    private boolean alarm;

    /**
     * @param uom unit before the first update (may be null)
     */
    protected BasicValue( String uom )
    {
        this.uom = uom;
    }

    /**
     * Switch trend calculation on (the default) or off.
     */
    public void activateTrendCalculation( boolean active )
    {
        trendActive = active;
    }

    /**
     * Set the number of steps the trend looks back over (default 3); the trend starts anew.
     */
    public void setTrendWindowSize( int size )
    {
        trendCalculator = new TrendCalculator( size );
        trend = SensorTrend.INIT;
    }

    /**
     * @return true if the latest update changed the value, unit, alarm or trend
     */
    public boolean hasReadingChanged()
    {
        return changed;
    }

    public String getUOM()
    {
        return uom;
    }

    public boolean isAlarm()
    {
        return alarm;
    }

    /**
     * Record an update.
     * @param newValue the value the trend is calculated on
     */
    protected void update( double newValue, String newUom, boolean newAlarm )
    {
        SensorTrend lastTrend = trend;
        if ( trendActive )
        {
            trendCalculator.updateTrend( newValue );
            trend = trendCalculator.getTrend();
        }
        changed = !updated || !SensorMathUtil.equal( value, newValue ) || !newUom.equals( uom )
                || newAlarm != alarm || trend != lastTrend;
        updated = true;
        value = newValue;
        uom = newUom;
        alarm = newAlarm;
    }

    protected double getNumericValue()
    {
        return value;
    }
}
