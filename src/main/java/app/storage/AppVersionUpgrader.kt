/*
 * Reads the stored version from default prefs, asks for the storage migration when that version is
 * below 15, then saves the current version code.
 */
package app.storage

import android.content.Context
import app.measure.DeviceUtils
import app.measure.SharedPrefsProvider

object AppVersionUpgrader {
    @JvmStatic
    fun upgrade(context: Context) {
        val prefs = SharedPrefsProvider.getDefaultPrefs(context)
        val localVersion = prefs.getInt("app_version", 0)
        val currentVersion = DeviceUtils.getVersionCode(context)

        // A missing key reads 0, so a first run also reaches this check.
        if (localVersion < 15) {
            scheduleMigration(context)
        }

        prefs.edit()
            .putInt("app_version", currentVersion)
            .remove("app_version_server")
            .apply()
    }

    private fun scheduleMigration(context: Context) {
        ScopedStorageMigration.markMigrationRequiredIfNeeded(context)
    }
}
