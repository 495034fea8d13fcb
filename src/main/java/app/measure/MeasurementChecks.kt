/*
 * Checks a measurement's stored image by comparing the length of its image file with the
 * measurement's imageHash value.
 */
@file:JvmName("MeasurementChecks")

package app.measure

import android.content.Context
import app.timber.model.Measurement
import java.io.File

fun isFileLengthMatching(context: Context, measurement: Measurement): Boolean {
    var matchingLength = true
    val imageHash = measurement.imageHash
    // A null or 0 imageHash means there is nothing to check, so the result is true; otherwise it
    // is true only when the file length equals imageHash.
    val hasImageHash = imageHash != null && imageHash != 0
    if (hasImageHash) {
        matchingLength = imageHash == getMeasurementFileLength(context, measurement)
    }
    if (hasImageHash && !matchingLength) {
        return false
    }
    return true
}

fun getMeasurementFileLength(context: Context, measurement: Measurement): Int {
    val path = MeasurementStorage.getMeasurementPath(context, measurement)
    return getFileLength(path)
}

fun getFileLength(imagePath: String): Int {
    val file = File(imagePath)
    // File.length returns 0 for a missing file, which matches no non-zero imageHash.
    return file.length().toInt()
}
