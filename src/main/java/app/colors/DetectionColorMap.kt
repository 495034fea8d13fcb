/*
 * Gives each distinct group id a palette index in the order the ids are first seen, then resolves
 * colours through ColorPalette. Groups must be registered before colorFor is called, or they fall
 * back to green.
 */
package app.colors

import app.timber.model.Sample

class DetectionColorMap {
    private val indices: MutableMap<Int, Int> = HashMap()

    fun colorFor(groupId: Int?): Int {
        return ColorPalette.colorFor(indices, groupId)
    }

    fun register(groupId: Int?) {
        if (groupId == null) {
            return
        }
        if (!indices.containsKey(groupId)) {
            // A new group gets the current map size as its index, so ids 7, 3, 7 map to 0, 1. A
            // repeated id keeps its first index, and null ids are skipped.
            indices[groupId] = indices.size
        }
    }

    fun registerDetections(detections: List<Sample>) {
        detections.forEach { detection ->
            register(detection.groupId)
        }
    }
}
