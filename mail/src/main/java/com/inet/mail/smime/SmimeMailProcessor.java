/*
 * Unwraps incoming S/MIME mail. process reads the Content-Type and handles three forms:
 * application/pkcs7-mime (enveloped or signed), multipart/signed, and multipart/mixed carrying a
 * smime.p7m part. Encrypted content is decrypted with a private key that CertificateStore finds by
 * recipient id, and decryptPart then either verifies an inner signature or wraps the decrypted
 * content in a new message and runs process on it again, so nested layers unwrap one after
 * another. Signed content goes through findVerifyingCertificate, then verifySignedMessage, which
 * stores the signer certificate and returns a copy with the signed body. When a form is not
 * handled, no key or verifying signer is found, or a throwable is caught, process returns the
 * message it was given.
 */
package com.inet.mail.smime;

import com.inet.mail.CryptoUtils;
import com.inet.mail.api.BaseEmail;
import com.inet.mail.api.DatePreservedMimeMessage;
import com.inet.mail.api.processor.InMailProcessor;

import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSPatchKit;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMEUtil;
import org.bouncycastle.util.Store;
import org.eclipse.angus.mail.imap.IMAPMessage;

/**
 * A Mail processor to decrypt and verify S/MIME content.
 */
public class SmimeMailProcessor implements InMailProcessor
{

