/*
 * Stand-in for the maker's filter framework, which is not available here.
 */
package com.bruhnNewtech.filterbuilder;

/**
 * Thrown when a pipe-filter network can not be built or taken down.
 */
public class PipeFilterConfigurationManagerException extends Exception
{
    private static final long serialVersionUID = 1L;

    public PipeFilterConfigurationManagerException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
