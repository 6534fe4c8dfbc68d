package com.bruhnNewtech.sensorserver.filter.connection;

import com.bruhnNewtech.commons.exception.XMLParseException;
import com.bruhnNewtech.commons.logging.BNLogger;
import com.bruhnNewtech.commons.logging.BNLoggerFactory;
import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.filterbuilder.filter.PipeException;
import com.bruhnNewtech.sensorserver.filter.connection.protocol.PayloadType;
import com.bruhnNewtech.sensorserver.filter.connection.protocol.ProtocolSyncUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A device that drops its data as files into a folder:
 * <pre>
 * &lt;Config&gt;
 *   &lt;FileSetup folder="./generated/data" extension=".dat"/&gt;
 * &lt;/Config&gt;
 * </pre>
 * or, for one file of a fixed name, fileName="status.txt" in place of the extension. The folder
 * is made if missing. From configure on, the filter looks at the folder every 250 ms; a matching
 * file that is new, or whose time or size changed since it was last sent, goes next once it has
 * stayed the same for one look: an XML file as its own document, any other as text,
 * <code>&lt;SerialConnectionPayload payloadtype="ASCII"&gt;the text&lt;/SerialConnectionPayload&gt;</code>.
 * Files there before configure are not sent unless they change. Files are read as UTF-8.
 */
public class FileConnectionFilter
        extends Filter
{
    private static final long POLL_MILLIS = 250L;

    private static final BNLogger LOG = BNLoggerFactory.getLogger( FileConnectionFilter.class );

    private File folder;

    private String extension;

    private String fileName;

    /** Time and size of each matching file: as last sent (or found at start), and as last seen. */
    private Map<String, String> sent;

    private Map<String, String> seen;

    private volatile boolean stopped;

    private Thread watcher;

    @Override
    public void configure( String id, Node config )
    {
        super.configure( id, config );
        Element setup = XMLUtil.getElementByTagName( (Element) config, "FileSetup" );
        folder = new File( setup.getAttribute( "folder" ) );
        extension = setup.getAttribute( "extension" );
        fileName = setup.getAttribute( "fileName" );
        folder.mkdirs();
        sent = look();
        seen = new HashMap<String, String>( sent );
        watcher = new Thread( this::watch, "file-connection-" + id );
        watcher.setDaemon( true );
        watcher.start();
    }

    /**
     * Nothing comes from next for a file source.
     */
    @Override
    public void fromNext( FilterEvent event )
    {
    }

    @Override
    public void fromPrevious( FilterEvent event )
    {
    }

    @Override
    public void prepareDestroy()
    {
        stopped = true;
        if ( null != watcher )
        {
            watcher.interrupt();
        }
    }

    /**
     * A filter without pipes is out of the network: it stops watching.
     */
    @Override
    protected void pipeRemoved()
    {
        if ( nextPipes.isEmpty() && previousPipes.isEmpty() )
        {
            prepareDestroy();
        }
    }

    /**
     * @return the time and size of each matching file, by name
     */
    private Map<String, String> look()
    {
        Map<String, String> files = new HashMap<String, String>();
        File[] all = folder.listFiles();
        for ( File file : null == all ? new File[0] : all )
        {
            String name = file.getName();
            boolean matches = name.equals( fileName ) || !extension.isEmpty() && name.endsWith( extension );
            if ( matches && file.isFile() )
            {
                files.put( name, file.lastModified() + "/" + file.length() );
            }
        }
        return files;
    }

    private void watch()
    {
        while ( !stopped )
        {
            try
            {
                Thread.sleep( POLL_MILLIS );
            }
            catch ( InterruptedException e )
            {
                return;
            }
            Map<String, String> now = look();
            for ( Map.Entry<String, String> file : now.entrySet() )
            {
                String stamp = file.getValue();
                if ( stamp.equals( seen.get( file.getKey() ) ) && !stamp.equals( sent.get( file.getKey() ) ) )
                {
                    send( new File( folder, file.getKey() ) );
                    sent.put( file.getKey(), stamp );
                }
            }
            sent.keySet().retainAll( now.keySet() );
            seen = now;
        }
    }

    private void send( File file )
    {
        try
        {
            String text = new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
            Document doc = null;
            if ( text.trim().startsWith( "<" ) )
            {
                try
                {
                    doc = XMLUtil.parseDocument( text );
                }
                catch ( XMLParseException e )
                {
                    // sent as text
                }
            }
            dispatchNext( new FilterEvent(
                    null != doc ? doc : ProtocolSyncUtil.createPayloadDocument( PayloadType.ASCII, text ) ) );
        }
        catch ( IOException | ParserConfigurationException | PipeException e )
        {
            LOG.debug( filterId + ": " + file + " not sent: " + e.getMessage() );
        }
    }
}
