/*
 * Stand-in for the maker's commons library, which is not available here.
 */
package com.bruhnNewtech.commons.util;

import com.bruhnNewtech.commons.exception.XMLException;
import com.bruhnNewtech.commons.exception.XMLParseException;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * DOM helpers: parsing, element lookup and serialisation.
 */
public final class XMLUtil
{
    private XMLUtil()
    {
    }

    /**
     * Parse an XML file.
     * @param file file to read
     * @return the parsed document
     * @throws XMLParseException if the file can not be read or is not well formed
     */
    public static Document parseDocument( File file )
            throws XMLParseException
    {
        try
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( file );
        }
        catch ( Exception e )
        {
            throw new XMLParseException( "Can not parse " + file + ": " + e.getMessage(), e );
        }
    }

    /**
     * Parse an XML text.
     * @param xmlText the document as text (not a path)
     * @return the parsed document
     * @throws XMLParseException if the text is not well formed
     */
    public static Document parseDocument( String xmlText )
            throws XMLParseException
    {
        try
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse( new InputSource( new StringReader( xmlText ) ) );
        }
        catch ( Exception e )
        {
            throw new XMLParseException( "Can not parse XML text: " + e.getMessage(), e );
        }
    }

    /**
     * @return the first descendant of parent with the tag name, or null.
     */
    public static Element getElementByTagName( Element parent, String tagName )
    {
        if ( null == parent )
        {
            return null;
        }
        return (Element) parent.getElementsByTagName( tagName ).item( 0 );
    }

    /**
     * @return the first element of the document (root included) with the tag name, or null.
     */
    public static Element getFirstElementByTagName( Document doc, String tagName )
    {
        return (Element) doc.getElementsByTagName( tagName ).item( 0 );
    }

    /**
     * @return the first child of parent that is an element, or null.
     */
    public static Element getFirstChildElement( Element parent )
    {
        for ( Node child = parent.getFirstChild(); null != child; child = child.getNextSibling() )
        {
            if ( Node.ELEMENT_NODE == child.getNodeType() )
            {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * Write a document as text.
     * @param doc document to write
     * @param indent true to indent the elements
     * @param xmlDeclaration true to start the text with the XML declaration
     * @return the document text
     * @throws XMLException if the document can not be written
     */
    public static String convertDomToString( Document doc, boolean indent, boolean xmlDeclaration )
            throws XMLException
    {
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty( OutputKeys.INDENT, indent ? "yes" : "no" );
            transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, xmlDeclaration ? "no" : "yes" );
            StringWriter writer = new StringWriter();
            transformer.transform( new DOMSource( doc ), new StreamResult( writer ) );
            return writer.toString();
        }
        catch ( Exception e )
        {
            throw new XMLException( "Can not write document: " + e.getMessage(), e );
        }
    }
}
