package com.inet.mail.pgp.shared;

import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.ParseException;

/**
 * A {@link MimeMultipart} with a given {@link ContentType} that keeps its own generated boundary.
 */
public class BoundaryMimeMultipart extends MimeMultipart
{

  /**
   * @param contentTypeValue the content type to use; its boundary parameter is replaced by the generated one
   * @throws ParseException if a content type can not be parsed
   */
  public BoundaryMimeMultipart( String contentTypeValue ) throws ParseException
  {
    ContentType contentType = new ContentType( contentTypeValue );
    // The superclass constructor already generated a unique boundary; copying it over any boundary
    // in the given type keeps the header matching the delimiter used when writing.
    contentType.setParameter( "boundary", new ContentType( super.getContentType() ).getParameter( "boundary" ) );
    this.contentType = contentType.toString();
  }

}
