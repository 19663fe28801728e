/*
 * Splits an outgoing mail into an encrypted copy for recipients with a stored public key and an
 * unchanged copy for the rest. process looks up an encryption key for each InternetAddress
 * recipient and clones the mail for those that have one. encryptMessage turns that clone into a
 * PGP/MIME multipart/encrypted message through buildEncryptedMultipart and encryptStream. The
 * encrypted message goes into extraMessages, and the returned message carries only the remaining
 * recipients, or is null when every recipient got encryption. The mail stays unchanged when the
 * accessor or secret key ring is missing or no recipient has a key.
 */
package com.inet.mail.pgp.processor;

import com.inet.error.ErrorCode;
import com.inet.mail.CryptoUtils;
import com.inet.mail.api.BaseEmail;
import com.inet.mail.api.processor.OutMailProcessor;
import com.inet.mail.pgp.PgpKeyUtils;
import com.inet.mail.pgp.dao.KeyDataAccessor;
import com.inet.mail.pgp.shared.BoundaryMimeMultipart;
import com.inet.mail.pgp.shared.HeaderMimeBodyPart;

import jakarta.activation.DataHandler;
import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

/**
 * Encrypt outgoing mails with PGP for all recipients with a known public key.
 */
public class PgpOutMailProcessor implements OutMailProcessor {

    /**
     * While null, process returns every mail unchanged.
     */
    private KeyDataAccessor keyAccessor;

