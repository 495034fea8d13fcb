package app.dialogs

import android.content.Context
import app.alert.Alert
import app.alert.AlertDialogs
import app.measure.hasMultipleStorages
import app.view.StringRes

fun showWarning(context: Context) {
    // With several storages, the user gets a dialog that leads on to ChoiceDialog2. Otherwise only
    // the storage warning is shown.
    if (hasMultipleStorages(context)) {
        showMessageDialog(context, StringRes.multipleStoragesWarning)
    } else {
        val alert = AlertDialogs.createAlert(context, StringRes.storageWarning, true)
        alert.show()
    }
}

/**
 * Built with setCancelable(false). OK opens ChoiceDialog2 with a null argument, and cancel just
 * closes the dialog.
 */
fun showMessageDialog(context: Context, stringId: Int) =
    AlertDialogs.Builder(context)
        .setCancelable(false)
        .setText(stringId)
        .setPositiveButton(StringRes.okButton, true) {
            startJob(context, it)
        }
        .setNegativeButton(StringRes.cancelButton, true, null)
        .build()
        .show()

private fun startJob(context: Context, alert: Alert) {
    ChoiceDialog2(context, null).show2()
}
