/*
 * Maps a Measurement to and from database rows. toContentValues writes each property under its
 * column name, leaving out api_measurement_id when withoutServer is true. fillFromCursor reads
 * columns by position, so it depends on MEASUREMENT_FULL_PROJECTION listing exactly these columns
 * in this order. The public functions only forward to the private ones.
 */
package app.cull

import android.content.ContentValues
import android.database.Cursor
import app.timber.model.Measurement

fun toContentValues(measurement: Measurement, withoutServer: Boolean): ContentValues {
    return mapToContentValues(
        measurement,
        withoutServer
    )
}

fun fillFromCursor(cursor: Cursor, measurement: Measurement) {
    readFromCursor(
        cursor,
        measurement
    )
}

private fun mapToContentValues(m: Measurement, withoutServer: Boolean): ContentValues {
    val values = ContentValues()
    // Nullable properties use the boxed ContentValues.put overloads, so a null property is stored
    // as a null value for its column.
    values.put("account_id", m.accountId)
    values.put("image_id", m.imageId)
    values.put("image_hash", m.imageHash)
    values.put("date_taken", m.dateTaken)
    values.put("group_id", m.groupId)
    values.put("latitude", m.latitude)
    values.put("longitude", m.longitude)
    values.put("picture_name", m.pictureName)
    values.put("uploaded", m.uploaded)

    // Because the key is omitted rather than set to null, api_measurement_id is simply not part of
    // this write.
    if (!withoutServer) {
        values.put(
            "api_measurement_id",
            m.apiMeasurementId
        )
    }

    values.put("deleted", m.deleted)
    values.put("extension", m.extension)
    values.put("comment", m.comment)
    values.put("limit_decrease", m.limitDecrease)
    values.put("limit_type", m.limitType)
    values.put("timber_type_id", m.timberTypeId)
    // The shipmentNumber property is stored under the shipment_code column and is read back from
    // position 17.
    values.put("shipment_code", m.shipmentNumber)
    values.put(
        "version_code",
        m.versionCode
    )
    values.put(
        "date_measured",
        m.dateMeasured
    )
    values.put("capture_type", m.captureType)
    values.put("drive_path", m.drivePath)
    values.put("uuid", m.uuid)
    values.put("measured", m.measured)
    values.put(
        "log_count",
        m.logCount
    )
    values.put(
        "timber_quality",
        m.timberQuality
    )
    values.put(
        "log_length",
        m.logLength
    )
    values.put(
        "upload_attempts",
        m.uploadAttempts
    )
    return values
}

private fun readFromCursor(cursor: Cursor, m: Measurement) {
    // Positions 0 to 27 must match the projection order. Numeric columns go through the nullable
    // readers so that NULL stays null, while text columns use getString directly.
    m.id = cursor.getNullableInt(0)
    m.accountId = cursor.getNullableInt(1)
    m.imageId = cursor.getNullableInt(2)
    m.imageHash = cursor.getNullableInt(3)
    m.dateTaken =
        cursor.getNullableLong(4)
    m.groupId = cursor.getNullableInt(5)
    m.latitude = cursor.getNullableDouble(6)
    m.longitude = cursor.getNullableDouble(7)
    m.pictureName = cursor.getString(8)
    m.uploaded = cursor.getNullableInt(9)
    m.apiMeasurementId = cursor.getNullableInt(10)
    m.deleted = cursor.getNullableInt(11)
    m.extension = cursor.getString(12)
    m.comment = cursor.getString(13)
    m.limitDecrease = cursor.getNullableDouble(14)
    m.limitType = cursor.getNullableInt(15)
    m.timberTypeId = cursor.getNullableInt(16)
    m.shipmentNumber = cursor.getString(17)
    m.versionCode = cursor.getNullableInt(18)
    m.dateMeasured =
        cursor.getNullableLong(19)
    m.captureType = cursor.getNullableInt(20)
    m.drivePath = cursor.getString(21)
    m.uuid = cursor.getString(22)
    m.measured = cursor.getNullableInt(23)
    m.logCount = cursor.getNullableInt(24)
    m.timberQuality = cursor.getNullableInt(25)
    m.logLength = cursor.getNullableDouble(26)
    m.uploadAttempts = cursor.getNullableInt(27)
}
