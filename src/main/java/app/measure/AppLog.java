/*
 * Routes log calls to the platform logger. Error, info and warning go to Log under a fixed tag or
 * a tag the caller gives, while every debug variant has an empty body, so debug messages are
 * dropped.
 */
package app.measure;

import android.util.Log;

public class AppLog {
	/**
	 * Tag used by the untagged error, info and warning methods.
	 */
	private static final String TAG = "app.measure";

	// Debug logging is disabled.
	public static void logDebug(String msg) {
	}

	public static void logDebugWithException(String msg, Exception ex) {
	}

	public static void logDebugTagged(String tag, String msg) {
	}

	public static void logDebugTaggedWithException(String tag, String msg, Exception ex) {
	}

	public static void logErrorTagged(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void logInfoTagged(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void logError(String msg) {
		Log.e(TAG, msg);
	}

	public static void logInfo(String msg) {
		Log.i(TAG, msg);
	}

	public static void logWarning(String msg) {
		Log.w(TAG, msg);
	}

	public static void logWarningWithException(String msg, Exception ex) {
		Log.w(TAG, msg, ex);
	}
}
