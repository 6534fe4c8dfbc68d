package com.bruhnNewtech.sensorserver.filter.sensors;

/**
 * Level of a chemical substance in bars, as a detector's bar display shows it. The value alarms
 * from its alarm level on.
 */
public class ChemLevelValue extends BasicValue
{
    public static final String LEVEL_UOM = "BAR";

    private final double alarmLevel;
    private final double warningLevel;
    private final double maxLevel;

    /**
     * A level without limits; it never alarms.
     */
    public ChemLevelValue()
    {
        this( Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY );
    }

    /**
     * @param alarmLevel level from which the value alarms
     * @param warningLevel level from which the value warns
     * @param maxLevel highest level the detector shows
     */
    public ChemLevelValue( double alarmLevel, double warningLevel, double maxLevel )
    {
        super( LEVEL_UOM );
        this.alarmLevel = alarmLevel;
        this.warningLevel = warningLevel;
        this.maxLevel = maxLevel;
    }

    public void updateSubstance( double level )
    {
        update( level, LEVEL_UOM, level >= alarmLevel );
    }

    public double getSubstanceLevel()
    {
        return getNumericValue();
    }
}
