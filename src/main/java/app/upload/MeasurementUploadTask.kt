/*
 * Uploads one stored measurement and its photo to the server and records the outcome through the
 * content provider. call loads the measurement and checks for an auth token. postMeasurement then
 * sends it with POST, or with PATCH when a server id already exists. handleResponse saves the
 * returned id and marks the row uploaded on 200 or 201, or stores an account error on 402. Success
 * triggers a sync and returns true. After the token check, any other outcome, including a thrown
 * exception, increments the row's upload attempt counter and returns false.
 */
package app.upload

import android.content.ContentValues
import android.content.Context
import app.cull.RepositoryException
import app.measure.AppLog
import app.measure.BreadcrumbLogger
import app.measure.MeasurementStorage
import app.measure.SharedPrefsProvider
import app.measurement2.HttpClient
import app.measurement2.HttpResponse
import app.measurement2.SyncTask
import app.timber.model.Measurement
import app.tools.AppComponent
import com.bugsnag.android.Bugsnag
import ee.almemex.db.MyContentProvider
import java.util.concurrent.Callable
import org.json.JSONException
import org.json.JSONObject

class MeasurementUploadTask(
  private val context: Context,
  private val measurementId: Int
) : Callable<Boolean> {

  /**
   * Set at the start of call. The request and database helpers read it, so they must not run
   * before the load succeeds.
   */
  private lateinit var measurement: Measurement

  override fun call(): Boolean {
    val repository = AppComponent.instance.measurementRepository

    try {
      measurement = repository.get(measurementId)
    } catch (e: RepositoryException) {
      e.printStackTrace()
      // Returns before counting an attempt, because measurement is still uninitialized and
      // incrementUploadAttempts would fail on it.
      return false
    }

    BreadcrumbLogger.logUploadMeasurement(measurement.toString())

    val authToken = SharedPrefsProvider.getCurrentAccountPrefs(context).getString("auth_token", null)
    if (authToken.isNullOrEmpty()) {
      AppLog.logError("Auth token missing")
      // A missing or empty token also returns without counting an attempt.
      return false
    }

    try {
      val response = postMeasurement(authToken, buildMeasurementJson(context, measurement))
      if (handleResponse(response)) {
        runSync()
        return true
      }
    } catch (e: Exception) {
      e.printStackTrace()
      Bugsnag.notify(e)
    }

    incrementUploadAttempts()
    return false
  }

  // Creates the measurement on the server (POST) or updates an already uploaded one (PATCH).
  private fun postMeasurement(authToken: String, json: String): HttpResponse {
    val apiIdString = measurement.apiMeasurementId?.toString()
    val imagePath = MeasurementStorage.getMeasurementPath(context, measurement)
    val baseUrl = AppComponent.instance.baseUrl
    val method =
      if (measurement.apiMeasurementId == null) HttpClient.HttpMethod.POST else HttpClient.HttpMethod.PATCH

    return HttpClient().upload(
      context,
      baseUrl,
      "/basic_measurements",
      method,
      json,
      imagePath,
      measurement.pictureName,
      apiIdString,
      authToken,
      "measurement[photo]"
    )
  }

  @Throws(JSONException::class)
  private fun handleResponse(response: HttpResponse): Boolean {
    return when {
      !response.isSuccessful -> false
      // Only 200 or 201 whose body holds an integer id counts as success. A body without one
      // throws JSONException, which call catches.
      response.hasStatus(200, 201) -> {
        val id = JSONObject(response.body).getInt("id")
        // Saving the id makes a later upload of this measurement use PATCH instead of POST.
        saveApiId(id)
        markUploaded()
        true
      }
      response.hasStatus(402) -> {
        // 402 is stored under api_error in the account preferences. The task still returns false
        // and counts an attempt.
        saveApiError()
        false
      }
      else -> false
    }
  }

  private fun saveApiId(id: Int) {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
      put("api_measurement_id", id)
    }
    // Matches by local id only, while the uploaded flag and the attempt counter also require
    // date_measured to match.
    val where = "_id=" + measurement.id
    resolver.update(MyContentProvider.measurementUri, values, where, null)
  }

  private fun markUploaded() {
    val values = ContentValues()
    values.put("uploaded", 1)
    val resolver = context.contentResolver

    val where = "_id=" + measurement.id + " AND " +
      "date_measured=" + measurement.dateMeasured
    resolver.update(MyContentProvider.measurementUri, values, where, null)
  }

  private fun saveApiError() {
    val prefs = SharedPrefsProvider.getCurrentAccountPrefs(context)
    prefs.edit().putInt("api_error", 402).apply()
  }

  private fun incrementUploadAttempts() {
    // A null counter counts as zero, so the first failure stores 1.
    val uploadAttempts = (measurement.uploadAttempts ?: 0) + 1
    val values = ContentValues()
    values.put("upload_attempts", uploadAttempts)
    val resolver = context.contentResolver

    val where = "_id=" + measurement.id + " AND " +
      "date_measured=" + measurement.dateMeasured
    resolver.update(MyContentProvider.measurementUri, values, where, null)
  }

  private fun runSync() {
    SyncTask(context).run()
  }
}
