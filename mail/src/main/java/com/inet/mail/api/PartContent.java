package com.inet.mail.api;

import com.inet.annotations.InternalApi;

import jakarta.activation.DataHandler;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetHeaders;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * Element of the body of an email.
 *
 */
@InternalApi
public class PartContent implements Part
{

    /**
     * Lightweight Part built from raw header text. Content-Type, disposition, file name and
     * transfer encoding are cached from setHeader; many Part operations are no-ops or return fixed
     * values.
     */
    private String contentType;

    /**
     * Holds every header set through setHeader or addHeader.
     */
    private InternetHeaders headers = new InternetHeaders();

    private String disposition;

    private String fileName;

    private String transferEncoding;

    private Object content;

    /**
     * Lese diesen Part über den String
     * 
     * @param headerValues the String the defines the headers of the Part
     * @throws Exception Fehler beim Lesen von evtl. enthaltenen Parts.
     */
    protected PartContent( String headerValues ) throws Exception
    {
        // Header lines must end with CRLF. A final line without a CRLF is never read.
        int from = 0;
        int end = headerValues.indexOf( "\r\n", from );
        while( end > -1 )
        {
            String headerRow = headerValues.substring( from, end );
            // Folded lines are joined only for a multipart Content-Type. Other continuation lines
            // are read on their own and usually lack ": ", so they are skipped.
            if( headerRow.toLowerCase().startsWith( "content-type" ) )
            {
                if( headerRow.indexOf( "multipart/" ) > -1 )
                {
                    // Appends the next line when "boundary=" appears later in the text. For
                    // "Content-Type: multipart/mixed;\r\n\tboundary=xyz\r\n" the row then holds
                    // both lines, and the value still ends in "boundary=xyz".
                    if( headerValues.indexOf( "boundary=", end ) > -1 )
                    {
                        end = headerValues.indexOf( "\r\n", end + 2 );
                        if( end < 0 )
                        {
                            // the continuation is the last line, without a CRLF
                            end = headerValues.length();
                        }
                        headerRow = headerValues.substring( from, end );
                    }
                }
            }
            // Only "Name: value" with a space after the colon is recognised. A line such as
            // "Name:value" is ignored.
            int index = headerRow.indexOf( ": " );
            if( index > -1 )
            {
                String key = headerRow.substring( 0, index );
                String value = headerRow.substring( index + 2 );
                setHeader( key, value );
            }

            // Skips the CRLF that ended the row.
            from = end + 2;
            end = headerValues.indexOf( "\r\n", from );
        }
    }

    /**
     * Returns the content transfer encoding from this part.
     *
     * @return content transfer encoding
     */
    public String getTransferEncoding()
    {
        return transferEncoding;
    }

    /**
     * Set the content transfer encoding.
     *
     * @param contentTransferEncoding content transfer encoding
     */
    public void setTransferEncoding( String contentTransferEncoding )
    {
        this.transferEncoding = contentTransferEncoding;
    }

