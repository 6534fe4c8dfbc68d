package com.bruhnNewtech.sensorserver.util;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/**
 * Date-time groups (DTG) as in military messages.
 */
public final class DTGUtil
{
    private static final DateTimeFormatter DTG_FORMAT =
            DateTimeFormatter.ofPattern( "ddHHmm'Z'MMMyyyy", Locale.ENGLISH );

    private DTGUtil()
    {
    }

    /**
     * @param isoTime a time with offset, as "2007-10-30T13:14:15+01:00"
     * @return the time in UTC as day, hour, minute, "Z", month and year, as "301214ZOCT2007";
     *         "-" if the time can not be parsed
     */
    public static String getDTGString( String isoTime )
    {
        try
        {
            return OffsetDateTime.parse( isoTime ).withOffsetSameInstant( ZoneOffset.UTC )
                    .format( DTG_FORMAT ).toUpperCase( Locale.ENGLISH );
        }
        catch ( DateTimeParseException e )
        {
            return "-";
        }
    }
}
