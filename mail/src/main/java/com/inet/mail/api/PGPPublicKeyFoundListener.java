package com.inet.mail.api;

import com.inet.annotations.InternalApi;

import jakarta.mail.Address;

/**
 * Interface to add internally. The Listeners in this interface are called when the public key is found in an incoming mail.
 */
@InternalApi
public interface PGPPublicKeyFoundListener
{
    /**
     * Notified when a valid public key is found in mailingList To
     * 
     * @param to the recipients
     * @param publicKey the public key for all recipients. Null if no key was found.
     */
    public void foundPublicKey( Address[] to, String publicKey );
}
