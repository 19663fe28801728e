/*
 * Exposes the protected MimeBodyPart.updateHeaders() as public so callers outside the subclass can
 * recompute a part's headers.
 */
package com.inet.mail.pgp.shared;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeBodyPart;

/**
 * Workaround to make updateHeaders() public.
 */
public class HeaderMimeBodyPart extends MimeBodyPart
{

  @Override
  public void updateHeaders() throws MessagingException
  {
    super.updateHeaders();
  }
}
