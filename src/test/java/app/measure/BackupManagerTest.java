/*
 * Each run stores the last daily and weekly backup times in preferences, empties the backups
 * folder, runs the scheduled backups and names the kinds of files made. The test then moves the
 * stored times around midnight and around six days back to show when each kind is due.
 */
package app.measure;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupManagerTest {
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Context context = RuntimeEnvironment.getApplication();

    /** Runs the scheduled backups after the given last ones; tells which kinds were made. */
    private String run(long lastDaily, long lastWeekly) {
        SharedPrefsProvider.getDefaultPrefs(context).edit()
                .putLong("last_backup_time", lastDaily).putLong("last_weekly_backup_time", lastWeekly).commit();
        File dir = new File(MeasurementStorage.getDatabaseFile(context).getParent(), "backups");
        File[] old = dir.listFiles();
        // Old backups are removed so that each run lists only the files it made.
        if (old != null) for (File f : old) f.delete();
        BackupManager.runScheduledBackups(context);
        String made = "";
        File[] files = dir.listFiles();
        Arrays.sort(files);
        // Any file name without "Daily" counts as weekly, and sorted name order puts daily before
        // weekly.
        for (File f : files) made += f.getName().contains("Daily") ? "daily " : "weekly ";
        return made.trim();
    }

    @Test
    public void dailyBackupOnceADayFromMidnightWeeklyAfterSevenDays() throws Exception {
        File db = MeasurementStorage.getDatabaseFile(context);
        db.getParentFile().mkdirs();
        // A small database file is written so that there is something to back up.
        FileUtils.writeBytes(db.getPath(), new byte[]{1, 2, 3});
        long today = DateUtils.startOfDay(System.currentTimeMillis());

        // Times of 0 mean no backup has been made yet, so both kinds are made.
        assertEquals("daily weekly", run(0, 0));
        // One millisecond before today's midnight counts as yesterday, so a daily backup is due. A
        // weekly backup made six days before midnight is not yet due.
        assertEquals("daily", run(today - 1, today - 6 * DAY));
        assertEquals("", run(today, today - 6 * DAY));
        // One millisecond earlier than six days before midnight makes the weekly backup due.
        assertEquals("weekly", run(today, today - 6 * DAY - 1));
    }
}
