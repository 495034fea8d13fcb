/*
 * Tracks how long an account has gone without being online and escalates warnings through dialogs
 * and flags in that account's SharedPreferences. markOnline stores the time and clears every flag.
 * checkOnlineStatus does nothing while SyncPolicy allows sync; otherwise it compares today with
 * the stored times and shows at most one dialog per call. After the countdown warnings, a mercy
 * warning comes first, and measurement is flagged as disabled once a day has passed since the last
 * warning.
 */
package app.capture.ui

import android.content.Context
import android.content.SharedPreferences
import ee.almemex.counter.R.string as StringRes
import app.dialogs.AlertDialogs
import app.measure.DateUtils
import app.measure.SharedPrefsProvider
import app.measure.SyncPolicy

class OnlineWarnings(
    private val context: Context,
    userId: Int? = null
) {
    /**
     * Kept in the account's prefs (the given one, else the current one), where PreconditionChecker reads the flag.
     */
    private val prefs: SharedPreferences =
        if (userId != null) {
            SharedPrefsProvider.getAccountPrefs(context, userId)
        } else {
            SharedPrefsProvider.getCurrentAccountPrefs(context)
        }

    private fun disableMeasurement() {
        prefs.edit().putBoolean("measurement_disabled_last_online", true).apply()
    }

    private fun warnDaysRemaining(daysRemaining: Int) {
        val message = context.getString(StringRes.last_online_days_remaining_warning, daysRemaining)
        AlertDialogs.createMessageDialog(context, message, false).show()
        prefs.edit()
            .putLong(
                "last_online_warning",
                System.currentTimeMillis()
            )
            .apply()
    }

    private fun showWarning() {
        AlertDialogs.createMessageDialog(context, StringRes.last_online_measurement_disabled_warning, false).show()
        prefs.edit()
            .putLong(
                "last_online_warning",
                System.currentTimeMillis()
            )
            .apply()
    }

    private fun showMercyWarning() {
        val message = context.resources.getString(StringRes.mercy_time_warning)
        AlertDialogs.createMessageDialog(context, message, false).show()
        prefs.edit()
            .putLong(
                "last_online_warning",
                System.currentTimeMillis()
            )
            .apply()
    }

    private fun startMercyTime() {
        prefs.edit()
            .putLong(
                "last_online_mercy_time",
                System.currentTimeMillis()
            )
            .apply()
    }

    fun checkOnlineStatus() {
        if (SyncPolicy.isSyncAllowed(context)) {
            return
        }

        val now = System.currentTimeMillis()
        // A missing last_online defaults to now, so an account never marked online counts as zero
        // days offline. A missing warning time of 0 makes warnedToday false and canWarnAgain true.
        val lastOnline = prefs.getLong("last_online", now)
        val lastWarning = prefs.getLong("last_online_warning", 0L)
        val mercyTime = prefs.contains("last_online_mercy_time")
        val timeSinceWarning = now - prefs.getLong("last_online_warning", 0L)
        val measurementDisabled = prefs.getBoolean("measurement_disabled_last_online", false)

        val daysOffline = DateUtils.daysBetween(
            DateUtils.toEpochDay(now),
            DateUtils.toEpochDay(lastOnline)
        )

        val warnedToday = DateUtils.daysBetween(
            DateUtils.toEpochDay(now),
            DateUtils.toEpochDay(lastWarning)
        ) == 0

        val canWarnAgain = timeSinceWarning >= 24 * 60 * 60 * 1000 // 1 day
        // The day is measured from the last warning, not from when mercy time started.
        val inMercyPeriod = mercyTime && !canWarnAgain

        // The first matching branch wins. For 21 to 27 days offline it counts down once per
        // calendar day, e.g. 23 gives 5 days remaining. From 28 on, the first call starts mercy
        // time, and the mercy dialog repeats only on a new calendar day within a day of the last
        // warning. After a full day measurement is disabled, and the disabled warning then repeats
        // once per calendar day.
        when {
            daysOffline in 21..27 && !warnedToday -> {
                val daysRemaining = 28 - daysOffline
                warnDaysRemaining(daysRemaining)
            }

            daysOffline >= 28 &&
            !mercyTime -> {
                startMercyTime()
                showMercyWarning()
            }

            daysOffline >= 28 &&
            inMercyPeriod &&
            !warnedToday -> {
                showMercyWarning()
            }

            daysOffline >= 28 &&
            canWarnAgain && !measurementDisabled -> {
                disableMeasurement()
                showWarning()
            }

            daysOffline >= 28 &&
            measurementDisabled && !warnedToday -> {
                showWarning()
            }
        }
    }

    fun markOnline() {
        prefs.edit()
            .putLong("last_online", System.currentTimeMillis())
            .remove("measurement_disabled_last_online")
            .remove("last_online_mercy_time")
            .remove("last_online_warning")
            .apply()
    }
}
