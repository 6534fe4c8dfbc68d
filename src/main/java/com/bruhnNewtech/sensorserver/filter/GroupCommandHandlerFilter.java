/*
 * Turns one group command from a client into one request per sensor of the group. configure copies
 * each Group's short name, commands and shows into the shared ConfigurationProvider singleton, so
 * it must run before any GroupCommand request can be matched. fromNext answers a matching request
 * at once, then sends the group's sensor request toward previous for each sensor the provider
 * lists. fromPrevious drops the responses that checkResponse ties to this filter's id and passes
 * all other events on to next.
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Carries out group commands. Its configuration names the groups, their commands and shows:
 * <pre>
 * &lt;Config&gt;
 *   &lt;Group name="CHEM" shortName="C"&gt;
 *     &lt;Command name="Acknowledge" request="Ack"/&gt;
 *     &lt;Show name="Miniview"/&gt;
 *   &lt;/Group&gt;
 * &lt;/Config&gt;
 * </pre>
 * A request with action GroupCommand and Payload/GroupCommand (group, command) is answered, and
 * the command's request goes to each sensor of the group; the sensors' answers end here. Other
 * events pass through.
 */
public class GroupCommandHandlerFilter
        extends Filter
{
    @Override
    public void configure( String id, Node config )
    {
        // A missing configuration is refused before super.configure runs, so the filter is left
        // without groups.
        if ( null == config )
        {
            throw new IllegalArgumentException( "No configuration for group command handler " + id );
        }
        super.configure( id, config );
        ConfigurationProvider provider = ConfigurationProvider.getInstance();
        // getElementsByTagName collects matching descendants at any depth, in document order, so a
        // Group nested deeper under Config is found as well.
        NodeList groups = ( (Element) config ).getElementsByTagName( "Group" );
        for ( int i = 0; i < groups.getLength(); i++ )
        {
            Element group = (Element) groups.item( i );
            String groupName = group.getAttribute( "name" );
            provider.addGroup( groupName, group.getAttribute( "shortName" ) );
            NodeList commands = group.getElementsByTagName( "Command" );
            for ( int j = 0; j < commands.getLength(); j++ )
            {
                Element command = (Element) commands.item( j );
                // For the sample configuration, this maps group CHEM and command Acknowledge to
                // the sensor request Ack.
                provider.addGroupCommand( groupName, command.getAttribute( "name" ), command.getAttribute( "request" ) );
            }
            NodeList shows = group.getElementsByTagName( "Show" );
            for ( int j = 0; j < shows.getLength(); j++ )
            {
                provider.addGroupShow( groupName, ( (Element) shows.item( j ) ).getAttribute( "name" ) );
            }
        }
    }

    @Override
    public void fromNext( FilterEvent event )
    {
        Document request = event.getEventData();
        try
        {
            // Only a request addressed to this filter with action GroupCommand is handled here;
            // everything else, including other actions for this filter, continues toward previous.
            if ( RequestResponseUtility.isRequest( request )
                    && filterId.equals( request.getDocumentElement().getAttribute( "filterId" ) )
                    && "GroupCommand".equals( RequestResponseUtility.getRequestAction( request ) ) )
            {
                handleGroupCommand( request );
            }
            else
            {
                dispatchPrevious( event );
            }
        }
        catch ( ParserConfigurationException | PipeException e )
        {
            // nothing can be built or sent
        }
    }

    private void handleGroupCommand( Document request )
            throws ParserConfigurationException, PipeException
    {
        Element groupCommand = XMLUtil.getFirstElementByTagName( request, "GroupCommand" );
        // Without a GroupCommand element, both group and command are null; a missing attribute
        // gives an empty string.
        String group = null == groupCommand ? null : groupCommand.getAttribute( "group" );
        String command = null == groupCommand ? null : groupCommand.getAttribute( "command" );
        String sensorRequest = ConfigurationProvider.getInstance().getGroupSensorRequest( group, command );
        // The answer is sent before any sensor request, so ok only says that the provider had a
        // request for this group and command, not how the sensors fared. When no request is found,
        // the answer is error and no sensor is contacted.
        dispatchNext( new FilterEvent( RequestResponseUtility.createResponse( request,
                null == sensorRequest ? "error" : "ok" ) ) );
        if ( null != sensorRequest )
        {
            for ( SensorAttributes sensor : ConfigurationProvider.getInstance().getGroupSensors( group ) )
            {
                // Each request is built with this filter's id, the same id that fromPrevious uses
                // to pick out the sensors' responses.
                dispatchPrevious( new FilterEvent( RequestResponseUtility.createRequest( filterId, sensor.getId(),
                        sensorRequest, sensor.getId() ) ) );
            }
        }
    }

    @Override
    public void fromPrevious( FilterEvent event )
    {
        Document doc = event.getEventData();
        try
        {
            // A response that checkResponse matches to this filter's id stops here; any other
            // event goes on to next.
            if ( !RequestResponseUtility.isResponse( doc ) || null == RequestResponseUtility.checkResponse( doc, filterId ) )
            {
                dispatchNext( event );
            }
        }
        catch ( ParserConfigurationException | PipeException e )
        {
            // nothing joined next
        }
    }
}
