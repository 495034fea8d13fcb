/*
 * Loads OpenCV's native libraries when the class is first used, provides colour constants, and
 * rotates a Mat in place by right angles. initOpenCv tries the bundled static initialisation, then
 * calls a loader callback directly with status 0 so that success is logged.
 */
package app.measure;

import android.content.Context;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

import app.cvloader.OpenCvLoaderCallback;

public class OpenCvHelper {

	static {
		// The C++ runtime library is loaded before the OpenCV library that links against it.
		System.loadLibrary("c++_shared");
		System.loadLibrary("opencv_java3");
	}

	public static final Scalar BLACK = new Scalar(0.0, 0.0, 0.0);
	public static final Scalar RED = new Scalar(255.0, 0.0, 0.0);
	public static final Scalar GREEN = new Scalar(0.0, 255.0, 0.0);
	public static final Scalar YELLOW = new Scalar(255.0, 255.0, 0.0);

	public static void initOpenCv(Context context) {
		if (!OpenCVLoader.initDebug()) {
			// These debug messages are discarded, since AppLog's debug methods have empty bodies.
			AppLog.logDebugTagged("ERROR", "Unable to load OpenCV");
		} else {
			AppLog.logDebugTagged("SUCCESS", "OpenCV loaded");
		}

		OpenCvLoaderCallback loaderCallback = new OpenCvLoaderCallback(context.getApplicationContext()) {
			@Override
			public void onManagerConnected(int status) {
				switch (status) {
					case 0: // success
						AppLog.logInfo("OpenCV loaded successfully");
						break;
					default:
						super.onManagerConnected(status);
						break;
				}
			}
		};

		loaderCallback.onManagerConnected(0);

	}

	public static void rotateMat(Mat mat, int rotation) {
		switch (rotation) {
			case 0:
				break;
			case 90:
				// Transposing then flipping around the y axis rotates 90° clockwise; transposing
				// then flipping around the x axis gives 270°.
				Core.transpose(mat, mat);
				Core.flip(mat, mat, 1);
				break;
			case 180:
				Core.flip(mat, mat, -1);
				break;
			case 270:
				Core.transpose(mat, mat);
				Core.flip(mat, mat, 0);
				break;
			default:
				throw new IllegalStateException("Illegal rotation: " + rotation);
		}
	}
}
