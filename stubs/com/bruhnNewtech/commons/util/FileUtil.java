/*
 * Stand-in for the maker's commons library, which is not available here.
 */
package com.bruhnNewtech.commons.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public final class FileUtil
{
    private FileUtil()
    {
    }

    /**
     * Copy a file, replacing the target; the target's folder is made if missing.
     */
    public static void copyFile( File source, File target )
            throws IOException
    {
        File parent = target.getAbsoluteFile().getParentFile();
        if ( null != parent )
        {
            parent.mkdirs();
        }
        Files.copy( source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING );
    }

    /**
     * Delete a folder with all it holds; a missing folder is left alone.
     */
    public static void deleteDirectory( File directory )
    {
        File[] children = directory.listFiles();
        if ( null != children )
        {
            for ( File child : children )
            {
                if ( child.isDirectory() )
                {
                    deleteDirectory( child );
                }
                else
                {
                    child.delete();
                }
            }
        }
        directory.delete();
    }

    /**
     * @return the file's content as UTF-8 text, or null if it can not be read.
     */
    public static String getFileContentsAsString( File file )
    {
        try
        {
            return new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
        }
        catch ( IOException e )
        {
            return null;
        }
    }
}
