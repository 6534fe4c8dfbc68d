package com.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.sensorserver.cbrnsimulation.CBRNSimulationMetResult;
import com.bruhnNewtech.sensorserver.cbrnsimulation.CBRNSimulationResultBase;
import com.bruhnNewtech.sensorserver.devicestate.MajorStateType;
import com.bruhnNewtech.sensorserver.devicestate.MinorStateType;
import com.bruhnNewtech.sensorserver.server.SensorType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of the meteorological analyzers: wind direction and speed, air pressure and temperature,
 * and what the sensor model adds.
 * <p>
 * Configuration, besides that of {@link BasicAnalyzerFilter}:
 * <pre>
 * &lt;Config&gt;&lt;Probe Watchdog="10" Average="false" FilterTime="2"/&gt;&lt;/Config&gt;
 * </pre>
 * Average = false reports each wind sample as it is; by default wind direction and speed are the
 * running averages of the last {@value #AVERAGE_SIZE} samples (the direction's circular mean).
 * FilterTime = seconds within which a broadcast identical to the last one (apart from its time
 * stamps and message id) is not sent again; 0, the default, sends every one. The sensor's model
 * is the configured Sensor/@model if it is one of {@link #getSupportedModels}, else
 * {@link #getModelName}. From configure on, the requests of {@link #setRequestList} are sent below
 * every {@link #getStreamingInterval} until removed ({@link #removeRequest}).
 * <p>
 * Data from the sensor (the parser's document; each element optional, numbers in the units the
 * subclass names):
 * <pre>
 * &lt;Data&gt;
 *   &lt;Wind direction="270" speed="5"/&gt;...
 *   &lt;AirPressure&gt;1.013&lt;/AirPressure&gt;&lt;Temperature&gt;12.5&lt;/Temperature&gt;
 * &lt;/Data&gt;
 * </pre>
 * Each Wind element is a sample, oldest first. Data make the sensor ACTIVE/NORMAL (the subclass
 * may change that in {@link #analyzeSensorSpecificData}). A simulation result
 * ({@link CBRNSimulationMetResult}) gives wind samples in its own units (e.g. "90DGT", "10MPS");
 * the averages start anew whenever the units change. The broadcast's readings, each once known:
 * <pre>
 * &lt;Reading id="WindDirection"&gt;&lt;Value uom="Degree"&gt;280&lt;/Value&gt;&lt;/Reading&gt;
 * ... WindSpeed, AirPressure, Temperature, then the readings of {@link #addSensorSpecificXMLReadings}
 * </pre>
 */
public abstract class BasicMetAnalyzer
        extends BasicAnalyzerFilter
{
    /** Number of wind samples averaged. */
    public static final int AVERAGE_SIZE = 10;

    private static final Pattern NUMBER_AND_UNIT = Pattern.compile( "\\s*([-+]?[0-9.]+)\\s*(.*)" );

    private boolean average = true;
    private long filterTimeMillis;

    private RunningAverageDirection directionAverage;
    private RunningAverage speedAverage;
    private Double direction;
    private Double speed;
    private String directionUom;
    private String speedUom;
    private Double airPressure;
    private Double temperature;

    /** Payload of the last broadcast sent, without time stamps, and when it was sent. */
    private Element lastPayload;
    private long lastBroadcastMillis;

    /**
     * @return the model this analyzer reports when the configuration names no supported one
     */
    public abstract String getModelName();

    /**
     * @return the models this analyzer can analyze
     */
    public abstract String[] getSupportedModels();

    /**
     * @return the model's own readings for a broadcast, or null for none
     */
    public abstract Element[] addSensorSpecificXMLReadings( Document eventDoc );

    /**
     * Reads what the model sends besides the common data; called after the common data are read.
     */
    public abstract void analyzeSensorSpecificData( Node parseNode );

    public abstract String getDirectionUOM();

    public abstract String getSpeedUOM();

    public abstract String getAirPressureUOM();

    public abstract String getTemperatureUOM();

    /**
     * @return ms between the sendings of the request list
     */
    public abstract int getStreamingInterval();

    /**
     * @return the actions of the requests that make the sensor send its data
     */
    public abstract String[] setRequestList();

    @Override
    public void configure( String id, Node config )
    {
        Element sensor = XMLUtil.getElementByTagName( (Element) config, "Sensor" );
        String model = null == sensor ? "" : sensor.getAttribute( "model" );
        setModelAndType( Arrays.asList( getSupportedModels() ).contains( model ) ? model : getModelName(),
                SensorType.MET );
        super.configure( id, config );
        Element probe = XMLUtil.getElementByTagName( (Element) config, "Probe" );
        if ( null != probe )
        {
            average = !"false".equals( probe.getAttribute( "Average" ) );
            if ( probe.hasAttribute( "FilterTime" ) )
            {
                filterTimeMillis = 1000L * Integer.parseInt( probe.getAttribute( "FilterTime" ) );
            }
        }
        for ( String action : setRequestList() )
        {
            addRequest( action );
        }
        startSchedulerMillis( getStreamingInterval() );
    }

    @Override
    public boolean canBeSimulated()
    {
        return true;
    }

    @Override
    public void analyzeData( Node parseNode )
    {
        Element data = (Element) parseNode;
        NodeList winds = data.getElementsByTagName( "Wind" );
        for ( int i = 0; i < winds.getLength(); i++ )
        {
            Element wind = (Element) winds.item( i );
            addWindSample( Double.parseDouble( wind.getAttribute( "direction" ) ), getDirectionUOM(),
                    Double.parseDouble( wind.getAttribute( "speed" ) ), getSpeedUOM() );
        }
        airPressure = readNumber( data, "AirPressure", airPressure );
        temperature = readNumber( data, "Temperature", temperature );
        getWatchDogElement().updateAlive();
        updateState( MajorStateType.ACTIVE, MinorStateType.NORMAL, null );
        analyzeSensorSpecificData( parseNode );
        setReadingChanged( true );
    }

    private static Double readNumber( Element data, String name, Double former )
    {
        Element element = XMLUtil.getElementByTagName( data, name );
        return null == element ? former : Double.valueOf( element.getTextContent().trim() );
    }

    @Override
    public void analyzeSimulationData( CBRNSimulationResultBase simulationResult )
    {
        if ( simulationResult instanceof CBRNSimulationMetResult )
        {
            for ( CBRNSimulationMetResult.WindSample sample : ( (CBRNSimulationMetResult) simulationResult )
                    .getSimulationResults() )
            {
                Matcher directionMatch = match( sample.getDirection() );
                Matcher speedMatch = match( sample.getSpeed() );
                addWindSample( Double.parseDouble( directionMatch.group( 1 ) ), directionMatch.group( 2 ),
                        Double.parseDouble( speedMatch.group( 1 ) ), speedMatch.group( 2 ) );
            }
            updateState( MajorStateType.ACTIVE, MinorStateType.NORMAL, null );
            setReadingChanged( true );
        }
    }

    private static Matcher match( String numberAndUnit )
    {
        Matcher matcher = NUMBER_AND_UNIT.matcher( numberAndUnit );
        if ( !matcher.matches() )
        {
            throw new IllegalArgumentException( "Not a number with a unit: " + numberAndUnit );
        }
        return matcher;
    }

    private void addWindSample( double sampleDirection, String sampleDirectionUom, double sampleSpeed,
            String sampleSpeedUom )
    {
        if ( !sampleDirectionUom.equals( directionUom ) || !sampleSpeedUom.equals( speedUom ) )
        {
            // an average spans samples of one unit only
            directionAverage = new RunningAverageDirection( AVERAGE_SIZE );
            speedAverage = new RunningAverage( AVERAGE_SIZE );
            directionUom = sampleDirectionUom;
            speedUom = sampleSpeedUom;
        }
        directionAverage.insertValue( sampleDirection );
        speedAverage.insertValue( sampleSpeed );
        direction = average ? directionAverage.getAverage() : sampleDirection;
        speed = average ? speedAverage.getAverage() : sampleSpeed;
    }

    @Override
    public Element makeSensorDataXML( Document eventDoc )
    {
        Element sensorData = super.makeSensorDataXML( eventDoc );
        if ( okToSendReadings() )
        {
            appendReading( sensorData, "WindDirection", direction, directionUom );
            appendReading( sensorData, "WindSpeed", speed, speedUom );
            appendReading( sensorData, "AirPressure", airPressure, getAirPressureUOM() );
            appendReading( sensorData, "Temperature", temperature, getTemperatureUOM() );
            Element[] specificReadings = addSensorSpecificXMLReadings( eventDoc );
            if ( null != specificReadings )
            {
                for ( Element reading : specificReadings )
                {
                    sensorData.appendChild( reading );
                }
            }
        }
        return sensorData;
    }

    /**
     * Appends a Reading with the value rounded to 3 decimals, if the value is known.
     */
    private static void appendReading( Element sensorData, String id, Double value, String uom )
    {
        if ( null == value )
        {
            return;
        }
        Document doc = sensorData.getOwnerDocument();
        Element reading = doc.createElement( "Reading" );
        reading.setAttribute( "id", id );
        Element valueElem = doc.createElement( "Value" );
        valueElem.setAttribute( "uom", uom );
        valueElem.setTextContent(
                BigDecimal.valueOf( value ).setScale( 3, RoundingMode.HALF_UP ).stripTrailingZeros().toPlainString() );
        reading.appendChild( valueElem );
        sensorData.appendChild( reading );
    }

    /**
     * Holds back a broadcast identical to the last one sent within the filter time.
     */
    @Override
    protected boolean isBroadcastDue( Document broadcast )
    {
        if ( filterTimeMillis > 0 )
        {
            Element payload = (Element) XMLUtil.getElementByTagName( broadcast.getDocumentElement(), "Payload" )
                    .cloneNode( true );
            XMLUtil.getElementByTagName( payload, "SensorData" ).removeAttribute( "time" );
            long now = System.currentTimeMillis();
            if ( null != lastPayload && payload.isEqualNode( lastPayload )
                    && now - lastBroadcastMillis < filterTimeMillis )
            {
                return false;
            }
            lastPayload = payload;
            lastBroadcastMillis = now;
        }
        return true;
    }
}
