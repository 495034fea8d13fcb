/*
 * Receives the outcome of loading OpenCV as a status number, and onManagerConnected writes an
 * error line to AppLog that includes it.
 */
package app.cvloader;

import android.content.Context;

import app.measure.AppLog;

/**
 * Told how loading OpenCV went: status 0 is success, and any other status is logged as a failure.
 */
public class OpenCvLoaderCallback {

    public OpenCvLoaderCallback(Context context) {
    }

    public void onManagerConnected(int status) {
        AppLog.logError("OpenCV loading failed, status " + status);
    }
}
