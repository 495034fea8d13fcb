/*
 * Chooses which GpsProvider to build. If Google Play services reports success, a fused provider is
 * returned. Any other result falls back to the LocationManager-based provider, and the reason is
 * logged.
 */
package app.location

import android.content.Context
import app.measure.logDebug
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

object GpsFactory {
    @Suppress("MoveVariableDeclarationIntoWhen")
    fun createGps(context: Context): GpsProvider {
        val gps: GpsProvider
        val isGooglePlayAvailable = isPlayServicesAvailable(context)
        if (isGooglePlayAvailable) {
            logDebug("Using fused gps")
            gps = FusedGpsProvider(context)
        } else {
            logDebug("Using legacy gps")
            gps = LegacyGpsProvider(context)
        }
        return gps
    }

    private fun isPlayServicesAvailable(context: Context): Boolean {
        val googleApi = GoogleApiAvailability.getInstance()
        // Any code other than SUCCESS, for example a missing or outdated service, counts as
        // unavailable.
        val code: Int = googleApi.isGooglePlayServicesAvailable(context)
        if (code != ConnectionResult.SUCCESS) {
            logDebug("Google api not available: " + googleApi.getErrorString(code))
        }
        return code == ConnectionResult.SUCCESS
    }
}
