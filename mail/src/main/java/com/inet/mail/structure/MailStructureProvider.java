package com.inet.mail.structure;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.http.ClientMessageException;
import com.inet.mail.pgp.PgpKeyUtils;
import com.inet.mail.pgp.dao.KeyDataAccessor;
import com.inet.mail.smime.CertificateStore;
import com.inet.mail.smime.ExpiredCertificateKey;
import com.inet.mail.structure.CertificatesItemListConfigProperty.CertificateEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;

import javax.annotation.Nonnull;

/**
 * The configuration pages of the mail plugin.
 */
public class MailStructureProvider implements ConfigStructureProvider
{

    /**
     * The name of the selected mail profile
     */
    public static final ConfigKey      smtpProviderKey = new ConfigKey( "mail.smtpprovider", null, String.class );

    /**
     * The OAuth refresh token of the selected mail profile
     */
    public static final ConfigKey      refreshTokenKey = new ConfigKey( "mail.refreshtoken", null, String.class );

    private static final I18nMessages MSG             = new I18nMessages( "com.inet.mail.structure.i18n.ConfigStructure", MailStructureProvider.class );

    private static final String       CATEGORY_SMIME  = "category.smime";

    private static final String       CATEGORY_PGP    = "category.pgp";

    /** The list of own certificates with private key */
    private static final String       SMIME_PRIVATE   = "smimeprivate";

    /** The list of recipients' certificates */
    private static final String       SMIME_PUBLIC    = "smimepublic";

    /** The list of PGP secret keys */
    private static final String       PGP_PRIVATE     = "pgpprivate";

    /** The list of PGP public keys */
    private static final String       PGP_PUBLIC      = "pgppublic";

    /**
     * Localize a text.
     *
     * @param locale the locale
     * @param key the key of the text
     * @param args the arguments of the text
     * @return the text
     */
    public String translate( @Nonnull Locale locale, @Nonnull String key, Object... args )
    {
        return MSG.getMsg( locale, key, args );
    }

    /**
     * Localize a text in the locale of the page's user.
     *
     * @param settings the settings of the page
     * @param key the key of the text
     * @param args the arguments of the text
     * @return the text
     */
    public String translate( @Nonnull ConfigStructureSettings settings, @Nonnull String key, Object... args )
    {
        return translate( settings.getLocale(), key, args );
    }

    @Override
    public void addCategories( @Nonnull List<ConfigCategory> categories, @Nonnull ConfigStructureSettings settings )
    {
        categories.add( new ConfigCategory( 610, CATEGORY_SMIME, translate( settings, CATEGORY_SMIME ), "com/inet/mail/smime/smime_32.png" ) );
        categories.add( new ConfigCategory( 620, CATEGORY_PGP, translate( settings, CATEGORY_PGP ), "com/inet/mail/structure/email_48.png" ) );
    }

    @Override
    public void addProperties( @Nonnull String categoryKey, @Nonnull Map<ConfigPropertyGroup, List<ConfigProperty>> groups,
                               @Nonnull ConfigStructureSettings settings )
    {
        if( CATEGORY_SMIME.equals( categoryKey ) )
        {
            List<ConfigProperty> switches = new ArrayList<>();
            for( ConfigKey key : new ConfigKey[] { CertificateStore.signedConfigKey, CertificateStore.encryptionConfigKey } )
            {
                switches.add( new ConfigProperty( switches.size(), key.getKey(), "CheckBox", translate( settings, key.getKey() ),
                                                  ConfigurationManager.getInstance().getCurrent().get( key ), null, null ) );
            }
            groups.put( new ConfigPropertyGroup( 0, "smime", translate( settings, "smime" ) ), switches );
            addList( groups, 1, SMIME_PRIVATE, "*.p12,*.pfx", true, false, settings );
            addList( groups, 2, SMIME_PUBLIC, "*.cer,*.crt,*.der,*.pem", false, false, settings );
        }
        else if( CATEGORY_PGP.equals( categoryKey ) )
        {
            addList( groups, 0, PGP_PRIVATE, "*.asc", true, true, settings );
            addList( groups, 1, PGP_PUBLIC, "*.asc", false, true, settings );
        }
    }

    /**
     * Add a list of certificates or keys in its own group.
     *
     * @param groups the groups of the page
     * @param priority the position of the group
     * @param list the key of the list and its group
     * @param fileExtension the accepted files
     * @param askForPassword true if the upload asks for a password
     * @param pgp true for PGP keys
     * @param settings the settings of the page
     */
    private void addList( @Nonnull Map<ConfigPropertyGroup, List<ConfigProperty>> groups, int priority, @Nonnull String list,
                          @Nonnull String fileExtension, boolean askForPassword, boolean pgp, @Nonnull ConfigStructureSettings settings )
    {
        List<CertificateEntry> rows = new ArrayList<>();
        for( ExpiredCertificateKey key : listEntries( list ) )
        {
            if( !pgp )
            {
                X509Certificate cert = CertificateStore.readCertificate( SMIME_PUBLIC.equals( list ), key );
                if( cert != null )
                {
                    key.collectDetails( cert, detail -> translate( settings, detail ) );
                }
            }
            CertificateEntry row = new CertificateEntry();
            row.set( key, this );
            rows.add( row );
        }
        List<ConfigProperty> properties = new ArrayList<>();
        properties.add( new CertificatesItemListConfigProperty( this, list, fileExtension, askForPassword, rows, settings, pgp ) );
        groups.put( new ConfigPropertyGroup( priority, list, translate( settings, list ) ), properties );
    }