    /**
     * Add a header.
     *
     * @param name name of the header
     * @param value the value of the header
     * @throws MessagingException get no access
     */
    public void setHeader( String name, String value ) throws MessagingException
    {
        // Header names are compared case-insensitively. The value is also stored in headers below,
        // under the name as given.
        if( "Content-Type".equalsIgnoreCase( name ) )
        {
            contentType = value;
        }
        else if( "Content-Disposition".equalsIgnoreCase( name ) )
        {
            String lowerCase = value.toLowerCase();
            int index = lowerCase.indexOf( "filename=" );
            if( index == -1 && lowerCase.indexOf( "filename" ) > -1 )
            {
                // invalid filename=, check for old style filename
                int nameIndex = lowerCase.indexOf( "filename" );
                // The character right after "filename" in the original-case value.
                char ch = value.substring( nameIndex + "filename".length() ).charAt( 0 );
                if( ch > 0x7F )
                {
                    // start of a utf16 filename
                    int c1 = ch / 16;
                    int c2 = ch % 16;
                    char[] filenameStart = new char[2];
                    // Writes the character as two uppercase hex digits. 0xE4 gives "E4": the code
                    // 14 maps to 'A' + 4 = 'E', and 4 maps to '4'.
                    filenameStart[0] = (char)( c1 + ( c1 < 10 ? '0' : ( 'A' - 10 ) ) );
                    filenameStart[1] = (char)( c2 + ( c2 < 10 ? '0' : ( 'A' - 10 ) ) );
                    // The substring skips "filename" plus one character, so the hex digits replace
                    // that character.
                    setFileName( new String( filenameStart ) + value.substring( nameIndex + "filename=".length() ) );
                }
            }
            else if( index > -1 )
            {
                // Takes the value after "filename=", up to its closing quote or the next parameter.
                // Quotes are removed in setFileName.
                String fileName = value.substring( index + "filename=".length() ).trim();
                int endName = fileName.startsWith( "\"" ) ? fileName.indexOf( '"', 1 ) + 1 : fileName.indexOf( ';' );
                setFileName( endName > 0 ? fileName.substring( 0, endName ) : fileName );
            }
            // Dispositions are reduced to "attachment" or "inline" by prefix. Anything else is
            // kept as the raw value.
            if( lowerCase.startsWith( "attachment" ) )
            {
                setDisposition( "attachment" );
            }
            else if( lowerCase.startsWith( "inline" ) )
            {
                setDisposition( "inline" );
            }
            else
            {
                setDisposition( value );
            }
        }
        else if( "Content-Transfer-Encoding".equalsIgnoreCase( name ) )
        {
            setTransferEncoding( value );
        }
        // Replaces any earlier values stored under this name.
        headers.setHeader( name, value );
    }

    /**
     * Returns the content type of this part
     *
     * @return content type of this MimePart
     * @exception MessagingException on errors
     */
    @Override
    public String getContentType() throws MessagingException
    {
        return contentType;
    }

    /**
     * Get the fileName.
     *
     * @return the fileName
     * @exception MessagingException on errors
     */
    @Override
    public String getFileName() throws MessagingException
    {
        return fileName;
    }

    /**
     * Set the fileName.
     *
     * @param fileName the fileName
     * @exception MessagingException on errors
     */
    public void setFileName( String fileName ) throws MessagingException
    {
        // fileName must be non-null. Quotes become spaces and the ends are trimmed, so "\"a
        // b.pdf\"" becomes "a b.pdf".
        if( fileName.indexOf( '"' ) > -1 )
        {
            fileName = fileName.replace( '"', ' ' ).trim();
        }
        this.fileName = fileName;
    }

    /**
     * Returns the disposition of this part.
     *
     * @return disposition
     * @exception MessagingException on errors
     */
    @Override
    public String getDisposition() throws MessagingException
    {
        return disposition;
    }

    /**
     * Set the disposition to the given disposition.
     *
     * @param disposition disposition
     * @exception MessagingException on errors
     */
    public void setDisposition( String disposition ) throws MessagingException
    {
        this.disposition = disposition;
    }

    /**
     * Add this value to the existing values for this header_name.
     *
     * @param header_name The name of the header
     * @param header_value The value for this header
     * @exception MessagingException on errors
     * @see #setHeader
     */
    @Override
    public void addHeader( String header_name, String header_value ) throws MessagingException
    {
        // Updates only the header store. getContentType, getFileName and getDisposition do not see
        // headers added this way.
        headers.addHeader( header_name, header_value );
    }

    /**
     * Get all the headers of this part.
     *
     * @return Enumeration of the headers
     * @exception MessagingException on errors
     */
    @Override
    public Enumeration getAllHeaders() throws MessagingException
    {
        return headers.getAllHeaders();
    }

    /**
     * Return the content that was set for this part.
     *
     * @return Object
     * @exception IOException on errors
     * @exception MessagingException on errors
     */
    @Override
    public Object getContent() throws IOException, MessagingException
    {
        return content;
    }

