package com.bruhnNewtech.sensorserver.server;

import java.util.Locale;

/**
 * Kinds of sensors: nuclear, chemical, biological, meteorological, explosive and position (GPS).
 */
public enum SensorType
{
    NUC, CHEM, BIO, MET, EXPLOSIVE, GPS;

    /**
     * Like valueOf, but ignoring case.
     * @throws IllegalArgumentException if the name is no sensor type
     */
    public static SensorType valueOfNoCase( String name )
    {
        return valueOf( name.toUpperCase( Locale.ROOT ) );
    }
}
