/*
 * Stand-in for the maker's commons library, which is not available here.
 */
package com.bruhnNewtech.commons.exception;

/**
 * Thrown when an XML document can not be read, built or written.
 */
public class XMLException extends Exception
{
    private static final long serialVersionUID = 1L;

    public XMLException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
