/*
 * Backs up and restores the persistence folder "smime" as a single zip, named after the task key,
 * inside the temporary folder. execute zips the folder and reports percent progress and a file
 * count detail line. restore extracts that same zip back into the folder and then clears
 * SMimeCertificateStore's caches. Restoring is allowed only when the running application's version
 * is higher than or equal to the backup's version.
 */
package com.inet.mail.smime;

import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupHelper;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.backup.FileProgress;
import com.inet.maintenance.api.backup.ProgressUpdater;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ApplicationDescription;
import com.inet.shared.utils.Version;

import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Backup task to backup SMime certificates
 */
public class SMimeBackupTask implements BackupTask {

    @Override
    public String getKey()
    {
        // The key also names the zip file. execute and restore must build the same file name, so
        // changing it stops existing backup zips from being found.
        return "mail.smime";
    }

    @Override
    public String getTitle()
    {
        return SMimeCertificateStore.MSG.getMsg( "category.smime" );
    }

    @Override
    public String getDescription()
    {
        return SMimeCertificateStore.MSG.getMsg( "smime.backup.task.description" );
    }

    @Override
    public URL getIconURL()
    {
        return SMimeBackupTask.class.getResource( "smime_32.png" );
    }

    @Override
    public void execute( Path temporaryFolder, BackupRunningStatus backupRunningStatus,
                         BackupContentInformation contentInformation, ProgressUpdater progressUpdater ) throws Throwable {
        Path zipFileLocation = temporaryFolder.resolve(getKey() + ".zip");

        BackupHelper backupHelper = new BackupHelper();
        PersistenceEntry smimeFolder = Persistence.getInstance().resolve( "smime" );

        backupHelper.createZipFromFolderContent( smimeFolder, zipFileLocation, new FileProgress(){
            @Override
            public void progressUpdate(int progress, int files) {
                String detailText = SMimeCertificateStore.MSG.getMsg( "smime.backup.task.detail", files );
                // Each callback replaces the task details with a list holding a single line for
                // the current file count.
                contentInformation.putTaskDetails( getKey(), new ArrayList<String>(){{
                    add(detailText); }} );
                progressUpdater.updateProgress(progress);
            }
        } );
        // Ensures progress ends at 100 once zipping returns, whatever the last callback reported.
        progressUpdater.updateProgress( 100 );
    }

    @Override
    public void restore( Path temporaryFolder, BackupRunningStatus backupRunningStatus,
                         ProgressUpdater progressUpdater, @Nonnull Version version ) throws Throwable {
        Path zipFileLocation = temporaryFolder.resolve(getKey() + ".zip");

        BackupHelper backupHelper = new BackupHelper();
        Persistence persistence = Persistence.getInstance();
        PersistenceEntry smimeFolder = persistence.resolve( "smime" );
        backupHelper.extractZipIntoFolder( zipFileLocation, smimeFolder, false, new FileProgress() {
            @Override
            public void progressUpdate(int progress, int files) {
                progressUpdater.updateProgress(progress);
            }
        });
        // The caches still hold keys and signers loaded before the restore. Without this reset,
        // the old keys would keep being used instead of the restored files.
        SMimeCertificateStore.reset();
        progressUpdater.updateProgress( 100 );
    }

    @Override
    public boolean isVersionSupportedForRestore(@Nonnull Version version)
    {
        // A backup written by a newer release than the running one is rejected.
        return ApplicationDescription.get().getVersion().isHigherOrEquals( version );
    }
}
