/*
 * Stand-in for the maker's filter framework, which is not available here.
 */
package com.bruhnNewtech.filterbuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The application's lasting settings, by path (e.g. "/ChemTestAnalyzerFilter/StartupState"). They
 * are kept in the properties file that the system property {@value #FILE_PROPERTY} names when the
 * storage is first used; without it they last only as long as the program.
 */
public final class PropertyStorage
{
    public static final String FILE_PROPERTY = "bn.sensorserver.props";

    private static PropertyStorage instance;

    private final File file;

    private final Properties properties = new Properties();

    private PropertyStorage( File file )
    {
        this.file = file;
        if ( null != file && file.isFile() )
        {
            try ( InputStream in = new FileInputStream( file ) )
            {
                properties.load( in );
            }
            catch ( IOException e )
            {
                throw new UncheckedIOException( "Can not read " + file, e );
            }
        }
    }

    public static synchronized PropertyStorage getInstance()
    {
        if ( null == instance )
        {
            String path = System.getProperty( FILE_PROPERTY );
            instance = new PropertyStorage( null == path ? null : new File( path ) );
        }
        return instance;
    }

    /**
     * @return the setting of the path; a new one, stored with the default value, if there is none
     */
    public synchronized Property getProperty( String path, String defaultValue )
    {
        if ( null == properties.getProperty( path ) )
        {
            store( path, defaultValue );
        }
        return new Property( path );
    }

    private synchronized void store( String path, String value )
    {
        properties.setProperty( path, value );
        if ( null != file )
        {
            file.getAbsoluteFile().getParentFile().mkdirs();
            try ( OutputStream out = new FileOutputStream( file ) )
            {
                properties.store( out, null );
            }
            catch ( IOException e )
            {
                throw new UncheckedIOException( "Can not write " + file, e );
            }
        }
    }

    /**
     * One setting; its value is read from and written to the storage.
     */
    public final class Property
    {
        private final String path;

        private Property( String path )
        {
            this.path = path;
        }

        public String getValue()
        {
            synchronized ( PropertyStorage.this )
            {
                return properties.getProperty( path );
            }
        }

        /**
         * Sets the value and saves the settings.
         */
        public void setValue( String value )
        {
            store( path, value );
        }
    }
}
