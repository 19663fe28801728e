/*
 * Checks that one start of the mail plugin through TestHost registers exactly the expected
 * implementation classes for each extension type, plus a script file and a help provider. The
 * comparison covers both the classes and their order. A second start with "maintenance" listed as
 * a loaded plugin shows that the backup task is added only then.
 */
package com.inet.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.mail.api.EmailAddressUtils;
import com.inet.mail.api.processor.InMailProcessor;
import com.inet.mail.api.processor.OutMailProcessor;
import com.inet.mail.pgp.dao.KeyDataAccessor;
import com.inet.mail.pgp.dao.PersistenceKeyDataAccessor;
import com.inet.mail.pgp.processor.PgpInMailProcessor;
import com.inet.mail.pgp.processor.PgpOutMailProcessor;
import com.inet.mail.smime.SMimeBackupTask;
import com.inet.mail.smime.SmimeMailProcessor;
import com.inet.mail.smime.SmimeOutMailProcessor;
import com.inet.mail.smime.SmimeTakeoutDataProvider;
import com.inet.mail.structure.MailStructureProvider;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.takeout.TakeoutDataProvider;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MailServerPluginTest
{

    @TempDir
    Path folder;

    /**
     * Maps each registered extension to its runtime class in the order spm.get returns them, so
     * comparing with List.of also fails on missing, extra or reordered entries.
     */
    private static List<Class<?>> classes( ServerPluginManager spm, Class<?> type )
    {
        return spm.get( type ).stream().map( Object::getClass ).collect( Collectors.toList() );
    }

    @Test
    public void registersExtensions() throws Exception
    {
        ServerPluginManager spm = TestHost.start( folder, "" );
        assertEquals( List.of( MailStructureProvider.class ), classes( spm, ConfigStructureProvider.class ) );
        assertEquals( List.of( EmailAddressUtils.class ), classes( spm, EmailAddressHelper.class ) );
        // The order matters because TestHost.receive applies the InMailProcessors in this order:
        // S/MIME first, then PGP. The same holds for the OutMailProcessors below.
        assertEquals( List.of( SmimeMailProcessor.class, PgpInMailProcessor.class ), classes( spm, InMailProcessor.class ) );
        assertEquals( List.of( SmimeOutMailProcessor.class, PgpOutMailProcessor.class ), classes( spm, OutMailProcessor.class ) );
        assertEquals( List.of( PersistenceKeyDataAccessor.class ), classes( spm, KeyDataAccessor.class ) );
        assertEquals( List.of( SmimeTakeoutDataProvider.class ), classes( spm, TakeoutDataProvider.class ) );
        CombinedFileDescription script = spm.getSingleInstance( CombinedFileDescription.class );
        assertEquals( "configAppExtras.js", script.name() );
        assertTrue( script.file().getContent().length > 0 );
        assertTrue( TestHost.help.getProviders().containsKey( "configuration" ) );
        // With an empty plugin list, no BackupTask is registered.
        assertEquals( List.of(), classes( spm, BackupTask.class ) );

        // TestHost.start makes a new ServerPluginManager, so nothing from the first start carries
        // over; only the plugin list differs.
        spm = TestHost.start( folder, "maintenance" );
        assertEquals( List.of( SMimeBackupTask.class ), classes( spm, BackupTask.class ) );
    }
}
