/*
 * Stand-in for the maker's test library, which is not available here.
 */
package com.bruhnNewtech.testutils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Compares a document with its reference. Both are flattened into paths such as
 * //Broadcast/Payload[1]/SensorData[1]/@id (attributes) and //Broadcast/Payload[1] (an element
 * with its own trimmed text); paths that fully match a regular expression of the ignore list are
 * left out.
 */
public final class DocumentComparator
{
    private DocumentComparator()
    {
    }

    /**
     * @param name the reference's name, for the warnings
     * @param warnOnExtraData only warn (on the console) of data that the reference lacks
     * @return the differences, each on a line of its own; empty if there are none
     */
    public static String differences( String name, Document reference, Document result, List<String> ignoreList,
            boolean warnOnExtraData )
    {
        Map<String, String> expected = flatten( reference, ignoreList );
        Map<String, String> actual = flatten( result, ignoreList );
        StringBuilder differences = new StringBuilder();
        for ( Map.Entry<String, String> entry : expected.entrySet() )
        {
            String value = actual.remove( entry.getKey() );
            if ( !entry.getValue().equals( value ) )
            {
                differences.append( String.format( "%n%s: expected \"%s\", got %s", entry.getKey(), entry.getValue(),
                        null == value ? "nothing" : "\"" + value + "\"" ) );
            }
        }
        for ( Map.Entry<String, String> entry : actual.entrySet() )
        {
            String extra = String.format( "%n%s: \"%s\" not in the reference", entry.getKey(), entry.getValue() );
            if ( warnOnExtraData )
            {
                System.out.println( "Warning, " + name + extra );
            }
            else
            {
                differences.append( extra );
            }
        }
        return differences.toString();
    }

    private static Map<String, String> flatten( Document doc, List<String> ignoreList )
    {
        Map<String, String> entries = new LinkedHashMap<String, String>();
        flatten( doc.getDocumentElement(), "//" + doc.getDocumentElement().getNodeName(), ignoreList, entries );
        return entries;
    }

    private static void flatten( Element element, String path, List<String> ignoreList, Map<String, String> entries )
    {
        StringBuilder text = new StringBuilder();
        Map<String, Integer> childCounts = new HashMap<String, Integer>();
        for ( Node child = element.getFirstChild(); null != child; child = child.getNextSibling() )
        {
            if ( Node.ELEMENT_NODE == child.getNodeType() )
            {
                int count = childCounts.merge( child.getNodeName(), 1, Integer::sum );
                flatten( (Element) child, path + "/" + child.getNodeName() + "[" + count + "]", ignoreList, entries );
            }
            else if ( Node.TEXT_NODE == child.getNodeType() || Node.CDATA_SECTION_NODE == child.getNodeType() )
            {
                text.append( child.getNodeValue() );
            }
        }
        put( path, text.toString().trim(), ignoreList, entries );
        NamedNodeMap attributes = element.getAttributes();
        for ( int i = 0; i < attributes.getLength(); i++ )
        {
            put( path + "/@" + attributes.item( i ).getNodeName(), attributes.item( i ).getNodeValue(), ignoreList,
                    entries );
        }
    }

    private static void put( String path, String value, List<String> ignoreList, Map<String, String> entries )
    {
        for ( String ignore : ignoreList )
        {
            if ( path.matches( ignore ) )
            {
                return;
            }
        }
        entries.put( path, value );
    }
}
