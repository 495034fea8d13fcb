/*
 * Shows a dialog when the location is unknown. The user can choose no location or type
 * coordinates, while a GPS fix may arrive in the meantime. The result is reported exactly once,
 * through finishWithoutLocation or finishWithCoordinates, which set dismissed. Every entry point
 * checks that flag first: OK, dismissal, cancel and GPS updates. A fix arriving within a second of
 * show finishes at once. A later fix locks the choices and displays the coordinates, and OK then
 * confirms it.
 */
package app.location

import android.content.Context
import android.content.DialogInterface
import android.location.Location
import android.util.Pair
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import app.dialogs.Alert
import app.dialogs.AlertDialogs
import app.measure.SharedPrefsProvider
import app.measure.ViewUtils
import ee.almemex.counter.R

class LocationDialog(
        private val context: Context,
        private val gps: GpsProvider,
        private val onFinishedListener: ResultCallback) {

    private val dialog: Alert = AlertDialogs.Builder(context, R.layout.fragment_location_not_found_dialog)
            .setCancelable(false)
            .setCancelableOnBackButton(true)
            .setTitle(R.string.your_location_could_not_be_determined)
            .setPositiveButton(R.string.ok, false, OkListener())
            .create()
    private val radioGroup = dialog.findViewById(R.id.location_options) as RadioGroup
    private val manualInputView: View = dialog.findViewById(R.id.rl_enter_manual_coordinates)
    private val latitudeInput = dialog.findViewById(R.id.location_latitude) as EditText
    private val longitudeInput = dialog.findViewById(R.id.location_longitude) as EditText
    private var location: Location? = null
    /**
     * Written by show and compared against when a fix arrives, to decide whether the fix counts as
     * instant.
     */
    private var lastShownTime: Long = 0
    /**
     * Once true, OK always reports the GPS fix, whatever the radio group says.
     */
    private var locationReceived = false
    private var dismissed = false

    init {
        // configure layout
        val gpsAvailable = gps.isAvailable()
        // Without GPS, the GPS option and the searching indicator are hidden, and no callback is
        // registered below.
        if (!gpsAvailable) {
            dialog.findViewById<View>(R.id.location_option_gps).visibility = View.GONE
            dialog.findViewById<View>(R.id.location_searching).visibility = View.GONE
        }
        radioGroup.check(R.id.location_option_none)
        val prefs = SharedPrefsProvider.getDefaultPrefs(context)
        // The manual fields are prefilled only when both stored values exist. They are stored as
        // floats and shown in their toString form.
        if (prefs.contains("last_used_latitude") && prefs.contains("last_used_longitude")) {
            latitudeInput.setText(prefs.getFloat("last_used_latitude", 0f).toString())
            longitudeInput.setText(prefs.getFloat("last_used_longitude", 0f).toString())
        }
        // subscribe
        dialog.setOnDismissListener(DismissListener())
        radioGroup.setOnCheckedChangeListener(RadioChangeListener())
        if (gpsAvailable) {
            // The provider holds a single callback, so this replaces any earlier listener.
            gps.setCallback(LocationUpdateListener())
        }
    }

    private fun finishWithoutLocation() {
        dialog.dismiss()
        // Latitude and longitude are 0.0 here and carry meaning only when hasCoordinates is true.
        onFinishedListener.onLocationPicked(false, 0.0, 0.0)
        dismissed = true
    }

    private fun finishWithCoordinates(latitude: Double, longitude: Double) {
        dialog.dismiss()
        onFinishedListener.onLocationPicked(true, latitude, longitude)
        dismissed = true
    }

    /**
     * Checks latitude first and longitude second. The first field that fails gets an error and
     * null is returned, so only one error shows at a time. Example: a latitude of "91" parses to
     * 91.0, which is above 90, so it is rejected. Accepted ranges are -90..90 and -180..180,
     * bounds included.
     */
    private fun parseManualCoordinates(): Pair<Double, Double>? {
        // An empty field or a lone "." gets the same error as an out-of-range value.
        if (latitudeInput.length() == 0 || latitudeInput.text.toString() == ".") {
            latitudeInput.error = context.getString(R.string.location_error)
            return null
        }
        // A partial number such as a lone '-' reads as null and is rejected the same way.
        val latitude = latitudeInput.text.toString().toDoubleOrNull()
        if (latitude == null || latitude < -90 || 90 < latitude) {
            latitudeInput.error = context.getString(R.string.location_error)
            return null
        }
        if (longitudeInput.length() == 0 || longitudeInput.text.toString() == ".") {
            longitudeInput.error = context.getString(R.string.location_error)
            return null
        }
        val longitude = longitudeInput.text.toString().toDoubleOrNull()
        if (longitude == null || longitude < -180 || 180 < longitude) {
            longitudeInput.error = context.getString(R.string.location_error)
            return null
        }
        return Pair(latitude, longitude)
    }

    fun show() {
        dialog.show()
        lastShownTime = System.currentTimeMillis()
    }

    /**
     * Does nothing once a result has been reported. Otherwise it detaches from the GPS so later
     * fixes never reach this dialog, then reports no location.
     */
    fun cancel() {
        if (dismissed) {
            return
        }
        gps.setCallback(null)
        if (dialog.isShowing) {
            dialog.dismiss()
        }
        finishWithoutLocation()
    }

    inner class RadioChangeListener : RadioGroup.OnCheckedChangeListener {
        override fun onCheckedChanged(parent: RadioGroup, checkedId: Int) {
            when (checkedId) {
                R.id.location_option_none -> manualInputView.visibility = View.GONE
                R.id.location_option_manual -> manualInputView.visibility = View.VISIBLE
                -1 -> { // ignored
                }
                else -> throw IllegalArgumentException("Invalid id: $checkedId")
            }
        }
    }

    inner class LocationUpdateListener : GpsProvider.LocationCallback {
        override fun onLocationChanged(location: Location) {
            if (dismissed) {
                return
            }
            locationReceived = true
            this@LocationDialog.location = location
            // While the dialog is not showing, the fix is only stored, and OK reports it later.
            if (dialog.isShowing) {
                // location arrived within a second of showing - finish right away
                val timeSinceShown = System.currentTimeMillis() - lastShownTime
                // Example: a fix 400 ms after show is below 1000, so the dialog finishes at once.
                // A fix at 1500 ms instead displays the coordinates and waits for OK.
                val instantLocation = timeSinceShown < 1000
                if (instantLocation) {
                    finishWithCoordinates(location.latitude, location.longitude)
                } else {
                    // not immediately - notify user about location acquired
                    val latitude = location.latitude
                    val longitude = location.longitude
                    val coordinates = latitude.toString() + "; " + longitude.toString()
                    // The choices are cleared and disabled so that OK can only confirm the GPS
                    // fix. The keyboard is hidden because the manual fields no longer matter.
                    radioGroup.check(-1)
                    ViewUtils.setEnabledRecursive(false, radioGroup)
                    dialog.findViewById<View>(R.id.location_waiting).visibility = View.INVISIBLE
                    dialog.findViewById<View>(R.id.location_has_location).visibility = View.VISIBLE
                    dialog.findViewById<TextView>(R.id.location_coordinates).text = coordinates
                    val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    manager.hideSoftInputFromWindow(radioGroup.windowToken, 0)
                }
            }
        }
    }

    inner class OkListener : AlertDialogs.OkListener {
        override fun onClick(dialog: Alert) {
            if (dismissed) {
                return
            }
            if (locationReceived) {
                // location is non-null here, because it is set together with locationReceived in
                // the GPS listener.
                finishWithCoordinates(location!!.latitude, location!!.longitude)
            } else if (radioGroup.checkedRadioButtonId == R.id.location_option_none) {
                finishWithoutLocation()
            } else {
                val manualCoordinates = parseManualCoordinates()
                // When the input is invalid, the dialog stays open with the field error shown.
                if (manualCoordinates != null) {
                    finishWithCoordinates(manualCoordinates.first, manualCoordinates.second)
                    dialog.dismiss()
                }
            }
        }
    }

    inner class DismissListener : DialogInterface.OnDismissListener {
        override fun onDismiss(dialogInterface: DialogInterface) {
            // Any dismissal that did not go through the finish methods reports no location.
            if (!dismissed) {
                finishWithoutLocation()
            }
        }
    }

    interface ResultCallback {
        fun onLocationPicked(hasCoordinates: Boolean, latitude: Double, longitude: Double)
    }
}
