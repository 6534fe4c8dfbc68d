package com.bruhnNewtech.sensorserver.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * What the server knows of one sensor: id, name, type, model, whether it is a default sensor,
 * its group and secondary groups, its capabilities and its connection configuration.
 */
public class SensorAttributes
{
    /** Owner of this sensor's capability and configuration elements. */
    private final Document document = newDocument();

    private final String id;
    private final String name;
    private final SensorType type;
    private final String model;
    private final boolean isDefault;
    private String group;
    private final List<String> secondaryGroups = new ArrayList<String>();
    private final Map<String, Element> capabilities = new LinkedHashMap<String, Element>();
    private Element config;

    /**
     * @param type the sensor's type, or null if not known
     */
    public SensorAttributes( String id, String name, SensorType type, String model, boolean isDefault )
    {
        this.id = id;
        this.name = name;
        this.type = type;
        this.model = model;
        this.isDefault = isDefault;
    }

    private static Document newDocument()
    {
        try
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        }
        catch ( ParserConfigurationException e )
        {
            throw new IllegalStateException( e );
        }
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public SensorType getType()
    {
        return type;
    }

    public String getModel()
    {
        return model;
    }

    public boolean getDefault()
    {
        return isDefault;
    }

    public String getGroup()
    {
        return group;
    }

    public void setGroup( String group )
    {
        this.group = group;
    }

    public void addSecondaryGroup( String secondaryGroup )
    {
        secondaryGroups.add( secondaryGroup );
    }

    /**
     * @return the primary group, if any, then the secondary groups
     */
    public List<String> getAllGroups()
    {
        List<String> groups = new ArrayList<String>();
        if ( null != group )
        {
            groups.add( group );
        }
        groups.addAll( secondaryGroups );
        return groups;
    }

    /**
     * Adds a capability: a Capability element with the name and the attributes of its
     * configuration.
     * @param capabilityConfig the capability's configuration element, or null
     */
    public synchronized void addCapability( String capabilityName, Element capabilityConfig )
    {
        Element capability = document.createElement( "Capability" );
        if ( null != capabilityConfig )
        {
            NamedNodeMap attributes = capabilityConfig.getAttributes();
            for ( int i = 0; i < attributes.getLength(); i++ )
            {
                capability.setAttribute( attributes.item( i ).getNodeName(), attributes.item( i ).getNodeValue() );
            }
        }
        capability.setAttribute( "name", capabilityName );
        capabilities.put( capabilityName, capability );
    }

    public synchronized void removeCapability( String capabilityName )
    {
        capabilities.remove( capabilityName );
    }

    /**
     * @return the Capability element of that name, or null
     */
    public synchronized Element getCapability( String capabilityName )
    {
        return capabilities.get( capabilityName );
    }

    /**
     * @param config the connection configuration (a Config element), kept as a copy
     */
    public synchronized void setConfig( Element config )
    {
        this.config = (Element) document.importNode( config, true );
    }

    /**
     * @return a Sensor element of the document describing the sensor
     */
    public synchronized Element toElement( Document doc )
    {
        Element sensor = doc.createElement( "Sensor" );
        sensor.setAttribute( "id", id );
        sensor.setAttribute( "name", name );
        if ( null != type )
        {
            sensor.setAttribute( "type", type.toString() );
        }
        sensor.setAttribute( "model", model );
        sensor.setAttribute( "default", Boolean.toString( isDefault ) );
        if ( null != group )
        {
            sensor.setAttribute( "group", group );
        }
        for ( String secondaryGroup : secondaryGroups )
        {
            Element secondary = doc.createElement( "SecondaryGroup" );
            secondary.setAttribute( "name", secondaryGroup );
            sensor.appendChild( secondary );
        }
        for ( Element capability : capabilities.values() )
        {
            sensor.appendChild( doc.importNode( capability, true ) );
        }
        if ( null != config )
        {
            sensor.appendChild( doc.importNode( config, true ) );
        }
        return sensor;
    }
}
