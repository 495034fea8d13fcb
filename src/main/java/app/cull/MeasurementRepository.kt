/*
 * Declares measurement storage: lookup by id, refresh, upsert, counting and listing with or
 * without deleted rows, the next image id, and marking rows deleted.
 */
package app.cull

import app.timber.model.Measurement

interface MeasurementRepository {
    fun get(id: Int): Measurement
    fun refresh(measurement: Measurement)
    fun put(measurement: Measurement, skipServerId: Boolean = false)
    fun getAll(includeDeleted: Boolean): List<Measurement>
    fun count(includeDeleted: Boolean): Int
    fun nextImageId(): Int
    fun markDeleted(measurement: Measurement)
}
