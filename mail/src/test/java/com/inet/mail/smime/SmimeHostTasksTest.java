/*
 * Tests the S/MIME tasks that the host runs. An expiry notification generator exists only while
 * own certificates exist, and its message, urgency and schedule follow the certificate that
 * expires soonest. Certificates and keys are backed up to a zip and restored into a fresh host
 * folder, and a user's stored certificate is returned as takeout data. Each test starts its host
 * through SmimeCerts.start, which clears the static caches, and clears them again afterwards.
 */
package com.inet.mail.smime;

import static com.inet.mail.smime.SmimeOutMailProcessorTest.DAY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.id.GUID;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.notification.Times;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.takeout.TakeoutData;
import com.inet.usersandgroups.api.takeout.TakeoutDataProvider;
import com.inet.usersandgroups.api.takeout.TextTakeoutDataEntry;
import com.inet.usersandgroups.api.user.UserAccount;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SmimeHostTasksTest
{

    @TempDir
    Path folder;

    // leave no cached certificates of this host folder to other tests
    @AfterEach
    public void clearCache()
    {
        CertificateStore.clearCache();
    }

    /**
     * @return the registered expiry notification generator after the scheduled checks, or null
     */
    private static SMimeExpiredNotificationGenerator generator()
    {
        // The expiry checks run on the common pool, so waiting for it to go idle keeps the lookup
        // from racing the registration. If the pool is still busy after 30 seconds, the lookup
        // runs anyway.
        ForkJoinPool.commonPool().awaitQuiescence( 30, TimeUnit.SECONDS );
        return (SMimeExpiredNotificationGenerator)NotificationManager.getInstance().getGenerators().stream()
                                                                     .filter( g -> g.getId().equals( SMimeExpiredNotificationGenerator.ID ) )
                                                                     .findFirst().orElse( null );
    }

    @Test
    public void notifiesExpiry() throws Exception
    {
        SmimeCerts.start( folder, "" );
        // With no own certificate stored, no generator is registered.
        assertNull( generator() );
        new SmimeCerts( "bob@example.org", 100 * DAY ).importOwn();
        // The extra hour keeps the test's running time from pushing the remaining time below 10
        // whole days; bob's certificate of 100 days later does not appear in the message.
        long expired = new SmimeCerts( "alice@example.com", 10 * DAY + 3600000L ).importOwn().getExpired();
        Notification notification = generator().createNotification();
        assertEquals( "S/MIME", notification.getTitle() );
        assertEquals( "The S/MIME certificate of alice@example.com expires in 10 days.", notification.getMessage() );
        assertFalse( notification.isCritical() );
        // The notification window runs from 14 days to 3 days before alice's expiry: with expiry
        // T, it spans from T minus 14 days to T minus 3 days.
        assertEquals( new Times( expired - 14 * DAY, expired - 3 * DAY ), generator().getNextTimes() );

        new SmimeCerts( "carol@example.org", 2 * DAY + 3600000L ).importOwn();
        // Carol's certificate, 2 days from expiry, makes the notification critical, while alice's
        // 10 days did not.
        assertTrue( generator().createNotification().isCritical() );

        NotificationManager.getInstance().unregisterGenerator( SMimeExpiredNotificationGenerator.ID );
        // After unregistering, a new start on the same folder registers the generator again from
        // the stored certificates, now naming carol as the soonest to expire.
        SmimeCerts.start( folder, "" );
        assertTrue( generator().createNotification().getMessage().contains( "carol@example.org expires in 2 days" ) );

        for( ExpiredCertificateKey own : CertificateStore.listCertificates( false ) )
        {
            CertificateStore.deleteCertificate( false, own.getAddress(), own.getExpired() );
        }
        // Once every own certificate is deleted, scheduling again removes the generator.
        CertificateStore.scheduleExpiryNotification();
        assertNull( generator() );
    }

    @Test
    public void backsUpAndRestores() throws Throwable
    {
        // The maintenance plugin provides the BackupTask; hosts a and b use separate folders, so
        // the restore below starts from an empty store.
        ServerPluginManager spm = SmimeCerts.start( folder.resolve( "a" ), "maintenance" );
        new SmimeCerts( "alice@example.com", 30 * DAY ).importOwn();
        CertificateStore.saveCertificate( new SmimeCerts( "bob@example.org", 30 * DAY ).cert, false );
        List<ExpiredCertificateKey> own = CertificateStore.listCertificates( false );
        List<ExpiredCertificateKey> others = CertificateStore.listCertificates( true );
        Path backup = folder.resolve( "backup" );
        BackupContentInformation content = new BackupContentInformation();
        spm.getSingleInstance( BackupTask.class ).execute( backup, new BackupRunningStatus(), content, p -> {} );
        assertTrue( Files.isRegularFile( backup.resolve( "mail.smime.zip" ) ) );
        // The two files are the imported own certificate with its key and bob's saved certificate,
        // reported under the task id "mail.smime".
        assertEquals( List.of( "2 files of S/MIME certificates and keys" ), content.getTaskDetails().get( "mail.smime" ) );

        spm = SmimeCerts.start( folder.resolve( "b" ), "maintenance" );
        assertFalse( CertificateStore.hasPrivateKeys() );
        BackupTask task = spm.getSingleInstance( BackupTask.class );
        // The restore accepts a backup labeled 26.10 and rejects 26.11, which are the bounds this
        // test relies on.
        assertTrue( task.isVersionSupportedForRestore( new Version( "26.10" ) ) );
        assertFalse( task.isVersionSupportedForRestore( new Version( "26.11" ) ) );
        task.restore( backup, new BackupRunningStatus(), p -> {}, new Version( "26.10" ) );
        // The restored keys equal the backed-up ones, which means both address and expiry time
        // survive the round trip.
        assertEquals( own, CertificateStore.listCertificates( false ) );
        assertEquals( others, CertificateStore.listCertificates( true ) );
        assertTrue( CertificateStore.hasPrivateKeys() );
    }

    @Test
    public void takesOut() throws Exception
    {
        ServerPluginManager spm = SmimeCerts.start( folder, "" );
        SmimeCerts bob = new SmimeCerts( "bob@example.org", 30 * DAY );
        CertificateStore.saveCertificate( bob.cert, false );
        TakeoutDataProvider provider = spm.getSingleInstance( TakeoutDataProvider.class );
        // The email field holds a display name and a second address separated by ";", and the
        // certificate is still found for bob's address within it.
        UserAccount user = new UserAccount( GUID.generateNew(), Map.of( UsersAndGroups.FIELD_EMAIL, "Bob <bob@example.org>; other@example.org" ) );
        // The takeout holds the certificate's subject and its expiry, formatted as a date in the
        // default locale.
        assertEquals( List.of( new TakeoutData( "S/MIME", List.of( new TextTakeoutDataEntry( "Certificate", "CN=bob@example.org" ),
                                                                   new TextTakeoutDataEntry( "Expires",
                                                                                             DateFormat.getDateInstance().format( bob.cert.getNotAfter() ) ) ) ) ),
                      provider.getTakeoutData( user ) );
        // A user without any stored certificate gets null rather than an empty list.
        assertNull( provider.getTakeoutData( new UserAccount( GUID.generateNew(), Map.of( UsersAndGroups.FIELD_EMAIL, "dave@example.com" ) ) ) );
    }
}
