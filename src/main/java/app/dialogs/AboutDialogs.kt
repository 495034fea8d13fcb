/*
 * Shows an About message dialog whose text is the settingsAbout string, filled with the year of a
 * fixed build timestamp and the version code from DeviceUtils.
 */
@file:JvmName("AboutDialogs")

package app.dialogs

import android.content.Context
import app.measure.DeviceUtils
import ee.almemex.counter.R.string as StringRes
import java.util.Calendar

fun showAbout(context: Context) {
    val calendar = Calendar.getInstance()
    // build time
    calendar.timeInMillis = 1650541012784L
    // Calendar.getInstance uses the device's default time zone, so this year is in local time.
    val year = calendar.get(Calendar.YEAR)
    val version = DeviceUtils.getVersionCode(context)
    val message = context.getString(StringRes.settingsAbout, year, version)
    AlertDialogs.createMessageDialog(context, message, true).show()
}
