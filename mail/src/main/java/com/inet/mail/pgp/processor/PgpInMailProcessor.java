/*
 * Decrypts incoming PGP mail and stores public keys found in it. process needs a key accessor and
 * passes the mail to decryptMessage. That method handles three layouts: PGP/MIME
 * multipart/encrypted, inline armored text/plain, and multipart/mixed mail with armored text parts
 * or .pgp/.gpg attachments. Each decrypted result is a new message that keeps the original
 * headers. extractPublicKeys then walks the parts of the result and saves keys for a single From
 * address, notifying PGPPublicKeyFoundListener plugins when a key is new or changed. All
 * decryption goes through decryptStream, which uses a secret key ring cached for up to ten seconds
 * and a passphrase derived per key ID.
 */
package com.inet.mail.pgp.processor;

import com.inet.lib.util.IOFunctions;
import com.inet.mail.CryptoUtils;
import com.inet.mail.api.BaseEmail;
import com.inet.mail.api.DatePreservedMimeMessage;
import com.inet.mail.api.MailAttachmentUtilities;
import com.inet.mail.api.PGPPublicKeyFoundListener;
import com.inet.mail.api.PartHandler;
import com.inet.mail.api.processor.InMailProcessor;
import com.inet.mail.pgp.dao.KeyDataAccessor;
import com.inet.mail.pgp.dao.PersistenceKeyDataAccessor;
import com.inet.plugin.ServerPluginManager;

import jakarta.activation.DataHandler;
import jakarta.mail.Address;
import jakarta.mail.BodyPart;
import jakarta.mail.Header;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;

/**
 * If a pgp encrypted mail arrives, decrypt it.
 */
public class PgpInMailProcessor implements InMailProcessor {

    /**
     * Secret key rings cached by getSecretKeyRings; null until the first decryption attempt and
     * replaced whenever the cache is older than ten seconds.
     */
    private PGPSecretKeyRingCollection secretKeyRings;

    /**
     * Source of both the secret key rings and the stored public keys; while it is null, process
     * hands back every mail untouched.
     */
    private KeyDataAccessor keyAccessor;

    /**
     * Armored PGP text is converted to bytes with this charset before it is decoded.
     */
    private Charset asciiCharset = Charset.forName("US-ASCII");

    /**
     * Time in milliseconds of the last key ring load, compared with the current time in
     * getSecretKeyRings.
     */
    private long keyRingLoadedAt;

    /**
     * Lower-case extensions, without the dot, that mark a multipart/mixed attachment as encrypted;
     * they are matched against getFileExtension, which also lower-cases.
     */
    private Set<String> encryptedSuffixes = new HashSet<>();

    /**
     * Default constructor
     */
    public PgpInMailProcessor() {
        // Both suffixes have three letters, which the file name trimming in decryptMessage relies
        // on when it cuts four characters.
        encryptedSuffixes.add("pgp");
        encryptedSuffixes.add("gpg");
    }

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
    public Message process(Message mail) {
        // Catching Throwable means any failure, including a malformed PGP/MIME structure or a key
        // that cannot decrypt, ends in returning the original mail, so undecryptable mail is still
        // delivered as received.
        try {
            if (keyAccessor == null) {
                return mail;
            }
            // decryptMessage returns the same instance when nothing is encrypted, so key
            // extraction runs on every mail, not only on decrypted ones.
            Message decrypted = decryptMessage(mail);
            try {
                // Storage errors are logged here on their own so the decrypted message is still
                // returned rather than the original.
                extractPublicKeys(decrypted);
            } catch (SQLException e) {
                BaseEmail.LOGGER.error(e);
            }
            return decrypted;
        } catch (Throwable t) {
            BaseEmail.LOGGER.error(t);
        }
        return mail;
    }

