/*
 * Plugs mail support into the server: the plugin registers its configuration structure, an e-mail
 * address helper, S/MIME and PGP processors for incoming and outgoing mail, a PGP key accessor, a
 * takeout provider and a script for the configuration app. The annotation marks "maintenance" as
 * an optional dependency, so the S/MIME backup task is registered only when that plugin is loaded.
 * At init, the S/MIME certificate expiry notification is updated. The reset and restart callbacks
 * do nothing.
 */
package com.inet.mail;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.mail.api.EmailAddressUtils;
import com.inet.mail.api.processor.InMailProcessor;
import com.inet.mail.api.processor.OutMailProcessor;
import com.inet.mail.pgp.dao.KeyDataAccessor;
import com.inet.mail.pgp.dao.PgpKeyDataAccessor;
import com.inet.mail.pgp.processor.PgpInMailProcessor;
import com.inet.mail.pgp.processor.PgpOutMailProcessor;
import com.inet.mail.smime.SmimeBackupTask;
import com.inet.mail.smime.SmimeCertificates;
import com.inet.mail.smime.SmimeInMailProcessor;
import com.inet.mail.smime.SmimeOutMailProcessor;
import com.inet.mail.smime.SmimeTakeoutDataProvider;
import com.inet.mail.structure.MailStructureProvider;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.permissions.Permission;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.usersandgroups.api.takeout.TakeoutDataProvider;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;

@PluginInfo(
    id = "mail",
    version = "24.4.338",
    group = "system;communication",
    optionalDependencies = "maintenance;oauth.connection",
    packages = "com.inet.mail.api;javax.mail;javax.activation;com.inet.mail.pgp.dao",
    internal = "jakarta.mail.jar;jakarta.activation.jar;bcmail-jdk18on.jar;bcpkix-jdk18on.jar;bcprov-jdk18on.jar;bcutil-jdk18on.jar;bcpg-jdk18on.jar",
    icon = "com/inet/mail/structure/email_48.png"
)
/**
 * Server plugin for mail support.
 */
public class MailServerPlugin implements ServerPlugin {

    /**
     * The messages.
     */
    public static I18nMessages MSG = new I18nMessages("com.inet.mail.pgp.i18n.LanguageResources", MailServerPlugin.class);//NOSONAR

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {

    }

    /* (non-Javadoc)
     * @see com.inet.plugin.ServerPlugin#registerHelp(com.inet.plugin.HelpProviderContainer)
     */
    @Override
    public void registerHelp( HelpProviderContainer hpc ) {
        // The help provider is created as an anonymous subclass and added under the key
        // "configuration", guarded by the CONFIGURATION permission.
        hpc.add( new ConfigHelpProvider( "configuration", 9943, Permission.CONFIGURATION ) {}, "configuration" );
    }

    /* (non-Javadoc)
     * @see com.inet.plugin.ServerPlugin#registerExtension()
     */
    @Override
    public void registerExtension( ServerPluginManager spm ) {
        spm.register( ConfigStructureProvider.class, new MailStructureProvider() );
        spm.register( EmailAddressHelper.class, new EmailAddressUtils() );
        // InMailProcessor and OutMailProcessor each get two implementations, S/MIME here and PGP
        // below, so callers receive a list of processors per interface.
        spm.register( InMailProcessor.class, new SmimeInMailProcessor() );
        spm.register( OutMailProcessor.class, new SmimeOutMailProcessor() );

        // One PgpKeyDataAccessor instance is shared: it is registered as the KeyDataAccessor
        // extension and also set into both PGP processors, so all three use the same accessor
        // object.
        final PgpKeyDataAccessor pgpKeyAccessor = new PgpKeyDataAccessor();
        spm.register( KeyDataAccessor.class, pgpKeyAccessor );
        final PgpInMailProcessor pgpInMailProcessor = new PgpInMailProcessor();
        // The accessor is set before the processor is registered, so the processor never becomes
        // available without it.
        pgpInMailProcessor.setKeyDataAccessor( pgpKeyAccessor );
        spm.register( InMailProcessor.class, pgpInMailProcessor );
        final PgpOutMailProcessor pgpOutMailProcessor = new PgpOutMailProcessor();
        pgpOutMailProcessor.setKeyDataAccessor( pgpKeyAccessor );
        spm.register( OutMailProcessor.class, pgpOutMailProcessor );

        // BackupTask comes from the optional maintenance plugin, so its registration is deferred
        // to a callback that runs only if that plugin is loaded.
        spm.runIfPluginLoaded( "maintenance", new Executable()
        {
            @Override
            public void execute() {
                spm.register( BackupTask.class, new SmimeBackupTask() );
            }
        } );

        spm.register( TakeoutDataProvider.class, new SmimeTakeoutDataProvider() );

        // smimeconfig.js is wrapped in a JavaScript combined file and registered for "remotegui"
        // under the name "configAppExtras.js", so the script is served as part of that combined
        // file.
        FileCombiner.CombinedFile desc = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
        desc.add( getClass(), "/com/inet/mail/structure/smimeconfig.js" );
        spm.register(
                CombinedFileDescription.class,
                new CombinedFileDescription(
                        "remotegui",
                        "configAppExtras.js",
                        desc ) );
    }

    /* (non-Javadoc)
     * @see com.inet.plugin.ServerPlugin#init()
     */
    @Override
    public void init( ServerPluginManager spm ) {
        // Plugin initialisation only triggers the S/MIME certificate expiry notification update.
        SmimeCertificates.updateExpiryNotification();

    }

}
