/*
 * Stand-in for the maker's test utility library, which is not available here.
 */
package com.bruhnNewtech.testutils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Compares a test result with a reference file.
 */
public final class ReferenceFileTester
{
    private ReferenceFileTester()
    {
    }

    /**
     * @param path reference file
     * @param actual the result; its lines end in "\n"
     * @return true if the file's lines, each followed by "\n", equal the result; false if the
     *         file is missing or can not be read.
     */
    public static boolean equalsRefFile( String path, StringBuilder actual )
    {
        StringBuilder expected = new StringBuilder();
        try ( BufferedReader in = new BufferedReader( new FileReader( path ) ) )
        {
            for ( String line = in.readLine(); null != line; line = in.readLine() )
            {
                expected.append( line ).append( "\n" );
            }
        }
        catch ( IOException e )
        {
            return false;
        }
        return expected.toString().equals( actual.toString() );
    }
}
