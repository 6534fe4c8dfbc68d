/*
 * Stand-in for the maker's filter framework, which is not available here.
 */
package com.bruhnNewtech.filterbuilder.filter;

/**
 * Thrown when an event can not be handed on: no pipe leads that way, or no filter has the
 * receiver id.
 */
public class PipeException extends Exception
{
    private static final long serialVersionUID = 1L;

    public PipeException( String message )
    {
        super( message );
    }
}