    /**
     * The stored certificates or keys of a list.
     *
     * @param list the key of the list
     * @return the entries
     */
    private static @Nonnull List<ExpiredCertificateKey> listEntries( @Nonnull String list )
    {
        switch( list )
        {
            case SMIME_PRIVATE:
                return CertificateStore.listCertificates( false );
            case SMIME_PUBLIC:
                return CertificateStore.listCertificates( true );
            case PGP_PRIVATE:
                return keys().getPrivateKeyInfos();
            default:
                return keys().getPublicKeyInfos();
        }
    }

    /**
     * @return the registered access to the PGP keys
     */
    private static @Nonnull KeyDataAccessor keys()
    {
        return ServerPluginManager.getInstance().getSingleInstance( KeyDataAccessor.class );
    }

    @Override
    public void save( @Nonnull String categoryKey, @Nonnull Map<String, String> changed, @Nonnull ConfigStructureSettings settings )
    {
        boolean smime = CATEGORY_SMIME.equals( categoryKey );
        boolean pgp = CATEGORY_PGP.equals( categoryKey );
        for( Map.Entry<String, String> entry : changed.entrySet() )
        {
            String key = entry.getKey();
            if( smime && key.equals( CertificateStore.signedConfigKey.getKey() ) )
            {
                ConfigurationManager.getInstance().getCurrent().put( CertificateStore.signedConfigKey, entry.getValue() );
            }
            else if( smime && key.equals( CertificateStore.encryptionConfigKey.getKey() ) )
            {
                ConfigurationManager.getInstance().getCurrent().put( CertificateStore.encryptionConfigKey, entry.getValue() );
            }
            else if( ( smime && ( key.equals( SMIME_PRIVATE ) || key.equals( SMIME_PUBLIC ) ) )
                || ( pgp && ( key.equals( PGP_PRIVATE ) || key.equals( PGP_PUBLIC ) ) ) )
            {
                saveList( key, entry.getValue(), settings );
            }
        }
    }

    /**
     * Save the rows of a list: a stored entry whose row is gone is deleted, a row with an upload is
     * imported.
     *
     * @param list the key of the list
     * @param json the rows as JSON
     * @param settings the settings of the page
     */
    private void saveList( @Nonnull String list, String json, @Nonnull ConfigStructureSettings settings )
    {
        List<CertificateEntry> rows = new Gson().fromJson( json, new TypeToken<List<CertificateEntry>>()
        {
        }.getType() );
        if( rows == null )
        {
            rows = new ArrayList<>();
        }
        Set<String> kept = new HashSet<>();
        for( CertificateEntry row : rows )
        {
            if( row.certupload == null )
            {
                kept.add( row.address + '\n' + row.expired );
            }
        }
        for( ExpiredCertificateKey key : listEntries( list ) )
        {
            if( !kept.contains( key.getAddress() + '\n' + key.getExpired() ) )
            {
                switch( list )
                {
                    case SMIME_PRIVATE:
                    case SMIME_PUBLIC:
                        CertificateStore.deleteCertificate( SMIME_PUBLIC.equals( list ), key.getAddress(), key.getExpired() );
                        break;
                    case PGP_PRIVATE:
                        keys().removePrivateKey( key.getAddress() );
                        break;
                    default:
                        keys().removePublicKey( key.getAddress() );
                }
            }
        }
        for( CertificateEntry row : rows )
        {
            if( row.certupload != null )
            {
                importFile( list, Base64.getDecoder().decode( row.certupload ), row.certpassword == null ? "" : row.certpassword, settings );
            }
        }
    }

    /**
     * Import an uploaded file into a list.
     *
     * @param list the key of the list
     * @param data the file
     * @param password the password of a PKCS#12 file or the passphrase of a secret key
     * @param settings the settings of the page
     * @throws ClientMessageException if the file can't be imported, with the text for the user
     */
    private void importFile( @Nonnull String list, byte @Nonnull [] data, @Nonnull String password, @Nonnull ConfigStructureSettings settings )
    {
        try
        {
            switch( list )
            {
                case SMIME_PRIVATE:
                    CertificateStore.importPkcs12( data, password );
                    break;
                case SMIME_PUBLIC:
                    X509Certificate cert = CertificateStore.parseCertificate( data );
                    if( CertificateStore.saveCertificate( cert, false ) == null )
                    {
                        throw new ClientMessageException( translate( settings, "certificate.notsaved", cert.getSubjectX500Principal() ) );
                    }
                    break;
                case PGP_PRIVATE:
                    keys().putPrivateKey( new String( data, UTF_8 ), password );
                    break;
                default:
                    String armoredKey = new String( data, UTF_8 );
                    boolean found = false;
                    for( ExpiredCertificateKey key : PgpKeyUtils.getKeyInfos( armoredKey ) )
                    {
                        String address = EmailAddressHelper.get().getFirstEmailAddress( key.getAddress() );
                        if( address != null )
                        {
                            keys().putPublicKey( address, armoredKey );
                            found = true;
                        }
                    }
                    if( !found )
                    {
                        throw new ClientMessageException( translate( settings, "pgp.noemail" ) );
                    }
            }
        }
        catch( ClientMessageException e )
        {
            throw e;
        }
        catch( Exception e )
        {
            throw new ClientMessageException( translate( settings, "certificate.importfailed", e.getMessage() ) );
        }
    }
}
