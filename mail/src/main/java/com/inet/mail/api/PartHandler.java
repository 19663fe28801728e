/*
 * Classifies one MIME part of a mail as a possible body or as an attachment, and derives a file
 * name, an extension, the content type, Content-Location and Content-ID values and text content
 * for it. checkPart fills the fields that the getters return, so it must run first. Until then
 * contentType is null, and isTextPart, isHtmlPart, getCharset and getContentAsString depend on it.
 * checkPart reads the handlers in the shared list from currentIndex down to 0 to find an earlier
 * body candidate. getTextBodyPart later takes the candidates out of that list and returns the
 * chosen body.
 */
package com.inet.mail.api;

import com.inet.annotations.InternalApi;
import com.inet.lib.util.IOFunctions;

import jakarta.activation.DataHandler;
import jakarta.mail.Header;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.annotation.Nonnull;

@InternalApi
public class PartHandler {

    /**
     * Never null: the constructor puts a StubPart here when it is given null.
     */
    private Part part;

    /**
     * Content-Location values with "%20" turned into spaces; null if the header is absent or
     * reading the headers failed.
     */
    private String[] contentLocation;
    private String[] contentId;

    private String fileName;
    private String fileExtension;

    private String contentType;

    /**
     * Set only for message/rfc822 parts whose content is a String.
     */
    private String partContent;

    private String disposition;
    /**
     * Marks a part that may become the mail body; later checkPart calls and getTextBodyPart read
     * this flag on other handlers in the list.
     */
    private boolean bodyCandidate = false;
    private boolean message = false;
    private boolean alternative = false;
    private boolean deliveryStatus = false;

    /**
     * Create a new PartHandler for the specified part.
     * @param part
     *            the part to check. If null, an empty placeholder part is used.
     * @param alternative
     *            true if the part belongs to a multipart/alternative.
     */
    public PartHandler( Part part, boolean alternative )
    {
        // The stub lets getTextBodyPart build a placeholder body whose getters and content reads
        // return empty values instead of failing on a missing part.
        this.part = part != null ? part : new StubPart();
        this.alternative = alternative;
    }

    /**
     * Used only for the placeholder from getTextBodyPart, because checkPart never runs on it and
     * contentType would otherwise stay null.
     */
    private void setContentType( String contentType )
    {
        this.contentType = contentType;
    }

