package ee.almemex.api.upload

import android.content.Context
import app.measure.ErrorReporter
import app.measurement2.TaskExecutors
import app.upload.MeasurementUploadTask
import app.upload.isNetworkAvailable
import java.util.concurrent.ExecutionException

/**
 * Runs through the list of measurement IDs and uploads them.
 *
 * @constructor Creates a new measurement uploader.
 * @property context Context used for uploading.
 * @property onFinished Will be called when the upload loop ends
 */
internal class MeasurementUploader(
        private val context: Context,
        private val onFinished: () -> Unit
) {

    /** Indicates that upload process is running */
    private var uploading = false

    /** Latest list of pending upload IDs */
    private var pendingIds: List<Int>? = null

    /** In case of a failure, the ID is kept here for a later round */
    private val failedIds = mutableListOf<Int>()

    /**
     * If a certain number of uploads fail in sequence,
     * the process is stopped.
     */
    private val maxFailures = 3

    fun setPendingIds(ids: List<Int>) {
        synchronized(this) {
            pendingIds = ids
        }
    }

    fun start() {
        if (!uploading) {
            Thread({ processQueue() }, "TmbtrUploadLoop")
                    .start()
        }
    }

    /**
     * Takes the pending ID list and clears its instance value.
     * Falls back to the failed IDs when no list is pending.
     */
    private fun takePendingIds(): List<Int>? {
        val result = synchronized(this) {
            val ids = pendingIds
            pendingIds = null
            ids
        }
        // Failed IDs are retried only when no fresh list is pending, so a list from the observer
        // comes first. failedIds is touched only from the loop thread, which is why it is not
        // locked.
        return result ?: if (failedIds.isNotEmpty()) {
                failedIds.toList().also { failedIds.clear() }
            } else null
    }

    /**
     * Runs through the pending IDs and uploads them.
     * Will stop when stopping condition is satisfied or
     * will reach the end of the list.
     */
    private fun processQueue() {
        uploading = true
        var numFailures = 0

        // The loop ends when no list is pending and no failed IDs remain, when the network drops,
        // or after maxFailures consecutive failures.
        main@ while (true) {

            // Try to get new ID list if old is exhausted
            val ids = takePendingIds() ?: break

            for (id in ids) {

                // Stop if no Internet connection
                if (!context.isNetworkAvailable()) {
                    // The IDs left in this list are not kept. The next service run queries them
                    // again.
                    break@main
                }

                // Upload and zero failure counter if success
                if (uploadOne(id)) {
                    numFailures = 0
                    continue
                }

                // Leave it for next round and stop the uploading
                // since the failure cannot be ignored anymore
                failedIds += id
                // Only consecutive failures count, because a success resets the count. For
                // example, fail, fail, success, fail gives 1. Three failures in a row end the
                // loop, and those IDs stay in failedIds.
                if (++numFailures >= maxFailures) {
                    break@main
                }
            }
        }

        uploading = false
        // Runs on the loop thread, not the main thread.
        onFinished()
    }

    /**
     * @return `true` if upload successful.
     */
    private fun uploadOne(id: Int): Boolean {
        val task = MeasurementUploadTask(context, id)
        var result = false

        try {
            // get() blocks the loop thread until the task ends. An exception thrown by the task
            // arrives wrapped in ExecutionException.
            result = TaskExecutors.getUploadExecutor()
                .submit(task).get()

        } catch (e: InterruptedException) {
            e.printStackTrace()

        } catch (e: ExecutionException) {
            // The upload task threw an exception
            ErrorReporter.logException(e)
        }

        // Any exception leaves this false, so it counts as a failure.
        return result
    }
}
