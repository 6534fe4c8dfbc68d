/*
 * Stand-in for the maker's filter framework, which is not available here.
 */
package com.bruhnNewtech.filterbuilder.filter;

/**
 * Joins two filters: what the first dispatches next reaches the second's fromPrevious, and what
 * the second dispatches previous reaches the first's fromNext.
 */
public class SimplePipe
{
    private final Filter previous;
    private final Filter next;

    public SimplePipe( Filter previous, Filter next )
    {
        this.previous = previous;
        this.next = next;
        previous.nextPipes.add( this );
        next.previousPipes.add( this );
    }

    Filter getPrevious()
    {
        return previous;
    }

    Filter getNext()
    {
        return next;
    }

    /**
     * Takes the pipe out of both filters.
     */
    public void close()
    {
        previous.removeNext( this );
        next.removePrevious( this );
    }
}