    /**
     * Return a DataHandler for this Part's content.
     *
     * @return DataHandler
     * @exception MessagingException on errors
     */
    @Override
    public DataHandler getDataHandler() throws MessagingException
    {
        // There is no data handler; callers must use getContent().
        return null;
    }

    /**
     * Return the value of the named header, or null if not found.
     *
     * @param header_name The name of the header
     * @return header
     * @exception MessagingException on errors
     * @see #addHeader
     * @see #setHeader
     * @see #removeHeader
     */
    @Override
    public String[] getHeader( String header_name ) throws MessagingException
    {
        return headers.getHeader( header_name );
    }

    /**
     * Get all matching headers.
     *
     * @param names Names of the headers as a String
     * @return Enumeration
     * @exception MessagingException on errors
     */
    @Override
    public Enumeration getMatchingHeaders( String[] names ) throws MessagingException
    {
        return headers.getMatchingHeaders( names );
    }

    /**
     * Get all the non-matching headers.
     *
     * @param names Names to search as an array of String
     * @return Enumeration
     * @exception MessagingException on errors
     */
    @Override
    public Enumeration getNonMatchingHeaders( String[] names ) throws MessagingException
    {
        return headers.getNonMatchingHeaders( names );
    }

    /**
     * Return the size of the content in bytes, always 0.
     *
     * @return int
     * @exception MessagingException on errors
     */
    @Override
    public int getSize() throws MessagingException
    {
        // Always 0, whatever content is set.
        return 0;
    }

    /**
     * Check if the content-type is compatible or not.
     *
     * @param mimeType content-type the check against
     * @return boolean
     * @exception MessagingException on errors
     */
    @Override
    public boolean isMimeType( String mimeType ) throws MessagingException
    {
        // Always false, so fetchParts treats this part as a leaf.
        return false;
    }

    /**
     * Remove all headers with this name.
     *
     * @param header_name The name of the header
     * @exception MessagingException on errors
     */
    @Override
    public void removeHeader( String header_name ) throws MessagingException
    {
        headers.removeHeader( header_name );
    }

    /**
     * Set a new Multipart object as this message's content.
     *
     * @param mp the give part
     * @exception MessagingException on errors
     */
    @Override
    public void setContent( Multipart mp ) throws MessagingException
    {
    }

    /**
     * Set a new content.
     *
     * @param o content
     * @param type content type
     * @exception MessagingException on errors
     * @see #setHeader
     */
    @Override
    public void setContent( Object o, String type ) throws MessagingException
    {
        // The type argument is ignored and the cached Content-Type stays unchanged.
        content = o;
    }

    /**
     * Set a new DataHandler for this part.
     *
     * @param data the data handler
     * @exception MessagingException on errors
     */
    @Override
    public void setDataHandler( DataHandler data ) throws MessagingException
    {
    }

    /**
     * Set the value for this headers description.
     *
     * @param desc the desription
     * @exception MessagingException on errors
     */
    @Override
    public void setDescription( String desc ) throws MessagingException
    {
    }

    /**
     * Set the text of this part.
     *
     * @param text the text
     * @exception MessagingException on errors
     * @see #setContent(Object, String)
     */
    @Override
    public void setText( String text ) throws MessagingException
    {
        // Stored as the content like setContent; the Content-Type is not changed.
        content = text;
    }

    /**
     * Write the output to the given output stream.
     *
     * @param os OutputStream the data should be written to
     * @exception IOException on errors
     * @exception MessagingException on errors
     */
    @Override
    public void writeTo( OutputStream os ) throws MessagingException, IOException
    {
    }

    /**
     * Return an input stream for the content, always null.
     *
     * @return InputStream
     * @exception MessagingException on errors
     */
    @Override
    public InputStream getInputStream() throws MessagingException, IOException
    {
        // Always null, so the content is available only through getContent().
        return null;
    }

    @Override
    public int getLineCount() throws MessagingException
    {
        // -1 means the line count is unknown.
        return -1;
    }

    @Override
    public String getDescription() throws MessagingException
    {
        return null;
    }

}
