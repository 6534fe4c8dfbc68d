/*
 * Stand-in for the maker's filter framework, which is not available here.
 */
package com.bruhnNewtech.filterbuilder.filter;

import org.w3c.dom.Document;

/**
 * An XML document travelling through the pipes.
 */
public class FilterEvent
{
    private final Document eventData;

    public FilterEvent( Document eventData )
    {
        this.eventData = eventData;
    }

    public Document getEventData()
    {
        return eventData;
    }

    /**
     * @return the event's data, here always its document
     */
    public Object getData()
    {
        return eventData;
    }
}
