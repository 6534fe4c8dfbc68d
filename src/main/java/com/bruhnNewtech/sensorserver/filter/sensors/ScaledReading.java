package com.bruhnNewtech.sensorserver.filter.sensors;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.function.ToDoubleFunction;

/**
 * A reading whose value comes as text with a unit of type U. Scaling ranges may move it into
 * another unit; it is then written in engineering notation or in a fixed format. The trend is
 * calculated on the value in the base unit (factor 1), so unit changes do not disturb it.
 * @param <U> the unit type
 */
public abstract class ScaledReading<U extends Enum<U>> extends BasicValue
{
    private static final BigDecimal THOUSAND = BigDecimal.valueOf( 1000 );
    private static final MathContext SIGNIFICANT_DIGITS = new MathContext( 3 );

    private final String id;
    private final Class<U> uomClass;
    private final ToDoubleFunction<U> factor;
    private final ArrayList<Range<U>> ranges = new ArrayList<Range<U>>();
    private DecimalFormat format;
    private String value;
    private U uomType;

    /**
     * A range of values [from, to) in unit in that is written in unit out.
     */
    private record Range<U>( double from, double to, U in, U out )
    {
    }

    /**
     * @param factor gives the number of base units in one unit
     */
    protected ScaledReading( String id, Class<U> uomClass, ToDoubleFunction<U> factor )
    {
        super( null );
        this.id = id;
        this.uomClass = uomClass;
        this.factor = factor;
    }

    /**
     * Write values in fixed-point notation instead of the default engineering notation (at most
     * three significant digits, no trailing zeros, exponents multiples of 3 from 1E+3 on).
     * @param integerDigits least number of digits before the point
     * @param fractionDigits number of digits after the point
     */
    public void setFormatting( int integerDigits, int fractionDigits )
    {
        format = new DecimalFormat( "0", DecimalFormatSymbols.getInstance( Locale.ROOT ) );
        format.setMinimumIntegerDigits( integerDigits );
        format.setMinimumFractionDigits( fractionDigits );
        format.setMaximumFractionDigits( fractionDigits );
    }

    /**
     * Add a scaling range: values in unit in from 'from' up to (not including) 'to' are converted
     * to unit out. The first range added that holds a value applies; without one the value is
     * kept in its unit.
     */
    public void setScaling( double from, double to, U in, U out )
    {
        ranges.add( new Range<U>( from, to, in, out ) );
    }

    /**
     * Update with a value, scaled and formatted as set.
     * @param number the value as a number text, as "0.123E4"
     * @param alarm whether the sensor alarms on this value
     */
    public void updateValue( String number, U uom, boolean alarm )
    {
        double scaled = Double.parseDouble( number );
        double base = scaled * factor.applyAsDouble( uom );
        U out = uom;
        for ( Range<U> range : ranges )
        {
            if ( range.in() == uom && range.from() <= scaled && scaled < range.to() )
            {
                out = range.out();
                scaled = base / factor.applyAsDouble( out );
                break;
            }
        }
        set( null == format ? engineering( scaled ) : format.format( scaled ), out, base, alarm );
    }

    /**
     * Update with a value written with its unit suffix, as "12.300MGH". The number text is kept
     * as written (no scaling, no formatting); no alarm.
     */
    public void updateValue( String valueWithUnit )
    {
        int split = valueWithUnit.length();
        while ( split > 0 && Character.isLetter( valueWithUnit.charAt( split - 1 ) ) )
        {
            split--;
        }
        String number = valueWithUnit.substring( 0, split );
        U uom = Enum.valueOf( uomClass, valueWithUnit.substring( split ) );
        set( number, uom, Double.parseDouble( number ) * factor.applyAsDouble( uom ), false );
    }

    /**
     * @return the value text, without unit
     */
    public String getValue()
    {
        return value;
    }

    public U getUOMType()
    {
        return uomType;
    }

    private void set( String text, U uom, double base, boolean alarm )
    {
        value = text;
        uomType = uom;
        update( base, uom.name(), alarm );
    }

    /**
     * @return the value with at most three significant digits and no trailing zeros; from 1000
     *         on as mantissa (1 to below 1000) and exponent (a multiple of 3), as "12.3E+3"
     */
    private static String engineering( double number )
    {
        BigDecimal rounded = BigDecimal.valueOf( number ).round( SIGNIFICANT_DIGITS ).stripTrailingZeros();
        if ( rounded.abs().compareTo( THOUSAND ) < 0 )
        {
            return rounded.toPlainString();
        }
        int exponent = ( rounded.precision() - rounded.scale() - 1 ) / 3 * 3;
        return rounded.movePointLeft( exponent ).toPlainString() + "E+" + exponent;
    }
}
