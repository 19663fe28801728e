/*
 * Tests how received mails are split into a body and named attachments the way the host's import
 * does. mail parses raw header and body lines into a MimeMessage. split runs fetchParts, then
 * checkPart on each part with the whole list and its index, then picks the body with
 * PartHandler.getTextBodyPart. names derives a unique file name per part. The cases cover nested
 * multiparts, encoded file names, body choice, charsets, a leaf whose header says multipart, and
 * the file-name and pattern helpers.
 */
package com.inet.mail.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.mail.TestHost;
import com.inet.mail.api.processor.InMailProcessor;
import com.inet.plugin.ServerPluginManager;

import jakarta.mail.Message;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetHeaders;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MailAttachmentUtilitiesTest
{

    @TempDir
    Path folder;

    /**
     * @param lines the lines of a mail, joined with CRLF
     * @return the parsed mail
     */
    static MimeMessage mail( String... lines ) throws Exception
    {
        // The trailing CRLF ends the last boundary line. UTF-8 bytes keep raw non-ASCII text, as
        // in the 8bit HTML case.
        String text = String.join( "\r\n", lines ) + "\r\n";
        return new MimeMessage( Session.getInstance( System.getProperties() ), new ByteArrayInputStream( text.getBytes( StandardCharsets.UTF_8 ) ) );
    }

    /**
     * Split a mail into body and attachments as the host's import does.
     */
    static PartHandler split( Part mail, ArrayList<PartHandler> parts ) throws Exception
    {
        MailAttachmentUtilities.fetchParts( mail, parts, false );
        for( int i = 0; i < parts.size(); i++ )
        {
            // Each part is checked in list order and sees the whole list, so the index ties it to
            // its position.
            parts.get( i ).checkPart( parts, i );
        }
        return PartHandler.getTextBodyPart( parts );
    }

    private static List<String> names( List<PartHandler> parts )
    {
        List<AttachedFile> files = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for( PartHandler part : parts )
        {
            // Each name is made against the names already taken, so clashes are numbered. For
            // example, notes.txt and then Notes.txt give Notes(1).txt, so the clash check ignores
            // case.
            files.add( new AttachedFile( MailAttachmentUtilities.getFileName( part.getFileName(), part.getFileExtention(), files ) ) );
            names.add( files.get( files.size() - 1 ).getFileName() );
        }
        return names;
    }

    @Test
    public void receivedMailGivesBodyAndAttachments() throws Exception
    {
        ServerPluginManager spm = TestHost.start( folder, "" );
        // An encoded-word file name; the expected name below is the decoded text.
        String pdfName = "=?utf-8?B?" + Base64.getEncoder().encodeToString( "Bericht \u00dcbersicht.pdf".getBytes( StandardCharsets.UTF_8 ) ) + "?=";
        Message mail = mail( "From: a@example.org", "To: b@example.org", "Subject: parts", "MIME-Version: 1.0",
                             "Content-Type: multipart/mixed; boundary=out", "", "--out",
                             "Content-Type: multipart/alternative; boundary=alt", "", "--alt",
                             "Content-Type: text/plain; charset=utf-8", "", "Gr\u00fc\u00dfe", "--alt",
                             "Content-Type: text/html; charset=\"utf-8\"", "", "<p>Gr\u00fc\u00dfe</p>", "--alt--", "--out",
                             "Content-Type: image/png", "Content-Disposition: inline", "Content-ID: <logo@example.org>",
                             "Content-Location: my%20logo.png", "Content-Transfer-Encoding: base64", "", "iVBORw0KGgo=", "--out",
                             "Content-Type: application/pdf", "Content-Disposition: attachment; filename=\"" + pdfName + "\"", "", "pdf", "--out",
                             "Content-Type: text/plain; name=\"utf-8''%E2%82%AC%20Preis.txt\"",
                             "Content-Disposition: attachment; filename=\"utf-8''%E2%82%AC%20Preis.txt\"", "", "10", "--out",
                             "Content-Type: text/plain; name=\"iso-8859-15''%A4.txt\"",
                             "Content-Disposition: attachment; filename=\"iso-8859-15''%A4.txt\"", "", "11", "--out",
                             "Content-Type: text/plain", "Content-Disposition: attachment; filename=notes.txt", "", "a", "--out",
                             "Content-Type: text/plain", "Content-Disposition: attachment; filename=Notes.txt", "", "b", "--out",
                             "Content-Type: message/delivery-status", "", "Reporting-MTA: dns; mx.example.org", "", "Action: failed", "--out",
                             "Content-Type: message/rfc822", "", "From: c@example.org", "Subject: inner", "", "inner text", "--out--" );
        // The registered InMailProcessors run before splitting, as in TestHost.receive.
        for( InMailProcessor processor : spm.get( InMailProcessor.class ) )
        {
            mail = processor.process( mail );
        }
        ArrayList<PartHandler> parts = new ArrayList<>();
        PartHandler body = split( mail, parts );

        // Of the alternative pair, the HTML part is the body; its quoted charset comes back
        // without quotes.
        assertTrue( body.isHtmlPart() );
        assertEquals( "utf-8", body.getCharset() );
        assertEquals( "<p>Gr\u00fc\u00dfe</p>", body.getContentAsString().trim() );
        // In order: the inline PNG has no file name and gets "image.png" (its Content-Location is
        // not used); the encoded word is decoded; both charset''percent values are decoded with
        // the charset named before the quotes; Notes.txt is numbered; the delivery status and the
        // embedded message get fixed names.
        assertEquals( List.of( "image.png", "Bericht \u00dcbersicht.pdf", "\u20ac Preis.txt", "\u20ac.txt", "notes.txt", "Notes(1).txt",
                               "message.delivery-status", "Message.mim" ), names( parts ) );
        PartHandler image = parts.get( 0 );
        assertEquals( List.of( "<logo@example.org>" ), List.of( image.getContentID() ) );
        // The Content-Location is returned percent-decoded.
        assertEquals( List.of( "my logo.png" ), List.of( image.getContentLocation() ) );
        assertTrue( parts.get( 6 ).isDeliveryStatusPart() );
        assertTrue( parts.get( 7 ).isMessage() );
        // A message/delivery-status part is not treated as a message, although its type starts
        // with "message/".
        assertFalse( parts.get( 6 ).isMessage() );
    }

    @Test
    public void bodyChoice() throws Exception
    {
        // the first text is the body, a later text without name an attachment
        ArrayList<PartHandler> parts = new ArrayList<>();
        PartHandler body = split( mail( "Content-Type: multipart/mixed; boundary=b", "", "--b", "Content-Type: text/plain", "", "one", "--b",
                                        "Content-Type: text/plain", "", "two", "--b--" ), parts );
        assertEquals( "one", body.getContentAsString().trim() );
        // The second unnamed text part is kept as an attachment with the name "attachet".
        assertEquals( List.of( "attachet" ), names( parts ) );

        // without a text part, an inline part is the body and stays an attachment
        parts.clear();
        body = split( mail( "Content-Type: multipart/mixed; boundary=b", "", "--b", "Content-Type: image/gif", "Content-Disposition: inline", "",
                            "GIF", "--b--" ), parts );
        // The inline image is both the body and the first entry of the list, as the same object.
        assertSame( parts.get( 0 ), body );

        // without any, the body is empty text
        parts.clear();
        body = split( mail( "Content-Type: multipart/mixed; boundary=b", "", "--b", "Content-Type: application/zip",
                            "Content-Disposition: attachment; filename=a.zip", "", "PK", "--b--" ), parts );
        assertTrue( body.isTextPart() );
        // With only an attachment, the body is an empty text part and the attachment keeps its
        // name.
        assertEquals( "", body.getContentAsString() );
        assertEquals( List.of( "a.zip" ), names( parts ) );
    }

    @Test
    public void contentAndCharset() throws Exception
    {
        // a charset followed by another parameter
        String text = "UTF-16 text, little endian, without a byte order mark";
        ArrayList<PartHandler> parts = new ArrayList<>();
        // The header names only utf-16, while the bytes are little endian without a byte order
        // mark. The assertion requires the content to be read as that text anyway, and the charset
        // is parsed up to the ";" before format=flowed.
        PartHandler body = split( mail( "Content-Type: text/plain; charset=utf-16; format=flowed", "Content-Transfer-Encoding: base64", "",
                                        Base64.getEncoder().encodeToString( text.getBytes( StandardCharsets.UTF_16LE ) ) ), parts );
        assertEquals( "utf-16", body.getCharset() );
        assertEquals( text, body.getContentAsString() );

        // HTML in UTF-8 without a charset
        body = split( mail( "Content-Type: text/html", "Content-Transfer-Encoding: 8bit", "", "<p>\u00e4</p>" ), parts );
        // With no charset parameter, getCharset gives an empty string, yet the 8bit UTF-8 text
        // still reads correctly.
        assertEquals( "", body.getCharset() );
        assertEquals( "<p>\u00e4</p>", body.getContentAsString().trim() );
    }

    @Test
    public void leafWithMultipartHeaderIsSplitByHand() throws Exception
    {
        // A complete multipart body with boundary xyz. It holds a folded Content-Type whose quoted
        // boundary is followed by another parameter, and a quoted file name with a space followed
        // by a size parameter.
        String content = String.join( "\r\n", "--xyz", "Content-Type: text/plain", "", "hand body", "--xyz",
                                      "Content-Type: multipart/alternative;", "\tboundary=\"inner\"; x=y", "", "--inner", "Content-Type: text/html", "",
                                      "<b>x</b>", "--inner--", "--xyz", "Content-Type: application/pdf",
                                      "Content-Disposition: attachment; filename=\"r 1.pdf\"; size=3", "", "PDF", "--xyz--", "" );
        InternetHeaders headers = new InternetHeaders();
        headers.addHeader( "Content-Type", "multipart/mixed; boundary=xyz" );
        // the structure a mail server reports may call the part text/plain while its header says multipart
        MimeBodyPart leaf = new MimeBodyPart( headers, content.getBytes( StandardCharsets.US_ASCII ) )
        {
            @Override
            public String getContentType()
            {
                return "text/plain";
            }
        };
        ArrayList<PartHandler> parts = new ArrayList<>();
        PartHandler body = split( leaf, parts );
        // The HTML from the nested alternative is chosen as body over the earlier "hand body" text
        // part.
        assertTrue( body.isHtmlPart() );
        assertEquals( "<b>x</b>", body.getContentAsString() );
        assertEquals( List.of( "r 1.pdf" ), names( parts ) );
        assertEquals( "PDF", parts.get( 0 ).getContentAsString() );

        assertThrows( IllegalArgumentException.class, () -> MailAttachmentUtilities.fixWebDeProblem( leaf, parts, "multipart/mixed" ) );
    }

    @Test
    public void fileNames()
    {
        List<AttachedFile> files = new ArrayList<>();
        files.add( new AttachedFile( "a_b.txt" ) );
        // ":" becomes "_", and "a_b.txt" is already taken, so the suffix (1) is added before the
        // separately passed extension.
        assertEquals( "a_b(1).txt", MailAttachmentUtilities.getFileName( "a:b", ".txt", files ) );
        // AttachedFile prints as "/" + name followed by two fields that are null here.
        assertEquals( "/a_b.txt|null|null", files.get( 0 ).toString() );
        for( int i = 1; i < 100; i++ )
        {
            files.add( new AttachedFile( "A_B(" + i + ").TXT" ) );
        }
        // With every suffix from (1) to (99) already taken in upper case, the result is still
        // a_b(99).txt; the counter goes no higher than 99.
        assertEquals( "a_b(99).txt", MailAttachmentUtilities.getFileName( "a/b", ".txt", files ) );
        // "%20" and "=20" each become one "_"; every other listed character, including the final
        // ">", becomes "_" on its own.
        assertEquals( "a_b_c_d_e_f_g_h_i_j_", MailAttachmentUtilities.normalisiertenFileName( "a%20b=20c?d*e/f\\g:h\"i<j>" ) );

        // "*" matches any run of characters. The whole name must match, so "aba" fails "ab*ba"
        // because prefix and suffix may not overlap. Matching is case-sensitive, and a null name
        // never matches.
        assertTrue( MailAttachmentUtilities.testAttachmentName( "report.pdf", "*.pdf" ) );
        assertTrue( MailAttachmentUtilities.testAttachmentName( "invoice.txt", "inv*" ) );
        assertTrue( MailAttachmentUtilities.testAttachmentName( "ab-x-ba", "ab*ba" ) );
        assertFalse( MailAttachmentUtilities.testAttachmentName( "aba", "ab*ba" ) );
        assertFalse( MailAttachmentUtilities.testAttachmentName( "Report.pdf", "report.pdf" ) );
        assertFalse( MailAttachmentUtilities.testAttachmentName( null, "" ) );

        // The second argument is where "charset" begins: "text/plain; " is 12 characters long.
        // Quotes are removed, and the value ends at the next ";".
        assertEquals( "utf-8", MailAttachmentUtilities.extractCharset( "text/plain; charset=\"utf-8\"", 12 ) );
        assertEquals( "iso-8859-1", MailAttachmentUtilities.extractCharset( "text/plain; charset=iso-8859-1;format=flowed", 12 ) );
    }
}
