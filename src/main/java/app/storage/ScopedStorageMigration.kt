/*
 * Moves stored measurements from the external TimberResults folder into the app folder and keeps
 * migration state in the current account's prefs. markMigrationRequiredIfNeeded sets the required
 * flag, and isMigrationPending and shouldMigrate decide whether to run. start counts an attempt
 * and works on a background thread: each measurement is relinked, the leftover files may be
 * bulk-moved, and the flags are switched to completed. Progress and completion reach the listener
 * through DeviceUtils.runOnMainThread.
 */
package app.storage

import android.annotation.SuppressLint
import android.content.Context
import android.os.Environment
import app.cull.MeasurementRepository
import app.measure.DeviceUtils
import app.measure.ErrorReporter
import app.measure.FileUtils
import app.measure.MeasurementStorage
import app.measure.SharedPrefsProvider
import app.measure.StoragePaths
import app.timber.model.Measurement
import app.tools.AppComponent
import java.io.File

class ScopedStorageMigration(
    private val context: Context,
    private val listener: MigrationListener?
) {
    private val measurementRepo: MeasurementRepository = AppComponent.instance.measurementRepository
    private val timberResultsDir: File = File(Environment.getExternalStorageDirectory(), "/TimberResults")

    private fun getAppFolderPath(context: Context): String {
        return StoragePaths.getAppFolder(context)
    }

    /**
     * isMigrationPending reads this counter to stop retrying after three starts.
     */
    private fun incrementMigrationAttempts() {
        val prefs = SharedPrefsProvider.getCurrentAccountPrefs(context)
        val value = prefs.getInt("scoped_storage_migration_attempt_count", 0)
        prefs.edit().putInt("scoped_storage_migration_attempt_count", value + 1).apply()
    }

    private fun migrateMeasurement(context: Context, measurement: Measurement) {
        // The default is set only on the in-memory object; it is saved only if the branch below
        // calls put.
        if (measurement.getDrivePath() == null) {
            measurement.setDrivePath(timberResultsDir.absolutePath + "/")
        }

        // This requires an exact match with the trailing slash. A null path defaulted above, for
        // example, always counts as group-less.
        val groupLess = measurement.getDrivePath() == timberResultsDir.absolutePath + "/"
        val currentPath = MeasurementStorage.getMeasurementPath(context, measurement)
        val fileIsThere = File(currentPath).exists()

        // Measurements in another folder, or whose file is missing, are neither changed nor saved.
        if (groupLess && fileIsThere) {
            val appFolderPath = getAppFolderPath(context)
            val destinationPath = MeasurementStorage.buildMeasurementPath(
                measurement,
                MeasurementStorage.getGroupDirFor(context, measurement.getGroupId(), appFolderPath)
            )

            // The file is moved only under legacy storage. A failed move is reported and leaves
            // the measurement as it was.
            if (needsLegacyStorage(context)) {
                try {
                    FileUtils.moveFile(currentPath, destinationPath)
                } catch (e: Exception) {
                    ErrorReporter.reportException(e)
                    return
                }
            }

            // This is reached after a successful move, or when no move is tried because storage is
            // not legacy.
            measurement.setDrivePath(appFolderPath)
            measurementRepo.put(measurement)
        }
    }

    private fun migrateMeasurements() {
        val measurements = measurementRepo.getAll(false)
        var i = 0

        for (measurement in measurements) {
            migrateMeasurement(context, measurement)
            // The lambda runs later on the main thread, so it captures a fixed copy instead of the
            // changing i.
            val index = i

            // One update is posted per measurement, with 1-based counts: five measurements yield
            // 1/5 through 5/5.
            DeviceUtils.runOnMainThread { notifyProgress(index, measurements) }
            i++
        }
    }

    private fun notifyProgress(i: Int, measurements: List<Measurement>) {
        if (listener != null) {
            listener.onMigrationProgress(i + 1, measurements.size)
        }
    }

    private fun moveFilesToAppFolder() {
        val appFolderPath = StoragePaths.getAppFolder(context)
        // listFiles gives null when the folder is missing or unreadable, and the loop is then
        // skipped.
        val files = timberResultsDir.listFiles()

        if (files != null) {
            for (file in files) {
                val destination = File(appFolderPath, file.name)
                // A false result is reported, the loop goes on, and the file stays in the old
                // folder.
                val wasMoved = file.renameTo(destination)

                if (!wasMoved) {
                    ErrorReporter.reportException(
                        RuntimeException(
                            "Failed to move file from " + file.absolutePath + " to " + destination.absolutePath
                        )
                    )
                }
            }
        }

        // File.delete removes only an empty directory, so the folder remains if any file was left
        // behind.
        timberResultsDir.delete()
    }

    private fun finishMigration() {
        // The flags are written after both passes whatever the per-item outcomes, which only go to
        // ErrorReporter.
        SharedPrefsProvider.getCurrentAccountPrefs(context).edit()
            .putBoolean("is_scoped_storage_migration_required", false)
            .putBoolean("is_scoped_storage_migration_completed", true)
            .apply()

        DeviceUtils.runOnMainThread { notifyMigrationComplete() }
    }

    private fun notifyMigrationComplete() {
        if (listener != null) {
            listener.onMigrationFinished()
        }
    }

    private fun runMigration() {
        // The bulk move runs after the per-measurement pass, which needs the files still in the
        // legacy folder, and only when hasNoLegacyData is true.
        migrateMeasurements()

        if (hasNoLegacyData()) {
            moveFilesToAppFolder()
        }

        finishMigration()
    }

    // True when neither of the ee.timber packages is installed
    private fun hasNoLegacyData(): Boolean {
        val timberCaliperInstalled = DeviceUtils.isPackageInstalled(context, "ee.almeMexContainer")
        val almeMexInstalled = DeviceUtils.isPackageInstalled(context, "ee.almemex")
        return !timberCaliperInstalled && !almeMexInstalled
    }

    /**
     * The attempt is counted before the thread starts. After the third start the count is 3, and
     * isMigrationPending turns false.
     */
    fun start() {
        incrementMigrationAttempts()
        Thread { runMigration() }.start()
    }

    /**
     * Both callbacks are delivered via runOnMainThread. current is 1-based and equals total for
     * the last measurement.
     */
    interface MigrationListener {
        fun onMigrationProgress(current: Int, total: Int)
        fun onMigrationFinished()
    }

    companion object {
        // True for app version codes below 22 or API levels below 30
        fun needsLegacyStorage(context: Context): Boolean {
            val versionCode = DeviceUtils.getVersionCode(context)
            val isOldVersion = versionCode < 22
            val apiLevel = DeviceUtils.getApiLevel()
            val isOldApi = apiLevel < 30
            return isOldVersion || isOldApi
        }

        /**
         * commit writes synchronously, so the flag is stored before this returns; the annotation
         * silences the lint warning about it.
         */
        @SuppressLint("ApplySharedPref")
        fun markMigrationRequiredIfNeeded(context: Context) {
            val preferences = SharedPrefsProvider.getCurrentAccountPrefs(context)
            val totalMeasurements = AppComponent.instance.measurementRepository.count(false)
            val migrationCompleted = preferences.getBoolean("is_scoped_storage_migration_completed", false)

            // This only ever sets the required flag. Once completed is true, the flag is not
            // raised again.
            if (totalMeasurements > 0 && !migrationCompleted) {
                preferences.edit().putBoolean("is_scoped_storage_migration_required", true).commit()
            }
        }

        fun shouldMigrate(context: Context): Boolean {
            val totalMeasurements = AppComponent.instance.measurementRepository.count(false)
            val needsLegacy = needsLegacyStorage(context)

            // With legacy storage, 3 measurements give false and 5 give true. Without it, a single
            // measurement is enough. Zero measurements always give false.
            return (!needsLegacy && totalMeasurements >= 1) || (needsLegacy && totalMeasurements > 4)
        }

        fun isMigrationPending(context: Context): Boolean {
            val prefs = SharedPrefsProvider.getCurrentAccountPrefs(context)
            val migrationRequired = prefs.getBoolean("is_scoped_storage_migration_required", false)
            val migrationCompleted = prefs.getBoolean("is_scoped_storage_migration_completed", false)
            val attemptCount = prefs.getInt("scoped_storage_migration_attempt_count", 0)

            val attemptsLeft = attemptCount < 3
            val existsButUnrealized = !migrationCompleted

            // All three must hold: required set, not completed, and fewer than three attempts.
            return migrationRequired && existsButUnrealized && attemptsLeft
        }
    }
}
