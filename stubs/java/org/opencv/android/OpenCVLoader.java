// Stand-in for OpenCV's Android loader (its phone build is not served here): loads the desktop
// OpenCV library that the build copies to target/native under the name libopencv_java3.so.
package org.opencv.android;

public class OpenCVLoader {
    private static boolean loaded;

    /** Loads the library once; false when it can't be found. */
    public static synchronized boolean initDebug() {
        if (!loaded) {
            try {
                System.loadLibrary("opencv_java3");
                loaded = true;
            } catch (UnsatisfiedLinkError e) {
                return false;
            }
        }
        return true;
    }
}
