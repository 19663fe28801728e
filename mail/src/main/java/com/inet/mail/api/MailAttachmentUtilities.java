package com.inet.mail.api;

import com.inet.annotations.InternalApi;

import jakarta.mail.Multipart;
import jakarta.mail.Part;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Utilities to extract attachments and to extract information form parts.
 */
@InternalApi
public class MailAttachmentUtilities
{

    private static final String fileSeparator = System.getProperty( "file.separator", "//" );


    /**
     * test the name and the pattern
     * 
     * @param name the attachment name
     * @param pattern the pattern
     * @return true if pattern and name match -> set also for whitelist
     */
    public static boolean testAttachmentName( String name, String pattern )
    {
        // A null or empty pattern never matches. Otherwise name must be non-null, because it is
        // dereferenced below.
        if( pattern == null || pattern.length() == 0 )
        {
            return false;
        }
        int posStar;
        // Only the first '*' acts as a wildcard. Any later '*' in the pattern is compared
        // literally.
        if( ( posStar = pattern.indexOf( '*' ) ) > -1 )
        {
            if( posStar == 0 )
            {
                // A leading star gives a suffix match: "*.pdf" matches "report.pdf".
                return name.endsWith( pattern.substring( 1 ) );
            }
            if( posStar == pattern.length() - 1 )
            {
                // A trailing star gives a prefix match: "inv*" matches "invoice.txt".
                return name.startsWith( pattern.substring( 0, pattern.length() - 1 ) );
            }
            String patternBegin = pattern.substring( 0, posStar );
            String patternEnd = pattern.substring( posStar + 1 );
            // The indexOf check starts after the prefix, so prefix and suffix cannot overlap. For
            // "ab*ba", the name "aba" starts with "ab" and ends with "ba", yet fails because no
            // "ba" occurs from index 2 on.
            return name.startsWith( patternBegin ) && name.indexOf( patternEnd, patternBegin.length() ) > -1
                && name.endsWith( patternEnd );
        }
        // Without a star the match is exact and case-sensitive.
        return pattern.equals( name );
    }

    /**
     * liefert den Content-Type zurück. Falls HTML und Text vorhanden sind wird HTML zurückgegeben.
     * 
     * @param part der EMail-Teil. nur ein Teil einer Mail keine Multipart-Objekt
     * @return Content-Type
     */
    public static String getContentType( Part part )
    {
        try
        {
            // The parsed type is lowercased so the startsWith checks below are case-insensitive. A
            // null type becomes "", so this method never returns null.
            String parsedType = part.getContentType();
            String contentType = parsedType != null ? parsedType.toLowerCase() : "";
            String[] header = part.getHeader( "Content-Type" );
            if( header != null && header.length > 0 )
            {
                String originType = header[0];
                // The raw first Content-Type header is preferred when the parsed type says
                // text/plain but the header says HTML or multipart.
                if( contentType.startsWith( "text/plain" ) && originType.startsWith( "text/html" ) )
                {
                    contentType = originType.toLowerCase();
                }
                else if( contentType.startsWith( "text/plain" ) && originType.startsWith( "multipart/" )
                    && originType.indexOf( "boundary=" ) > -1 )
                {
                    // The multipart header keeps its original case because the boundary is later
                    // searched case-sensitively in the body.
                    contentType = originType;
                }
            }
            return contentType;
        }
        catch( Exception ex )
        {
            // Any failure is logged and reported as "", so callers do not need to handle an
            // exception or null.
            BaseEmail.LOGGER.error( ex );
        }
        return "";
    }

    /**
     * durchforstet die parts einer Mail und fügt diese der Liste hinzu.
     * 
     * @param parts die Liste in die eingetragen werden soll
     * @param containsHTML ob if multipart/alternativ, html-mail and plaintext enthalten sind
     * @param part der Mailteil
     * @throws Exception bei Fehlern
     */
    public static void fetchParts( Part part, ArrayList<PartHandler> parts, boolean containsHTML ) throws Exception
    {
        if( part.isMimeType( "multipart/*" ) )
        {
            Multipart multipart = (Multipart)part.getContent();
            // The flag is recomputed at each multipart level. It is true only for direct children
            // of multipart/alternative; a nested multipart/mixed resets it to false.
            containsHTML = part.isMimeType( "multipart/alternative" );
            for( int i = 0; i < multipart.getCount(); i++ )
            {
                fetchParts( multipart.getBodyPart( i ), parts, containsHTML );
            }
        }
        else
        {
            String contentType = getContentType( part );
            // A leaf whose raw header claims multipart has its body split by hand. An error from
            // that split propagates to the caller.
            if( contentType.startsWith( "multipart/" ) )
            {
                fixWebDeProblem( part, parts, contentType );
            }
            else
            {
                parts.add( new PartHandler( part, containsHTML ) );
            }
        }
    }

    /**
     * methode repariert das Problem das bei web.de auftritt. Das Content-Typ Header wird nicht gesetzt!
     * 
     * @param part der Part
     * @param parts die komplette Liste
     * @param cotentTypeString der Contenttype aus den Headerinformationen
     * @throws Exception Fehler
     */
    public static void fixWebDeProblem( Part part, ArrayList<PartHandler> parts, String cotentTypeString )
                                                                                                          throws Exception
    {
        String contentType = part.getContentType();
        String lowerCase = contentType != null ? contentType.toLowerCase() : "";
        // Both a boundary in the header and a parsed type of text/plain are required; any other
        // combination throws.
        if( cotentTypeString.indexOf( "boundary=" ) != -1 && lowerCase.startsWith( "text/plain" ) )
        {
            String content = part.getContent().toString();
            parseMultipartBody( parts, content, cotentTypeString );
        }
        else
        {
            throw new IllegalArgumentException( "no boundarys" );
        }
    }

