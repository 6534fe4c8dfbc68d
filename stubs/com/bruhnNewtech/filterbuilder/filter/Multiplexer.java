/*
 * Stand-in for the maker's filter framework, which is not available here.
 */
package com.bruhnNewtech.filterbuilder.filter;

/**
 * Joins several filters on either side: each event is handed on to all filters of the other
 * side.
 */
public class Multiplexer
        extends Filter
{
    public Multiplexer()
    {
    }

    @Override
    public void fromNext( FilterEvent event )
    {
        try
        {
            dispatchPrevious( event );
        }
        catch ( PipeException e )
        {
            // nothing joined on that side
        }
    }

    @Override
    public void fromPrevious( FilterEvent event )
    {
        try
        {
            dispatchNext( event );
        }
        catch ( PipeException e )
        {
            // nothing joined on that side
        }
    }
}
