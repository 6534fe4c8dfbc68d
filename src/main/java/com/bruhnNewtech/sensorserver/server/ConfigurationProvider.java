package com.bruhnNewtech.sensorserver.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The server's configuration: its sensors and its groups of sensors. A group has commands, each
 * naming the request sent to every sensor of the group, and shows (views it is shown in).
 */
public final class ConfigurationProvider
{
    private static final ConfigurationProvider INSTANCE = new ConfigurationProvider();

    /** Sensors by id, in the order added. */
    private final Map<String, SensorAttributes> sensors = new LinkedHashMap<String, SensorAttributes>();

    /** Groups by name; their list comes in the map's own order. */
    private final Map<String, SensorGroup> groups = new HashMap<String, SensorGroup>();

    private ConfigurationProvider()
    {
    }

    public static ConfigurationProvider getInstance()
    {
        return INSTANCE;
    }

    private static final class SensorGroup
    {
        private String shortName;
        private final Map<String, String> commands = new LinkedHashMap<String, String>();
        private final List<String> shows = new ArrayList<String>();
    }

    private SensorGroup group( String name )
    {
        SensorGroup sensorGroup = groups.get( name );
        if ( null == sensorGroup )
        {
            // put, not computeIfAbsent (which puts a new key first in its bucket): groups sharing
            // a bucket are then listed in the order added
            sensorGroup = new SensorGroup();
            groups.put( name, sensorGroup );
        }
        return sensorGroup;
    }

    public void addSensor( String id, String name, SensorType type, String model )
    {
        addSensor( new SensorAttributes( id, name, type, model, false ) );
    }

    /**
     * Adds or replaces the sensor; its groups become known groups.
     */
    public synchronized void addSensor( SensorAttributes sensor )
    {
        sensors.put( sensor.getId(), sensor );
        for ( String groupName : sensor.getAllGroups() )
        {
            group( groupName );
        }
    }

    /**
     * @return true if the sensor was known
     */
    public synchronized boolean removeSensor( String id )
    {
        return null != sensors.remove( id );
    }

    /**
     * @return the sensor, or null
     */
    public synchronized SensorAttributes getSensor( String id )
    {
        return sensors.get( id );
    }

    /**
     * @return the sensors that have the group as their group or as a secondary group
     */
    public synchronized List<SensorAttributes> getGroupSensors( String groupName )
    {
        List<SensorAttributes> members = new ArrayList<SensorAttributes>();
        for ( SensorAttributes sensor : sensors.values() )
        {
            if ( sensor.getAllGroups().contains( groupName ) )
            {
                members.add( sensor );
            }
        }
        return members;
    }

    /**
     * @param shortName the group's short name, as shown on a display
     */
    public synchronized void addGroup( String groupName, String shortName )
    {
        group( groupName ).shortName = shortName;
    }

    /**
     * @param sensorRequest the request action sent to each sensor of the group
     */
    public synchronized void addGroupCommand( String groupName, String command, String sensorRequest )
    {
        group( groupName ).commands.put( command, sensorRequest );
    }

    public synchronized void addGroupShow( String groupName, String show )
    {
        group( groupName ).shows.add( show );
    }

    /**
     * @return the request a group command sends to the group's sensors, or null if the group or
     *         the command is not known
     */
    public synchronized String getGroupSensorRequest( String groupName, String command )
    {
        SensorGroup sensorGroup = groups.get( groupName );
        return null == sensorGroup ? null : sensorGroup.commands.get( command );
    }

    public synchronized List<String> getGroups()
    {
        return new ArrayList<String>( groups.keySet() );
    }

    /**
     * Appends a Sensor element for each sensor and a Group element for each group.
     */
    public synchronized void appendSensorList( Element parent )
    {
        Document doc = parent.getOwnerDocument();
        for ( SensorAttributes sensor : sensors.values() )
        {
            parent.appendChild( sensor.toElement( doc ) );
        }
        for ( Map.Entry<String, SensorGroup> entry : groups.entrySet() )
        {
            SensorGroup sensorGroup = entry.getValue();
            Element groupElem = doc.createElement( "Group" );
            groupElem.setAttribute( "name", entry.getKey() );
            if ( null != sensorGroup.shortName )
            {
                groupElem.setAttribute( "shortName", sensorGroup.shortName );
            }
            for ( Map.Entry<String, String> command : sensorGroup.commands.entrySet() )
            {
                Element commandElem = doc.createElement( "Command" );
                commandElem.setAttribute( "name", command.getKey() );
                commandElem.setAttribute( "request", command.getValue() );
                groupElem.appendChild( commandElem );
            }
            for ( String show : sensorGroup.shows )
            {
                Element showElem = doc.createElement( "Show" );
                showElem.setAttribute( "name", show );
                groupElem.appendChild( showElem );
            }
            parent.appendChild( groupElem );
        }
    }
}
