package app.dialogs

import android.app.Dialog
import android.content.Context
import android.widget.Toast
import app.measure.MeasurementStorage.getMeasurementPath
import app.measure.MeasurementStorage.getThumbnailPath
import app.tools.AppComponent
import app.timber.model.Measurement
import ee.almemex.counter.R
import java.io.File

class DeleteConfirmation(
    private val context: Context,
    private val measurements: List<Measurement>,
    private val callback: DeleteCallback?,
) {
    /**
     * Built once in init, so each show call shows this same confirmation.
     */
    private val dialog: Dialog

    init {
        val size = measurements.size
        // The count both selects the plural form and fills the placeholder; three measurements
        // give the plural text containing 3.
        val message = context.resources.getQuantityString(R.plurals.delete_images_prompt, size, size)
        dialog = AlertDialogs.createConfirmation(context, message, DeleteOkListener())
    }

    private fun deleteFiles(measurements: List<Measurement>) {
        // The database row is marked deleted first, then the image and thumbnail are removed.
        // Failed file deletes are ignored and do not stop the loop.
        for (measurement in measurements) {
            AppComponent.instance.measurementRepository.markDeleted(measurement)

            val filePath = getMeasurementPath(context, measurement)
            val imageFile = File(filePath)
            imageFile.delete()

            val boxPath = getThumbnailPath(context, measurement)
            val boxFile = File(boxPath)
            boxFile.delete()
        }
    }

    fun show() {
        dialog.show()
    }

    interface DeleteCallback {
        fun onDeleted()
    }

    /**
     * Runs only when the user confirms. The toast and the optional callback fire after every
     * measurement has been processed.
     */
    private inner class DeleteOkListener : AlertDialogs.OkListener {
        override fun onClick(alert: Alert) {
            deleteFiles(measurements)
            Toast.makeText(context, R.string.files_deleted, Toast.LENGTH_SHORT).show()
            callback?.onDeleted()
        }
    }
}
