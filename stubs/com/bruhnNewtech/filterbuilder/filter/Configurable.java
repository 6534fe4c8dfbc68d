/*
 * Stand-in for the maker's filter framework, which is not available here.
 */
package com.bruhnNewtech.filterbuilder.filter;

import org.w3c.dom.Node;

/**
 * Something that takes its id and its Config element from the pipe-filter configuration.
 */
public interface Configurable
{
    /**
     * @param id the id of the instance
     * @param config its Config element, or null
     */
    void configure( String id, Node config );
}
