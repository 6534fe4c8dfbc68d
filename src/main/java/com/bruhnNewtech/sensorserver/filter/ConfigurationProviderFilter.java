/*
 * Serves configuration requests against the shared ConfigurationProvider singleton. A request from
 * next whose root filterId attribute equals this filter's id is turned into a response by
 * handleRequest and sent back next. Every other event from next goes on toward previous, and every
 * event from previous goes on to next unchanged. handleRequest tests the actions in a fixed order
 * and always builds a response, ending with an error answer for anything unmatched.
 */
package com.bruhnNewtech.sensorserver.filter;

import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.filterbuilder.filter.PipeException;
import com.bruhnNewtech.filterbuilder.filter.RequestResponseUtility;
import com.bruhnNewtech.sensorserver.server.ConfigurationProvider;
import com.bruhnNewtech.sensorserver.server.SensorAttributes;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Answers the clients' requests on the server's configuration (ConfigurationProvider):
 * <ul>
 * <li>GetSensorList: the sensors and groups;</li>
 * <li>AddSensor: Payload/Sensor with name, suffix, model and the connection Config; the sensor
 * gets the id NAME_SUFFIX, which the answer's Payload/Sensor carries;</li>
 * <li>RemoveSensor: Payload/Sensor with the id; an unknown id is an error.</li>
 * </ul>
 * Another action is answered with an error. Events for other filters pass through.
 */
public class ConfigurationProviderFilter
        extends Filter
{
    private static final String OK = "ok";

    private static final String ERROR = "error";

    @Override
    public void fromNext( FilterEvent event )
    {
        Document request = event.getEventData();
        try
        {
            // Both tests are needed: a response, or a request aimed at another filter, must keep
            // travelling toward previous.
            if ( RequestResponseUtility.isRequest( request )
                    && filterId.equals( request.getDocumentElement().getAttribute( "filterId" ) ) )
            {
                // The answer goes back in the direction the request came from.
                dispatchNext( new FilterEvent( handleRequest( request ) ) );
            }
            else
            {
                dispatchPrevious( event );
            }
        }
        catch ( ParserConfigurationException | PipeException e )
        {
            // no answer can be built or sent
        }
    }

    private Document handleRequest( Document request )
            throws ParserConfigurationException
    {
        String action = RequestResponseUtility.getRequestAction( request );
        // This is looked up before the action is known and serves both AddSensor and RemoveSensor;
        // when it is null, those actions fall through to the final error answer.
        Element sensorElem = XMLUtil.getFirstElementByTagName( request, "Sensor" );
        ConfigurationProvider provider = ConfigurationProvider.getInstance();
        if ( "GetSensorList".equals( action ) )
        {
            Document response = RequestResponseUtility.createResponse( request, OK );
            provider.appendSensorList( addPayload( response ) );
            return response;
        }
        if ( "AddSensor".equals( action ) && null != sensorElem )
        {
            // A missing attribute reads as an empty string, so name CHEM1 with suffix A gives
            // CHEM1_A, and no suffix gives CHEM1_.
            String id = sensorElem.getAttribute( "name" ) + "_" + sensorElem.getAttribute( "suffix" );
            SensorAttributes sensor = new SensorAttributes( id, sensorElem.getAttribute( "name" ), null,
                    sensorElem.getAttribute( "model" ), false );
            // Config is optional; without it, no configuration is set on the sensor.
            Element config = XMLUtil.getElementByTagName( sensorElem, "Config" );
            if ( null != config )
            {
                sensor.setConfig( config );
            }
            provider.addSensor( sensor );
            Document response = RequestResponseUtility.createResponse( request, OK );
            Element added = response.createElement( "Sensor" );
            added.setAttribute( "id", id );
            // The model is read back from the sensor object, not from the request.
            added.setAttribute( "model", sensor.getModel() );
            addPayload( response ).appendChild( added );
            return response;
        }
        if ( "RemoveSensor".equals( action ) && null != sensorElem )
        {
            boolean removed = provider.removeSensor( sensorElem.getAttribute( "id" ) );
            // The boolean from removeSensor decides between ok and error.
            return RequestResponseUtility.createResponse( request, removed ? OK : ERROR );
        }
        return RequestResponseUtility.createResponse( request, ERROR );
    }

    /**
     * Each call appends a fresh Payload under the response's root and returns it for filling.
     */
    private static Element addPayload( Document response )
    {
        Element payload = response.createElement( "Payload" );
        response.getDocumentElement().appendChild( payload );
        return payload;
    }

    @Override
    public void fromPrevious( FilterEvent event )
    {
        try
        {
            dispatchNext( event );
        }
        catch ( PipeException e )
        {
            // nothing joined next
        }
    }
}
