/*
 * Stand-in for the maker's commons library, which is not available here.
 */
package com.bruhnNewtech.commons.util;

public final class StringUtil
{
    private StringUtil()
    {
    }

    public static boolean isNullOrEmpty( String text )
    {
        return null == text || text.isEmpty();
    }
}
