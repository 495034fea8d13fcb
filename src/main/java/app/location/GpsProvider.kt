/*
 * Common contract for location sources: register a callback, check availability, then start and
 * stop updates.
 */
package app.location

import android.location.Location

interface GpsProvider {
    enum class Accuracy {HIGH_ACCURACY, BALANCED, LOW_POWER}

    fun setCallback(callback: LocationCallback?)
    fun isAvailable(): Boolean
    fun start()
    fun stop()
    val lastLocation: Location?

    interface LocationCallback {
        fun onLocationChanged(location: Location)
    }
}
