/*
 * Stand-in for the maker's filter framework, which is not available here.
 */
package com.bruhnNewtech.filterbuilder.filter;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds and reads the Request and Response documents. A Request carries the attributes from,
 * to, filterId (the filter that is to handle it), action, messageId and time; its Response goes
 * from the request's "to" to its "from", keeps filterId, action and messageId, and adds a status.
 */
public final class RequestResponseUtility
{
    private static final String REQUEST = "Request";

    private static final String RESPONSE = "Response";

    private static final AtomicLong MESSAGE_IDS = new AtomicLong();

    private RequestResponseUtility()
    {
    }

    /**
     * @return the current time as used in the time attributes, e.g. 2007-10-30T13:00:00+01:00
     */
    public static String getTimeStamp()
    {
        return OffsetDateTime.now().truncatedTo( ChronoUnit.SECONDS )
                .format( DateTimeFormatter.ISO_OFFSET_DATE_TIME );
    }

    /**
     * @return a new message id, unique in this program
     */
    public static String newMessageId()
    {
        return Long.toString( MESSAGE_IDS.incrementAndGet() );
    }

    public static Document createRequest( String from, String to, String action, String filterId )
            throws ParserConfigurationException
    {
        Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = request.createElement( REQUEST );
        request.appendChild( root );
        root.setAttribute( "from", from );
        root.setAttribute( "to", to );
        root.setAttribute( "filterId", filterId );
        root.setAttribute( "action", action );
        root.setAttribute( "messageId", newMessageId() );
        root.setAttribute( "time", getTimeStamp() );
        return request;
    }

    /**
     * @param request the request answered
     * @param status the status, e.g. "ok" or "error"
     * @return the response, without payload
     */
    public static Document createResponse( Document request, String status )
            throws ParserConfigurationException
    {
        Element requestRoot = request.getDocumentElement();
        Document response = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = response.createElement( RESPONSE );
        response.appendChild( root );
        root.setAttribute( "from", requestRoot.getAttribute( "to" ) );
        root.setAttribute( "to", requestRoot.getAttribute( "from" ) );
        root.setAttribute( "filterId", requestRoot.getAttribute( "filterId" ) );
        root.setAttribute( "action", requestRoot.getAttribute( "action" ) );
        root.setAttribute( "messageId", requestRoot.getAttribute( "messageId" ) );
        root.setAttribute( "status", status );
        root.setAttribute( "time", getTimeStamp() );
        return response;
    }

    public static boolean isRequest( Document doc )
            throws ParserConfigurationException
    {
        return REQUEST.equals( doc.getDocumentElement().getNodeName() );
    }

    public static boolean isResponse( Document doc )
            throws ParserConfigurationException
    {
        return RESPONSE.equals( doc.getDocumentElement().getNodeName() );
    }

    /**
     * @return the response's status if it is addressed to the filter, else null
     */
    public static String checkResponse( Document response, String filterId )
    {
        Element root = response.getDocumentElement();
        return root.getAttribute( "to" ).equals( filterId ) ? root.getAttribute( "status" ) : null;
    }

    public static String getResponseStatus( Document response )
    {
        return attribute( response, "status" );
    }

    public static String getMessageId( Document doc )
    {
        return attribute( doc, "messageId" );
    }

    public static String getFromAddress( Document doc )
    {
        return attribute( doc, "from" );
    }

    /**
     * @return the action of a request, or null for another document
     */
    public static String getRequestAction( Document doc )
    {
        return REQUEST.equals( doc.getDocumentElement().getNodeName() ) ? attribute( doc, "action" ) : null;
    }

    /**
     * @return the root's attribute, or null if it has none of that name
     */
    private static String attribute( Document doc, String name )
    {
        Element root = doc.getDocumentElement();
        return root.hasAttribute( name ) ? root.getAttribute( name ) : null;
    }
}