    /**
     * Chooses a branch by base content type; a branch that decrypts builds a fresh copy through
     * createMessageCopy, and any other case returns the input object itself.
     */
    Message decryptMessage(Message message) throws MessagingException, IOException, PGPException {
        String contentType = getBaseContentType(message);
        // extractEncryptedBody throws IOException when the body is not exactly the control part
        // plus the payload part; the exception reaches process, which keeps the original mail.
        if (contentType.equalsIgnoreCase("multipart/encrypted")) {
            // MIME style encryption
            Object content = message.getContent();
            if (content instanceof Multipart) {
                BodyPart encryptedPart = extractEncryptedBody((Multipart)content);
                MimeMessage msg = createMessageCopy(message, message.getSession());
                msg.setContent(encryptedPart.getContent(), encryptedPart.getContentType());

                // The decrypted part's headers, such as its Content-Type, overwrite the copied
                // outer ones, so the result no longer claims to be multipart/encrypted.
                copyHeaders(msg, encryptedPart);

                // saveChanges makes the message headers agree with the newly set content before it
                // is returned.
                msg.saveChanges();
                if (BaseEmail.LOGGER.isInfo()) {
                    BaseEmail.LOGGER.info("PGPPlugin: Decrypted PGP/MIME mail from " + Arrays.asList(message.getHeader("From")));
                }
                return msg;
            }
        } else if (contentType.equalsIgnoreCase("text/plain")) {
            Object content = message.getContent();
            // Only a body read as a String is checked; if the armor marker is missing, the mail
            // falls through and is returned unchanged.
            if (content instanceof String) {
                String text = (String)content;
                if (text.indexOf("-----BEGIN PGP MESSAGE-----") != -1) {
                    byte[] decrypted = decryptStream(new ByteArrayInputStream(text.getBytes(asciiCharset)));
                    MimeMessage msg = createMessageCopy(message, message.getSession());
                    // The plaintext is labeled with the original message's full content type,
                    // including parameters such as charset.
                    msg.setDataHandler(new DataHandler(new ByteArrayDataSource(decrypted, message.getContentType())));
                    if (BaseEmail.LOGGER.isInfo()) {
                        BaseEmail.LOGGER.info("PGPPlugin: Decrypted Inline PGP mail from " + Arrays.asList(message.getHeader("From")));
                    }
                    return msg;
                }
            }
        } else if (contentType.equalsIgnoreCase("multipart/mixed")) {
            // check if one of the contained parts is a pgp file
            Object content = message.getContent();
            if (content instanceof Multipart) {
                Multipart multipart = (Multipart)content;
                // The first pass only detects; if no part looks encrypted, the original message is
                // returned without being rebuilt.
                boolean pgpFound = false;
                int count = multipart.getCount();
                for (int i = 0; i < count; i++) {
                    BodyPart part = multipart.getBodyPart(i);
                    String ct = getBaseContentType(part);
                    if (ct.equals("text/plain")) {
                        String pgpStart = "-----BEGIN PGP MESSAGE-----";
                        if (String.valueOf(part.getContent()).contains(pgpStart)) {
                            pgpFound = true;
                            break;
                        }
                    } else {
                        // For a non-text part, the file name alone decides; for example "data.GPG"
                        // gives "gpg" and counts as encrypted.
                        if (encryptedSuffixes.contains(getFileExtension(part.getFileName()))) {
                            pgpFound = true;
                            break;
                        }
                    }
                }
                if (!pgpFound) {
                    return message;
                }
                // The second pass rebuilds every part in its original order; parts that are not
                // encrypted, or whose attachment decryption fails, are added unchanged.
                MimeMultipart newMultipart = new MimeMultipart();
                for (int i = 0; i < count; i++) {
                    BodyPart part = multipart.getBodyPart(i);
                    Object partContent = part.getContent();
                    String partContentType = getBaseContentType(part);
                    if (partContentType.equals("text/plain") && partContent instanceof String) {
                        String text = (String)partContent;
                        if (text.indexOf("-----BEGIN PGP MESSAGE-----") != -1) {
                            // Unlike the attachment branch, a failure here is not caught, so one
                            // undecryptable armored text part makes process return the whole
                            // original mail.
                            byte[] decrypted = decryptStream(new ByteArrayInputStream(text.getBytes(asciiCharset)));
                            part = new MimeBodyPart();
                            part.setDataHandler(new DataHandler(new ByteArrayDataSource(decrypted, partContentType)));
                        }
                    } else if (encryptedSuffixes.contains(getFileExtension(part.getFileName()))) {
                        // attachment with file extension 'pgp' or 'gpg' => try to decrypt it
                        try {
                            // Decryption errors for attachments are swallowed below, so an
                            // attachment encrypted for someone else stays as it was.
                            byte[] decrypted = decryptStream(part.getInputStream());
                            String fileName = part.getFileName();
                            part = new MimeBodyPart();
                            // The decrypted attachment keeps the base content type of the
                            // encrypted part.
                            part.setDataHandler(new DataHandler(new ByteArrayDataSource(decrypted, partContentType)));
                            // Cuts the dot and the three-letter suffix, for example
                            // "report.pdf.gpg" becomes "report.pdf"; fileName is non-null here
                            // because its extension matched.
                            part.setFileName(fileName.substring(0, fileName.length() - 4));
                        } catch (PGPException e) {
                            // ignore => the part cant be decode with our secret keys
                        } catch (IOException e) {
                            // ignore => the file has no supported pgp content
                        }
                    }
                    newMultipart.addBodyPart(part);
                }
                MimeMessage msg = createMessageCopy(message, message.getSession());
                msg.setContent(newMultipart);
                msg.saveChanges();
                if (BaseEmail.LOGGER.isInfo()) {
                    BaseEmail.LOGGER.info("PGPPlugin: Decrypted Inline/Attachment PGP mail from " + Arrays.asList(message.getHeader("From")));
                }
                return msg;
            }
        }
        return message;
    }

