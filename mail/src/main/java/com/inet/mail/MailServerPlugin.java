/*
 * Plugs the mail features into the server. registerExtension gives the plugin manager the
 * configuration structure, the address helper, the S/MIME and PGP processors for incoming and
 * outgoing mail, a takeout provider and a script for the remote GUI, and adds a backup task only
 * if the maintenance plugin is loaded. init sets the process-wide Bouncy Castle random source to
 * the shared SecureRandom in CryptoUtils, sets a security property if it is absent, and schedules
 * certificate expiry notices. The static block sets a system property when the class loads, and
 * reset and restart do nothing.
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
import com.inet.mail.pgp.dao.PersistenceKeyDataAccessor;
import com.inet.mail.pgp.processor.PgpInMailProcessor;
import com.inet.mail.pgp.processor.PgpOutMailProcessor;
import com.inet.mail.smime.CertificateStore;
import com.inet.mail.smime.SMimeBackupTask;
import com.inet.mail.smime.SmimeMailProcessor;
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

import java.security.Security;

import org.bouncycastle.crypto.CryptoServicesRegistrar;

/**
 *  Entry class for the mail plugin.
 *
 */
@PluginInfo( id = "mail", //
             version = "26.10.241", //
             group = "system;communication", //
             optionalDependencies= "maintenance;oauth.connection",
             packages = "com.inet.mail.api;jakarta.mail;jakarta.activation;com.inet.mail.pgp.dao;org.eclipse.angus.mail",//
             internal = "jakarta.mail-api.jar;jakarta.activation-api.jar;angus-activation.jar;angus-mail.jar;bc-fips.jar;bcutil-fips.jar;bcjmail-fips.jar;bcpkix-fips.jar;bcpg-fips.jar",//
             icon="com/inet/mail/structure/email_48.png"//
 )
public class MailServerPlugin implements ServerPlugin {

    public static I18nMessages MSG = new I18nMessages("com.inet.mail.pgp.i18n.LanguageResources", MailServerPlugin.class);

    /**
     * Because this is a static block, the property is set as soon as the class loads, before
     * registerExtension or init run, and it applies JVM-wide, not only to this plugin.
     */
    static
    {
        // do not parse MIME header parameters strictly
        System.setProperty("mail.mime.parameters.strict", "false");
    }

    @Override
    public void registerHelp(HelpProviderContainer hpc)
    {
        // The empty braces create an anonymous subclass. Access to this help is limited to holders
        // of Permission.CONFIGURATION.
        hpc.add(new ConfigHelpProvider("configuration", 9943, Permission.CONFIGURATION)
        {
        }, "configuration");
    }

    @Override
    public void registerExtension(final ServerPluginManager spm)
    {
        spm.register(ConfigStructureProvider.class, new MailStructureProvider());
        spm.register(EmailAddressHelper.class, new EmailAddressUtils());
        // register the processor
        spm.register(InMailProcessor.class, new SmimeMailProcessor());
        spm.register(OutMailProcessor.class, new SmimeOutMailProcessor());

        // One accessor instance is registered and also set on both PGP processors, so all three
        // use the same key storage object.
        PersistenceKeyDataAccessor persistenceKeyDataAccessor = new PersistenceKeyDataAccessor();
        spm.register(KeyDataAccessor.class, persistenceKeyDataAccessor);
        // register the PGP processor for processing inbound messages
        PgpInMailProcessor pgpInMailProcessor = new PgpInMailProcessor();
        pgpInMailProcessor.setKeyDataAccessor(persistenceKeyDataAccessor);
        spm.register(InMailProcessor.class, pgpInMailProcessor);
        // register the PGP processor for processing outbound messages
        PgpOutMailProcessor pgpOutMailProcessor = new PgpOutMailProcessor();
        pgpOutMailProcessor.setKeyDataAccessor(persistenceKeyDataAccessor);
        spm.register(OutMailProcessor.class, pgpOutMailProcessor);

        // register the backup task if maintenance plugin is available
        spm.runIfPluginLoaded("maintenance", new Executable()
        {
            @Override
            public void execute()
            {
                spm.register(BackupTask.class, new SMimeBackupTask());
            }
        });
        spm.register(TakeoutDataProvider.class, new SmimeTakeoutDataProvider());
        FileCombiner.CombinedFile cf = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
        cf.add(getClass(), "/com/inet/mail/structure/smimeconfig.js");
        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "configAppExtras.js", cf));
    }

    @Override
    public void init(ServerPluginManager context)
    {
        // The registrar's random source is global to the process, so Bouncy Castle operations that
        // are given no random of their own draw from this shared instance.
        CryptoServicesRegistrar.setSecureRandom(CryptoUtils.secureRandom);
        // The null check keeps a value that was already configured, for example "false", instead
        // of overwriting it.
        if (Security.getProperty("org.bouncycastle.rsa.allow_multi_use") == null)
        {
            Security.setProperty("org.bouncycastle.rsa.allow_multi_use", "true");
        }
        CertificateStore.scheduleExpiryNotification();
    }

    @Override
    public void reset()
    {
        // nothing to do
    }

    @Override
    public void restart()
    {
        // nothing to do
    }

}
