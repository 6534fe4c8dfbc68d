/*
 * Stand-in for the maker's commons library, which is not available here.
 */
package com.bruhnNewtech.commons.util;

import java.util.Collection;
import java.util.Map;

public final class CollectionUtil
{
    private CollectionUtil()
    {
    }

    public static boolean isNullOrEmpty( Collection<?> collection )
    {
        return null == collection || collection.isEmpty();
    }

    public static boolean isNullOrEmpty( Map<?, ?> map )
    {
        return null == map || map.isEmpty();
    }
}