    /**
     * Any exception is logged and leaves the fields set up to that point. currentIndex must be a
     * valid index into parts, and the element at that index is read as well.
     */
    public void checkPart( ArrayList<PartHandler> parts, int currentIndex )
    {
        try
        {
            PartHandler text = null;
            contentType = MailAttachmentUtilities.getContentType( part );
            disposition = part.getDisposition();
            // The match is case-sensitive; a UTF-7 HTML part cannot become a candidate next to an
            // earlier plain-text candidate.
            boolean unicodeException = contentType.indexOf( "charset=utf-7" ) > -1;

            // The loop never breaks, so text ends as the candidate with the lowest index.
            for( int i = currentIndex; i >= 0; i-- )
            {
                // search if there exists any other part, which can be the body
                if( parts.get( i ).bodyCandidate )
                {
                    text = parts.get( i );
                }
            }

            // we have a body candidate, but we also have a html or text part, we need to check one more time
            if( disposition == null || disposition.equalsIgnoreCase( "inline" ) )
            {
                if( isTextPart() || isHtmlPart() )
                {
                    // existing body and we have a text or html part.
                    // set body candidate to false, but if the type is html and the existing is text,
                    // we will add html as body in the body checking process, so set an alternative type to true
                    // make sure if the part is not part of multipart/alternative, than not analyze the part.
                    bodyCandidate = text == null || text.isTextPart() && !unicodeException && isHtmlPart()
                        || currentIndex == 0 && text.isHtmlPart() && isTextPart();
                    if( alternative && bodyCandidate )
                    {
                        // An early return leaves fileName, fileExtension, contentLocation and
                        // contentId null for body candidates inside a multipart/alternative.
                        return;
                    }
                }
            }

            // Header errors are caught here so that the name and type handling below still runs.
            try
            {
                // maybe replaceable parts
                contentLocation = part.getHeader( "Content-Location" );
                if( contentLocation != null )
                {
                    for( int i = 0; i < contentLocation.length; i++ )
                    {
                        if( contentLocation[i].indexOf( "%20" ) > -1 )
                        {
                            // "%20" holds no regex metacharacters, so replaceAll matches it
                            // literally; only values that contained it are trimmed.
                            contentLocation[i] = contentLocation[i].replaceAll( "%20", " " ).trim();
                        }
                    }
                }

                contentId = part.getHeader( "Content-ID" );
            }
            catch( Exception e )
            {
                BaseEmail.LOGGER.error( e );
            }

            String tFileName = part.getFileName();

            // check for valid file name, it may happen that the filename is the length to 1
            if( tFileName != null
                && (tFileName.length() == 1 || tFileName.length() == 60
                    || tFileName.toLowerCase().startsWith( "iso-8859-15''" )
                    || tFileName.toLowerCase().startsWith( "utf-8''" )) )
            {
                String tName = extractNameFromHeaders( part );
                // extractNameFromHeaders returns "unknown" when nothing matches, so a
                // one-character name such as "a" is still replaced by that longer word.
                if( tName.length() > tFileName.length() )
                {
                    tFileName = tName;
                }
            }

            if( tFileName != null )
            {
                tFileName = MailEncodingUtilities.tryEncoding( tFileName, false, false );

                // remove the unicode placeholder
                char[] data = tFileName.toCharArray();
                // Characters above 0xE000 become '?' and '#' becomes '_', so "a#b.pdf" turns into
                // "a_b.pdf".
                for( int i = 0; i < data.length; i++ )
                {
                    // replace UTF8 private zones
                    if( data[i] > 0xE000 )
                    {
                        data[i] = '?';
                    }
                    else if( data[i] == '#' )
                    {
                        data[i] = '_';
                    }
                }
                tFileName = new String( data );
            }

            if( contentType.equals( "message/rfc822" ) || contentType.startsWith( "message/rfc822;" ) )
            {
                // RFC822 objects are emails. Handle them as such. They still have a
                // filename (usually null) and a good content type.
                Object content = part.getContent();
                if( content instanceof Part )
                {
                    message = true;
                }
                else if( content instanceof String )
                {
                    partContent = (String)content;
                }

                // embedded message get simple names
                if( tFileName != null && tFileName.length() != 0 )
                {
                    fileName = tFileName;
                }
                else
                {
                    fileName = "Message";
                }
                // A nested Part gets ".mim"; String content, or any other content, gets ".txt".
                fileExtension = message ? ".mim" : ".txt";
            }
            else
            {
                // add all other attachments except the TEXT mail body
                boolean fileNameAvail = tFileName != null;
                if( fileNameAvail )
                {
                    // Splits at the last dot: "report.final.pdf" gives the name "report.final" and
                    // the extension ".pdf".
                    int index = tFileName.lastIndexOf( '.' );
                    if( index > -1 )
                    {
                        // get fileName without extention and extention
                        fileName = tFileName.substring( 0, index );
                        fileExtension = "." + tFileName.substring( index + 1 ).trim();

                        // remove spaces from the extension
                        if( fileExtension.indexOf( ' ' ) > -1 )
                        {
                            // Inner spaces survive trim(), so an extension such as ".p df" is
                            // rebuilt here as ".pdf".
                            StringBuilder sb = new StringBuilder();
                            for( int i = 0; i < fileExtension.length(); i++ )
                            {
                                char c = fileExtension.charAt( i );
                                if( c != ' ' )
                                {
                                    sb.append( c );
                                }
                            }
                            fileExtension = sb.toString();
                        }
                    }
                    else
                    {
                        // las resort
                        fileName = tFileName;
                        fileExtension = "";
                    }
                }
                else if( !isTextPart() && contentType.indexOf( '/' ) != -1 )
                {
                    if( "message/delivery-status".equalsIgnoreCase( contentType ) )
                    {
                        this.deliveryStatus = true;
                    }

                    // create a name for the part by using the content type, example image.jpg, image/jpeg
                    String tfileName = contentType.replace( '/', '.' );
                    int index = tfileName.lastIndexOf( '.' );
                    fileName = tfileName.substring( 0, index );
                    fileExtension = tfileName.substring( index );

                    // ; is found -> remove the charset data
                    if( fileExtension.indexOf( ';' ) != -1 )
                    {
                        fileExtension = fileExtension.substring( 0, fileExtension.indexOf( ';' ) );
                    }

                    if( fileExtension.indexOf( ' ' ) != -1 )
                    {
                        // Cuts at the first space so that trailing parameters separated only by
                        // blanks are dropped.
                        fileExtension = fileExtension.substring( 0, fileExtension.indexOf( ' ' ) );
                    }
                }
                else
                {
                    // Nameless text/plain parts, and types without a slash, become the body
                    // candidate only when no earlier candidate exists; otherwise they are named
                    // "attachet" with no extension.
                    if( text == null )
                    {
                        bodyCandidate = true;
                    }
                    else
                    {
                        fileName = "attachet";
                        fileExtension = "";
                    }
                }

            }
        }
        catch( Exception e )
        {
            BaseEmail.LOGGER.error( e );
        }
    }

