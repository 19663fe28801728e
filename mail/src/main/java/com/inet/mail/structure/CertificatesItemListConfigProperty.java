/*
 * Configuration property that lists stored certificates or PGP keys, with each row a
 * CertificateEntry filled from an ExpiredCertificateKey. The constructor hands super one row
 * action, built by getRowAction, which opens a dialog with a file upload field and, when asked
 * for, a password field. The pgp flag only changes the labels and the category, not the property
 * ids, so both kinds of upload deliver their values under the same ids. Deleting a row reloads the
 * list.
 */
package com.inet.mail.structure;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.FileUploadConfigProperty;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.http.servlet.ClientLocale;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The {@link ItemListConfigProperty} to configure certificates.
 */
@JsonData
public class CertificatesItemListConfigProperty extends ItemListConfigProperty
{

    /**
     * A list entry in item list for showing a certificate.
     *
     */
    @JsonData
    static class CertificateEntry
    {

        /**
         * Also copied into label, so rows are shown by address.
         */
        String address;

        /**
         * Expiry time in milliseconds, as passed to Date; 0 means the certificate has no
         * expiration.
         */
        long expired;

        String expiredFormatted;

        String keyID;

        String label;

        /**
         * Named like the upload property id created in getRowAction.
         */
        String certupload;

        /**
         * Named like the password property id created in getRowAction.
         */
        String certpassword;

        List<LocalizedKey> certDetails;


        /**
         * @param key to set
         * @param core core to localize the text
         */
        void set( com.inet.mail.smime.@Nonnull ExpiredCertificateKey key, MailStructureProvider core )
        {
            this.address = key.getAddress();
            this.expired = key.getExpired();
            // 0 selects the no-expiration text; any other value is passed as a Date argument to
            // the expired message.
            if( this.expired == 0 )
                this.expiredFormatted = core.translate( ClientLocale.getThreadLocale(), "certificate.noexpiration" );
            else
                this.expiredFormatted = core.translate( ClientLocale.getThreadLocale(), "certificate.expired", new Date( this.expired ) );
            this.label = this.address;
            String keyId = key.getKeyId();
            // A key id such as "ab12" is shown as "0xAB12"; a missing id stays null.
            this.keyID = keyId == null ? null : "0x" + keyId.toUpperCase();

            this.certDetails = key.getLocalizedDetails();
        }

    }

    /**
     * Create a new item list to configure certificates or keys.
     *
     * @param core to localize text
     * @param id of the property
     * @param fileExtension file pattern of the accepted files
     * @param askForPassword false if no password should be asked for the private key
     * @param initialItems initial list of entries
     * @param settings settings set by user
     * @param pgp true if it is PGP
     */
    public CertificatesItemListConfigProperty( @Nonnull MailStructureProvider core, //
                                      @Nonnull String id, //
                                      @Nonnull String fileExtension, //
                                      boolean askForPassword, //
                                      List<CertificateEntry> initialItems, //
                                      @Nonnull ConfigStructureSettings settings, //
                                      boolean pgp )
    {
        super( 100, id, "ItemListCertificates", initialItems, core.translate( settings, "certificate.add" ), //
               getRowAction( core, id, fileExtension, askForPassword, settings, pgp ) );
        // The list is reloaded after a row is deleted instead of only removing it on the client.
        setReloadAfterRowDeletion( true );
    }

    private static @Nonnull ConfigRowAction[] getRowAction( @Nonnull MailStructureProvider core, //
                                                            @Nonnull String id, //
                                                            @Nonnull String fileExtension, //
                                                            boolean ask, //
                                                            @Nonnull ConfigStructureSettings settings, //
                                                            boolean pgp )
    {
        ConfigAction addMailAction;
        // PGP with a password prompt uses "pgp.add.private", PGP without one uses "pgp.add", and
        // certificates always use "certificate.add", whatever ask is.
        String base = pgp ? (ask ? "pgp.add.private" : "pgp.add" ) : "certificate.add";
        // Action and category share the key "certificate.add" plus id, e.g. id "smime" gives
        // "certificate.addsmime", while the category itself is placed under "communication." plus
        // id.
        addMailAction = new ConfigAction( "certificate.add" + id, core.translate( settings, base ) );
        ConfigCategory category = new ConfigCategory( 0, "certificate.add" + id, core.translate( settings, base ), "communication." + id );
        List<ConfigPropertyGroup> groups = new ArrayList<>();
        // The group key must match the map key below so the properties are attached to this single
        // group.
        groups.add( new ConfigPropertyGroup( 0, "certificate.add.group" ) );

        Map<String, List<ConfigProperty>> properties = new HashMap<>();
        List<ConfigProperty> group = new ArrayList<>();
        properties.put( "certificate.add.group", group );

        // Only the label keys differ between PGP and S/MIME; the property id stays "certupload"
        // for both.
        String keyupload = pgp ? "keyupload" : "certupload";
        group.add( new FileUploadConfigProperty( 0, "certupload", null, //
                                                core.translate( settings, keyupload ), //
                                                core.translate( settings, keyupload + ".placeholder", fileExtension ), //
                                                core.translate( settings, keyupload + ".tooltip" ), //
                                                fileExtension.replace( "*.", "." ) ) );
        // The password field is added only when ask is true; it has order 1, after the upload
        // field.
        if( ask )
        {
            String key = pgp ? "keypassword" : "certpassword";
            group.add( new ConfigProperty( 1, "certpassword", "Password", //
                                           core.translate( settings, key ), //
                                           "", //
                                           core.translate( settings, key + ".tooltip" ), //
                                           core.translate( settings, key + ".placeholder" ) ) );
        }

        List validations = new ArrayList<>();
        ConfigCondition condition = new ConditionGenerator().alwaysFalse();
        ConfigRowAction addPrivate = new ConfigRowAction( addMailAction, condition, category, groups, properties, validations );
        return new ConfigRowAction[]{ addPrivate };
    }

}
