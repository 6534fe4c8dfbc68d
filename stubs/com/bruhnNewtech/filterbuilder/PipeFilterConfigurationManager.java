/*
 * Stand-in for the maker's filter framework, which is not available here.
 */
package com.bruhnNewtech.filterbuilder;

import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.SimplePipe;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds the application's pipe-filter network from its XML configuration:
 * <pre>
 * &lt;PipeFilterConfiguration&gt;
 *   &lt;Filter id="..." class="..."&gt;&lt;Config .../&gt;&lt;/Filter&gt;   (Config optional)
 *   &lt;Pipe from="previous filter id" to="next filter id"/&gt;
 * &lt;/PipeFilterConfiguration&gt;
 * </pre>
 */
public final class PipeFilterConfigurationManager
{
    private static final PipeFilterConfigurationManager INSTANCE = new PipeFilterConfigurationManager();

    private final Map<String, Filter> filters = new LinkedHashMap<String, Filter>();

    private final List<SimplePipe> pipes = new ArrayList<SimplePipe>();

    private PipeFilterConfigurationManager()
    {
    }

    public static PipeFilterConfigurationManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Validates the configuration against the schema, creates and configures each filter, joins
     * them with pipes and starts them. If that fails, what was built is taken down again.
     * @param configuration path of the pipe-filter configuration
     * @param schema path of its XML schema
     */
    public synchronized void setupApp( String configuration, String schema )
            throws PipeFilterConfigurationManagerException
    {
        try
        {
            Document doc = XMLUtil.parseDocument( new File( configuration ) );
            SchemaFactory.newInstance( XMLConstants.W3C_XML_SCHEMA_NS_URI )
                    .newSchema( new File( schema ) ).newValidator().validate( new DOMSource( doc ) );
            NodeList filterElems = doc.getElementsByTagName( "Filter" );
            for ( int i = 0; i < filterElems.getLength(); i++ )
            {
                Element filterElem = (Element) filterElems.item( i );
                Filter filter = (Filter) Class.forName( filterElem.getAttribute( "class" ) )
                        .getDeclaredConstructor().newInstance();
                filter.configure( filterElem.getAttribute( "id" ), XMLUtil.getElementByTagName( filterElem, "Config" ) );
                filters.put( filterElem.getAttribute( "id" ), filter );
            }
            NodeList pipeElems = doc.getElementsByTagName( "Pipe" );
            for ( int i = 0; i < pipeElems.getLength(); i++ )
            {
                Element pipeElem = (Element) pipeElems.item( i );
                pipes.add( new SimplePipe( filters.get( pipeElem.getAttribute( "from" ) ),
                        filters.get( pipeElem.getAttribute( "to" ) ) ) );
            }
            for ( Filter filter : filters.values() )
            {
                filter.prepareStart();
            }
        }
        catch ( Exception e )
        {
            try
            {
                destroyApp();
            }
            catch ( PipeFilterConfigurationManagerException destroyFailure )
            {
                e.addSuppressed( destroyFailure );
            }
            throw new PipeFilterConfigurationManagerException( "Can not set up " + configuration + ": " + e, e );
        }
    }

    /**
     * Stops the filters, frees what they hold and takes the pipes out.
     */
    public synchronized void destroyApp()
            throws PipeFilterConfigurationManagerException
    {
        try
        {
            for ( Filter filter : filters.values() )
            {
                filter.prepareDestroy();
            }
            for ( SimplePipe pipe : pipes )
            {
                pipe.close();
            }
        }
        catch ( RuntimeException e )
        {
            throw new PipeFilterConfigurationManagerException( "Can not take the application down: " + e, e );
        }
        finally
        {
            filters.clear();
            pipes.clear();
        }
    }
}
