package com.inet.mail.structure;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;

import java.util.Locale;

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
}
