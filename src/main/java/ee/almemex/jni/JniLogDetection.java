package ee.almemex.jni;

import ee.almemex.models.Circle;

import java.util.ArrayList;
import java.util.List;

/**
 * All of these methods are native and run in the libraries loaded in the static block when this
 * class is first used.
 */
public class JniLogDetection {

    static {
        // The libraries load in dependency order, with logdetection last, so the libraries it
        // links against are already loaded when it loads.
        System.loadLibrary("c++_shared");
        System.loadLibrary("opencv_java3");
        System.loadLibrary("bugsnag-ndk");
        System.loadLibrary("tensorflowlite");
        System.loadLibrary("logdetection");
    }

    /**
     * Sets up the native frame image buffer.
     *
     * @param w Frame image width
     * @param h Frame image height
     */
    public native boolean setLogImageBuffer(int w, int h);

    /**
     * Detects logs in the current frame buffer.
     *
     * @param imageAddr    Native address of the pano image (see PanoImageProvider.getImageAddr)
     * @param segmentCount Number of segments the frame is split into for detection
     * @param logs         Receives the detected logs
     */
    public native int detectLogs(int segmentCount, long imageAddr, ArrayList<Circle> logs);

    /**
     * Detects a single log around the point 'x,y' of the current frame buffer.
     *
     * @param imageAddr  Native address of the pano image (see PanoImageProvider.getImageAddr)
     * @param x          Point 'x' on the frame
     * @param y          Point 'y' on the frame
     * @param scanRadius Scan radius around point 'x,y'
     * @param scanTheta  Scan theta parameter
     * @param scanPsi    Scan psi parameter
     */
    public native Circle detectLogAt(long imageAddr,
                                     int x, int y,
                                     double scanRadius, double scanTheta, double scanPsi);

    public native int getLogProgressAndSetSuspended(boolean setSuspended, boolean resetProgress);

    public native void cancelLogDetect();

    public native void cleanLogs();

    /**
     * imageAddr must come from PanoImageProvider.getImageAddr and must not have been released yet,
     * because releaseImage frees the Mat behind it.
     */
    public native ArrayList<Circle> postRefineIncircle(long imageAddr, List<Circle> logs);

    /**
     * Returns the current log detection progress.
     */
    public native int getLogDetectProgress(boolean endAfter);
}
