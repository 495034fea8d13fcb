/*
 * Shows and cancels the upload progress notification on the Uploads channel. Both paths pass 0 as
 * the notification argument, so cancelNotification targets what showUploadProgress posted.
 */
package app.upload

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import app.notify.cancelNotification
import app.notify.showNotification
import ee.almemex.counter.R

object NotificationHelper {
  private const val CHANNEL_ID = "Uploads"

  fun showUploadProgress(context: Context, appName: String, imageCount: Int) {
    // Counts above one use the plural string with the number. One, zero or negative counts fall to
    // the single-measurement text.
    val text = if (imageCount > 1) {
      context.getString(R.string.uploading_n_measurements, imageCount)
    } else {
      context.getString(R.string.uploading_1_measurement)
    }

    val importance = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      NotificationManager.IMPORTANCE_LOW
    } else {
      // IMPORTANCE_LOW exists only from API 24, so older versions pass 0.
      0
    }

    val channelName = context.getString(R.string.notification_channel_uploads_name)
    showNotification(
      context, CHANNEL_ID, channelName, 0,
      R.drawable.ic_upload, appName, text, true, importance, -1, "progress"
    )
  }

  fun cancelNotification(context: Context) {
    cancelNotification(context, 0)
  }
}