    /**
     * @param parts die liste mit den Teilen
     * @param body string mit den daten
     * @param cotentTypeString der content type in dem der boundary angegeben ist.
     * @throws Exception Fehler
     */
    private static void parseMultipartBody( ArrayList<PartHandler> parts, String body, String cotentTypeString )
                                                                                                                 throws Exception
    {
        String ending = "boundary=";
        // The boundary is the value after "boundary=", without its quotes and later parameters.
        String boundary = cotentTypeString.substring( cotentTypeString.indexOf( ending ) + ending.length() );
        boundary = boundary.split( ";" )[0].trim().replace( "\"", "" );
        int index = body.indexOf( boundary );
        // A section is parsed only when another boundary follows it. Text before the first
        // boundary and after the last one is ignored.
        int indexNext = body.indexOf( boundary, index + boundary.length() );
        while( indexNext > -1 )
        {
            int start = index + boundary.length();
            // Skips the CR/LF and other control characters that follow the boundary line.
            while( body.charAt( start ) < ' ' )
            {
                start++;
            }
            int end = indexNext - 1; // bei -1 könnte noch \r bleiben...
            // Walks back over line breaks and the "--" that precede the next boundary.
            while( body.charAt( end ) < ' ' || body.charAt( end ) == '-' )
            {
                end--;
            }
            // end is inclusive, hence end + 1 for substring.
            parsePart( body.substring( start, end + 1 ), parts );
            index = indexNext;
            indexNext = body.indexOf( boundary, index + boundary.length() );
        }
    }

    private static void parsePart( String body, ArrayList<PartHandler> parts ) throws Exception
    {
        // Headers end at the first blank line. A section without one is dropped.
        int indexDoubleNewLine = body.indexOf( "\r\n\r\n" );
        if( indexDoubleNewLine > -1 )
        {
            // The header keeps its final CRLF (+2) because PartContent only reads lines terminated
            // by CRLF. The body starts after all four characters.
            String header = body.substring( 0, indexDoubleNewLine + 2 );
            String content = body.substring( indexDoubleNewLine + 4 );
            PartContent newPart = new PartContent( header );
            if( newPart.getContentType().indexOf( "multipart/" ) > -1 )
            {
                // A nested multipart is split again with its own boundary, and its parts are added
                // flat to the same list.
                parseMultipartBody( parts, content, newPart.getContentType() );
            }
            else
            {
                newPart.setContent( content, null );
                // Hand-parsed parts are never flagged as belonging to multipart/alternative.
                parts.add( new PartHandler( newPart, false ) );
            }
        }
    }

    /**
     * aus dem String wird nun das Charset extrahiert. Der Index kennzeichnet die Position an der als nächstes charset
     * steht.
     * 
     * @param contentType carset zu dem string
     * @param indexCharset index wo es gefunden wurde.
     * @return das charset
     */
    public static @Nonnull String extractCharset( String contentType, int indexCharset )
    {
        // indexCharset must point at "charset=" (8 characters). Quotes and semicolons become
        // spaces, so a value ends at its closing quote or before the next parameter.
        contentType = contentType.replace( '"', ' ' ).replace( ';', ' ' );
        // The search for the end starts 2 characters into the value, so the space left by an
        // opening quote is not taken as the end. For `charset="utf-8"` the substring is " utf-8",
        // which trims to "utf-8".
        int endIndex = contentType.indexOf( ' ', indexCharset + 10 );
        String charset = ( endIndex > -1 ? contentType.substring( indexCharset + 8, endIndex )
                        : contentType.substring( indexCharset + 8 ) ).trim();
        return charset;
    }

    /**
     * liefert eine Dateinamen der noch nicht vorkommt in dem Verzeichnis. Falls der name schon vorkommt wird dieser um
     * ein (nummer) erweitert.
     * 
     * @param fileName der Name der Datei
     * @param suffix der Suffix
     * @param filesAlreadySet der Filter der bereits im Verzeichnis ist.
     * @return der Dateiname
     */
    public static String getFileName( String fileName, String suffix, List<AttachedFile> filesAlreadySet )
    {
        // Only the base name is normalised. The suffix is appended as given.
        fileName = normalisiertenFileName( fileName );
        String resultString = fileName + suffix;
        if( containsFileName( resultString, filesAlreadySet ) )
        {
            // Tries "name(1)" up to "name(99)". If all of them are taken, "name(99)" is returned
            // even though it already exists.
            for( int i = 1; i < 100; i++ )
            {
                resultString = fileName + '(' + i + ')' + suffix;
                if( !containsFileName( resultString, filesAlreadySet ) )
                {
                    break;
                }
            }
        }
        return resultString;
    }

    private static boolean containsFileName( String fileNameNeu, List<AttachedFile> fileFilter )
    {
        for( int i = 0; i < fileFilter.size(); i++ )
        {
            // The comparison ignores case, so "A.pdf" collides with "a.pdf".
            if( fileFilter.get( i ).getFileName().equalsIgnoreCase( fileNameNeu ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * text to enable export.
     * 
     * @param name name to transform
     * @return normalisiert
     */
    public static String normalisiertenFileName( String name )
    {
        // Encoded spaces (URL "%20" and quoted-printable "=20") are replaced first. After that,
        // characters that common file systems reject in names become '_'.
        name = name.replace( "%20", "_" );
        name = name.replace( "=20", "_" );
        name = name.replace( '?', '_' );
        name = name.replace( '*', '_' );
        name = name.replace( '/', '_' );
        name = name.replace( '\\', '_' );
        name = name.replace( ':', '_' );
        name = name.replace( '"', '_' );
        name = name.replace( '<', '_' );
        name = name.replace( '>', '_' );
        return name;
    }

}
