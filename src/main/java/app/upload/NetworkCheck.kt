/*
 * Adds isNetworkAvailable to Context, answered by SyncPolicy through a private helper.
 */
package app.upload

import android.content.Context
import app.measure.SyncPolicy

/**
 * The result comes from SyncPolicy.isUploadAllowed; no connectivity check happens here.
 */
fun Context.isNetworkAvailable(): Boolean = checkNetwork(this)

private fun checkNetwork(context: Context): Boolean = SyncPolicy.isUploadAllowed(context)