    /**
     * Sets all headers of the decrypted part on the message, then the headers of any
     * multipart/mixed child directly inside it; setHeader replaces, so a later header wins.
     */
    private void copyHeaders(MimeMessage modifiyableMessage, BodyPart part) throws MessagingException, IOException {
        // Copy Headers to the modified message
        Enumeration<?> allHeaders = part.getAllHeaders();
        while (allHeaders.hasMoreElements()) {
            Header header = (Header)allHeaders.nextElement();
            modifiyableMessage.setHeader(header.getName(), header.getValue());
        }

        // copy headers from the multipart/mixed container parts as well
        Multipart encMultipart = part.getContent() instanceof Multipart ? (Multipart)part.getContent() : new MimeMultipart();
        for (int i = 0; i < encMultipart.getCount(); i++) {
            BodyPart bodyPart = encMultipart.getBodyPart(i);
            String contentType = bodyPart.getContentType();
            // The check is on the whole header value, so "multipart/mixed; boundary=..." matches
            // too.
            if (contentType.contains("multipart/mixed")) {
                allHeaders = bodyPart.getAllHeaders();
                while (allHeaders.hasMoreElements()) {
                    Header header = (Header)allHeaders.nextElement();
                    modifiyableMessage.setHeader(header.getName(), header.getValue());
                }
            }
        }
    }

    /**
     * A missing Content-Type counts as text/plain; otherwise parameters are stripped, for example
     * "text/plain; charset=UTF-8" gives "text/plain". A malformed value makes ContentType throw a
     * ParseException.
     */
    private String getBaseContentType(Part part) throws MessagingException {
        String contentType = part.getContentType();
        if (contentType == null) {
            return "text/plain";
        }

        ContentType headerContentType = new ContentType(contentType);
        return headerContentType.getBaseType();
    }

    /**
     * Extract the public keys from a message.
     * 
     * @param message the message
     * @throws Exception if public key extraction fails
     * @throws SQLException if store of key fails
     */
    public void extractPublicKeys(Message message) throws Exception, SQLException {
        Address[] from = message.getFrom();
        // Keys are only taken when there is exactly one sender address; mail with no sender or
        // several senders is skipped.
        if (from != null && from.length == 1 && from[0] instanceof InternetAddress) {
            String mailFrom = ((InternetAddress)from[0]).getAddress();
            ArrayList<PartHandler> list = new ArrayList<PartHandler>();
            MailAttachmentUtilities.fetchParts(message, list, false);
            for (PartHandler part : list) {
                // Every part is checked on its own, always with the sender's address as the key
                // owner.
                importPublicKey(mailFrom, part.getPart(), message.getAllRecipients());
            }
        }
    }

