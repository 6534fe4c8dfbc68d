/*
 * Stand-in for the maker's filter framework, which is not available here.
 */
package com.bruhnNewtech.filterbuilder.filter;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Node;

/**
 * A filter of the pipe network. Data from the devices travel "next" (fromPrevious, then
 * dispatchNext); requests from the clients travel "previous" (fromNext, then dispatchPrevious).
 * Events are delivered in the caller's thread.
 */
public abstract class Filter
        implements Configurable
{
    protected String filterId;

    protected final List<SimplePipe> nextPipes = new CopyOnWriteArrayList<SimplePipe>();

    protected final List<SimplePipe> previousPipes = new CopyOnWriteArrayList<SimplePipe>();

    protected Filter()
    {
    }

    /**
     * An event from a filter on the next side.
     */
    public abstract void fromNext( FilterEvent event );

    /**
     * An event from a filter on the previous side.
     */
    public abstract void fromPrevious( FilterEvent event );

    public void configure( String id, Node config )
    {
        filterId = id;
    }

    public String getFilterId()
    {
        return filterId;
    }

    public String getId()
    {
        return getFilterId();
    }

    /**
     * Called once the network is joined, before events flow.
     */
    public void prepareStart()
    {
    }

    /**
     * Called when the network is taken down; frees what the filter holds.
     */
    public void prepareDestroy()
    {
    }

    protected void dispatchNext( FilterEvent event )
            throws PipeException
    {
        dispatchNext( event, true );
    }

    protected void dispatchPrevious( FilterEvent event )
            throws PipeException
    {
        dispatchPrevious( event, true );
    }

    /**
     * Hands the event to every filter on the next side.
     * @param synchronous the caller wants the delivery done when the call returns; this
     *        stand-in always delivers in the caller's thread
     * @throws PipeException if no pipe leads next
     */
    protected void dispatchNext( FilterEvent event, boolean synchronous )
            throws PipeException
    {
        if ( nextPipes.isEmpty() )
        {
            throw new PipeException( "No next pipe from " + filterId );
        }
        for ( SimplePipe pipe : nextPipes )
        {
            pipe.getNext().fromPrevious( event );
        }
    }

    /**
     * Hands the event to every filter on the previous side.
     * @param synchronous see {@link #dispatchNext(FilterEvent, boolean)}
     * @throws PipeException if no pipe leads previous
     */
    protected void dispatchPrevious( FilterEvent event, boolean synchronous )
            throws PipeException
    {
        if ( previousPipes.isEmpty() )
        {
            throw new PipeException( "No previous pipe from " + filterId );
        }
        for ( SimplePipe pipe : previousPipes )
        {
            pipe.getPrevious().fromNext( event );
        }
    }

    /**
     * Hands the event straight to the filter with the receiver id, found by following the pipes
     * on the previous side.
     * @throws PipeException if no such filter lies on the previous side
     */
    protected void dispatchPrevious( String receiverId, FilterEvent event, boolean synchronous )
            throws PipeException
    {
        Filter receiver = find( receiverId, false );
        if ( null == receiver )
        {
            throw new PipeException( "No filter " + receiverId + " previous of " + filterId );
        }
        receiver.fromNext( event );
    }

    /**
     * Hands the event straight to the filter with the receiver id, on the previous side (as from
     * next) or else on the next side (as from previous).
     * @throws PipeException if no joined filter has the id
     */
    protected void dispatch( String receiverId, FilterEvent event, boolean synchronous )
            throws PipeException
    {
        Filter receiver = find( receiverId, true );
        if ( null != receiver )
        {
            receiver.fromPrevious( event );
        }
        else
        {
            dispatchPrevious( receiverId, event, synchronous );
        }
    }

    /**
     * Breadth-first search along the pipes of one side.
     */
    private Filter find( String receiverId, boolean nextSide )
    {
        Set<Filter> seen = new HashSet<Filter>();
        Deque<Filter> queue = new ArrayDeque<Filter>();
        queue.add( this );
        while ( !queue.isEmpty() )
        {
            Filter filter = queue.poll();
            for ( SimplePipe pipe : nextSide ? filter.nextPipes : filter.previousPipes )
            {
                Filter neighbour = nextSide ? pipe.getNext() : pipe.getPrevious();
                if ( seen.add( neighbour ) )
                {
                    if ( receiverId.equals( neighbour.filterId ) )
                    {
                        return neighbour;
                    }
                    queue.add( neighbour );
                }
            }
        }
        return null;
    }

    public void removeNext( SimplePipe pipe )
    {
        if ( nextPipes.remove( pipe ) )
        {
            pipeRemoved();
        }
    }

    public void removePrevious( SimplePipe pipe )
    {
        if ( previousPipes.remove( pipe ) )
        {
            pipeRemoved();
        }
    }

    /**
     * Called after a pipe has been taken out of this filter.
     */
    protected void pipeRemoved()
    {
    }
}