    /**
     * Get the charset for this part.
     * @return the charset that is used for this part. If no charset is defined an empty String is returned.
     */
    public @Nonnull String getCharset()
    {
        // The search is case-sensitive, and it needs contentType to be set by checkPart or
        // setContentType.
        int pos = contentType.indexOf( "charset=" );
        if( pos > -1 )
        {
            return MailAttachmentUtilities.extractCharset( contentType, pos );
        }
        return "";
    }

    public String getContentTyp()
    {
        return contentType;
    }

    public String getPartContentString()
    {
        return partContent;
    }

    public String getFileExtention()
    {
        return fileExtension;
    }

    public String getFileName()
    {
        return fileName;
    }

    public String[] getContentLocation()
    {
        return contentLocation;
    }

    public String[] getContentID()
    {
        return contentId;
    }

    public boolean isMessage()
    {
        return message;
    }

    public boolean isTextPart()
    {
        // Only the bare type or the type followed directly by ';' counts, so "TEXT/PLAIN" or
        // "text/plain ;" does not.
        return contentType.startsWith( "text/plain;" ) || contentType.equals( "text/plain" );
    }

    public boolean isHtmlPart()
    {
        return contentType.startsWith( "text/html;" ) || contentType.equals( "text/html" );
    }

    public boolean isDeliveryStatusPart()
    {
        return this.deliveryStatus;
    }

    /**
     * @return the value of the first header with the requested name (ignoring case)
     */
    public String getPartHeader( String key )
    {
        // Returns "" when the part has no headers (the stub returns null), when no name matches,
        // or when reading fails.
        try
        {
            String value = "";
            Enumeration<Header> allHeaders = part.getAllHeaders();
            if( allHeaders == null )
            {
                return value;
            }

            while( allHeaders.hasMoreElements() )
            {
                Header element = allHeaders.nextElement();
                if( key.equalsIgnoreCase( element.getName() ) )
                {
                    value = element.getValue();
                    break;
                }
            }
            return value;
        }
        catch( Exception e )
        {
            BaseEmail.LOGGER.error( e );
        }
        return "";
    }

    public Part getPart()
    {
        return part;
    }

    /**
     * InputStream content is read with readAsciiString and any other content with toString(). Only
     * UnsupportedEncodingException is thrown on; other errors, including null content, are logged
     * and yield "".
     */
    public String getContentAsString() throws UnsupportedEncodingException
    {
        try
        {
            Object resObject = part.getContent();
            String body;

            if( resObject instanceof InputStream )
                body = IOFunctions.readAsciiString( (InputStream)resObject );
            else
                body = resObject.toString();

            final String charset = getCharset();

            if( !charset.isEmpty() && (charset.equalsIgnoreCase( "utf-16" ) || charset.equalsIgnoreCase( "utf16" )))
            {
                // For a declared UTF-16 charset the raw bytes are re-read and probed. Among the
                // first 100 bytes, zero bytes at odd positions are counted. Example: 100 bytes of
                // ASCII text in UTF-16LE give 50 hits, which is above 0.8 * 100 / 2 = 40, so the
                // data is decoded as UTF-16LE. Otherwise the body read earlier is kept.
                byte[] data = IOFunctions.readBytes( part.getInputStream() );
                // read the first 100 chars, if contains '0' if isUtf16 = true
                int hitCount = 0;
                int len = Math.min( 100, data.length );
                for( int i = 1; i < len; i += 2 )
                {
                    if( data[i] == 0 )
                    {
                        hitCount++;
                    }
                }
                if( hitCount > 0.8 * len / 2 )
                {
                    body = new String( data, StandardCharsets.UTF_16LE );
                }
            }

            if( isHtmlPart() && charset.length() == 0 )
            {
                // search for a utf-8 string that was read as ISO8859_1
                int indexOfSign = body.indexOf( (char)195 );
                if( indexOfSign > -1 )
                {
                    body = new String( body.getBytes( "ISO8859_1" ), "UTF8" );
                }
            }

            return body;
        }
        catch( Exception e )
        {
            if( e instanceof UnsupportedEncodingException )
            {
                throw (UnsupportedEncodingException)e;
            }
            else
            {
                BaseEmail.LOGGER.error( e );
            }
        }
        return "";
    }

