/*
 * Stores each account's remaining measurement count in SharedPreferences and reports connectivity
 * through NetworkUtils. getMeasurementCount and remainingImages read the same value, which is 0
 * until something stores it.
 */
package app.measure

import android.content.Context

/**
 * The measurements a personal account has left, kept in the account's prefs under
 * "remainingImages" (the server's count after each sync), and whether the device is online.
 */
object ConnectivityHelper {

    @JvmStatic
    fun isConnected(context: Context): Boolean = NetworkUtils.isConnected(context)

    @JvmStatic
    fun setRemainingMeasurements(context: Context, remaining: Int) {
        // apply saves to disk in the background, while the in-memory value changes at once.
        SharedPrefsProvider.getCurrentAccountPrefs(context).edit().putInt("remainingImages", remaining).apply()
    }

    @JvmStatic
    fun remainingImages(context: Context): Int =
        SharedPrefsProvider.getCurrentAccountPrefs(context).getInt("remainingImages", 0)

    @JvmStatic
    fun getMeasurementCount(context: Context): Int = remainingImages(context)

    /** Starts a new personal account with its first measurements, less those already used. */
    @JvmStatic
    fun setInitialMeasurements(context: Context, measurements: Int, used: Int) {
        // For example, 10 measurements with 3 used stores 7.
        setRemainingMeasurements(context, measurements - used)
    }
}
