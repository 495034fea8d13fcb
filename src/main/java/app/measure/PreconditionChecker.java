/*
 * Decides whether a measurement may proceed by checking account preferences in a fixed order. The
 * first failed check shows one alert and returns false.
 */
package app.measure;

import android.content.Context;
import android.content.SharedPreferences;

import app.dialogs.AlertFactory;
import app.dialogs.ErrorAlerts;
import app.timber.model.Measurement;

public class PreconditionChecker {

	public static boolean checkPreconditions(Context context,Measurement m){
		return checkPreconditionsStrict(context,m,true);
	}

	public static boolean checkPreconditionsStrict(Context context,Measurement m,boolean validateData) {
		SharedPreferences preferences = SharedPrefsProvider.getCurrentAccountPrefs(context);
		// Accounts count as personal unless the preference says otherwise, so an unset flag
		// combined with no connection blocks measuring.
		boolean isPersonal = preferences.getBoolean("is_personal", true);
		if (isPersonal && !ConnectivityHelper.isConnected(context)) {
			AlertFactory.createLimitExceededAlert(context).show();
			return false;
		}

		if (preferences.getBoolean("measurement_disabled_last_online", false)) {
			AlertFactory.createOnlineDisabledAlert(context).show();
			return false;
		}

		if (preferences.contains("api_error")) {
			// Any stored api_error, whatever its value, blocks measuring and is shown by its code.
			int api_error = preferences.getInt("api_error", -1);
			ErrorAlerts.createErrorAlert(context, api_error).show();
			return false;
		}

		// Only callers that pass validateData false skip the file length check.
		if (validateData && !MeasurementChecks.isFileLengthMatching(context,m)) {
			AlertFactory.createTamperedAlert(context).show();
			return false;
		}

		return true;
	}
}