    /**
     * Returns the text after the first "name=" in any header value. The search ignores case, so
     * "filename=" matches too. Surrounding quotes are stripped: attachment; filename="a b.pdf"
     * gives a b.pdf. Returns "unknown" when nothing matches or on any error, such as the null
     * enumeration from the stub.
     */
    private static String extractNameFromHeaders( Part part )
    {
        try
        {
            Enumeration<Header> allHeaders = part.getAllHeaders();
            while( allHeaders.hasMoreElements() )
            {
                Header header = allHeaders.nextElement();
                int index = header.getValue().toLowerCase().indexOf( "name=" );
                if( index > -1 )
                {
                    String name = header.getValue().substring( index + 5 );
                    if( name.startsWith( "\"" ) )
                    {
                        int lasIndex = name.lastIndexOf( '\"' );
                        if( lasIndex <= 0 )
                        {
                            lasIndex = name.length() - 1;
                        }
                        name = name.substring( 1, lasIndex );
                    }
                    return name;
                }
            }
        }
        catch( Throwable t )
        {
            BaseEmail.LOGGER.error( t );
        }
        return "unknown";
    }

    /**
     * Walks backwards and removes every body candidate from parts. A candidate at a lower index
     * replaces the current choice unless it is text/plain, so HTML wins over plain text. A
     * replaced choice is appended back as an attachment when the replacing candidate is not from a
     * multipart/alternative. Losing text/plain candidates are simply dropped.
     */
    public static PartHandler getTextBodyPart( ArrayList<PartHandler> parts )
    {
        PartHandler text = null;
        for( int i = parts.size() - 1; i >= 0; i-- )
        {
            if( parts.get( i ).bodyCandidate )
            {
                if( text == null || !parts.get( i ).isTextPart() )
                {
                    if( text != null && !parts.get( i ).alternative )
                    {
                        // old Body as attachment
                        parts.add( text );
                    }
                    text = parts.get( i );
                }
                parts.remove( i );
            }
        }

        if( text == null )
        {
            for( int i = parts.size() - 1; i >= 0; i-- )
            {
                // Fallback without candidates: the highest-index part whose disposition is exactly
                // "inline", matched case-sensitively, stays in the list.
                if( "inline".equals( parts.get( i ).disposition ) )
                {
                    text = parts.get( i );
                    break;
                }
            }
        }

        if( text == null )
        {
            // The method never returns null. The placeholder's stub content is "", so
            // getContentAsString on it returns "".
            text = new PartHandler( null, false );
            text.setContentType( "text/plain;" );
        }
        return text;

    }

    /**
     * Placeholder Part: setters do nothing, getters return "", 0 or null, and isMimeType answers
     * true for any type.
     */
    private class StubPart implements Part
    {

        @Override
        public int getSize() throws MessagingException
        {
            return 0;
        }

        @Override
        public int getLineCount() throws MessagingException
        {
            return 0;
        }

        @Override
        public String getContentType() throws MessagingException
        {
            return "";
        }

        @Override
        public boolean isMimeType( String mimeType ) throws MessagingException
        {
            return true;
        }

        @Override
        public String getDisposition() throws MessagingException
        {
            return "";
        }

        @Override
        public void setDisposition( String disposition ) throws MessagingException
        {
        }

        @Override
        public String getDescription() throws MessagingException
        {
            return "";
        }

        @Override
        public void setDescription( String description ) throws MessagingException
        {
        }

        @Override
        public String getFileName() throws MessagingException
        {
            return null;
        }

        @Override
        public void setFileName( String filename ) throws MessagingException
        {
        }

        @Override
        public InputStream getInputStream() throws IOException, MessagingException
        {
            return null;
        }

        @Override
        public DataHandler getDataHandler() throws MessagingException
        {
            return null;
        }

        @Override
        public Object getContent() throws IOException, MessagingException
        {
            return "";
        }

        @Override
        public void setDataHandler( DataHandler dh ) throws MessagingException
        {
        }

        @Override
        public void setContent( Object obj, String type ) throws MessagingException
        {
        }

        @Override
        public void setText( String text ) throws MessagingException
        {
        }

        @Override
        public void setContent( Multipart mp ) throws MessagingException
        {
        }

        @Override
        public void writeTo( OutputStream os ) throws IOException, MessagingException
        {
        }

        @Override
        public String[] getHeader( String header_name ) throws MessagingException
        {
            return null;
        }

        @Override
        public void setHeader( String header_name, String header_value ) throws MessagingException
        {
        }

        @Override
        public void addHeader( String header_name, String header_value ) throws MessagingException
        {
        }

        @Override
        public void removeHeader( String header_name ) throws MessagingException
        {
        }

        @Override
        public Enumeration<Header> getAllHeaders() throws MessagingException
        {
            // getPartHeader checks for this null, and extractNameFromHeaders catches the exception
            // it causes.
            return null;
        }

        @Override
        public Enumeration<Header> getMatchingHeaders( String[] header_names ) throws MessagingException
        {
            return null;
        }

        @Override
        public Enumeration<Header> getNonMatchingHeaders( String[] header_names ) throws MessagingException
        {
            return null;
        }

    }

}
