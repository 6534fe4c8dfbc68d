/*
 * Stand-in for the maker's filter test harness, which is not available here.
 */
package com.bruhnNewtech.filterbuilder.testutils;

import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.filterbuilder.filter.PipeException;
import com.bruhnNewtech.filterbuilder.filter.SimplePipe;
import com.bruhnNewtech.testutils.DocumentComparator;
import com.bruhnNewtech.testutils.filter.ConditionMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Base of the filter tests: the test itself is a filter joined to the filter under test, sends
 * it events and records the documents it gets back.
 * <p>
 * Directions are the harness's own sides: sending NEXT dispatches next, into the tested filter's
 * fromPrevious; sending PREVIOUS dispatches previous, into its fromNext. Documents "from NEXT"
 * are those the harness got in fromNext (the tested filter dispatched them previous), documents
 * "from PREVIOUS" those it got in fromPrevious.
 * <p>
 * File names: the files of a test name lie beside the test class, in
 * ./source/&lt;package path&gt;/inp/&lt;name&gt;_&lt;index&gt;.inp (inputs, an XML document or raw
 * data) and ./source/&lt;package path&gt;/ref/&lt;name&gt;_&lt;index&gt;.ref (references, one XML
 * document each, the index counting the documents received).
 * <p>
 * Comparison: see {@link DocumentComparator}. A null ignore list leaves out the time stamps and
 * message ids.
 */