    /**
     * Here we try to store a public key from a mail part.
     * 
     * This method is called for every part of the mail; only plain text, pgp-keys parts and
     * files with the suffix asc, pgp or gpg are examined.
     * After a successful extraction of a new public key from a mail, the
     * {@link PGPPublicKeyFoundListener} will be notified.
     * 
     * @param mailFrom the mail from
     * @param part the part to check for public keys
     * @param allRecipients all recipients of the mail
     * @throws IOException if part extract or key extraction fails
     * @throws MessagingException if part extract fails
     * @throws SQLException if store of key fails
     */
    @SuppressWarnings("resource")
    private void importPublicKey(String mailFrom, Part part, Address[] allRecipients) throws IOException, MessagingException, SQLException {
        String contentType = getBaseContentType(part).toLowerCase();
        String fileExt = getFileExtension(part.getFileName());
        // The limit is 256 * 1024 = 262144 bytes; getSize returns -1 when the size is unknown, so
        // such parts pass this check.
        if (part.getSize() > 256 * 1024) {
            // we do not expect a large public key like this
            if (BaseEmail.LOGGER.isDebug()) {
                BaseEmail.LOGGER.debug("PGPPlugin: Public key extraction skipped for mail part due to size (" + part.getSize() + ")");
            }
            return;
        }
        // && binds tighter than ||, so a part qualifies if it is text/plain, or
        // application/pgp-keys, or it is not a signature and ends in asc, pgp or gpg. For example,
        // "sig.asc" typed application/pgp-signature is skipped, while "key.asc" typed
        // application/octet-stream is read.
        if (contentType.equals("text/plain") || contentType.equals("application/pgp-keys")
                || !contentType.equals("application/pgp-signature")
                        && (fileExt.equals("asc") || fileExt.equals("pgp") || fileExt.equals("gpg"))) {
            Object content = part.getContent();
            InputStream in = null;
            if (content instanceof String) {
                String text = content.toString();
                String startToken = "-----BEGIN PGP PUBLIC KEY BLOCK-----";
                int start = text.indexOf(startToken);
                // Text before the armor header is dropped below, so a key pasted in the middle of
                // a text body is still found.
                if (start == -1) { // this is no public key, can not extract
                    return;
                }
                in = new ByteArrayInputStream(text.substring(start).getBytes());
            } else {
                in = part.getInputStream();
            }
            try {
                in = PGPUtil.getDecoderStream(in);
                // Data that is not a public key ring collection throws PGPException, which is
                // logged below; an IOException propagates to the caller.
                PGPPublicKeyRingCollection pgPublicInfo = new PGPPublicKeyRingCollection(in, new JcaKeyFingerprintCalculator());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                @SuppressWarnings("resource") // ArmoredOutputStream is closed
                ArmoredOutputStream aos = new ArmoredOutputStream(bos);
                // The whole collection is re-armored and stored, though only the first ring's
                // primary key is checked against the sender.
                pgPublicInfo.encode(aos);
                aos.close();
                Iterator<?> keyRingIter = pgPublicInfo.iterator();
                //TODO handle multiple keys in one file
                if (keyRingIter.hasNext()) {
                    PGPPublicKeyRing keyRing = (PGPPublicKeyRing)keyRingIter.next();
                    PGPPublicKey fromKey = keyRing.getPublicKey();
                    if (fromKey != null) {
                        Iterator<?> userIDs = fromKey.getUserIDs();
                        boolean hasAddress = false;
                        boolean senderFound = false;
                        while (userIDs.hasNext()) {
                            Object next = userIDs.next();
                            if (!(next instanceof String)) {
                                continue;
                            }
                            String userID = (String)next;
                            if (userID.matches("^.*<[^>]+>$")) {
                                hasAddress = true;
                                String address = userID.substring(userID.lastIndexOf("<") + 1, userID.length() - 1);
                                if (address.equalsIgnoreCase(mailFrom)) {
                                    senderFound = true;
                                }
                            }
                        }
                        // A key is rejected only when it names at least one address and none of
                        // them is the sender; a key with no address-form user ID is accepted for
                        // the sender.
                        if (hasAddress && !senderFound) {
                            // the key belongs to another address than the sender of the mail
                            BaseEmail.LOGGER.info("PGPPlugin: Public key skipped, user ID does not match sender " + mailFrom);
                            return;
                        }
                    }
                }

                // The previously stored key is read before it is overwritten so that a change can
                // be detected below.
                String key = keyAccessor.getPublicKey(mailFrom);
                String armoredKey = new String(bos.toByteArray());
                keyAccessor.putPublicKey(mailFrom, armoredKey);

                // A first key (stored key null) also counts as new, so listeners are told about it
                // along with all recipients of the mail.
                if (!armoredKey.equalsIgnoreCase(key)) {
                    // new public key found => notify listeners
                    BaseEmail.LOGGER.info("PGPPlugin: Found a new public key for " + mailFrom);
                    ServerPluginManager.getInstance().get(PGPPublicKeyFoundListener.class).forEach(listener -> {
                        listener.foundPublicKey(allRecipients, mailFrom);
                    });
                } else {
                    BaseEmail.LOGGER.info("PGPPlugin: Found already known public key for " + mailFrom);
                }
            } catch (PGPException e) {
                // failure during public key extraction => may not be a public key
                BaseEmail.LOGGER.error("PGPPlugin: Failure during public key extraction for " + mailFrom + ", mime-type: "
                        + contentType + ", suffix: " + fileExt);
                BaseEmail.LOGGER.error(e);
            }
        } else {
            if (BaseEmail.LOGGER.isDebug()) {
                BaseEmail.LOGGER.debug("PGPPlugin: Public key extraction skipped for mail part, mime-type: " + contentType
                        + ", suffix: " + fileExt);
            }
        }
    }

