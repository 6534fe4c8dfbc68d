package com.bruhnNewtech.sensorserver.filter.connection.protocol;

import com.bruhnNewtech.sensorserver.filter.connection.SerialUtils;

import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads the sync bytes (heads and tails that frame a message) of a connection's configuration,
 * finds a tail at the end of the bytes read, and builds the document that passes a payload on.
 */
public final class ProtocolSyncUtil
{
    private ProtocolSyncUtil()
    {
    }

    /**
     * Turns the configuration's sync text into bytes. The text is hexadecimal, two digits a byte,
     * upper or lower case, nothing between: "0D0A" is carriage return, line feed.
     * @param sync the sync text
     * @return the bytes; null if the text is missing, empty or not such hex
     */
    public static byte[] extractSync( String sync )
    {
        try
        {
            return null == sync || sync.trim().isEmpty() ? null : SerialUtils.convertHexToByte( sync.trim() );
        }
        catch ( IllegalArgumentException e )
        {
            return null;
        }
    }

    /**
     * @return true if the bytes end with the tail
     */
    public static boolean endsWithTail( byte[] bytes, byte[] tail )
    {
        return bytes.length >= tail.length
                && Arrays.equals( bytes, bytes.length - tail.length, bytes.length, tail, 0, tail.length );
    }

    /**
     * @param text the payload as text, or as hex if BINARY
     * @return the document
     *         <code>&lt;SerialConnectionPayload payloadtype="type"&gt;text&lt;/SerialConnectionPayload&gt;</code>
     */
    public static Document createPayloadDocument( PayloadType type, String text )
            throws ParserConfigurationException
    {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element payload = doc.createElement( "SerialConnectionPayload" );
        payload.setAttribute( "payloadtype", type.toString() );
        payload.setTextContent( text );
        doc.appendChild( payload );
        return doc;
    }
}
