/*
 * Stand-in for the maker's test library, which is not available here.
 */
package com.bruhnNewtech.testutils.sensortestutils;

import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.testutils.DocumentComparator;
import com.bruhnNewtech.testutils.DocumentTestUtil;
import com.bruhnNewtech.testutils.filter.ConditionMonitor;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of analyzer tests that join the analyzer themselves: the test is a filter that the test
 * pipes to the analyzer on one side. It records the documents it gets from either side, hands
 * inputs to the analyzer and compares documents with references.
 * <p>
 * Files, below the directory given to {@link #startTest}: inputs inp/&lt;name&gt;_0.inp, references
 * ref/&lt;name&gt;_0.ref, compared as by {@link DocumentComparator}, nothing ignored. Values that
 * change from run to run (time stamps, message ids) are set to fixed ones by
 * {@link #addXPathData} before the comparison. Times are in ms.
 */
public abstract class SensorAnalyzerTest
        extends Filter
{
    private File directory;

    private final Map<String, String> xPathData = new LinkedHashMap<String, String>();

    private final List<Document> documentsFromNext = new CopyOnWriteArrayList<Document>();

    private final List<Document> documentsFromPrevious = new CopyOnWriteArrayList<Document>();

    protected SensorAnalyzerTest()
    {
        filterId = getClass().getSimpleName();
    }

    @Override
    public void fromNext( FilterEvent event )
    {
        documentsFromNext.add( event.getEventData() );
    }

    @Override
    public void fromPrevious( FilterEvent event )
    {
        documentsFromPrevious.add( event.getEventData() );
    }

    /**
     * Begins a test on the files below the directory; the documents so far are dropped.
     */
    protected void startTest( String packageDirectory )
    {
        directory = new File( packageDirectory );
        clearNext();
        clearPrevious();
    }

    /**
     * Sets, in the documents taken with {@link #getPreviousDoc} or {@link #getNextDoc}, the
     * nodes the XPath selects (attributes or elements) to the value.
     */
    protected void addXPathData( String xPath, String value )
    {
        xPathData.put( xPath, value );
    }

    /**
     * @param print print the file's document
     * @return the root element of the configuration file
     */
    protected Node getConfigNode( String path, boolean print )
    {
        Document config = DocumentTestUtil.asDocument( path );
        print( config, print );
        return config.getDocumentElement();
    }

    /**
     * Hands input 0 of the name to the analyzer as data from its previous side.
     * @param print print the document that came
     * @return true if a new document came from previous within the time
     */
    protected boolean sendEventAndWaitForPrevious( String name, Filter analyzer, long timeoutMillis, boolean print )
    {
        int count = documentsFromPrevious.size();
        analyzer.fromPrevious( new FilterEvent( DocumentTestUtil.asDocument( file( "inp", name ) ) ) );
        boolean received = waitFor( documentsFromPrevious, count + 1, timeoutMillis );
        if ( received )
        {
            print( documentsFromPrevious.get( count ), print );
        }
        return received;
    }

    /**
     * @return true if the document equals reference 0 of the name; the differences are printed
     */
    protected boolean compareResFile( Document doc, String name )
    {
        if ( null == doc )
        {
            System.out.println( name + ": no document" );
            return false;
        }
        String differences = DocumentComparator.differences( name,
                DocumentTestUtil.asDocument( file( "ref", name ) ), doc, Collections.<String>emptyList(), false );
        if ( !differences.isEmpty() )
        {
            System.out.println( name + " differs from its reference:" + differences );
            print( doc, true );
        }
        return differences.isEmpty();
    }

    /**
     * @param withXPathData set the values given by {@link #addXPathData} in the document
     * @return the first document from previous, or null
     */
    protected Document getPreviousDoc( boolean withXPathData )
    {
        return first( documentsFromPrevious, withXPathData );
    }

    /**
     * @param withXPathData set the values given by {@link #addXPathData} in the document
     * @return the first document from next, or null
     */
    protected Document getNextDoc( boolean withXPathData )
    {
        return first( documentsFromNext, withXPathData );
    }

    /**
     * @return true if a document from next is there within the time
     */
    protected boolean waitForNext( long timeoutMillis )
    {
        return waitFor( documentsFromNext, 1, timeoutMillis );
    }

    protected void clearNext()
    {
        documentsFromNext.clear();
    }

    protected void clearPrevious()
    {
        documentsFromPrevious.clear();
    }

    private Document first( List<Document> documents, boolean withXPathData )
    {
        if ( documents.isEmpty() )
        {
            return null;
        }
        Document doc = documents.get( 0 );
        if ( withXPathData )
        {
            try
            {
                for ( Map.Entry<String, String> entry : xPathData.entrySet() )
                {
                    NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath()
                            .evaluate( entry.getKey(), doc, XPathConstants.NODESET );
                    for ( int i = 0; i < nodes.getLength(); i++ )
                    {
                        nodes.item( i ).setTextContent( entry.getValue() );
                    }
                }
            }
            catch ( XPathExpressionException e )
            {
                throw new AssertionError( "Bad XPath: " + e, e );
            }
        }
        return doc;
    }

    private static boolean waitFor( final List<Document> documents, final int count, long timeoutMillis )
    {
        return new ConditionMonitor()
        {
            @Override
            protected boolean testCondition()
            {
                return documents.size() >= count;
            }
        }.monitor( timeoutMillis, 5L );
    }

    private String file( String folder, String name )
    {
        return new File( new File( directory, folder ), name + "_0." + folder ).getPath();
    }

    private static void print( Document doc, boolean print )
    {
        if ( print )
        {
            System.out.println( DocumentTestUtil.asDocString( doc.getDocumentElement() ) );
        }
    }
}
