/*
 * Keeps copies of the measurement database in two places. One is a single manual backup file under
 * the data directory, which backupDatabase writes and restoreDatabase reads back. The other is a
 * set of dated daily and weekly exports in a backups folder beside the live database, made by
 * runScheduledBackups. Before the manual backup is overwritten, or the live database is replaced,
 * the file about to be lost is first copied to a name carrying the current millisecond timestamp.
 * Scheduling state lives in default shared preferences as two last-run timestamps, and old dated
 * exports are pruned by file age.
 */
package app.measure;

import android.content.Context;
import android.content.SharedPreferences;

import app.cull.DatabaseHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class BackupManager {


    /**
     * Copies the existing manual backup to its own path plus "_exp" and the current milliseconds,
     * so the next backupDatabase call does not lose the previous copy.
     */
    private static void exportBackupCopy(Context context) {
        File destDbFile = BackupManager.getBackupFile(context);
        FileUtils.copyFile(
                destDbFile, new File(destDbFile.toString() + "_exp" + System.currentTimeMillis())
        );
    }

    /**
     * Snapshots the live database beside the manual backup path with an "_imp" timestamp suffix
     * before a restore overwrites it; the parent directory is created first because it may not
     * exist yet.
     */
    private static void copyDatabaseForImport(Context context) {
        File currentFile = MeasurementStorage.getDatabaseFile(context);
        File backupFileCopy = new File(getBackupFile(context).toString() + "_imp" + System.currentTimeMillis());
        backupFileCopy.getParentFile().mkdirs();
        FileUtils.copyFile(currentFile, backupFileCopy);
    }

    private static void saveDailyBackup(Context context) {
        MeasurementStorage.exportDatabase(context, getDailyBackupFile(context));
    }

    private static void saveWeeklyBackup(Context context) {
        MeasurementStorage.exportDatabase(context, getWeeklyBackupFile(context));
    }

    /**
     * Deletes files in the backups folder whose names contain onlyContaining and whose
     * last-modified time is more than moreThanDays days ago; for example moreThanDays 3 gives a
     * limit of 259,200,000 ms. A null listing deletes nothing.
     */
    private static void deleteOldBackups(Context context, String onlyContaining, int moreThanDays) {
        File[] existingBackups = new File(getBackupDirectory(context)).listFiles();
        if (existingBackups == null) return;
        for (File existingBackup: existingBackups) {
            if (existingBackup.getName().contains(onlyContaining)) {
                long backupAgeMillis = new Date().getTime() - existingBackup.lastModified();
                // The trailing 1000L makes the last multiplication long, so the millisecond limit
                // is computed in long.
                if (backupAgeMillis > moreThanDays * 24*60*60 * 1000L) {
                    existingBackup.delete();
                }
            }
        }
    }

    private static void deleteOldDailyBackups(Context context, int moreThanDays) {
        deleteOldBackups(context, "PicDbBackupDaily", moreThanDays);
    }

    private static void deleteOldWeeklyBackups(Context context, int moreThanDays) {
        deleteOldBackups(context, "PicDbBackupWeekly", moreThanDays);
    }

    @SuppressWarnings({"ResultOfMethodCallIgnored", "unused"})
    public static void backupDatabase(Context context) {
        exportBackupCopy(context);
        File currentFile = MeasurementStorage.getDatabaseFile(context);
        File backupFile = getBackupFile(context);
        backupFile.getParentFile().mkdirs();
        FileUtils.copyFile(currentFile, backupFile);
    }

    /**
     * Builds backupDir + firstPart + day, month and two-digit year, so every call on the same
     * calendar day yields the same path and a second export that day overwrites the first.
     */
    private static File createDatedBackupFile(Context context, String firstPart) {
        String backupDir = getBackupDirectory(context);
        Date now = new Date();
        // dateFormat: ddMMyy
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy");
        String backupFileName = firstPart + sdf.format(now);
        return new File(backupDir + backupFileName);
    }

    private static File getDailyBackupFile(Context context) {
        return createDatedBackupFile(context, "PicDbBackupDaily");
    }

    private static File getWeeklyBackupFile(Context context) {
        return createDatedBackupFile(context, "PicDbBackupWeekly");
    }

    /**
     * The backups folder sits beside the live database file; the path ends in a slash because
     * callers append file names directly.
     */
    private static String getBackupDirectory(Context context) {
        File currentFile = MeasurementStorage.getDatabaseFile(context);
        String backupDir = currentFile.getParent() + "/backups/";
        if (!FileUtils.fileExists(backupDir)) new File(backupDir).mkdir();
        return backupDir;
    }

    /**
     * Fixed manual backup path under the data directory; its name holds neither pruning prefix, so
     * deleteOldBackups never matches it.
     */
    public static File getBackupFile(Context context) {
        return new File(StoragePaths.getDataDir(context) + "/dbBackup/CounterDB");
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void runScheduledBackups(Context context) {
        new File(getBackupDirectory(context)).mkdirs();
        long lastDailyBackupTime = SharedPrefsProvider.getDefaultPrefs(context).getLong("last_backup_time", 0);
        long lastWeeklyBackupTime = SharedPrefsProvider.getDefaultPrefs(context).getLong("last_weekly_backup_time", 0);
        // Both timestamps are truncated to the start of their day, so the interval counts from
        // midnight: a daily export at 23:00 followed by a run at 08:00 next day gives 32 hours, 1
        // whole day, and a new export runs. A missing key reads as 0, giving a huge day count that
        // forces the first exports.
        long lastDailyBackupDay = DateUtils.startOfDay(lastDailyBackupTime);
        long lastWeeklyBackupDay = DateUtils.startOfDay(lastWeeklyBackupTime);
        int daysSinceLastDailyBackup = (int) TimeUnit.DAYS.convert(System.currentTimeMillis() - lastDailyBackupDay, TimeUnit.MILLISECONDS);
        int daysSinceLastWeeklyBackup = (int) TimeUnit.DAYS.convert(System.currentTimeMillis() - lastWeeklyBackupDay, TimeUnit.MILLISECONDS);
        SharedPreferences.Editor editor = SharedPrefsProvider.getDefaultPrefs(context).edit();
        // The timestamp is stored only after the export call returns, so an export that throws
        // leaves the old time and is retried on the next run.
        if (daysSinceLastDailyBackup >= 1) {
            saveDailyBackup(context);
            editor.putLong("last_backup_time", System.currentTimeMillis());
            editor.apply();
        }
        if (daysSinceLastWeeklyBackup >= 7) {
            saveWeeklyBackup(context);
            editor.putLong("last_weekly_backup_time", System.currentTimeMillis());
            editor.apply();
        }
        // Pruning runs on every call, keeping daily exports up to 3 days old and weekly ones up to
        // 30.
        deleteOldDailyBackups(context, 3);
        deleteOldWeeklyBackups(context, 30);
    }


    @SuppressWarnings({"ResultOfMethodCallIgnored", "unused"})
    public static void restoreDatabase(Context context) {
        copyDatabaseForImport(context);
        File currentFile = MeasurementStorage.getDatabaseFile(context);
        File backupFile = getBackupFile(context);
        FileUtils.copyFile(backupFile, currentFile);
        (new DatabaseHelper(context)).getWritableDatabase().close();
    }
}