public abstract class BasicTestFilter
        extends Filter
{
    public static enum Direction
    {
        NEXT, PREVIOUS
    }

    /** The paths a null ignore list leaves out: time stamps and message ids. */
    protected static final List<String> VOLATILE_ATTRIBUTES = Arrays.asList( ".*/@time", ".*/@messageId" );

    /** Replaced, never changed, on each new document, so that a reader's iteration is safe. */
    private volatile ArrayList<Document> documentsFromNext = new ArrayList<Document>();

    private volatile ArrayList<Document> documentsFromPrevious = new ArrayList<Document>();

    protected BasicTestFilter()
    {
        filterId = getClass().getSimpleName();
    }

    @Override
    public synchronized void fromNext( FilterEvent event )
    {
        documentsFromNext = with( documentsFromNext, event.getEventData() );
    }

    @Override
    public synchronized void fromPrevious( FilterEvent event )
    {
        documentsFromPrevious = with( documentsFromPrevious, event.getEventData() );
    }

    private static ArrayList<Document> with( ArrayList<Document> documents, Document doc )
    {
        ArrayList<Document> copy = new ArrayList<Document>( documents );
        copy.add( doc );
        return copy;
    }

    /**
     * Joins the harness on both sides of the filter.
     */
    protected void setFilterToBeTested( Filter filter )
    {
        new SimplePipe( filter, this );
        new SimplePipe( this, filter );
    }

    /**
     * Joins the harness on one side of the filter: PREVIOUS makes it the filter's next, so the
     * harness talks to it from its PREVIOUS side; NEXT makes it the filter's previous.
     */
    protected void setFilterToBeTested( Filter filter, Direction direction )
    {
        if ( Direction.PREVIOUS == direction )
        {
            new SimplePipe( filter, this );
        }
        else
        {
            new SimplePipe( this, filter );
        }
    }

    /**
     * Takes all the harness's pipes out.
     */
    protected void closePipes()
    {
        for ( SimplePipe pipe : nextPipes )
        {
            pipe.close();
        }
        for ( SimplePipe pipe : previousPipes )
        {
            pipe.close();
        }
    }

    private File getPackageDirectory()
    {
        return new File( "./source/" + getClass().getPackage().getName().replace( '.', '/' ) );
    }

    protected File getInputDirectory()
    {
        return new File( getPackageDirectory(), "inp" );
    }

    protected File getInputFile( String name, int index )
    {
        return new File( getInputDirectory(), name + "_" + index + ".inp" );
    }

    private File getReferenceFile( String name, int index )
    {
        return new File( new File( getPackageDirectory(), "ref" ), name + "_" + index + ".ref" );
    }

    /**
     * Sends input 0 of the name.
     */
    protected void sendEvent( String name, Direction direction )
    {
        sendInput( name, 0, direction );
    }

    private void sendInput( String name, int index, Direction direction )
    {
        File input = getInputFile( name, index );
        try
        {
            FilterEvent event = new FilterEvent( XMLUtil.parseDocument( input ) );
            if ( Direction.NEXT == direction )
            {
                dispatchNext( event );
            }
            else
            {
                dispatchPrevious( event );
            }
        }
        catch ( Exception e )
        {
            throw new AssertionError( "Can not send " + input + ": " + e, e );
        }
    }

    /**
     * Sends an input, then waits until count documents are there on the waited side.
     */
    protected void sendEventAndWait( String name, int inputIndex, Direction sendDirection, Direction waitDirection,
            int count, long timeoutMillis )
    {
        sendInput( name, inputIndex, sendDirection );
        waitForEvents( waitDirection, count, timeoutMillis );
    }

    /**
     * Sends input 0 of the name, waits for a document on the output side and compares the first
     * document there with reference 0.
     * @throws Exception if the document is missing or differs from the reference
     */
    protected void performSimpleTest( String name, Direction inputDirection, Direction outputDirection,
            ArrayList<String> ignoreList, long timeoutMillis, boolean print )
            throws Exception
    {
        performSimpleTest( name, inputDirection, outputDirection, ignoreList, timeoutMillis, print, false );
    }

    /**
     * As above; warnOnExtraData only warns of data the reference lacks.
     */
    protected void performSimpleTest( String name, Direction inputDirection, Direction outputDirection,
            ArrayList<String> ignoreList, long timeoutMillis, boolean print, boolean warnOnExtraData )
            throws Exception
    {
        sendEvent( name, inputDirection );
        performOneWayTest( name, outputDirection, ignoreList, timeoutMillis, print, warnOnExtraData );
    }

    /**
     * Waits for a document on the output side, without sending, and compares it with reference 0.
     */
    protected void performOneWayTest( String name, Direction outputDirection, ArrayList<String> ignoreList,
            long timeoutMillis, boolean print, boolean warnOnExtraData )
            throws Exception
    {
        waitForEvents( outputDirection, 1, timeoutMillis );
        compareResultWithRef( name, 0, outputDirection, ignoreList, print, warnOnExtraData );
    }

    /**
     * Waits until count documents are there on the side, or the time is over.
     */
    protected void waitForEvents( Direction direction, int count, long timeoutMillis )
    {
        waitForEventsBasic( direction, count, timeoutMillis );
    }

    /**
     * @return true if count documents were there on the side within the time
     */
    protected boolean waitForEventsBasic( final Direction direction, final int count, long timeoutMillis )
    {
        return new ConditionMonitor()
        {
            @Override
            protected boolean testCondition()
            {
                return getDocuments( direction ).size() >= count;
            }
        }.monitor( timeoutMillis, 10L );
    }

    /**
     * Compares the documents 0 to count - 1 of the side with the references of the same index.
     */
    protected void compareResultsWithRef( String name, int count, Direction direction, ArrayList<String> ignoreList,
            boolean print, boolean warnOnExtraData )
            throws Exception
    {
        for ( int index = 0; index < count; index++ )
        {
            compareResultWithRef( name, index, direction, ignoreList, print, warnOnExtraData );
        }
    }

    /**
     * Compares document index of the side with reference index of the name.
     * @param ignoreList regular expressions of paths left out; null for the time stamps and ids
     * @param print print the document
     * @param warnOnExtraData only warn of data that the reference lacks
     * @throws Exception if the document is missing or differs from the reference
     */
    protected void compareResultWithRef( String name, int index, Direction direction, ArrayList<String> ignoreList,
            boolean print, boolean warnOnExtraData )
            throws Exception
    {
        ArrayList<Document> documents = getDocuments( direction );
        if ( documents.size() <= index )
        {
            throw new Exception( name + ": no document " + index + " from " + direction + ", got " + documents.size() );
        }
        Document result = documents.get( index );
        if ( print )
        {
            System.out.println( XMLUtil.convertDomToString( result, true, false ) );
        }
        String differences = DocumentComparator.differences( name, readReference( name, index ), result,
                null == ignoreList ? VOLATILE_ATTRIBUTES : ignoreList, warnOnExtraData );
        if ( !differences.isEmpty() )
        {
            throw new Exception( name + " document " + index + " differs from its reference:" + differences
                    + String.format( "%n" ) + XMLUtil.convertDomToString( result, true, false ) );
        }
    }

    /**
     * @return reference index of the name, as compared; subclasses may adapt it
     */
    protected Document readReference( String name, int index )
            throws Exception
    {
        return XMLUtil.parseDocument( getReferenceFile( name, index ) );
    }

    private ArrayList<Document> getDocuments( Direction direction )
    {
        return Direction.NEXT == direction ? documentsFromNext : documentsFromPrevious;
    }

    /**
     * @return the documents got so far in fromNext; the harness replaces the list on each new
     *         document
     */
    protected ArrayList<Document> getDocumentsFromNext()
    {
        return documentsFromNext;
    }

    protected ArrayList<Document> getDocumentsFromPrevious()
    {
        return documentsFromPrevious;
    }

    protected boolean haveDocumentsFromPreviousBeenReceived( int count )
    {
        return documentsFromPrevious.size() >= count;
    }

    protected synchronized void clearDocumentsFromNext()
    {
        documentsFromNext = new ArrayList<Document>();
    }

    protected synchronized void clearDocumentsFromPrevious()
    {
        documentsFromPrevious = new ArrayList<Document>();
    }

    protected void clearDocumentsFromNextAndPrevious()
    {
        clearDocumentsFromNext();
        clearDocumentsFromPrevious();
    }

    /**
     * Begins a new test on the same joins: the documents so far are dropped.
     */
    protected void startTest()
    {
        clearDocumentsFromNextAndPrevious();
    }
}
