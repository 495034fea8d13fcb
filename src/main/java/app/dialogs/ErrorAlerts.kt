/*
 * Turns an HTTP-style status code into a message alert. 401 and 403 give an account error with the
 * code, and 402 depends on the current account's is_personal flag. Any other code gives a generic
 * API error that includes the code.
 */
@file:JvmName("ErrorAlerts")

package app.dialogs

import android.content.Context
import app.measure.ConnectivityHelper
import app.measure.SharedPrefsProvider
import ee.almemex.counter.R

fun createErrorAlert(context: Context, code: Int): Alert {
    val prefs = SharedPrefsProvider.getCurrentAccountPrefs(context)
    // If the key is missing this defaults to true, so a 402 then shows the count of remaining
    // images.
    val isPersonal = prefs.getBoolean("is_personal", true)
    return when (code) {
        401, 403 -> {
            val message = context.getString(R.string.account_error_warning, code)
            AlertDialogs.createMessageDialog(context, message, false)
        }
        402 -> {
            val message = if (isPersonal) {
                val remaining = ConnectivityHelper.remainingImages(context)
                context.getString(R.string.you_have_n_measurements, remaining)
            } else {
                context.getString(R.string.payment_due_warning)
            }
            // Only the 402 alert passes true here. The other branches pass false.
            AlertDialogs.createMessageDialog(context, message, true)
        }
        else -> {
            val message = context.getString(R.string.api_error_warning, code)
            AlertDialogs.createMessageDialog(context, message, false)
        }
    }
}
