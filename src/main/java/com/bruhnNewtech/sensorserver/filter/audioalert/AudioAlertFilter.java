package com.bruhnNewtech.sensorserver.filter.audioalert;

import com.bruhnNewtech.commons.logging.BNLogger;
import com.bruhnNewtech.commons.logging.BNLoggerFactory;
import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.sensorserver.devicestate.MajorStateType;
import com.bruhnNewtech.sensorserver.devicestate.MinorStateType;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Sounds an alarm while sensors are in a new, unacknowledged alert. Its configuration names a
 * sound file (a WAV file in the directory) for each sensor type:
 * <pre>
 * &lt;Config directory="sounds"&gt;
 *   &lt;Sound type="NUC" file="alarm1.wav"/&gt;
 * &lt;/Config&gt;
 * </pre>
 * A sensor broadcast (Broadcast/Payload/SensorData with State/Major and State/Minor) in ALERT/NEW
 * puts the sensor on the alarm list, once; ALERT acknowledged (MANUALACK, AUTOACK) or the sensor
 * back to ACTIVE takes it off; other states leave the list as it is. The sound of the newest
 * alarm on the list (that has a sound) loops until the list is empty. An end filter: it sends
 * nothing on.
 */
public class AudioAlertFilter
        extends Filter
{
    private static final BNLogger LOGGER = BNLoggerFactory.getLogger( AudioAlertFilter.class );

    private String directory;

    /** Sound file per sensor type, in configuration order. */
    private final Map<String, String> soundByType = new LinkedHashMap<String, String>();

    /** Sound file per sensor in alarm, in order of arrival. */
    private final Map<String, String> alarms = new LinkedHashMap<String, String>();

    private String playing;

    private Clip clip;

    public AudioAlertFilter()
    {
    }

    /**
     * @param config the Config element; null configures no sounds
     */
    @Override
    public synchronized void configure( String id, Node config )
    {
        super.configure( id, config );
        if ( null != config )
        {
            Element root = (Element) config;
            directory = root.getAttribute( "directory" );
            NodeList sounds = root.getElementsByTagName( "Sound" );
            for ( int i = 0; i < sounds.getLength(); i++ )
            {
                Element sound = (Element) sounds.item( i );
                soundByType.put( sound.getAttribute( "type" ), sound.getAttribute( "file" ) );
            }
        }
    }

    /**
     * Nothing comes from next: this is an end filter.
     */
    @Override
    public void fromNext( FilterEvent event )
    {
    }

    /**
     * Takes the state of a sensor broadcast into the alarm list and the sound; other events are
     * left alone.
     */
    @Override
    public synchronized void fromPrevious( FilterEvent event )
    {
        Document doc = event.getEventData();
        Element sensor = XMLUtil.getFirstElementByTagName( doc, "SensorData" );
        Element state = XMLUtil.getElementByTagName( sensor, "State" );
        if ( !"Broadcast".equals( doc.getDocumentElement().getTagName() ) || null == state )
        {
            return;
        }
        MajorStateType major = MajorStateType.valueOf( text( state, "Major" ) );
        MinorStateType minor = MinorStateType.valueOf( text( state, "Minor" ) );
        String id = sensor.getAttribute( "id" );
        if ( MajorStateType.ALERT == major && MinorStateType.NEW == minor )
        {
            alarms.putIfAbsent( id, soundByType.get( sensor.getAttribute( "type" ) ) );
        }
        else if ( MajorStateType.ALERT == major || MajorStateType.ACTIVE == major )
        {
            alarms.remove( id );
        }
        String newest = null;
        for ( String sound : alarms.values() )
        {
            if ( null != sound )
            {
                newest = sound;
            }
        }
        sound( newest );
    }

    private static String text( Element parent, String tagName )
    {
        return XMLUtil.getElementByTagName( parent, tagName ).getTextContent().trim();
    }

    /**
     * Loops the sound file, in place of the one playing; null stops the sound.
     */
    private void sound( String file )
    {
        if ( Objects.equals( file, playing ) )
        {
            return;
        }
        if ( null != clip )
        {
            clip.close();
            clip = null;
        }
        playing = file;
        if ( null != file )
        {
            try ( AudioInputStream stream = AudioSystem.getAudioInputStream( new File( directory, file ) ) )
            {
                clip = AudioSystem.getClip();
                clip.open( stream );
                clip.loop( Clip.LOOP_CONTINUOUSLY );
            }
            catch ( IOException | UnsupportedAudioFileException | LineUnavailableException
                    | IllegalArgumentException e )
            {
                // IllegalArgumentException: no sound device gives clips
                LOGGER.fatal( "Can not sound " + file, e );
            }
        }
    }

    /**
     * Stops the sound.
     */
    @Override
    public synchronized void prepareDestroy()
    {
        sound( null );
    }

    /**
     * @param key "filer" for the configured sound files, "alarms" for the sensors in alarm
     * @return the files or sensor ids in order, each followed by a comma ("" for none); null for
     *         another key
     */
    public synchronized String testStatus( String key )
    {
        Iterable<String> items;
        if ( "filer".equals( key ) )
        {
            items = soundByType.values();
        }
        else if ( "alarms".equals( key ) )
        {
            items = alarms.keySet();
        }
        else
        {
            return null;
        }
        StringBuilder status = new StringBuilder();
        for ( String item : items )
        {
            status.append( item ).append( ',' );
        }
        return status.toString();
    }
}
