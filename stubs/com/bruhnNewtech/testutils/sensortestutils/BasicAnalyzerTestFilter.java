/*
 * Stand-in for the maker's test library, which is not available here.
 */
package com.bruhnNewtech.testutils.sensortestutils;

import com.bruhnNewtech.commons.sensors.types.ChemSubstanceType;
import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.testutils.BasicTestFilter;
import com.bruhnNewtech.sensorserver.cbrnsimulation.CBRNSimulationChemResult;
import com.bruhnNewtech.sensorserver.filter.sensors.BasicAnalyzerFilter;
import com.bruhnNewtech.sensorserver.filter.sensors.BasicChemReading;
import com.bruhnNewtech.sensorserver.filter.sensors.BasicChemSubstance;
import com.bruhnNewtech.sensorserver.filter.sensors.ChemLevelValue;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base of the analyzer tests. Before each test it creates the analyzer, joins it on both sides
 * and configures it, with its simple class name as id, from the input file getConfigFileName()
 * (a Config element with Probe/@Watchdog in seconds). After each test the analyzer is taken down.
 * <p>
 * Its own tests, shared by the tests of a package (references in its ref folder): the watchdog
 * reports within its time when no data come (watchdog_timeout, adapted by
 * {@link #modifyWatchdogTimeoutReferenceDocument}), and the analyzer sends its first data request
 * below (sensor_data_request; skipped unless {@link #doesAnalyzerMakeSensorDataRequests}).
 */
public abstract class BasicAnalyzerTestFilter
        extends BasicTestFilter
{
    private static final String WATCHDOG_TIMEOUT = "watchdog_timeout";

    private static final String SENSOR_DATA_REQUEST = "sensor_data_request";

    /** Allowance on the watchdog time for the watchdog's check interval and a busy machine. */
    private static final long MARGIN_MILLIS = 1000L;

    private BasicAnalyzerFilter analyzer;

    private long watchDogTimeoutMillis;

    /**
     * @return a new analyzer of the kind tested
     */
    public abstract BasicAnalyzerFilter getAnalyzer();

    /**
     * @return the name of the analyzer's configuration in the input folder
     */
    public abstract String getConfigFileName();

    @Before
    public void startAnalyzerTest()
            throws Exception
    {
        Element config = XMLUtil.parseDocument( new File( getInputDirectory(), getConfigFileName() ) )
                .getDocumentElement();
        watchDogTimeoutMillis = 1000L * Long.parseLong(
                XMLUtil.getElementByTagName( config, "Probe" ).getAttribute( "Watchdog" ) ) + MARGIN_MILLIS;
        analyzer = getAnalyzer();
        setFilterToBeTested( analyzer );
        analyzer.configure( analyzer.getClass().getSimpleName(), config );
    }

    @After
    public void stopAnalyzerTest()
    {
        analyzer.prepareDestroy();
    }

    /**
     * @return the paths left out of comparisons: time stamps and message ids
     */
    protected ArrayList<String> getIgnoreList()
    {
        return new ArrayList<String>( VOLATILE_ATTRIBUTES );
    }

    /**
     * @return the longest time the watchdog may take to report after the last data: its time
     *         from the configuration and an allowance
     */
    protected long getWatchDogTimeoutMillis()
    {
        return watchDogTimeoutMillis;
    }

    /**
     * @return true if the analyzer polls its sensor with data requests
     */
    protected boolean doesAnalyzerMakeSensorDataRequests()
    {
        return true;
    }

    /**
     * Adapts the watchdog_timeout reference (an error, automatically acknowledged) to the
     * analyzer; unchanged here.
     */
    protected void modifyWatchdogTimeoutReferenceDocument( Document originalDocument )
    {
    }

    @Override
    protected Document readReference( String name, int index )
            throws Exception
    {
        Document reference = super.readReference( name, index );
        if ( WATCHDOG_TIMEOUT.equals( name ) )
        {
            modifyWatchdogTimeoutReferenceDocument( reference );
        }
        return reference;
    }

    /**
     * Hands the chemical simulation result of input 0 of the name to the analyzer (see
     * {@link BasicAnalyzerFilter#updateSimulationPayload}), waits for a document from PREVIOUS and
     * compares it with reference 0. The input lists the result's readings, their substances (by
     * type) and the substances' levels:
     * <pre>
     * &lt;Simulation&gt;&lt;Reading id="G-Channel" type="Concentration"&gt;
     *   &lt;Substance type="GA"&gt;&lt;Value&gt;1&lt;/Value&gt;&lt;/Substance&gt;
     * &lt;/Reading&gt;&lt;/Simulation&gt;
     * </pre>
     */
    protected void performSimpleCHEMSimulationTest( String name, ArrayList<String> ignoreList, long timeoutMillis,
            boolean print )
            throws Exception
    {
        CBRNSimulationChemResult result = new CBRNSimulationChemResult();
        NodeList readings = XMLUtil.parseDocument( getInputFile( name, 0 ) ).getElementsByTagName( "Reading" );
        for ( int r = 0; r < readings.getLength(); r++ )
        {
            Element readingElem = (Element) readings.item( r );
            BasicChemReading reading = new BasicChemReading( readingElem.getAttribute( "id" ),
                    readingElem.getAttribute( "type" ) );
            NodeList substances = readingElem.getElementsByTagName( "Substance" );
            for ( int s = 0; s < substances.getLength(); s++ )
            {
                Element substanceElem = (Element) substances.item( s );
                ChemSubstanceType type = ChemSubstanceType.valueOf( substanceElem.getAttribute( "type" ) );
                BasicChemSubstance substance = new BasicChemSubstance( type.getType(), type );
                NodeList values = substanceElem.getElementsByTagName( "Value" );
                for ( int v = 0; v < values.getLength(); v++ )
                {
                    ChemLevelValue value = new ChemLevelValue();
                    value.updateSubstance( Double.parseDouble( values.item( v ).getTextContent().trim() ) );
                    substance.addSubstances( value );
                }
                reading.addSubstances( substance );
            }
            result.getSimulationReadings().add( reading );
        }
        analyzer.updateSimulationPayload( result );
        performOneWayTest( name, Direction.PREVIOUS, ignoreList, timeoutMillis, print, false );
    }

    @Test
    public void analyzerWatchdogTimeoutTest()
            throws Exception
    {
        waitForEvents( Direction.PREVIOUS, 1, getWatchDogTimeoutMillis() );
        compareResultWithRef( WATCHDOG_TIMEOUT, 0, Direction.PREVIOUS, getIgnoreList(), false, false );
    }

    @Test
    public void analyzerSensorDataRequestTest()
            throws Exception
    {
        Assume.assumeTrue( doesAnalyzerMakeSensorDataRequests() );
        waitForEvents( Direction.NEXT, 1, getWatchDogTimeoutMillis() );
        compareResultWithRef( SENSOR_DATA_REQUEST, 0, Direction.NEXT, getIgnoreList(), false, false );
    }
}
