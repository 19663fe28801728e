package com.inet.mail.api;

import com.inet.annotations.InternalApi;

import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes texts of mail headers, for example the file names of attachments.
 */
@InternalApi
public class MailEncodingUtilities
{

    private static final Pattern ENCODED_WORD = Pattern.compile( "=\\?[^?]+\\?[bBqQ]\\?[^?]*\\?=" );

    private static final Pattern RFC2231      = Pattern.compile( "([^']+)'[^']*'(.*)", Pattern.DOTALL );

    /**
     * Decode a text given as RFC 2047 encoded words (<code>=?utf-8?B?...?=</code>) or as RFC 2231 text
     * (<code>utf-8''%E2%82%AC.txt</code>). A text that can not be decoded is returned as it is.
     *
     * @param text the text to decode
     * @param strict true if encoded words are only decoded where they stand as whole words, separated by white space
     * @param encodedWordsOnly true if the RFC 2231 form is not decoded
     * @return the decoded text
     */
    public static String tryEncoding( String text, boolean strict, boolean encodedWordsOnly )
    {
        if( text == null )
        {
            return null;
        }
        if( !encodedWordsOnly )
        {
            Matcher matcher = RFC2231.matcher( text );
            if( matcher.matches() && !text.startsWith( "=?" ) )
            {
                String decoded = decodeRfc2231( matcher.group( 1 ), matcher.group( 2 ) );
                if( decoded != null )
                {
                    return decoded;
                }
            }
        }
        if( !text.contains( "=?" ) )
        {
            return text;
        }
        try
        {
            if( strict )
            {
                return MimeUtility.decodeText( text );
            }
            // encoded words side by side are joined without the white space between them
            Matcher matcher = ENCODED_WORD.matcher( text.replaceAll( "(?<=\\?=)\\s+(?==\\?)", "" ) );
            StringBuilder builder = new StringBuilder();
            while( matcher.find() )
            {
                matcher.appendReplacement( builder, Matcher.quoteReplacement( MimeUtility.decodeWord( matcher.group() ) ) );
            }
            matcher.appendTail( builder );
            return builder.toString();
        }
        catch( Exception e )
        {
            return text;
        }
    }

    /**
     * Decode the percent encoded bytes of a RFC 2231 value.
     *
     * @param charset the charset of the bytes
     * @param value the percent encoded value
     * @return the decoded value or null if it is not valid
     */
    private static String decodeRfc2231( String charset, String value )
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for( int i = 0; i < value.length(); i++ )
            {
                char c = value.charAt( i );
                if( c == '%' && i + 2 < value.length() )
                {
                    bytes.write( Integer.parseInt( value.substring( i + 1, i + 3 ), 16 ) );
                    i += 2;
                }
                else if( c == '%' || c > 127 )
                {
                    return null;
                }
                else
                {
                    bytes.write( c );
                }
            }
            return bytes.toString( Charset.forName( MimeUtility.javaCharset( charset ) ) );
        }
        catch( IllegalArgumentException e )
        {
            // unknown charset or no hex digits
            return null;
        }
    }
}
