package com.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.commons.sensors.types.ChemSubstanceClassType;
import com.bruhnNewtech.commons.sensors.types.ChemSubstanceType;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A chemical substance a reading reports, with its values (e.g. a level in bars).
 */
public class BasicChemSubstance
{
    private ChemSubstanceClassType classType;
    private ChemSubstanceType type;
    private final ArrayList<BasicValue> values = new ArrayList<BasicValue>();

    public BasicChemSubstance( ChemSubstanceClassType classType, ChemSubstanceType type )
    {
        this.classType = classType;
        this.type = type;
    }

    /**
     * Adds a value; the substance reports it from then on.
     */
    public void addSubstances( BasicValue value )
    {
        values.add( value );
    }

    /**
     * @return the values; the list itself
     */
    public ArrayList<BasicValue> getValues()
    {
        return values;
    }

    /**
     * @return the name of the substance type, e.g. "GA"
     */
    public String getSubstanceName()
    {
        return type.name();
    }

    public void setChemSubstanceClassAndType( ChemSubstanceClassType classType, ChemSubstanceType type )
    {
        this.classType = classType;
        this.type = type;
    }

    /**
     * @return true if the latest update of a value changed what it reports
     */
    public boolean hasReadingChanged()
    {
        for ( BasicValue value : values )
        {
            if ( value.hasReadingChanged() )
            {
                return true;
            }
        }
        return false;
    }

    public boolean isAlarm()
    {
        for ( BasicValue value : values )
        {
            if ( value.isAlarm() )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @return a Substance element (class, type) with a Value element (uom, number) for each value
     */
    Element createSubstanceElem( Document doc )
    {
        Element substance = doc.createElement( "Substance" );
        substance.setAttribute( "class", classType.name() );
        substance.setAttribute( "type", type.name() );
        for ( BasicValue value : values )
        {
            Element valueElem = doc.createElement( "Value" );
            valueElem.setAttribute( "uom", value.getUOM() );
            valueElem.setTextContent(
                    BigDecimal.valueOf( value.getNumericValue() ).stripTrailingZeros().toPlainString() );
            substance.appendChild( valueElem );
        }
        return substance;
    }
}
