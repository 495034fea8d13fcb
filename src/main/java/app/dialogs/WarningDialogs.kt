@file:JvmName("WarningDialogs")

package app.dialogs

import android.content.Context
import app.measure.DeviceUtils
import ee.almemex.counter.R.string as StringRes

fun showWarning(context: Context) {
    // With several storages, the user gets a dialog that leads on to ChoiceDialog. Otherwise only
    // the storage warning is shown.
    if (DeviceUtils.hasMultipleStorages(context)) {
        showMessageDialog(context, StringRes.multipleStoragesWarning)
    } else {
        val alert = AlertDialogs.createMessageDialog(context, StringRes.storageWarning, true)
        alert.show()
    }
}

/**
 * Built with setCancelable(false). OK opens ChoiceDialog with a null argument, and cancel just
 * closes the dialog.
 */
fun showMessageDialog(context: Context, stringId: Int) =
    AlertDialogs.Builder(context)
        .setCancelable(false)
        .setMessage(stringId)
        .setPositiveButton(StringRes.ok, true) {
            showStorageChoice(context, it)
        }
        .setNegativeButton(StringRes.cancel, true, null)
        .create()
        .show()

private fun showStorageChoice(context: Context, alert: Alert) {
    ChoiceDialog(context, null).show()
}
