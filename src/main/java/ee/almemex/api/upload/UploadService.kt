package ee.almemex.api.upload

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import app.measure.SyncPolicy
import app.upload.NotificationHelper
import app.upload.isNetworkAvailable
import ee.almemex.counter.R

/**
 * Service that uploads pending measurements in the background.
 */
class UploadService : JobIntentService() {

    private val observer = MeasurementObserver(this, ::uploadMeasurements)
    private val uploader = MeasurementUploader(this, ::finishUpload)

    private var stopping = false

    override fun onHandleWork(intent: Intent) {
        // Registered before the first query, so a change made while the loop starts still reaches
        // uploadMeasurements through onChange.
        observer.register(this)
        // Reset because finishUpload leaves it true, and uploadMeasurements ignores every list
        // while it is set.
        stopping = false

        // Starting upload from the pending measurements
        uploadMeasurements(observer.queryPendingIds())

        // Start the upload loop; the service stops when the loop ends
        uploader.start()
    }

    /**
     * Hands a list of measurement IDs to the uploader and
     * updates the upload notification.
     */
    private fun uploadMeasurements(ids: List<Int>) {
        if (!isNetworkAvailable() || isStopped || stopping) {
            return
        }

        // An empty list only clears the notification. The upload loop ends by itself once no list
        // is pending.
        if (ids.isEmpty()) {
            // Arrived to the end. Stopping everything
            NotificationHelper.cancelNotification(this)
        } else {
            // Starting to upload
            uploader.setPendingIds(ids)

            // Updating the notification
            val appName = getString(R.string.app_name)
            NotificationHelper.showUploadProgress(this, appName, ids.size)
        }
    }

    /**
     * Terminates the service.
     */
    private fun finishUpload() {
        // Set before unregistering, so a late onChange on the main looper cannot pass the uploader
        // new IDs after its loop has ended.
        stopping = true
        observer.unregister(this)
        NotificationHelper.cancelNotification(this)
        stopSelf()
    }

    companion object {
        fun startUpload(context: Context) {
            if (SyncPolicy.isUploadAllowed(context)) {
                JobIntentService.enqueueWork(
                    context,
                    UploadService::class.java,
                    1,
                    Intent()
                )
            }
        }
    }
}
