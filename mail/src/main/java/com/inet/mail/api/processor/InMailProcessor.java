package com.inet.mail.api.processor;

import com.inet.annotations.InternalApi;

import jakarta.mail.Message;

/**
 * Every newly detected inbox mail passes through process. Returning null is allowed by contract,
 * so callers must handle it.
 */
@InternalApi
public interface InMailProcessor
{

    /**
     * Flag for attachments with signed SMIME data
     */
    public static final String SMIME_SIGNED = "smime signed";

    /**
     * Flag for attachments with encrypted SMIME data
     */
    public static final String SMIME_ENCRYPTED = "smime encrypted";

    /**
     * Is called as soon as a new mail is detected in a inbox. The original mail may be returned or a new one or
     * <code>null</code>.
     *
     * @param mail the mail to process
     * @return the processed mail
     */
    public Message process( Message mail );
}
