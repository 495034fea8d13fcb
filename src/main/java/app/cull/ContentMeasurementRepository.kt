/*
 * Implements MeasurementRepository on the measurement provider URI, reading rows with
 * fillFromCursor and writing them with toContentValues. get and refresh both fill a Measurement
 * from the row whose _id matches, and throw RepositoryException when there is none, so a new
 * measurement must be put before it is refreshed. put inserts when the id is null and updates
 * otherwise. markDeleted only sets a flag, which count and getAll can filter out.
 */
package app.cull

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import app.timber.model.Measurement
import ee.almemex.db.MyContentProvider

class ContentMeasurementRepository(
    private val context: Context
) : MeasurementRepository {

    override fun refresh(measurement: Measurement) = loadById(
        measurement.id,
        measurement
    )

    override fun get(id: Int): Measurement {
        val measurement = Measurement()
        measurement.id = id
        loadById(id, measurement)
        return measurement
    }

    override fun put(measurement: Measurement, skipServerId: Boolean) = upsert(
        measurement,
        skipServerId
    )

    override fun count(includeDeleted: Boolean): Int {
        // IFNULL treats a NULL deleted column as 0, so rows that were never flagged still count as
        // not deleted.
        val where = if (includeDeleted) null else "IFNULL(deleted, 0) = 0"
        val cursor = context.contentResolver.query(
            MyContentProvider.measurementUri, arrayOf("COUNT(*)"),
            where, null, null
        )!!
        cursor.moveToFirst()
        val count = cursor.getInt(0)
        cursor.close()
        return count
    }

    override fun getAll(includeDeleted: Boolean): List<Measurement> {
        val selection = if (!includeDeleted) "IFNULL(deleted, 0) = 0" else null
        val cursor = context.contentResolver.query(
            MyContentProvider.measurementUri,
            DatabaseHelper.MEASUREMENT_FULL_PROJECTION,
            selection,
            null,
            null
        )!!

        val result = mutableListOf<Measurement>()
        while (cursor.moveToNext()) {
            val m = Measurement()
            fillFromCursor(cursor, m)
            result.add(m)
        }
        cursor.close()
        return result
    }

    override fun nextImageId(): Int {
        val cursor = context.contentResolver.query(
            MyContentProvider.measurementUri,
            arrayOf("MAX(image_id)"),
            null,
            null,
            "image_id DESC"
        )!!

        // With no rows, MAX yields a single NULL, which leaves the result at 1. If the largest
        // image_id is 41, the result is 42.
        var nextId = 1
        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            nextId = cursor.getInt(0) + 1
        }
        cursor.close()
        return nextId
    }

    private fun loadById(id: Int, measurement: Measurement) {
        val cursor = context.contentResolver.query(
            MyContentProvider.measurementUri, DatabaseHelper.MEASUREMENT_FULL_PROJECTION,
            "_id = $id", null, null
        )

        // A null cursor and an empty result both mean the id is unknown. The cursor is closed
        // before throwing.
        if (cursor == null || cursor.count == 0) {
            cursor?.close()
            throw RepositoryException("Query did not find this entry in the database: insert before calling refresh")
        }

        cursor.moveToFirst()
        fillFromCursor(
            cursor,
            measurement
        )
        cursor.close()
    }

    private fun upsert(m: Measurement, withoutServer: Boolean) {
        if (m.id == null) {
            val uri = context.contentResolver.insert(
                MyContentProvider.measurementUri,
                toContentValues(
                    m,
                    withoutServer
                )
            )!!

            // The new row id is parsed from the returned URI's last path segment and written back,
            // so a later put on the same object updates that row.
            m.id = ContentUris.parseId(uri).toInt()
        } else {
            context.contentResolver.update(
                MyContentProvider.measurementUri,
                toContentValues(
                    m,
                    withoutServer
                ),
                "_id = " + m.id,
                null
            )
        }
    }

    override fun markDeleted(measurement: Measurement) {
        val cv = ContentValues()
        // Only the deleted column is written. The row stays in the table, and getAll(true) still
        // returns it.
        cv.put("deleted", 1)

        context.contentResolver.update(
            MyContentProvider.measurementUri, cv,
            "_id = " + measurement.id, null
        )
    }
}
