/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.persistence;

import com.inet.lib.util.Encryption;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.crypto.spec.SecretKeySpec;

/**
 * An entry of the persistence: a folder on disk that can hold a value (the file <code>.value</code>)
 * and child entries (its sub folders).
 */
public class PersistenceEntry
{

    private static final String VALUE = ".value";

    private final Path          root;

    private final Path          folder;

    private final SecretKeySpec key;

    PersistenceEntry( Path root, Path folder )
    {
        this( root, folder, null );
    }

    private PersistenceEntry( Path root, Path folder, SecretKeySpec key )
    {
        this.root = root;
        this.folder = folder;
        this.key = key;
    }

    /**
     * @return the folder of this entry on disk
     */
    public Path getFolder()
    {
        return folder;
    }

    /**
     * @param path a path of names separated by slashes, relative to this entry
     * @return the entry, which need not exist
     */
    public PersistenceEntry resolve( String path )
    {
        Path result = folder;
        for( String name : path.split( "/" ) )
        {
            if( !name.isEmpty() )
            {
                if( name.equals( ".." ) || name.equals( "." ) || name.equals( VALUE ) )
                {
                    throw new IllegalArgumentException( "Invalid name: " + name );
                }
                result = result.resolve( name );
            }
        }
        return new PersistenceEntry( root, result );
    }

    /**
     * @return the name of this entry
     */
    public String getName()
    {
        return folder.equals( root ) ? "" : folder.getFileName().toString();
    }

    /**
     * @return the parent entry, or null for the root
     */
    public PersistenceEntry getParent()
    {
        return folder.equals( root ) ? null : new PersistenceEntry( root, folder.getParent() );
    }

    /**
     * @return the child entries, sorted by name
     */
    public List<PersistenceEntry> getChildren()
    {
        List<PersistenceEntry> children = new ArrayList<>();
        if( Files.isDirectory( folder ) )
        {
            try( Stream<Path> list = Files.list( folder ) )
            {
                list.filter( Files::isDirectory ).sorted().forEach( p -> children.add( new PersistenceEntry( root, p ) ) );
            }
            catch( IOException e )
            {
                throw new UncheckedIOException( e );
            }
        }
        return children;
    }

    /**
     * @return true if this entry holds a value
     */
    public boolean exists()
    {
        return Files.isRegularFile( folder.resolve( VALUE ) );
    }

    /**
     * The same entry, whose value is encrypted with a key derived from the password and salt.
     *
     * @param password the password
     * @param salt the salt
     * @return the entry
     */
    public PersistenceEntry getCryptoInstance( char[] password, byte[] salt )
    {
        try
        {
            return new PersistenceEntry( root, folder, Encryption.deriveKey( password, salt ) );
        }
        catch( GeneralSecurityException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * @return the value, or null if there is none
     */
    public byte[] getBytes()
    {
        if( !exists() )
        {
            return null;
        }
        try
        {
            byte[] data = Files.readAllBytes( folder.resolve( VALUE ) );
            return key == null ? data : Encryption.decrypt( key, data );
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
        catch( GeneralSecurityException e )
        {
            throw new IllegalStateException( "The value of " + folder + " can not be decrypted", e );
        }
    }

    /**
     * @param data the new value
     */
    public void setBytes( byte[] data )
    {
        try
        {
            Files.createDirectories( folder );
            Files.write( folder.resolve( VALUE ), key == null ? data : Encryption.encrypt( key, data ) );
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
        catch( GeneralSecurityException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * @return the value as UTF-8 text, or null if there is none
     */
    public String getString()
    {
        byte[] data = getBytes();
        return data == null ? null : new String( data, StandardCharsets.UTF_8 );
    }

    /**
     * @param value the new value as text
     */
    public void setString( String value )
    {
        setBytes( value.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * @return a stream of the value
     * @throws IOException if there is no value
     */
    public InputStream getInputStream() throws IOException
    {
        byte[] data = getBytes();
        if( data == null )
        {
            throw new IOException( "No value: " + folder );
        }
        return new ByteArrayInputStream( data );
    }

    /**
     * @return a stream that sets the value when it is closed
     */
    public OutputStream getOutputStream()
    {
        return new ByteArrayOutputStream()
        {
            @Override
            public void close()
            {
                setBytes( toByteArray() );
            }
        };
    }

    /**
     * Remove the value; folders left empty are removed.
     */
    public void deleteValue()
    {
        try
        {
            Files.deleteIfExists( folder.resolve( VALUE ) );
            for( Path p = folder; !p.equals( root ) && Files.isDirectory( p ) && isEmpty( p ); p = p.getParent() )
            {
                Files.delete( p );
            }
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    private static boolean isEmpty( Path dir ) throws IOException
    {
        try( Stream<Path> list = Files.list( dir ) )
        {
            return list.findAny().isEmpty();
        }
    }
}
