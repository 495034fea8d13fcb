package app.upload

import android.content.Context
import app.measure.SyncPolicy

/**
 * The result comes from SyncPolicy.isUploadAllowed; no connectivity check happens here.
 */
fun isNetworkAvailable(context: Context): Boolean = checkNetwork(context)

private fun checkNetwork(context: Context): Boolean = SyncPolicy.isUploadAllowed(context)