    /**
     * Extract the file extension.
     * 
     * @param fileName the file name, maybe <code>null</code>
     * @return the extension in <code>lower case</code>, never <code>null</code>
     */
    private String getFileExtension(@Nullable String fileName) {
        // A null name or a name without a dot gives "", which matches no suffix; for example
        // "Key.ASC" gives "asc", "a.tar.gpg" gives "gpg" and "README" gives "".
        if (fileName == null) {
            return "";
        }
        int lastIndex = fileName.lastIndexOf('.');
        if (lastIndex != -1) {
            return fileName.substring(lastIndex + 1).toLowerCase();
        }
        return "";
    }

    /**
     * Create a copy of a message with no content.
     * 
     * @param message the message to copy
     * @param session the session
     * @return the message copy
     * @throws MessagingException if a MessagingException occurs
     */
    @SuppressFBWarnings(value = "SMTP_HEADER_INJECTION", justification = "An internal copy of the message is created here. Since the original message is duplicated, no additional injection can take place.")
    private MimeMessage createMessageCopy(Message message, Session session) throws MessagingException {
        // custom mime message class which keeps the received date of the original message
        MimeMessage copy = new DatePreservedMimeMessage(session, message.getReceivedDate());
        for (@SuppressWarnings("unchecked")
        Enumeration<Header> e = message.getAllHeaders(); e.hasMoreElements();) {
            Header header = e.nextElement();
            copy.addHeader(header.getName(), header.getValue());
        }
        return copy;
    }

    /**
     * Expects the PGP/MIME layout of exactly two parts: an application/pgp-encrypted control part
     * and an application/octet-stream payload. Only the payload is decrypted, and its plaintext is
     * parsed as a complete MIME body part with headers.
     */
    private MimeBodyPart extractEncryptedBody(Multipart multipart) throws MessagingException, IOException, PGPException {
        if (multipart.getCount() != 2) {
            throw new IOException("Expected 2 parts, got " + multipart.getCount());
        }
        String contentType = multipart.getBodyPart(0).getContentType();
        ContentType headerContentType = new ContentType(contentType);
        // The first part's body is never read; only its type is checked.
        if (contentType == null || !headerContentType.getBaseType().equalsIgnoreCase("application/pgp-encrypted")) {
            throw new IOException("Expected first part of type application/pgp-encrypted, got " + contentType);
        }
        BodyPart part = multipart.getBodyPart(1);
        contentType = part.getContentType();
        headerContentType = new ContentType(contentType);
        if (contentType == null || !headerContentType.getBaseType().equalsIgnoreCase("application/octet-stream")) {
            throw new IOException("Expected second part of type application/octet-stream, got " + contentType);
        }
        byte[] data = decryptStream(part.getInputStream());
        ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
        return new MimeBodyPart(byteIn);
    }

