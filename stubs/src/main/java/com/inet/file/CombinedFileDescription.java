/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.file;

/**
 * A combined file that the host serves for an application.
 *
 * @param application the application
 * @param name the file name
 * @param file the file
 */
public record CombinedFileDescription( String application, String name, FileCombiner.CombinedFile file )
{
}
