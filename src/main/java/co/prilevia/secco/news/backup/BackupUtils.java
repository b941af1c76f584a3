/*
 * Shared names and helpers for backup and restore: the result callback, the JSON key for the
 * backup time, and file names made of a fixed base, a hyphen, the current local time in the
 * pattern yyyy-MM-dd_HHmmss and an extension.
 */
package co.prilevia.secco.news.backup;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BackupUtils {

    private static final String CLASS_NAME = "BackupUtils ";
    /**
     * Written by BackupTask; RestoreTask does not read it back.
     */
    static final String JSON_BACKUP_DATE = "backup_date";
    /**
     * RestoreTask accepts a file only if its name contains both this base and BKP_EXTENSION, which
     * every name from getBackupOutputFilenameBKP does.
     */
    static final String BKP_FILENAME = "wiadomoscizpabianic";
    static final String BKP_EXTENSION = ".bkp";
    static final String IMG_FILENAME = "wiadomoscizpabianic";
    static final String IMG_EXTENSION = ".png";

    /**
     * Called once per backup or restore with the outcome and a user-facing message.
     */
    public interface BackupRestoreCallback {
        void onResult(boolean isSuccess, String message);
    }

    public static String getBackupOutputFilenameBKP() {
        return getBackupOutputFilename(BKP_FILENAME, BKP_EXTENSION);
    }

    public static String getBackupOutputFilenameIMG() {
        return getBackupOutputFilename(IMG_FILENAME, IMG_EXTENSION);
    }

    static String getDateTimeFormatted() {
        // A new formatter per call, so no SimpleDateFormat instance is shared between threads; the
        // time is the device's local time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.getDefault());
        return dateFormat.format(new Date());
    }

    private static String getBackupOutputFilename(String baseFilename, String fileExtension) {
        String outFilename = baseFilename + "-" + getDateTimeFormatted() + fileExtension;
        Log.d("wiadomoscizpabianic", CLASS_NAME + "getBackupOutputFilename outFilename " + outFilename);
        return outFilename;
    }

}
