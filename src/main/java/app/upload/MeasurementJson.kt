/*
 * Builds the JSON body for uploading one measurement. buildMeasurementJson copies the
 * measurement's fields into an inner object, loads its log detections through the shared
 * AppComponent and adds them as an array of x, y and rounded radius. It then wraps the object and
 * returns it as a string. Timestamps go through formatTimestamp, which reads epoch milliseconds
 * into a Calendar before formatting.
 */
package app.upload

import android.content.Context
import app.math.Rounding
import app.measure.DeviceUtils
import app.measurement2.DateFormatter
import app.timber.model.Measurement
import app.tools.AppComponent
import ee.almemex.models.LogDetection
import java.io.UnsupportedEncodingException
import java.util.Calendar
import json.putNullableValue
import json.putValue
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * This throws a NullPointerException if latitude, longitude, dateTaken or dateMeasured is null.
 * The fields are nested under a root "measurement" key.
 */
@Throws(JSONException::class, UnsupportedEncodingException::class)
fun buildMeasurementJson(context: Context, measurement: Measurement): String {
  // Coordinates are unwrapped first, so a missing one fails before any JSON or repository work is
  // done.
  val latitude = measurement.latitude!!
  val longitude = measurement.longitude!!

  val measurementJson = JSONObject()
  measurementJson.putValue("log_length", measurement.logLength)
  measurementJson.putValue("wood_type_id", measurement.timberTypeId)
  measurementJson.putValue("wood_quality_id", measurement.timberQuality)
  measurementJson.putValue("device_id", DeviceUtils.getDeviceId(context))
  measurementJson.putValue("app_version", measurement.versionCode)
  measurementJson.putValue("measurement_type_id", measurement.groupId)
  // Both timestamps are stored as epoch milliseconds and pass through formatTimestamp.
  measurementJson.putValue("taken_at", formatTimestamp(measurement.dateTaken!!))
  measurementJson.putValue("measured_at", formatTimestamp(measurement.dateMeasured!!))
  measurementJson.putValue("longitude", longitude)
  measurementJson.putValue("latitude", latitude)
  measurementJson.putNullableValue("comment", measurement.comment)
  measurementJson.putValue("shipment_number", measurement.shipmentNumber)
  measurementJson.putValue("uuid", measurement.uuid)
  // The "deleted" key is sent only as true and is absent otherwise.
  if (measurement.isDeleted) {
    measurementJson.putValue("deleted", true)
  }

  // Detections are read fresh on every build. An empty list still sends an empty "log_diameters"
  // array.
  val logDiameters = AppComponent.instance.detectionRepository.load(measurement)
  putLogDiameters(measurementJson, logDiameters)

  val wrapper = JSONObject()
  wrapper.put("measurement", measurementJson)
  return wrapper.toString()
}

/**
 * The Calendar uses the device's default time zone.
 */
private fun formatTimestamp(value: Long): String {
  val calendar = Calendar.getInstance().apply { timeInMillis = value }
  return DateFormatter.formatIso8601(calendar)
}

@Throws(JSONException::class)
private fun putLogDiameters(
  measurementJson: JSONObject,
  logDiameters: List<LogDetection>
) {
  // Entries keep the repository's list order.
  val logDiametersJsonArray = JSONArray()
  for (logDiameter in logDiameters) {
    val logDiameterJson = JSONObject().apply {
      putValue("x", logDiameter.x)
      putValue("y", logDiameter.y)
      // Only the radius is rounded; x and y are sent as stored.
      putValue("r", Rounding.round(logDiameter.pxRadius))
    }
    logDiametersJsonArray.put(logDiameterJson)
  }

  measurementJson.putValue("log_diameters", logDiametersJsonArray)
}
