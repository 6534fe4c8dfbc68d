/*
 * Stand-in for the maker's commons library, which is not available here.
 */
package com.bruhnNewtech.commons.exception;

/**
 * Thrown when a text or a file is not a well formed XML document.
 */
public class XMLParseException extends XMLException
{
    private static final long serialVersionUID = 1L;

    public XMLParseException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
