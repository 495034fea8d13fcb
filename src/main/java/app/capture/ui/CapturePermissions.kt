/*
 * Extension functions on CaptureActivity that start GPS updates once both location permissions are
 * held, either at once or after the system permission dialog returns.
 */
package app.capture.ui

import android.Manifest
import androidx.core.app.ActivityCompat
import ee.almemex.CaptureActivity
import permissions.dispatcher.PermissionUtils

private val locationPermissions = arrayOf(
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.ACCESS_FINE_LOCATION
)

/**
 * Lets the result handler tell this request apart from the activity's other permission requests.
 */
private const val REQUEST_LOCATION = 0

/**
 * GPS starts only when the code matches and verifyPermissions accepts every grant result;
 * otherwise nothing happens.
 */
fun CaptureActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    if (requestCode == REQUEST_LOCATION
        && PermissionUtils.verifyPermissions(*grantResults)
    ) {
        startGpsUpdates()
    }
}

fun CaptureActivity.requestLocationPermissions() {
    val permissions = locationPermissions
    if (PermissionUtils.hasSelfPermissions(this, *permissions)) {
        startGpsUpdates()
    } else {
        ActivityCompat.requestPermissions(this, permissions,
            REQUEST_LOCATION)
    }
}