    /**
     * Set the accessor for the key data.
     * 
     * @param keyAccessor the key data accessor
     */
    public void setKeyDataAccessor(KeyDataAccessor keyAccessor) {
        this.keyAccessor = keyAccessor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable MimeMessage process(@Nonnull MimeMessage mail, @Nonnull Collection<MimeMessage> extraMessages) {
        if (keyAccessor == null) {
            return mail;
        }
        // only encrypt if a secret key ring is available
        try {
            // Encryption only happens if a secret key ring exists, even though only recipients'
            // public keys are used to encrypt.
            if (keyAccessor.getPrivateKeyRing() == null) {
                return mail;
            }
        } catch (Exception e) {
            BaseEmail.LOGGER.error(e);
            return mail;
        }
        try {
            // pk and encrypteable are created together on the first key found, so pk being null
            // means no recipient has a key.
            Collection<PGPPublicKey> pk = null;
            MimeMessage encrypteable = null;
            for (Message.RecipientType type : OutMailProcessor.RECIPIENT_TYPES) {
                Address[] recipients = mail.getRecipients(type);
                if (recipients != null) {
                    for (Address address : recipients) {
                        if (address instanceof InternetAddress) {
                            // Recipients that are not InternetAddress instances never get a key
                            // and end up in the plain copy.
                            PGPPublicKey publicKey = findPublicKey(((InternetAddress)address).getAddress());
                            if (publicKey != null) {
                                if (pk == null) {
                                    // we have a public key for this entry => set the recipient for encrypted message
                                    encrypteable = OutMailProcessor.cloneMailWithoutRecipients(mail);
                                    pk = new ArrayList<>(); // list of public keys
                                }
                                // The recipient keeps the type under which it was found in the
                                // original mail, and its key is added to the list used to encrypt.
                                encrypteable.addRecipient(type, address);
                                pk.add(publicKey);
                            }
                        }
                    }
                }
            }
            if (pk == null) {
                return mail; // no public key for an entry => do not change the mail
            }
            // Encryption runs before the plain recipients are collected; a failure goes to the
            // catch below, which rethrows.
            MimeMessage encryptedMessage = encryptMessage(encrypteable, pk);
            // all encrypted recipients are known, so set all unencrypted recipients to the unprocessed message
            Set<Address> encryptedRecipients = new HashSet<>();
            // Membership is decided by Address.equals, which for InternetAddress compares the
            // address part ignoring case.
            encryptedRecipients.addAll(Arrays.asList(encrypteable.getAllRecipients()));
            MimeMessage unprocessedMessage = null;
            for (Message.RecipientType type : OutMailProcessor.RECIPIENT_TYPES) {
                Address[] recipients = mail.getRecipients(type);
                if (recipients != null) {
                    for (Address address : recipients) {
                        if (!encryptedRecipients.contains(address)) {
                            if (unprocessedMessage == null) {
                                // we have a unencrypted entry => set the recipient
                                unprocessedMessage = OutMailProcessor.cloneMailWithoutRecipients(mail);
                            }
                            unprocessedMessage.addRecipient(type, address);
                        }
                    }
                }
            }
            BaseEmail.LOGGER.info("PGPPlugin: Encrypt mail for " + encryptedRecipients.size() + " recipients");
            extraMessages.add(encryptedMessage);
            // Stays null when every recipient is in the encrypted message, so only the extra
            // message carries the mail.
            return unprocessedMessage;
        } catch (Throwable t) {
            BaseEmail.LOGGER.error(t);
            // not sent at all rather than unencrypted to recipients with a known key
            throw ErrorCode.throwAny(t);
        }
    }

    /**
     * Returns null when no key is stored, when PgpKeyUtils finds no encryption key, or when
     * parsing fails (logged); that recipient then gets the plain copy.
     */
    private @Nullable PGPPublicKey findPublicKey(String email) {
        try {
            String publicKey = keyAccessor.getPublicKey(email);
            if (publicKey == null) {
                return null;
            }
            return PgpKeyUtils.findEncryptionKey(publicKey);
        } catch (IOException e) {
            BaseEmail.LOGGER.error(e);
        } catch (PGPException e) {
            BaseEmail.LOGGER.error(e);
        }
        return null;
    }

    private MimeMessage encryptMessage(MimeMessage mail, Collection<PGPPublicKey> pk)
            throws MessagingException, IOException, PGPException {
        MimeMultipart mainContainer = new MimeMultipart();

        // The original content and type go into an inner part; updateHeaders fills in its MIME
        // headers before it is serialized.
        HeaderMimeBodyPart containerBodypart = new HeaderMimeBodyPart();
        containerBodypart.setContent(mail.getContent(), mail.getContentType());
        containerBodypart.updateHeaders();
        mainContainer.addBodyPart(containerBodypart);

        // wrap the container into a body part which is serialized and encrypted
        HeaderMimeBodyPart clearMessagePart = new HeaderMimeBodyPart();
        // A new MimeMultipart defaults to multipart/mixed, so the plaintext to be encrypted is a
        // multipart/mixed part with one child.
        clearMessagePart.setContent(mainContainer);
        clearMessagePart.updateHeaders();

        ByteArrayOutputStream messageBytes = new ByteArrayOutputStream();
        // writeTo gives headers plus body, the form that extractEncryptedBody in the incoming
        // processor parses back with new MimeBodyPart(stream).
        clearMessagePart.writeTo(messageBytes);
        messageBytes.close();

        MimeMultipart encryptedMultipart = buildEncryptedMultipart(new ByteArrayInputStream(messageBytes.toByteArray()), pk);

        MimeMessage message = new MimeMessage(mail.getSession());
        // copy headers
        for (Enumeration<?> e = mail.getAllHeaderLines(); e.hasMoreElements();) {
            message.addHeaderLine((String)e.nextElement());
        }
        message.setContent(encryptedMultipart, encryptedMultipart.getContentType());
        return message;
    }

    private MimeMultipart buildEncryptedMultipart(InputStream data, Collection<PGPPublicKey> pk)
            throws MessagingException, IOException, PGPException {
        // Prepare the encrypted mime parts
        MimeBodyPart encryptionVersionPart = new MimeBodyPart();
        encryptionVersionPart.setDataHandler(new DataHandler(
                new ByteArrayDataSource(new String("Version: 1" + "\r\n").getBytes(), "application/pgp-encrypted")));

        MimeBodyPart encryptedPart = new MimeBodyPart();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // For a ByteArrayInputStream, available() equals the number of unread bytes, here the full
        // serialized length.
        encryptStream(data, data.available(), out, pk);

        DataHandler dataHandler = new DataHandler(new ByteArrayDataSource(out.toByteArray(), "application/octet-stream"));
        encryptedPart.setDataHandler(dataHandler);
        encryptedPart.setFileName("encrypted.asc");

        // multipart/encrypted container with the version part and the encrypted part
        MimeMultipart mainEncryptedContainer = new BoundaryMimeMultipart(
                "multipart/encrypted; " + "protocol=\"application/pgp-encrypted\";");
        mainEncryptedContainer.addBodyPart(encryptionVersionPart);
        mainEncryptedContainer.addBodyPart(encryptedPart);
        return mainEncryptedContainer;
    }

    @SuppressWarnings("resource") // resource is closed
    private void encryptStream(InputStream data, int cleartextLength, OutputStream out, Collection<PGPPublicKey> pk)
            throws IOException, PGPException {
        ArmoredOutputStream armoredOut = new ArmoredOutputStream(out);
        // AES-256 with an integrity packet; the incoming processor rejects any data without one.
        PGPEncryptedDataGenerator encGen = new PGPEncryptedDataGenerator(new JcePGPDataEncryptorBuilder(PGPEncryptedData.AES_256)
                .setWithIntegrityPacket(true).setSecureRandom(CryptoUtils.secureRandom).setProvider(CryptoUtils.getProvider()));
        for (PGPPublicKey publicKey : pk) {
            // One encryption method per key, so each listed recipient can unlock the same session
            // key.
            encGen.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(publicKey).setProvider(CryptoUtils.getProvider()));
        }
        // Passing a buffer makes the generator write in chunks, so the total length does not need
        // to be known in advance.
        OutputStream encryptedOut = encGen.open(armoredOut, new byte[1024]);
        PGPCompressedDataGenerator compGen = new PGPCompressedDataGenerator(PGPCompressedData.ZIP);
        OutputStream compressedOut = compGen.open(encryptedOut);
        PGPLiteralDataGenerator literalGen = new PGPLiteralDataGenerator();
        // The plaintext is stored as binary literal data with an empty file name and the current
        // time.
        OutputStream literalOut = literalGen.open(compressedOut, PGPLiteralData.BINARY, "", new Date(), new byte[1024]);
        byte[] buf = new byte[1024];
        int len;
        while ((len = data.read(buf)) > 0) {
            literalOut.write(buf, 0, len);
        }
        data.close();
        // The streams are closed innermost first so each layer flushes its trailer into the next
        // one before the armor is finished.
        literalOut.close();
        compressedOut.close();
        encryptedOut.close();
        armoredOut.close();
    }
}
