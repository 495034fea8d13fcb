/*
 * Gets fixes from the platform LocationManager through one provider chosen when the object is
 * built. Construction already calls start. When a provider exists, start delivers the cached
 * last-known fix if it is at most ten minutes old, then registers this object as the listener.
 * Every fix goes through onLocationChanged, which stores lastLocation and forwards it to the
 * callback. With no provider, start does nothing and isAvailable is false.
 */
package app.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import app.measure.DeviceUtils

@SuppressLint("MissingPermission")
class LegacyGpsProvider(private val context: Context) : LocationListener, GpsProvider {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Empty Criteria plus false lets a disabled provider be chosen. The result is null only when
     * the device has no provider at all.
     */
    private val provider: String? = locationManager.getBestProvider(Criteria(), false)
    private var callback: GpsProvider.LocationCallback? = null
    private var enabled: Boolean = false
    override var lastLocation: Location? = null
    var interval: Long = 1000
        private set
    private var accuracy = GpsProvider.Accuracy.BALANCED

    /**
     * This init block must stay below the fields that start reads and writes. If it moved above
     * them, their initializers would run later and, for example, reset lastLocation to null. The
     * callback is still null here, so a fresh cached fix only lands in lastLocation.
     */
    init {
        start()
    }

    override fun setCallback(callback: GpsProvider.LocationCallback?) {
        this.callback = callback
    }

    override fun isAvailable(): Boolean {
        val isProviderEnabled = provider != null && locationManager.isProviderEnabled(provider)
        return isProviderEnabled && (DeviceUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                DeviceUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION))
    }

    override fun start() {
        if (provider == null) return

        deliverLastKnown()
        // A minimum distance of 0 means updates are driven by the interval alone.
        locationManager.requestLocationUpdates(provider, interval, 0f, this)
        enabled = true
    }

    override fun stop() {
        locationManager.removeUpdates(this)
        enabled = false
    }

    private fun deliverIfFresh(location: Location) {
        val timeDeltaMillis: Double = (System.currentTimeMillis() - location.getTime()).toDouble()
        val timeDeltaMinutes: Double = timeDeltaMillis / (60 * 1000)
        if (0 <= timeDeltaMinutes && timeDeltaMinutes <= 10) {
            onLocationChanged(location)
        }
    }

    private fun deliverLastKnown() {
        if (provider != null) {
            val location = locationManager.getLastKnownLocation(provider)
            if (location != null) {
                deliverIfFresh(location)
            }
        }
    }

    /**
     * Serves both as the LocationManager listener and as the sink for the cached fix.
     */
    override fun onLocationChanged(location: Location) {
        lastLocation = location
        callback?.onLocationChanged(location)
    }

    /**
     * Changes to provider state and status are not reported to the callback.
     */
    override fun onProviderDisabled(provider: String) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
}
