/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.file;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Combines resources into one file that the host serves.
 */
public class FileCombiner
{

    /**
     * A file made of resources.
     */
    public static class CombinedFile
    {

        private final String        contentType;

        private final List<Class<?>> classes = new ArrayList<>();

        private final List<String>   paths   = new ArrayList<>();

        /**
         * @param contentType the content type
         */
        public CombinedFile( String contentType )
        {
            this.contentType = contentType;
        }

        /**
         * @param clazz the class whose loader finds the resource
         * @param path the path of the resource
         */
        public void add( Class<?> clazz, String path )
        {
            classes.add( clazz );
            paths.add( path );
        }

        /**
         * @return the content type
         */
        public String getContentType()
        {
            return contentType;
        }

        /**
         * @return the resources, joined by line breaks
         * @throws IOException if a resource is missing
         */
        public byte[] getContent() throws IOException
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for( int i = 0; i < paths.size(); i++ )
            {
                try( InputStream in = classes.get( i ).getResourceAsStream( paths.get( i ) ) )
                {
                    if( in == null )
                    {
                        throw new IOException( "Missing resource: " + paths.get( i ) );
                    }
                    in.transferTo( out );
                    out.write( '\n' );
                }
            }
            return out.toByteArray();
        }
    }
}