    /**
     * {@inheritDoc}
     */
    @Override
    public Message process( Message mail )
    {
        Thread ct = Thread.currentThread();
        // Sets this class's loader as the thread context class loader, so lookups made through
        // that loader while the mail is parsed use it; it is set and not restored afterwards.
        ct.setContextClassLoader( SmimeMailProcessor.class.getClassLoader() );

        try
        {
            String mailContentType = mail.getContentType();
            // A message with no Content-Type header cannot be S/MIME, so it is returned as it is.
            if( mailContentType == null )
            {
                return mail;
            }
            // The whole header is lowercased, parameter values included, so
            // "Application/PKCS7-MIME; smime-type=Enveloped-Data" still matches the lowercase case
            // labels below.
            ContentType contentType = new ContentType( mailContentType.toLowerCase() );

            // Content is read once here; only the multipart branches use it.
            Object content = mail.getContent();
            // the receiver should first look for the smime-type parameter on the Content-Type header field:
            //      smime-type parameter is used to carry additional information about the body part.
            //      This parameter MUST be present unless the sending agent is certain that the smime-type
            //      value for a body is "enveloped-data". If the parameter is omitted, the receiving agent
            //      MUST first attempt to decrypt the message and then check whether it is a valid signed
            //      message. If the value is "enveloped-data", then it is clear that the body part is
            //      enveloped. If it is "signed-data", then it is certain that the body part is signed.
            switch( contentType.getBaseType() )
            {
                case "application/pkcs7-mime":
                    String smimeType = contentType.getParameter( "smime-type" );
                    // Without a smime-type parameter the message is returned unchanged; no
                    // decryption attempt is made here.
                    if( smimeType == null )
                    {
                        return mail;
                    }
                    switch( smimeType )
                    {
                        case "enveloped-data":
                            MimeBodyPart decenc = decryptEnvelope( new SMIMEEnveloped( (MimeMessage)mail ) );
                            // decryptEnvelope returns null when no recipient key is known, and the
                            // encrypted original is then returned.
                            return decenc != null ? decryptPart( decenc, (MimeMessage)mail ) : mail;

                        case "signed-data":
                            SMIMESigned sparm = new SMIMESigned( (MimeMessage)mail );
                            X509Certificate cert = findVerifyingCertificate( sparm );
                            // When no signer in the message verifies, the original is returned
                            // without the signed header.
                            return cert != null ? verifySignedMessage( sparm, cert, (MimeMessage)mail ) : mail;

                        default:
                            BaseEmail.LOGGER.warn( "S/MIME: smime-type not matched: " + smimeType );
                            return mail;
                    }

                case "multipart/signed":
                    String protocol = contentType.getParameter( "protocol" );

                    // Signature verification needs the multipart itself and a protocol parameter
                    // to choose the signature type.
                    if( !( content instanceof MimeMultipart ) || protocol == null )
                    {
                        return mail;
                    }

                    switch( protocol )
                    {
                        case "application/pkcs7-signature":
                        case "application/x-pkcs7-signature":
                            if( mail instanceof IMAPMessage )
                            {
                                // read the content again from a MimeMessage copy of the IMAP message
                                content = new MimeMessage( (MimeMessage)mail ).getContent();
                            }
                            SMIMESigned sig = new SMIMESigned( (MimeMultipart)content );
                            X509Certificate cert = findVerifyingCertificate( sig );
                            if( cert != null )
                            {
                                return verifySignedMessage( sig, cert, (MimeMessage)mail );
                            }
                            else
                            {
                                // Logs the message and content classes to help explain why no
                                // signer verified.
                                StringBuilder msg = new StringBuilder();
                                msg.append( "Mail class: " ).append( mail.getClass() );
                                msg.append( "\nContent class: " ).append( content.getClass() );
                                msg.append( "\nSubject: " ).append( mail.getSubject() );
                                BaseEmail.LOGGER.info( msg.toString() );
                            }
                            // Leaves the inner switch; control reaches the return of the unchanged
                            // mail below.
                            break;
                        default:
                    }
                    return mail;

                case "multipart/mixed":
                    // enveloped data can result in "smime.p7m" in "multipart/mixed" content
                    if( content instanceof MimeMultipart )
                    {
                        MimeMultipart mixed = (MimeMultipart)content;
                        int bodyCount = mixed.getCount();
                        for( int i = 0; i < bodyCount; i++ )
                        {
                            BodyPart part = mixed.getBodyPart( i );
                            ContentType ctchild = new ContentType( part.getContentType() );
                            // The first part named smime.p7m whose envelope can be decrypted is
                            // used; if decryption finds no key the loop goes on to later parts.
                            if( "smime.p7m".equals( ctchild.getParameter( "name" ) ) )
                            {
                                // the S/MIME is the empty body and the message is in the attachment
                                for( int ai = 0; ai < bodyCount; ai++ )
                                {
                                    // Every other part must be a blank String. For example, parts
                                    // [text "  ", smime.p7m] pass, while [text "hi", smime.p7m]
                                    // returns the mail undecrypted.
                                    if( ai != i && !( mixed.getBodyPart( ai ).getContent() instanceof String text && text.isBlank() ) )
                                    {
                                        BaseEmail.LOGGER.warn( "S/MIME: smime.p7m attachmend in a not empty message" );
                                        return mail;
                                    }
                                }
                                MimeBodyPart decenc = decryptEnvelope( new SMIMEEnveloped( (MimeBodyPart)part ) );
                                if( decenc != null )
                                {
                                    return decryptPart( decenc, (MimeMessage)mail );
                                }
                            }
                        }
                    }
                    return mail;

                default:
                    BaseEmail.LOGGER.debug( "S/MIME: skipped content: " + contentType );
                    return mail;
            }
        }
        catch( Throwable e )
        {
            // Throwable is caught, Errors included, so a malformed or unsupported message never
            // breaks the caller and is passed through as it is.
            BaseEmail.LOGGER.error( e );
            return mail;
        }
    }

    private static @Nullable MimeBodyPart decryptEnvelope( @Nonnull SMIMEEnveloped enveloped ) throws Exception
    {
        RecipientInformationStore  recipients = enveloped.getRecipientInfos();
        StringBuilder keyDetails = new StringBuilder();
        for( RecipientInformation  recipient : recipients )
        {
            // The cast assumes key-transport recipients; any other recipient kind raises a
            // ClassCastException, which process catches.
            KeyTransRecipientId rid = (KeyTransRecipientId)recipient.getRID();
            // The first recipient whose private key is in the store decides; later recipients are
            // not examined.
            PrivateKey privateKey = CertificateStore.findPrivateKey( new RecipientCertificateId( rid ) );
            if( privateKey != null )
            {
                return SMIMEUtil.toMimeBodyPart( recipient
                                                      .getContent( new JceKeyTransEnvelopedRecipient( privateKey )
                                                                                                                  .setProvider( CryptoUtils.getProvider() ) ) );
            }
            else
            {
                // For recipients without a key, the serial number (hex) and issuer are collected
                // so the warning shows which certificates would be needed.
                keyDetails.append( "\n\tseriennumber: " ).append( rid.getSerialNumber().toString( 16 ) );
                keyDetails.append( ", issuer: " ).append( rid.getIssuer() );
            }
        }

        BaseEmail.LOGGER.warn( "S/MIME: Private key not found for S/MIME encoded email of keys" + keyDetails );
        return null;
    }

