/*
 * Plugs the S/MIME folder into the maintenance backup framework: execute zips the persistence
 * "smime" folder into mail.smime.zip under the task path and reports file counts as task details,
 * and restore unpacks that archive back into the folder. After extraction the certificate store
 * cache is cleared so later reads can pick up the restored files. Restore is accepted only for
 * backups whose version is not newer than the running application.
 */
package com.inet.mail.smime;

import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupHelper;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.backup.FileProgress;
import com.inet.maintenance.api.backup.ProgressUpdater;
import com.inet.persistence.Persistence;
import com.inet.plugin.ApplicationDescription;
import com.inet.shared.utils.Version;

import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Backups the SMime data contained in the smime folder into mail.smime.zip.
 */
public class SMimeBackupTask implements BackupTask
{

  /**
   * {@inheritDoc}
   */
  @Override
  public String getKey()
  {
    // The key names this task in the content information, and execute also files its detail
    // messages under it.
    return "mail.smime";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getTitle()
  {
    return CertificateStore.messages.getMsg( "category.smime" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDescription()
  {
    return CertificateStore.messages.getMsg( "smime.backup.task.description" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public URL getIconURL()
  {
    return SMimeBackupTask.class.getResource( "smime_32.png" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void execute( Path taskPath, BackupRunningStatus runningStatus, BackupContentInformation contentInformation,
                       ProgressUpdater progressUpdater ) throws Throwable
  {
    //create mail.smime.zip from smime dir content
    BackupHelper backupHelper = new BackupHelper();
    // The FileProgress callback fires during zipping with a percentage and the running file count;
    // each call stores one localized message carrying that count under this task's key and
    // forwards the percentage.
    backupHelper.createZipFromFolderContent( Persistence.getInstance().resolve( "smime" ),
                                             taskPath.resolve( "mail.smime.zip" ), new FileProgress()
                                             {

                                               @Override
                                               public void progressUpdate( int progress, int fileCnt )
                                               {
                                                 String detailMessage =
                                                     CertificateStore.messages.getMsg( "smime.backup.task.detail",
                                                                                       fileCnt );
                                                 // The anonymous ArrayList subclass is filled by an
                                                 // instance initializer, so the list holds exactly
                                                 // the one detail message.
                                                 contentInformation.putTaskDetails( SMimeBackupTask.this.getKey(), new ArrayList<String>()
                                                 {

                                                   {
                                                     add( detailMessage );
                                                   }
                                                 } );
                                                 progressUpdater.updateProgress( progress );
                                               }
                                             } );
    // Sets progress to 100 once zipping returns, whatever percentage the callback reported last.
    progressUpdater.updateProgress( 100 );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void restore( Path taskPath, BackupRunningStatus runningStatus, ProgressUpdater progressUpdater,
                        @Nonnull Version version ) throws Throwable
  {
    //extract mail.smime.zip into the smime dir
    BackupHelper backupHelper = new BackupHelper();
    Persistence persistence = Persistence.getInstance();
    // Extraction only forwards percentages; no task details are recorded during restore.
    backupHelper.extractZipIntoFolder( taskPath.resolve( "mail.smime.zip" ), persistence.resolve( "smime" ), false,
                                       new FileProgress()
                                       {

                                         @Override
                                         public void progressUpdate( int progress, int fileCnt )
                                         {
                                           progressUpdater.updateProgress( progress );
                                         }
                                       } );
    // Must follow extraction, otherwise data cached before the restore could still be served
    // instead of the restored files.
    CertificateStore.clearCache();
    progressUpdater.updateProgress( 100 );
  }

  @Override
  public boolean isVersionSupportedForRestore( @Nonnull Version version )
  {
    // Example: a running version 5 accepts a backup made by version 4 or 5 but rejects one made by
    // version 6.
    return ApplicationDescription.get().getVersion().isHigherOrEquals( version );
  }

}