    private byte[] decryptStream(InputStream data) throws IOException, PGPException {
        PGPObjectFactory pgpF = new PGPObjectFactory(PGPUtil.getDecoderStream(data), new JcaKeyFingerprintCalculator());
        // PGPUtil.getDecoderStream accepts both armored and binary input.
        Object obj = pgpF.nextObject();
        // the encrypted data list may be preceded by another object
        if (!(obj instanceof PGPEncryptedDataList)) {
            // At most one leading object is skipped before the encrypted data list.
            obj = pgpF.nextObject();
        }
        PGPEncryptedDataList enc = (PGPEncryptedDataList)obj;
        // Tries each session key packet in turn; the first one addressed to a key in our ring is
        // used.
        Iterator<?> it = enc.getEncryptedDataObjects();
        // find data which can be decrypted with one of our secret keys
        while (it.hasNext()) {
            Object object = it.next();
            // Packets that are not public-key encrypted are skipped.
            if (!(object instanceof PGPPublicKeyEncryptedData)) {
                continue;
            }
            PGPPublicKeyEncryptedData pbe = (PGPPublicKeyEncryptedData)object;

            // The ring lookup returns null when the packet is for a key ID we do not hold.
            PGPSecretKey secretKey = getSecretKeyRings().getSecretKey(pbe.getKeyID());

            if (secretKey == null) {
                continue;
            }
            String passphrase = derivePassphrase(secretKey.getKeyID());
            if (passphrase == null) {
                // A missing passphrase falls back to the empty string.
                passphrase = "";
            }
            PBESecretKeyDecryptor decryptor = new JcePBESecretKeyDecryptorBuilder(
                    new JcaPGPDigestCalculatorProviderBuilder().build()).setProvider(CryptoUtils.getProvider())
                            .build(passphrase.toCharArray());
            // extractPrivateKey throws PGPException when the passphrase is wrong, which ends the
            // whole method instead of trying the next packet.
            PGPObjectFactory plainFact = new PGPObjectFactory(pbe.getDataStream(new JcePublicKeyDataDecryptorFactoryBuilder()
                    .build(secretKey.extractPrivateKey(decryptor))), new JcaKeyFingerprintCalculator());
            Object message = plainFact.nextObject();

            // The layers are unwrapped in this order: optional compression, then an optional
            // one-pass signature list that is skipped, then the literal data.
            if (message instanceof PGPCompressedData) {
                PGPCompressedData cData = (PGPCompressedData)message;
                plainFact = new PGPObjectFactory(cData.getDataStream(), new JcaKeyFingerprintCalculator());
                message = plainFact.nextObject();
            }
            if (message instanceof PGPOnePassSignatureList) {
                message = plainFact.nextObject();
            }

            if (message instanceof PGPLiteralData) {
                PGPLiteralData ld = (PGPLiteralData)message;
                // The literal data is read to the end before verify, because the integrity check
                // covers the whole decrypted stream.
                byte[] decryptedData = IOFunctions.readBytes(ld.getInputStream());

                // Data without an integrity packet is rejected the same way as data whose check
                // fails.
                if (!pbe.isIntegrityProtected() || !pbe.verify()) {
                    throw new PGPException("Integrity check failed");
                }
                return decryptedData;
            }
        }
        // Reached when no packet is for one of our keys or no literal data follows; the attachment
        // branch of decryptMessage catches this and keeps the part.
        throw new PGPException("Message does not contain literal data which can be decrypted with our secret keys");
    }

    /**
     * Derive the passphrase for the given key id.
     * <p>
     * The stored passphrase is resolved with values derived from the key id and the secret of the
     * installation. Subclasses may override this method to supply the passphrase in another way.
     * 
     * @param key the key id
     * @return the derived passphrase
     */
    protected String derivePassphrase(long key) {
        // The entry is found under the key root by the decimal key ID, so key ID 1234 resolves to
        // child "1234"; the other two arguments are also computed from the key ID with integer
        // division, and the entry's string value is returned.
        return CryptoUtils.getCryptoEntry(PersistenceKeyDataAccessor.getKeyRoot(false).resolve(key + ""), key / 13 + "", (key / 17 + "").getBytes(StandardCharsets.UTF_8), false).getString();

    }

    /**
     * Lazy initializer of the secret key rings.
     * 
     * @return secret keys
     * @throws PGPException if the keys can not be accessed or read
     * @throws IOException if the keys can not be read
     */
    private PGPSecretKeyRingCollection getSecretKeyRings() throws PGPException, IOException {
        // reload the keys at most every 10 sec
        if (secretKeyRings == null || keyRingLoadedAt + 10000 < System.currentTimeMillis()) {
            secretKeyRings = keyAccessor.getPrivateKeyRing();
            keyRingLoadedAt = System.currentTimeMillis();
        }
        return secretKeyRings;
    }

}
