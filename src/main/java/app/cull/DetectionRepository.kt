/*
 * Declares loading and saving the list of LogDetection objects that belongs to one measurement.
 */
package app.cull

import app.timber.model.Measurement
import ee.almemex.models.LogDetection

interface DetectionRepository {
    fun load(measurement: Measurement): List<LogDetection>
    fun save(measurement: Measurement, detections: List<LogDetection>)
}
