/*
 * Signs an outgoing MIME message with the sender's certificate and, when encryption is also
 * enabled, splits it into an encrypted copy for recipients who have a known certificate and a
 * plain signed copy for the rest. The return value of process tells the caller what to send: a
 * non-null result means the original message should go out as it is, and null means everything to
 * send has been added to mailsToSend. signMessage replaces the message content in place, so the
 * encryption step envelopes content that is already signed. Both switches are read from
 * configuration on every call.
 */
package com.inet.mail.smime;

import com.inet.config.ConfigValue;
import com.inet.mail.CryptoUtils;
import com.inet.mail.api.BaseEmail;
import com.inet.mail.api.processor.OutMailProcessor;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;

/**
 * This processor signs and encrypts outgoing emails
 */
public class SmimeOutMailProcessor implements OutMailProcessor
{
    /**
     * Read on each call to process, so a change to the setting applies to the next outgoing
     * message.
     */
    private final static ConfigValue<Boolean> signEnabled = new ConfigValue<>(CertificateStore.signedConfigKey);

    private final static ConfigValue<Boolean> encryptEnabled = new ConfigValue<>(CertificateStore.encryptionConfigKey);

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable MimeMessage process( @Nonnull MimeMessage mail, @Nonnull Collection<MimeMessage> mailsToSend )
    {
        // Stays false when signing is disabled, there is no sender, no signing generator exists,
        // or signing throws; encryption runs only on a signed message.
        boolean signed = false;
        try
        {
            // first step is to sign
            if( signEnabled.get() )
            {
                signed = signMessage( mail );
            }
            // second step is the encryption
            if( signed && encryptEnabled.get() )
            {
                MimeMessage encrypted = null;
                SMIMEEnvelopedGenerator encrypter = null;
                Set<Address> encryptedAddresses = null;
                // The To, Cc and Bcc style types in RECIPIENT_TYPES are scanned one after another,
                // and each recipient is re-added under its own type.
                for( Message.RecipientType type : RECIPIENT_TYPES )
                {
                    Address[] recipients = mail.getRecipients( type );
                    if( recipients != null )
                    {
                        for( Address address : recipients )
                        {
                            // Addresses that are not InternetAddress are skipped here, so they
                            // never get encrypted and end up in the unencrypted copy below.
                            if( !(address instanceof InternetAddress) )
                                continue;
                            X509Certificate certificate = CertificateStore.findCertificate( ((InternetAddress)address).getAddress() );
                            if( certificate != null )
                            {
                                // The clone, the generator and the address set are created
                                // together on the first recipient with a certificate; if no
                                // recipient has one, all three stay null and the signed original
                                // is queued instead.
                                if( encrypted == null )
                                {
                                    // message where all encrypted addresses are added to
                                    encrypted = OutMailProcessor.cloneMailWithoutRecipients( mail );
                                    encrypter = new SMIMEEnvelopedGenerator();
                                    encryptedAddresses = new HashSet<>();
                                }
                                encrypted.addRecipient( type, address );
                                // One key transport entry is added per recipient, so each of them
                                // can open the envelope with their own private key.
                                encrypter.addRecipientInfoGenerator( new JceKeyTransRecipientInfoGenerator( certificate ).setProvider( CryptoUtils.getProvider() ) );
                                encryptedAddresses.add( address );
                            }
                        }
                    }
                }
                if( encrypted != null )
                {
                    // The signed mail is enveloped once with AES-256-CBC for all collected
                    // recipients, and the clone takes over the resulting content and content type.
                    MimeBodyPart encryptedPart =
                        encrypter.generate( mail, new JceCMSContentEncryptorBuilder( CMSAlgorithm.AES256_CBC ).setProvider( CryptoUtils.getProvider() ).build() );
                    encrypted.setContent( encryptedPart.getContent(), encryptedPart.getContentType() );
                    encrypted.saveChanges();
                    mailsToSend.add( encrypted );
                    MimeMessage unencrypted = null;
                    // add the remaining elements as unencrypted message
                    for( Message.RecipientType type : RECIPIENT_TYPES )
                    {
                        Address[] recipients = mail.getRecipients( type );
                        if( recipients != null )
                        {
                            for( Address address : recipients )
                            {
                                // Membership uses Address equality; e.g. To: a (certificate), b
                                // (none) and Cc: c (certificate) give one encrypted mail to a and
                                // c and one signed plain mail to b.
                                if( !encryptedAddresses.contains( address ) )
                                {
                                    if( unencrypted == null )
                                    {
                                        unencrypted = OutMailProcessor.cloneMailWithoutRecipients( mail );
                                        mailsToSend.add( unencrypted );
                                    }
                                    unencrypted.addRecipient( type, address );
                                }
                            }
                        }
                    }
                }
                else
                {
                    mailsToSend.add( mail );
                }
                // Null tells the caller that every message to send is already in mailsToSend.
                return null;
            }
        }
        catch( Throwable e )
        {
            // Any failure during signing or encryption is only logged; the fallback below then
            // decides what is sent.
            BaseEmail.LOGGER.error( e );
        }
        // A signed message is queued and null returned; an unsigned one is handed back to the
        // caller unchanged.
        if( signed )
        {
            mailsToSend.add( mail );
            return null;
        }
        return mail; // not signed, just send it as it is
    }

    /**
     * Uses only the first From address and returns false, leaving the message untouched, when
     * there is no sender or no signing generator for that address.
     */
    private boolean signMessage( @Nonnull MimeMessage mail ) throws Exception
    {
        Address[] from = mail.getFrom();
        if( from == null || from.length == 0 )
            return false;
        SMIMESignedGenerator signer = CertificateStore.getSigningGenerator( ((InternetAddress)from[0]).getAddress() );
        if( signer == null )
            return false;
        // The content becomes the signed multipart, and saveChanges updates the headers to match
        // it.
        mail.setContent( signer.generate( mail ) );
        mail.saveChanges();
        return true;
    }

}
