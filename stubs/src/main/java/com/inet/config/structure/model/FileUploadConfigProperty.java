/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.config.structure.model;

/**
 * A field to upload a file; its value is the file, Base64 encoded.
 */
public class FileUploadConfigProperty extends ConfigProperty
{

    private final String accept;

    /**
     * @param priority the position in its group
     * @param key the key
     * @param value the value
     * @param label the localized label
     * @param placeholder the localized placeholder
     * @param tooltip the localized tooltip
     * @param accept the accepted file extensions
     */
    public FileUploadConfigProperty( int priority, String key, String value, String label, String placeholder, String tooltip, String accept )
    {
        super( priority, key, "FileUpload", label, value, tooltip, placeholder );
        this.accept = accept;
    }
}
