package com.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.PropertyStorage;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.filterbuilder.filter.PipeException;
import com.bruhnNewtech.filterbuilder.filter.RequestResponseUtility;
import com.bruhnNewtech.sensorserver.cbrnsimulation.CBRNSimulationListenerInterface;
import com.bruhnNewtech.sensorserver.cbrnsimulation.CBRNSimulationResultBase;
import com.bruhnNewtech.sensorserver.devicestate.DeviceState;
import com.bruhnNewtech.sensorserver.devicestate.MajorStateType;
import com.bruhnNewtech.sensorserver.devicestate.MinorStateType;
import com.bruhnNewtech.sensorserver.server.ConfigurationProvider;
import com.bruhnNewtech.sensorserver.server.SensorAttributes;
import com.bruhnNewtech.sensorserver.server.SensorType;
import com.bruhnNewtech.sensorserver.watchdog.WatchDogElement;
import com.bruhnNewtech.sensorserver.watchdog.WatchDogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of the analyzers: turns a sensor's data into the server's view of the sensor (its device
 * state and readings) and broadcasts it toward the clients.
 * <p>
 * Configuration:
 * <pre>
 * &lt;Config&gt;
 *   &lt;Probe Watchdog="3" Request="5" AutoAckError="false"/&gt;
 *   &lt;Sensor name="CHEMSensor" model="CHEMTEST" group="Group1" default="false"&gt;
 *     &lt;SecondaryGroup name="OTHER"/&gt;
 *     &lt;Capability name="GenerateReport"/&gt;
 *   &lt;/Sensor&gt;
 * &lt;/Config&gt;
 * </pre>
 * Probe: Watchdog = seconds without data after which the watchdog reports (default
 * {@value #DEFAULT_WATCHDOG_SECONDS}); Request = seconds between data requests (read by the
 * analyzers that poll their sensor, see {@link #addRequest}); AutoAckError = false keeps a new
 * error until it is acknowledged (default true: errors are acknowledged at once). Sensor (all
 * optional): the sensor's entry in the {@link ConfigurationProvider}, under the filter id, with
 * the analyzer's type; the model defaults to the analyzer's.
 * <p>
 * Data from the sensor (any document from previous that is no request, response or broadcast) go to
 * {@link #analyzeData}, which updates the state and readings; then a Broadcast goes next:
 * <pre>
 * &lt;Broadcast filterId="id" messageId="7" time="..."&gt;&lt;Payload&gt;
 *   &lt;SensorData id="id" type="CHEM" model="CHEMTEST" time="..."&gt;
 *     &lt;State&gt;&lt;Major&gt;ERROR&lt;/Major&gt;&lt;Minor&gt;NEW&lt;/Minor&gt;&lt;Description&gt;Failure 01&lt;/Description&gt;&lt;/State&gt;
 *     &lt;Maintenance&gt;Failure 01&lt;/Maintenance&gt;   (each issue, if the latest list brought a new one)
 *     ...readings added by the analyzer...
 *   &lt;/SensorData&gt;
 * &lt;/Payload&gt;&lt;/Broadcast&gt;
 * </pre>
 * The watchdog: when no data came for its time, an error still new is acknowledged
 * automatically, else the sensor goes to ERROR "No data from sensor"; either way (and also while
 * OFFLINE, where it changes nothing) the state is broadcast.
 * <p>
 * Requests addressed to the filter id (from either side) go to {@link #handleRequest}, whose
 * answer goes back to the asker's side. The base handles "Ack" (a new alert or error becomes
 * MANUALACK, broadcast), "Disable" (OFFLINE, description cleared, CloseConnection request below,
 * broadcast), "Enable" (an OFFLINE sensor becomes ACTIVE and its connection is opened; the
 * state goes out with the next data) and "GetCompleteSensorData" (a broadcast of the state and
 * all readings, its SensorData marked complete="true"), answering OK; other actions get ERROR.
 * Requests sent below go from, to and for the filter id (the sensor's id); answers to them end
 * here. Other requests and responses pass through.
 * <p>
 * Proxy: an analyzer may stand for a sensor of another server, whose broadcasts (of this shape)
 * come from previous. A broadcast's SensorData with complete="true" is a complete update: it
 * replaces the kept data. Any other is partial: each of its child elements replaces the kept
 * child of the same name and id (or is added), so that partial updates with or without readings
 * or status are merged into the kept data. The kept data go to {@link #analyzeData} and are
 * broadcast as above. A partial update before any complete one is not broadcast; the first asks
 * the sensor's analyzer on the other server (to and filterId = the SensorData id) for
 * GetCompleteSensorData. When the watchdog reports, the kept data are dropped (updates may have
 * been missed) and a ResetConnection request, then a new GetCompleteSensorData, go below.
 * <p>
 * Threads: data and requests come in the callers' threads, the watchdog's in the
 * {@link WatchDogManager}'s, data requests and forward timeouts in the filter's own timer thread.
 * State changes and broadcasts hold the filter's lock.
 */
public abstract class BasicAnalyzerFilter
        extends Filter
        implements CBRNSimulationListenerInterface
{
    public static final String ACK = "Ack";
    public static final String ENABLE = "Enable";
    public static final String DISABLE = "Disable";
    public static final String OPEN_CONNECTION = "OpenConnection";
    public static final String CLOSE_CONNECTION = "CloseConnection";
    public static final String STATUS_OK = "OK";
    public static final String STATUS_ERROR = "ERROR";
    public static final String GENERATE_REPORT = "GenerateReport";
    public static final String NO_DATA = "No data from sensor";

    /** Property (under /filter id/) with the major state to start in: OFFLINE, else ACTIVE. */
    public static final String STARTUP_STATE = "StartupState";

    public static final int DEFAULT_WATCHDOG_SECONDS = 60;

    /** Time for an answer to a forwarded request, after which the asker gets ERROR. */
    public static final long FORWARD_TIMEOUT_MILLIS = 5000L;

    private String model;
    private SensorType type;
    private final DeviceState sensorState = new DeviceState( System.currentTimeMillis() );
    private boolean autoAckError = true;
    private boolean readingChanged;
    private boolean requestGenerateReport;
    private final MaintenanceLog maintenanceLog = new MaintenanceLog();
    private boolean maintenanceNew;
    private WatchDogElement watchDogElement;

    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor( runnable ->
    {
        Thread thread = new Thread( runnable, "Analyzer timer" );
        thread.setDaemon( true );
        return thread;
    } );
    private ScheduledFuture<?> requestTask;
    private long requestIntervalMillis;

    /** Forwarded requests waiting for their answer, by the forward's message id. */
    private final Map<String, Forward> forwards = new ConcurrentHashMap<String, Forward>();

    /** The action of the request that handleRequest is answering in this thread. */
    private final ThreadLocal<String> askerAction = new ThreadLocal<String>();

    /**
     * The asker of a forwarded request: its request's message id, sender and action.
     */
    private static final class Forward
    {
        private final String messageId;
        private final String from;
        private final String action;
        private ScheduledFuture<?> timeout;

        private Forward( String messageId, String from, String action )
        {
            this.messageId = messageId;
            this.from = from;
            this.action = action;
        }
    }

    public static final String GET_COMPLETE_SENSOR_DATA = "GetCompleteSensorData";
    public static final String RESET_CONNECTION = "ResetConnection";

    /** Proxy: id of the sensor on the other server, null until one of its broadcasts came. */
    private String remoteId;

    /** Proxy: the sensor's data as last complete update and merged partial ones, or null. */
    private Element remoteData;

    /** Proxy: complete data have been asked for since the last complete update. */
    private boolean completeDataRequested;

    /** The broadcast being made answers GetCompleteSensorData. */
    private boolean completeDataBroadcast;

    /**
     * Reads the sensor's data: updates the state ({@link #updateState}), the readings
     * ({@link #setReadingChanged}), the maintenance log and the watchdog.
     * @param parseNode the data document's root element
     */
    public abstract void analyzeData( Node parseNode );

    /**
     * Analyzes a simulation result in place of device data; analyzers that can be simulated
     * override it. Does nothing here.
     */
    public void analyzeSimulationData( CBRNSimulationResultBase simulationResult )
    {
    }

    /**
     * @return true if the analyzer can analyze simulation results; false here
     */
    public boolean canBeSimulated()
    {
        return false;
    }

    /*
     * Simulation. While a simulation is started, the results handed over by
     * updateSimulationPayload go to analyzeSimulationData and are broadcast as data are, and every
     * broadcast (the watchdog's too) marks the SensorData simulated="true". While a simulation of
     * an enabled type is started, the sensor has the capability SimulatedAuto or SimulatedManual.
     */

    /** Capability of a sensor while an automatic simulation runs. */
    public static final String SIMULATED_AUTO = "SimulatedAuto";

    /** Capability of a sensor while a manual simulation runs. */
    public static final String SIMULATED_MANUAL = "SimulatedManual";

    private SimulationType simulationType;

    private boolean simulationStarted;

    @Override
    public synchronized void enableSimulation( SimulationType simulationType )
    {
        this.simulationType = simulationType;
        updateSimulationCapability();
    }

    @Override
    public synchronized void disableSimulation()
    {
        simulationType = null;
        updateSimulationCapability();
    }

    /**
     * Starts a simulation if the analyzer can be simulated ({@link #canBeSimulated}).
     */
    @Override
    public synchronized void startSimulation()
    {
        simulationStarted = canBeSimulated();
        updateSimulationCapability();
    }

    @Override
    public synchronized void stopSimulation()
    {
        simulationStarted = false;
        updateSimulationCapability();
    }

    @Override
    public synchronized void updateSimulationPayload( CBRNSimulationResultBase simulationResult )
    {
        if ( simulationStarted )
        {
            analyzeSimulationData( simulationResult );
            broadcastSensorData();
        }
    }

    private void updateSimulationCapability()
    {
        SensorAttributes sensor = ConfigurationProvider.getInstance().getSensor( filterId );
        sensor.removeCapability( SIMULATED_AUTO );
        sensor.removeCapability( SIMULATED_MANUAL );
        if ( simulationStarted && null != simulationType )
        {
            sensor.addCapability( SimulationType.SIMULATED_AUTO == simulationType ? SIMULATED_AUTO : SIMULATED_MANUAL,
                    null );
        }
    }

    protected void setModelAndType( String model, SensorType type )
    {
        this.model = model;
        this.type = type;
    }

    @Override
    public void configure( String id, Node config )
    {
        super.configure( id, config );
        Element probe = XMLUtil.getElementByTagName( (Element) config, "Probe" );
        int watchDogSeconds = DEFAULT_WATCHDOG_SECONDS;
        if ( null != probe && probe.hasAttribute( "Watchdog" ) )
        {
            watchDogSeconds = Integer.parseInt( probe.getAttribute( "Watchdog" ) );
        }
        autoAckError = null == probe || !"false".equals( probe.getAttribute( "AutoAckError" ) );
        registerSensor( XMLUtil.getElementByTagName( (Element) config, "Sensor" ) );
        watchDogElement = new WatchDogElement( watchDogSeconds * 1000L, this::watchDogTimeout );
        WatchDogManager.getInstance().addListener( watchDogElement );
    }

    private void registerSensor( Element entry )
    {
        if ( null == entry )
        {
            // without a Sensor element the defaults apply
            ConfigurationProvider.getInstance().addSensor( new SensorAttributes( filterId, filterId, type, model,
                    false ) );
            return;
        }
        SensorAttributes sensor = new SensorAttributes( filterId,
                entry.hasAttribute( "name" ) ? entry.getAttribute( "name" ) : filterId, type,
                entry.hasAttribute( "model" ) ? entry.getAttribute( "model" ) : model,
                Boolean.parseBoolean( entry.getAttribute( "default" ) ) );
        if ( entry.hasAttribute( "group" ) )
        {
            sensor.setGroup( entry.getAttribute( "group" ) );
        }
        NodeList secondaryGroups = entry.getElementsByTagName( "SecondaryGroup" );
        for ( int i = 0; i < secondaryGroups.getLength(); i++ )
        {
            sensor.addSecondaryGroup( ( (Element) secondaryGroups.item( i ) ).getAttribute( "name" ) );
        }
        NodeList capabilities = entry.getElementsByTagName( "Capability" );
        for ( int i = 0; i < capabilities.getLength(); i++ )
        {
            Element capability = (Element) capabilities.item( i );
            sensor.addCapability( capability.getAttribute( "name" ), capability );
        }
        ConfigurationProvider.getInstance().addSensor( sensor );
    }

    /**
     * Applies the StartupState property (default ACTIVE): OFFLINE starts offline with a
     * CloseConnection request below; any other state (INACTIVE is not kept) starts ACTIVE with
     * an OpenConnection request.
     */
    @Override
    public void prepareStart()
    {
        String startupState = PropertyStorage.getInstance()
                .getProperty( "/" + filterId + "/" + STARTUP_STATE, MajorStateType.ACTIVE.toString() ).getValue();
        synchronized ( this )
        {
            if ( MajorStateType.OFFLINE.toString().equals( startupState ) )
            {
                goOffline();
            }
            else
            {
                sensorState.setMajorMinorState( MajorStateType.ACTIVE, MinorStateType.NORMAL );
                sendRequest( OPEN_CONNECTION );
            }
        }
    }

    /**
     * Stops the watchdog, the data requests and the forward timeouts.
     */
    @Override
    public void prepareDestroy()
    {
        WatchDogManager.getInstance().removeListener( watchDogElement );
        timer.shutdownNow();
    }

    @Override
    public void fromNext( FilterEvent event )
    {
        Document doc = event.getEventData();
        if ( isRequestForMe( doc ) )
        {
            send( handle( event ), true );
        }
        else
        {
            send( event, false );
        }
    }

    @Override
    public void fromPrevious( FilterEvent event )
    {
        Document doc = event.getEventData();
        if ( isRequestForMe( doc ) )
        {
            send( handle( event ), false );
        }
        else if ( isRoot( doc, "Request" ) )
        {
            send( event, true );
        }
        else if ( isRoot( doc, "Response" ) )
        {
            if ( null == RequestResponseUtility.checkResponse( doc, filterId ) )
            {
                send( event, true );
            }
            else
            {
                answerForward( RequestResponseUtility.getMessageId( doc ), doc );
            }
        }
        else if ( isRoot( doc, "Broadcast" ) )
        {
            analyzeRemoteUpdate( doc );
        }
        else
        {
            synchronized ( this )
            {
                analyzeData( doc.getDocumentElement() );
                broadcastSensorData();
            }
        }
    }

    /**
     * Hands the request to {@link #handleRequest}, which may forward it.
     */
    private FilterEvent handle( FilterEvent request )
    {
        String action = RequestResponseUtility.getRequestAction( request.getEventData() );
        askerAction.set( action );
        try
        {
            return handleRequest( action, request );
        }
        finally
        {
            askerAction.remove();
        }
    }

    private boolean isRequestForMe( Document doc )
    {
        return isRoot( doc, "Request" ) && filterId.equals( doc.getDocumentElement().getAttribute( "filterId" ) );
    }

    private static boolean isRoot( Document doc, String name )
    {
        return name.equals( doc.getDocumentElement().getNodeName() );
    }

    /**
     * Takes a broadcast of the sensor on another server (see the class comment): its update is
     * kept or merged, then analyzed and broadcast; a partial one before any complete one only
     * asks for complete data, once.
     */
    private synchronized void analyzeRemoteUpdate( Document broadcast )
    {
        Element update = XMLUtil.getElementByTagName( broadcast.getDocumentElement(), "SensorData" );
        remoteId = update.getAttribute( "id" );
        if ( "true".equals( update.getAttribute( "complete" ) ) )
        {
            Document kept = newDocument();
            remoteData = (Element) kept.appendChild( kept.importNode( update, true ) );
            completeDataRequested = false;
        }
        else if ( null != remoteData )
        {
            mergeRemoteUpdate( update );
        }
        else
        {
            if ( !completeDataRequested )
            {
                requestCompleteData();
            }
            return;
        }
        analyzeData( remoteData );
        broadcastSensorData();
    }

    /**
     * Each child element of the partial update replaces the kept child of the same name and id,
     * or is added.
     */
    private void mergeRemoteUpdate( Element update )
    {
        for ( Node child = update.getFirstChild(); null != child; child = child.getNextSibling() )
        {
            if ( Node.ELEMENT_NODE == child.getNodeType() )
            {
                Node copy = remoteData.getOwnerDocument().importNode( child, true );
                Element kept = findKeptChild( (Element) child );
                if ( null == kept )
                {
                    remoteData.appendChild( copy );
                }
                else
                {
                    remoteData.replaceChild( copy, kept );
                }
            }
        }
    }

    private Element findKeptChild( Element updated )
    {
        for ( Node kept = remoteData.getFirstChild(); null != kept; kept = kept.getNextSibling() )
        {
            if ( Node.ELEMENT_NODE == kept.getNodeType() && kept.getNodeName().equals( updated.getNodeName() )
                    && ( (Element) kept ).getAttribute( "id" ).equals( updated.getAttribute( "id" ) ) )
            {
                return (Element) kept;
            }
        }
        return null;
    }

    /**
     * Asks the sensor's analyzer on the other server for complete data.
     */
    private void requestCompleteData()
    {
        try
        {
            send( new FilterEvent( RequestResponseUtility.createRequest( filterId, remoteId, GET_COMPLETE_SENSOR_DATA,
                    remoteId ) ), false );
        }
        catch ( ParserConfigurationException e )
        {
            throw new IllegalStateException( e );
        }
        completeDataRequested = true;
    }

    /**
     * For a proxy, on the watchdog's report: drops the kept data, resets the connection and asks
     * for complete data anew.
     */
    private void restartRemoteData()
    {
        if ( null != remoteId )
        {
            remoteData = null;
            sendRequest( RESET_CONNECTION );
            requestCompleteData();
        }
    }

    /**
     * Answers a request addressed to this filter; see the class comment for the actions known
     * here.
     * @return the answer, or null if there is none (yet)
     */
    public FilterEvent handleRequest( String action, FilterEvent event )
    {
        synchronized ( this )
        {
            if ( ACK.equals( action ) )
            {
                if ( sensorState.setMajorMinorState( sensorState.getMajorState(), MinorStateType.MANUALACK ) )
                {
                    broadcastSensorData();
                }
            }
            else if ( DISABLE.equals( action ) )
            {
                goOffline();
                broadcastSensorData();
            }
            else if ( ENABLE.equals( action ) )
            {
                if ( MajorStateType.OFFLINE == sensorState.getMajorState() )
                {
                    sensorState.setMajorMinorState( MajorStateType.ACTIVE, MinorStateType.NORMAL );
                    sendRequest( OPEN_CONNECTION );
                    // the reopened connection gets a whole watchdog time to bring data
                    watchDogElement.updateAlive();
                }
            }
            else if ( GET_COMPLETE_SENSOR_DATA.equals( action ) )
            {
                completeDataBroadcast = true;
                try
                {
                    broadcastSensorData();
                }
                finally
                {
                    completeDataBroadcast = false;
                }
            }
            else
            {
                return respond( event, STATUS_ERROR );
            }
        }
        return respond( event, STATUS_OK );
    }

    private static FilterEvent respond( FilterEvent request, String status )
    {
        try
        {
            return new FilterEvent( RequestResponseUtility.createResponse( request.getEventData(), status ) );
        }
        catch ( ParserConfigurationException e )
        {
            throw new IllegalStateException( e );
        }
    }

    private void goOffline()
    {
        sensorState.setMajorMinorState( MajorStateType.OFFLINE, MinorStateType.NOMINOR );
        sensorState.setStateDescription( null );
        sendRequest( CLOSE_CONNECTION );
    }

    /**
     * Sends a request with the action below, from {@link #handleRequest}. The asker of the
     * request being handled gets, next, a Response to it (its message id, sender and action) with
     * the answer's status and Payload, or ERROR if no answer came within
     * {@value #FORWARD_TIMEOUT_MILLIS} ms.
     * @param messageId the original request's message id
     * @param originalFrom the original request's sender
     * @param action the action of the request sent below
     * @param payload element copied into the request, or null
     */
    protected void forwardRequestToPrevious( String messageId, String originalFrom, String action, Element payload )
    {
        Document request = newRequest( action );
        if ( null != payload )
        {
            request.getDocumentElement().appendChild( request.importNode( payload, true ) );
        }
        String forwardId = RequestResponseUtility.getMessageId( request );
        Forward forward = new Forward( messageId, originalFrom, askerAction.get() );
        forwards.put( forwardId, forward );
        forward.timeout = timer.schedule( () -> answerForward( forwardId, null ), FORWARD_TIMEOUT_MILLIS,
                TimeUnit.MILLISECONDS );
        send( new FilterEvent( request ), false );
    }

    /**
     * Relays the answer (null: ERROR) to the asker of the forward, if it is still waiting.
     */
    private void answerForward( String forwardId, Document answer )
    {
        Forward forward = forwards.remove( forwardId );
        if ( null == forward )
        {
            return;
        }
        forward.timeout.cancel( false );
        Document reply = newDocument();
        Element root = (Element) reply.appendChild( reply.createElement( "Response" ) );
        root.setAttribute( "from", filterId );
        root.setAttribute( "to", forward.from );
        root.setAttribute( "filterId", filterId );
        root.setAttribute( "action", forward.action );
        root.setAttribute( "messageId", forward.messageId );
        root.setAttribute( "status",
                null == answer ? STATUS_ERROR : RequestResponseUtility.getResponseStatus( answer ) );
        root.setAttribute( "time", RequestResponseUtility.getTimeStamp() );
        Element payload = null == answer ? null : XMLUtil.getElementByTagName( answer.getDocumentElement(), "Payload" );
        if ( null != payload )
        {
            root.appendChild( reply.importNode( payload, true ) );
        }
        send( new FilterEvent( reply ), true );
    }

    /**
     * Sets the state if the transition rules of {@link DeviceState} allow it, and its description.
     * A new error is acknowledged at once unless AutoAckError is false; a new alert asks for a
     * report if the sensor has the GenerateReport capability.
     * @param description the description, or null for none
     */
    protected synchronized void updateState( MajorStateType major, MinorStateType minor, String description )
    {
        if ( sensorState.setMajorMinorState( major, minor ) && MajorStateType.ALERT == major
                && MinorStateType.NEW == minor )
        {
            requestGenerateReport = hasCapability( GENERATE_REPORT );
        }
        if ( autoAckError && MajorStateType.ERROR == sensorState.getMajorState() )
        {
            sensorState.setMajorMinorState( MajorStateType.ERROR, MinorStateType.AUTOACK );
        }
        sensorState.setStateDescription( description );
    }

    private boolean hasCapability( String capability )
    {
        SensorAttributes sensor = ConfigurationProvider.getInstance().getSensor( filterId );
        return null != sensor && null != sensor.getCapability( capability );
    }

    /**
     * No data came for the watchdog time: an error still new is acknowledged, else (unless the
     * sensor is OFFLINE) the silence is an error; the state is broadcast.
     */
    private synchronized void watchDogTimeout()
    {
        if ( MajorStateType.OFFLINE != sensorState.getMajorState()
                && !sensorState.setMajorMinorState( MajorStateType.ERROR, MinorStateType.AUTOACK ) )
        {
            updateState( MajorStateType.ERROR, MinorStateType.NEW, NO_DATA );
        }
        broadcastSensorData();
        restartRemoteData();
    }

    /**
     * Takes the sensor's current list of maintenance issues; a broadcast lists them if the list
     * brought a new one.
     */
    protected synchronized void updateMaintenanceLog( ArrayList<String> issues )
    {
        maintenanceLog.updateMaintenanceRequired( issues );
        maintenanceNew = maintenanceLog.isMaintenanceRequiredNew();
    }

    /**
     * @param changed whether the latest data changed a reading
     */
    protected synchronized void setReadingChanged( boolean changed )
    {
        readingChanged = changed;
    }

    /**
     * @return true if the broadcast being made is to carry the readings: a reading changed, a
     *         report is asked for or complete data are
     */
    protected synchronized boolean okToSendReadings()
    {
        return readingChanged || requestGenerateReport || completeDataBroadcast;
    }

    /**
     * @return true if the broadcast being made is to ask for a report: the sensor has just
     *         alerted and has the GenerateReport capability
     */
    protected synchronized boolean getRequestGenerateReport()
    {
        return requestGenerateReport;
    }

    public DeviceState getSensorState()
    {
        return sensorState;
    }

    /**
     * @return the watchdog, which the analyzer tells of each valid data; null before configure
     */
    public WatchDogElement getWatchDogElement()
    {
        return watchDogElement;
    }

    /**
     * Builds the SensorData element (id, type, model, time, State, new maintenance issues) of a
     * broadcast; analyzers add their readings.
     */
    public Element makeSensorDataXML( Document eventDoc )
    {
        Element sensorData = eventDoc.createElement( "SensorData" );
        sensorData.setAttribute( "id", filterId );
        sensorData.setAttribute( "type", String.valueOf( type ) );
        sensorData.setAttribute( "model", model );
        sensorData.setAttribute( "time", RequestResponseUtility.getTimeStamp() );
        if ( simulationStarted )
        {
            sensorData.setAttribute( "simulated", "true" );
        }
        if ( completeDataBroadcast )
        {
            sensorData.setAttribute( "complete", "true" );
        }
        Element state = appendElement( sensorData, "State", null );
        appendElement( state, "Major", sensorState.getMajorState().toString() );
        appendElement( state, "Minor", sensorState.getMinorState().toString() );
        appendElement( state, "Description", sensorState.getStateDescription() );
        if ( maintenanceNew )
        {
            for ( String issue : maintenanceLog.getMaintenanceRequired() )
            {
                appendElement( sensorData, "Maintenance", issue );
            }
        }
        return sensorData;
    }

    private static Element appendElement( Element parent, String name, String text )
    {
        Element child = parent.getOwnerDocument().createElement( name );
        if ( null != text )
        {
            child.setTextContent( text );
        }
        parent.appendChild( child );
        return child;
    }

    /**
     * Broadcasts the state and readings next, if {@link #isBroadcastDue}; the changes are then
     * taken as reported.
     */
    private void broadcastSensorData()
    {
        Document doc = newDocument();
        Element broadcast = doc.createElement( "Broadcast" );
        broadcast.setAttribute( "filterId", filterId );
        broadcast.setAttribute( "messageId", RequestResponseUtility.newMessageId() );
        broadcast.setAttribute( "time", RequestResponseUtility.getTimeStamp() );
        doc.appendChild( broadcast );
        appendElement( broadcast, "Payload", null ).appendChild( makeSensorDataXML( doc ) );
        if ( !isBroadcastDue( doc ) )
        {
            return;
        }
        sensorState.setStateChanges();
        readingChanged = false;
        requestGenerateReport = false;
        maintenanceNew = false;
        send( new FilterEvent( doc ), true );
    }

    /**
     * Called, holding the filter's lock, with each broadcast before it is sent.
     * @return false to hold the broadcast back (its changes then count as not reported); true here
     */
    protected boolean isBroadcastDue( Document broadcast )
    {
        return true;
    }

    /**
     * Adds a request that the scheduler sends below (see {@link #startScheduler}).
     * @param action the request's action, e.g. "Request SensorData"
     */
    protected void addRequest( String action )
    {
        requests.add( action );
    }

    /**
     * The scheduled request with the action is sent no more.
     */
    public void removeRequest( String action )
    {
        requests.remove( action );
    }

    /**
     * Sends the added requests below now and then every interval, in the order added and spread
     * evenly over the interval (so that the sensor has answered one before the next comes), except
     * while the sensor is OFFLINE; a former schedule ends.
     */
    protected synchronized void startScheduler( int intervalSeconds )
    {
        startSchedulerMillis( 1000L * intervalSeconds );
    }

    /**
     * As {@link #startScheduler(int)}, the interval in ms.
     */
    protected synchronized void startSchedulerMillis( long intervalMillis )
    {
        if ( null != requestTask )
        {
            requestTask.cancel( false );
        }
        requestIntervalMillis = intervalMillis;
        requestTask = timer.scheduleAtFixedRate( this::sendRequests, 0L, intervalMillis, TimeUnit.MILLISECONDS );
    }

    private synchronized void sendRequests()
    {
        long gap = requestIntervalMillis / Math.max( 1, requests.size() );
        long delay = 0L;
        for ( String action : requests )
        {
            timer.schedule( () -> sendScheduledRequest( action ), delay, TimeUnit.MILLISECONDS );
            delay += gap;
        }
    }

    private synchronized void sendScheduledRequest( String action )
    {
        if ( MajorStateType.OFFLINE != sensorState.getMajorState() && requests.contains( action ) )
        {
            sendRequest( action );
        }
    }

    private void sendRequest( String action )
    {
        send( new FilterEvent( newRequest( action ) ), false );
    }

    private Document newRequest( String action )
    {
        try
        {
            return RequestResponseUtility.createRequest( filterId, filterId, action, filterId );
        }
        catch ( ParserConfigurationException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Dispatches the event, if any, next or previous; without a filter on that side it is
     * dropped.
     */
    private void send( FilterEvent event, boolean next )
    {
        if ( null == event )
        {
            return;
        }
        try
        {
            if ( next )
            {
                dispatchNext( event );
            }
            else
            {
                dispatchPrevious( event );
            }
        }
        catch ( PipeException e )
        {
            // nobody joined on that side
        }
    }

    private static Document newDocument()
    {
        try
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        }
        catch ( ParserConfigurationException e )
        {
            throw new IllegalStateException( e );
        }
    }
}
