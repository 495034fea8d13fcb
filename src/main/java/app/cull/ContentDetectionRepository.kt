/*
 * Persists a measurement's detections through the content provider, keyed by measurement_id. load
 * turns each matching row into a new LogDetection. save deletes all rows for that id and then
 * bulk-inserts the given list, so a save fully replaces the stored set.
 */
package app.cull

import android.content.ContentValues
import android.content.Context
import app.timber.model.Measurement
import ee.almemex.db.MyContentProvider
import ee.almemex.models.LogDetection

class ContentDetectionRepository(
    private val context: Context
) : DetectionRepository {

    override fun load(measurement: Measurement): List<LogDetection> = loadDetections(
        measurement.id
    )

    override fun save(measurement: Measurement, detections: List<LogDetection>) {
        replaceDetections(
            measurement.id,
            detections
        )
    }

    private fun loadDetections(measurementId: Int): ArrayList<LogDetection> {
        val cursor = context.contentResolver.query(
            MyContentProvider.logDetectionUri, DatabaseHelper.LOG_DETECTION_FULL_PROJECTION,
            "measurement_id = $measurementId", null, null
        )!!

        val result = ArrayList<LogDetection>()

        while (cursor.moveToNext()) {
            val r = LogDetection()
            r.measurement = measurementId
            // Columns 1 to 3 of the projection hold x, y and the pixel radius. The measurement
            // comes from the argument, not from the row.
            r.x = cursor.getInt(1)
            r.y = cursor.getInt(2)
            r.pxRadius = cursor.getDouble(3)
            result.add(r)
        }

        cursor.close()

        return result
    }

    private fun replaceDetections(measurementId: Int, detections: List<LogDetection>) {
        val selection = "measurement_id = $measurementId"
        // Deleting first makes save a replacement, so saving an empty list leaves no detection
        // rows for the measurement.
        context.contentResolver.delete(MyContentProvider.logDetectionUri, selection, null)

        val values = Array(detections.size) { ContentValues() }

        var i = 0

        for (d in detections) {
            val cv = ContentValues()
            cv.put("measurement_id", measurementId)
            cv.put("x", d.x)
            cv.put("y", d.y)
            cv.put("pixel_radius", d.pxRadius)
            values[i++] = cv
        }

        context.contentResolver.bulkInsert(MyContentProvider.logDetectionUri, values)
    }
}
