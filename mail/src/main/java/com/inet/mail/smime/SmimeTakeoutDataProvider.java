/*
 * Builds the S/MIME section of a user's data takeout from the certificate stored for the user's
 * first email address, as two text entries: the certificate subject and its expiry date. Null is
 * returned when the user has no address or no certificate is found for it.
 */
package com.inet.mail.smime;

import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.takeout.TakeoutData;
import com.inet.usersandgroups.api.takeout.TakeoutDataProvider;
import com.inet.usersandgroups.api.takeout.TextTakeoutDataEntry;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;
import com.inet.usersandgroups.api.user.UserAccount;

import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provider to add S/MIME certificate information to the user takeout.
 */
public class SmimeTakeoutDataProvider implements TakeoutDataProvider {

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable List<TakeoutData> getTakeoutData(@Nonnull UserAccount user) {
    String userProperty = (String) user.getValue(UsersAndGroups.FIELD_EMAIL);
    // Only the first address in the email field is looked up; any further addresses are ignored.
    String address = EmailAddressHelper.get().getFirstEmailAddress(userProperty);
    if (address == null) {
      return null;
    }
    X509Certificate cert = CertificateStore.findCertificate(address);
    if (cert == null) {
      return null;
    }
    TextTakeoutDataEntry certificate =
      new TextTakeoutDataEntry(CertificateStore.messages.getMsg("certificate"), cert.getSubjectDN().getName());
    TextTakeoutDataEntry expired =
      new TextTakeoutDataEntry(CertificateStore.messages.getMsg("expires"), DateFormat.getDateInstance().format(cert.getNotAfter()));
    // One S/MIME category holding both entries, certificate first and expiry second.
    return Collections.singletonList(new TakeoutData(CertificateStore.messages.getMsg("category.smime"), List.of(certificate, expired)));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getPriority() {
    return 137;
  }

}
