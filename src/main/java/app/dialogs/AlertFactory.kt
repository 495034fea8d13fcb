/*
 * Builds the app's alert dialogs from string resources through AlertDialogs. The create functions
 * return an Alert for the caller to show, while showNoMemoryWarning shows its own. Two of these
 * alerts carry an OK and cancel pair: OK opens a web page or restarts the app at LauncherActivity,
 * and cancel has no action.
 */
@file:JvmName("AlertFactory")

package app.dialogs

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.measure.DeviceUtils
import ee.almemex.LauncherActivity
import ee.almemex.counter.R

fun createTamperedAlert(context: Context): Alert {
    // Unlike the other factories, this one passes the resource id itself, not a resolved string.
    return AlertDialogs.createMessageDialog(context, R.string.image_tampered_warning, false)
}

fun createMissingPicturesAlert(context: Context): Alert {
    val string = context.getString(R.string.missing_pictures)
    return AlertDialogs.createMessageDialog(context, string, true)
}

fun createOnlineDisabledAlert(context: Context): Alert {
    val string = context.getString(R.string.last_online_measurement_disabled_warning)
    return AlertDialogs.createMessageDialog(context, string, false)
}

fun createLimitExceededAlert(context: Context): Alert {
    return AlertDialogs.Builder(context)
        .setMessage(R.string.limit_exceeded)
        .setPositiveButton(R.string.ok, true) {
            // The lambda gets the clicked Alert, which openWebsite does not use.
            openWebsite(context, it)
        }
        .setNegativeButton(R.string.cancel, true, null)
        .create()
}

private fun openWebsite(context: Context, alert: Alert) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/"))
    context.startActivity(intent)
}

fun showNoMemoryWarning(context: Context) {
    AlertDialogs.Builder(context)
        .setMessage(R.string.no_memory_warning_mpa)
        .setPositiveButton(R.string.restart, true) {
            restartLauncher(context, it)
        }
        .setNegativeButton(R.string.cancel, true, null)
        .create()
        .show()
}

private fun restartLauncher(context: Context, alert: Alert) {
    // Restarts the app at LauncherActivity.
    DeviceUtils.restartApp(context, LauncherActivity::class.java)
}
