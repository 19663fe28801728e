/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.maintenance.api.backup;

import com.inet.persistence.PersistenceEntry;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips a persistence folder and extracts a zip into one.
 */
public class BackupHelper
{

    /**
     * Zip the files below a persistence entry.
     *
     * @param folder the entry
     * @param zipFile the zip to write
     * @param progress takes the progress
     * @throws IOException if writing fails
     */
    public void createZipFromFolderContent( PersistenceEntry folder, Path zipFile, FileProgress progress ) throws IOException
    {
        Path dir = folder.getFolder();
        List<Path> files = new ArrayList<>();
        if( Files.isDirectory( dir ) )
        {
            try( Stream<Path> walk = Files.walk( dir ) )
            {
                files = walk.filter( Files::isRegularFile ).sorted().collect( Collectors.toList() );
            }
        }
        Files.createDirectories( zipFile.toAbsolutePath().getParent() );
        try( ZipOutputStream zip = new ZipOutputStream( Files.newOutputStream( zipFile ) ) )
        {
            int count = 0;
            for( Path file : files )
            {
                zip.putNextEntry( new ZipEntry( dir.relativize( file ).toString().replace( '\\', '/' ) ) );
                Files.copy( file, zip );
                zip.closeEntry();
                count++;
                progress.progressUpdate( count * 100 / files.size(), count );
            }
        }
    }

    /**
     * Extract a zip into a persistence entry.
     *
     * @param zipFile the zip to read
     * @param folder the entry
     * @param keepExisting false if the content of the entry is removed first
     * @param progress takes the progress
     * @throws IOException if reading fails or an entry points outside the folder
     */
    public void extractZipIntoFolder( Path zipFile, PersistenceEntry folder, boolean keepExisting, FileProgress progress ) throws IOException
    {
        Path dir = folder.getFolder();
        if( !keepExisting && Files.isDirectory( dir ) )
        {
            try( Stream<Path> walk = Files.walk( dir ) )
            {
                for( Path p : walk.sorted( Comparator.reverseOrder() ).collect( Collectors.toList() ) )
                {
                    Files.delete( p );
                }
            }
        }
        Files.createDirectories( dir );
        int count = 0;
        try( ZipInputStream zip = new ZipInputStream( Files.newInputStream( zipFile ) ) )
        {
            for( ZipEntry entry; (entry = zip.getNextEntry()) != null; )
            {
                Path target = dir.resolve( entry.getName() ).normalize();
                if( !target.startsWith( dir ) )
                {
                    throw new IOException( "Invalid zip entry: " + entry.getName() );
                }
                if( !entry.isDirectory() )
                {
                    Files.createDirectories( target.getParent() );
                    try( OutputStream out = Files.newOutputStream( target ) )
                    {
                        zip.transferTo( out );
                    }
                    count++;
                    progress.progressUpdate( 50, count );
                }
            }
        }
        progress.progressUpdate( 100, count );
    }
}
