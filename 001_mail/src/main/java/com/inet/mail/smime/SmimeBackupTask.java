/*
 * Backs up and restores the S/MIME key store as a single mail.smime.zip in the task folder.
 * execute zips the "smime" persistence folder and reports progress along with a detail line giving
 * the file count. restore extracts the zip back into that folder and then drops the cached keys
 * and signers held by SmimeCertificates, so later lookups read the restored data. A restore is
 * offered only for backups made by the same or an older application version.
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

public class SmimeBackupTask implements BackupTask {

    @Override
    public String getKey() {
        return "mail.smime";
    }

    @Override
    public String getTitle() {
        return SmimeCertificates.MSG.getMsg("category.smime");
    }

    @Override
    public String getDescription() {
        return SmimeCertificates.MSG.getMsg("smime.backup.task.description");
    }

    @Override
    public URL getIconURL() {
        return SmimeBackupTask.class.getResource("smime_32.png");
    }

    @Override
    public void execute(Path taskFolder, BackupRunningStatus status, final BackupContentInformation contentInformation, final ProgressUpdater progressUpdater)
            throws Throwable {
        PersistenceEntry savePath = Persistence.getInstance().resolve("smime");
        // The callback can run many times; each call sends the current file count as the detail
        // text and forwards the percentage.
        new BackupHelper().createZipFromFolderContent(savePath, taskFolder.resolve("mail.smime.zip"), new FileProgress() {

            @Override
            public void progressUpdate(int progress, int currentFiles) {
                String message = SmimeCertificates.MSG.getMsg("smime.backup.task.detail", currentFiles);
                // Double-brace initialization makes an anonymous ArrayList subclass that holds
                // only the one message.
                contentInformation.putTaskDetails(SmimeBackupTask.this.getKey(), new ArrayList<String>() {

                    {
                        add(message);
                    }
                });
                progressUpdater.updateProgress(progress);
            }
        });
        // Marks the task complete even if the last callback reported less than 100.
        progressUpdater.updateProgress(100);
    }

    @Override
    public void restore(Path taskFolder, BackupRunningStatus status, final ProgressUpdater progressUpdater, @Nonnull Version backupVersion)
            throws Throwable {
        BackupHelper backupHelper = new BackupHelper();
        PersistenceEntry restorePath = Persistence.getInstance().resolve("smime");
        backupHelper.extractZipIntoFolder(taskFolder.resolve("mail.smime.zip"), restorePath, false, new FileProgress() {

            @Override
            public void progressUpdate(int progress, int currentFiles) {
                progressUpdater.updateProgress(progress);
            }
        });
        // Without this, private keys and signers cached before the restore would still be served
        // instead of the restored entries.
        SmimeCertificates.clearCaches();
        progressUpdater.updateProgress(100);
    }

    @Override
    public boolean isVersionSupportedForRestore(@Nonnull Version backupVersion) {
        // For example, a running version equal to or newer than the backup version allows the
        // restore, and a newer backup is refused.
        return ApplicationDescription.get().getVersion().isHigherOrEquals(backupVersion);

    }
}
