/*
 * Wraps the Play services fused location client as a GpsProvider. start first asks for the cached
 * last location, which is passed on only if it is at most ten minutes old. It then requests
 * repeating updates with the current interval and mapped priority, delivered on the main looper.
 * Both paths end in notifyLocation, which records lastLocation and forwards the fix to the
 * callback set through setCallback. A fix that arrives while no callback is set only updates
 * lastLocation. stop cancels the repeating request.
 */
package app.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import app.measure.DeviceUtils
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

@SuppressLint("MissingPermission")
class FusedGpsProvider(private val context: Context) : GpsProvider {

    private val fusedClient = LocationServices.getFusedLocationProviderClient(context)
    private var callback: GpsProvider.LocationCallback? = null
    override var lastLocation: Location? = null
    private var started = false
    var interval: Long = 1000
        private set
    var priority = GpsProvider.Accuracy.HIGH_ACCURACY
        private set

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult?) {
            // Nothing is delivered when the result, or its location list, is null.
            val locations = result?.locations ?: return
            // Only the last entry of a batch is delivered, so earlier fixes in the same result are
            // dropped.
            locations.lastOrNull()?.let { notifyLocation(it) }
        }
    }

    override fun setCallback(callback: GpsProvider.LocationCallback?) {
        this.callback = callback
    }

    override fun isAvailable(): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        // Available means the GPS provider is switched on and either coarse or fine location
        // permission is granted.
        return gpsProvider && (DeviceUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                DeviceUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION))
    }

    override fun start() {
        registerLastLocationTask()
        val request = LocationRequest.create()
        request.setInterval(interval)
        // Maps the provider's own accuracy enum onto the Play services constants. The when is
        // exhaustive, so a new enum value needs a branch here.
        request.setPriority(when (priority) {
            GpsProvider.Accuracy.HIGH_ACCURACY -> LocationRequest.PRIORITY_HIGH_ACCURACY
            GpsProvider.Accuracy.BALANCED -> LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            GpsProvider.Accuracy.LOW_POWER -> LocationRequest.PRIORITY_LOW_POWER
        })
        // Using the main looper means onLocationResult and the user callback run on the main
        // thread.
        fusedClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
        started = true
    }

    override fun stop() {
        fusedClient.removeLocationUpdates(locationCallback)
        started = false
    }

    private fun registerLastLocationTask() {
        // The task completes asynchronously, so this listener runs after start has returned. A
        // null result, meaning no cached fix, is ignored.
        fusedClient.lastLocation.addOnSuccessListener { location ->
            if (location != null) {
                deliverIfFresh(location)
            }
        }
    }

    private fun deliverIfFresh(location: Location) {
        val timeDeltaMillis: Double = (System.currentTimeMillis() - location.getTime()).toDouble()
        val timeDeltaMinutes: Double = timeDeltaMillis / (60 * 1000)
        // Example: a fix taken 4 minutes ago gives 240000 ms, which is 4.0 minutes, so it is
        // delivered. A timestamp in the future gives a negative delta and is dropped, as is
        // anything older than 10 minutes.
        if (0 <= timeDeltaMinutes && timeDeltaMinutes <= 10) {
            notifyLocation(location)
        }
    }

    private fun notifyLocation(location: Location) {
        lastLocation = location
        callback?.onLocationChanged(location)
    }
}
