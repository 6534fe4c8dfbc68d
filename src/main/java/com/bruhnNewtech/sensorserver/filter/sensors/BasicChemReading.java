package com.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.sensorserver.cbrnsimulation.ChemSimulationResultData;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A reading of a chemical sensor, e.g. one detector channel: its substances and their values.
 */
public class BasicChemReading
        implements ChemSimulationResultData
{
    private final String id;
    private final String type;
    private final ArrayList<BasicChemSubstance> substances = new ArrayList<BasicChemSubstance>();

    /**
     * @param id the reading's name, e.g. "G-Channel"
     * @param type what it measures, e.g. "Concentration"
     */
    public BasicChemReading( String id, String type )
    {
        this.id = id;
        this.type = type;
    }

    public void addSubstances( BasicChemSubstance substance )
    {
        substances.add( substance );
    }

    /**
     * @return the substances; the list itself
     */
    public ArrayList<BasicChemSubstance> getSubstances()
    {
        return substances;
    }

    /**
     * @return true if a value of a substance alarms
     */
    public boolean isAlarm()
    {
        for ( BasicChemSubstance substance : substances )
        {
            if ( substance.isAlarm() )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the Reading element (id, type, alarm) of a broadcast:
     * <pre>
     * &lt;Reading id="G-Channel" type="Concentration" alarm="true" report="true"&gt;
     *   &lt;Substance class="NERV" type="G"&gt;&lt;Value uom="BAR"&gt;4&lt;/Value&gt;&lt;/Substance&gt;
     * &lt;/Reading&gt;
     * </pre>
     * A partial reading lists only the substances whose reading changed; a full one lists all.
     * @param stateChange the sensor's state changed: the reading is full
     * @param generateReport a report is to be made from the reading: it is full and marked
     *        report="true"
     */
    public Element createReadingElem( Document doc, boolean stateChange, boolean generateReport )
    {
        Element reading = doc.createElement( "Reading" );
        reading.setAttribute( "id", id );
        reading.setAttribute( "type", type );
        reading.setAttribute( "alarm", Boolean.toString( isAlarm() ) );
        if ( generateReport )
        {
            reading.setAttribute( "report", "true" );
        }
        for ( BasicChemSubstance substance : substances )
        {
            if ( stateChange || generateReport || substance.hasReadingChanged() )
            {
                reading.appendChild( substance.createSubstanceElem( doc ) );
            }
        }
        return reading;
    }
}
