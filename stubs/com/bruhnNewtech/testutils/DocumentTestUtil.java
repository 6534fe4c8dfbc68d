/*
 * Stand-in for the maker's test library, which is not available here.
 */
package com.bruhnNewtech.testutils;

import com.bruhnNewtech.commons.util.XMLUtil;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML helpers for tests; a failure fails the test.
 */
public final class DocumentTestUtil
{
    private DocumentTestUtil()
    {
    }

    public static DocumentBuilder getBuilder()
            throws ParserConfigurationException
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }

    /**
     * @return the parsed XML file
     */
    public static Document asDocument( String path )
    {
        try
        {
            return XMLUtil.parseDocument( new File( path ) );
        }
        catch ( Exception e )
        {
            throw new AssertionError( "Can not read " + path + ": " + e.getMessage(), e );
        }
    }

    /**
     * @return the root element of the XML file
     */
    public static Element asDocElement( String path )
    {
        return asDocument( path ).getDocumentElement();
    }

    /**
     * @return the element and its content as indented text
     */
    public static String asDocString( Element element )
    {
        try
        {
            Document doc = getBuilder().newDocument();
            doc.appendChild( doc.importNode( element, true ) );
            return XMLUtil.convertDomToString( doc, true, false );
        }
        catch ( Exception e )
        {
            throw new AssertionError( "Can not write element: " + e.getMessage(), e );
        }
    }
}