    @Nonnull Message decryptPart( @Nonnull MimeBodyPart decenc, @Nonnull MimeMessage msg ) throws Exception
    {
        // decrypted parameter may also contain a signature
        ContentType contentType = new ContentType( decenc.getContentType().toLowerCase() );
        // A decrypted pkcs7-mime part is tried as signed data; if no signer verifies, it falls
        // through to the generic path below.
        if( "application/pkcs7-mime".equals( contentType.getBaseType() ) )
        {
            SMIMESigned sparm = new SMIMESigned(decenc);
            X509Certificate cert = findVerifyingCertificate( sparm );
            if( cert != null )
            {
                Message sigMsg = verifySignedMessage( sparm, cert, msg );
                // Marks the verified result as having been encrypted as well.
                sigMsg.addHeader( "smime encrypted", "true" );
                return sigMsg;
            }
        }
        // create a new message
        Message decryptedMail = new DatePreservedMimeMessage( msg );
        // The copy keeps the original headers; these two are removed so they are not carried over
        // onto the decrypted content.
        decryptedMail.removeHeader( "Content-Disposition" );
        decryptedMail.removeHeader( "Content-Description" );
        decryptedMail.setContent( decenc.getContent(), decenc.getContentType() );
        decryptedMail.saveChanges();
        // The decrypted body may itself be signed or encrypted, so it is processed again; the
        // recursion stops once the content type is not one of the S/MIME forms.
        Message processedMail = process( decryptedMail );
        processedMail.addHeader( "smime encrypted", "true" );
        return processedMail;
    }

    private static X509Certificate findVerifyingCertificate( @Nonnull SMIMESigned parm ) throws Exception
    {
        Store certs = parm.getCertificates();

        SignerInformationStore signers = parm.getSignerInfos();
        Collection<SignerInformation> c = signers.getSigners();

        for( SignerInformation signerInformation : c)
        {
            // The signer is matched by its signer id against the certificates embedded in the
            // message; a signer whose certificate is absent is skipped.
            Collection<X509CertificateHolder> matches = certs.getMatches(signerInformation.getSID());
            Iterator<X509CertificateHolder> it = matches.iterator();
            if( !it.hasNext() )
            {
                // the certificate of this signer is not in the mail
                continue;
            }
            X509Certificate cert = new JcaX509CertificateConverter().setProvider( CryptoUtils.getProvider() ).getCertificate(it.next());

            try
            {
                SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider( CryptoUtils.getProvider() ).build(cert);
                // If the standard check fails, a second attempt uses the signer info in non-DER
                // form, for signatures computed over attributes that were encoded differently.
                if( signerInformation.verify( verifier )
                        || CMSPatchKit.createNonDERSignerInfo( signerInformation ).verify( verifier ) )
                {
                    return cert;
                }
            }
            catch( CMSException e )
            {
                // A CMSException for one signer is logged and the next signer is tried; other
                // exceptions propagate to process.
                BaseEmail.LOGGER.error( e );
            }
        }
        return null;
    }

    private static @Nonnull MimeMessage verifySignedMessage( @Nonnull SMIMESigned parm,
                                                             @Nonnull X509Certificate cert,
                                                             @Nonnull MimeMessage msg ) throws Exception
    {
        // Stores the verified sender certificate as a public certificate, replacing older ones for
        // that address; with acceptExpired false, a certificate expiring within the next hour is
        // not stored.
        CertificateStore.saveCertificate( cert, false );

        // create a new message
        MimeMessage verifiedMail = new DatePreservedMimeMessage( msg );
        // The new message keeps the original headers but takes the content and type of the signed
        // part, dropping the signature wrapper.
        MimeBodyPart signedPart = parm.getContent();
        verifiedMail.setContent( signedPart.getContent(), signedPart.getContentType() );
        verifiedMail.addHeader( "smime signed", "true" );
        verifiedMail.saveChanges();
        return verifiedMail;
    }

}
