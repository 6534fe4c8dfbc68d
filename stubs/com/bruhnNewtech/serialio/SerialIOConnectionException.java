/*
 * Stand-in for the maker's serial library, which is not available here.
 */
package com.bruhnNewtech.serialio;

/**
 * Thrown when a serial connection can not be opened.
 */
public class SerialIOConnectionException
        extends Exception
{
    private static final long serialVersionUID = 1L;

    public SerialIOConnectionException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
