/*
 * Decides whether sync or upload may use the network right now, based on wifi-only flags in the
 * default preferences.
 */
package app.measure;

import android.content.Context;

import app.measurement2.HttpClient;

public class SyncPolicy {

	public static boolean isNetworkAllowedFor(Context context, HttpClient.RequestMode requestMode) {
		boolean requireWifi = isWifiOnlyRequired(context, requestMode);
		return isNetworkAllowed(context, requireWifi);
	}

	public static boolean isNetworkAllowed(Context context, boolean wifiOnly) {
		if (wifiOnly) {
			// With wifiOnly false, any connected network counts.
			return NetworkUtils.isWifiConnected(context);
		} else {
			return NetworkUtils.isConnected(context);
		}
	}

	public static boolean isSyncAllowed(Context context) {
		return isNetworkAllowedFor(context, HttpClient.RequestMode.SYNC);
	}

	public static boolean isUploadAllowed(Context context) {
		return isNetworkAllowedFor(context, HttpClient.RequestMode.UPLOAD);
	}

	public static boolean isWifiOnlyRequired(Context context, HttpClient.RequestMode requestMode) {
		// Sync needs wifi only when sync_wifi_only is set, and upload also needs wifi when
		// upload_wifi_only is set; any other mode accepts any connection. Both flags default to
		// false.
		if (requestMode == HttpClient.RequestMode.SYNC) {
			return SharedPrefsProvider.getDefaultPrefs(context).getBoolean("sync_wifi_only", false);
		} else if (requestMode == HttpClient.RequestMode.UPLOAD) {
			return SharedPrefsProvider.getDefaultPrefs(context).getBoolean("sync_wifi_only", false)
					|| SharedPrefsProvider.getDefaultPrefs(context).getBoolean("upload_wifi_only", false);
		}
		return false;
	}


}
