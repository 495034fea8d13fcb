package ee.almemex.jni;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

import app.measure.AppLog;
import app.measure.StoragePaths;

public class PanoImageProvider {

    private static String imagePath;

    public static void setImagePath(String imagePath) {
        PanoImageProvider.imagePath = imagePath;
    }

    private static Mat loadedImage;

    /**
     * Loads the pano image for the given type and returns the native address of its Mat;
     * it must be freed with releaseImage(...) before another image is loaded.
     */
    public static long getImageAddr(int type) {

        // Only one image can be loaded at a time, so a second call without releaseImage throws.
        if (loadedImage != null) {
            throw new IllegalStateException("Previous mat still loaded");
        }

        // setImagePath must be called first. A missing or unreadable file is only logged here, and
        // an address is still returned.
        loadedImage = Imgcodecs.imread(StoragePaths.buildIndexedPath(imagePath, type),
                Imgcodecs.IMREAD_COLOR);

        AppLog.logDebug("jni: provide: " + type + ";  file loaded: " + !loadedImage.empty());

        return loadedImage.getNativeObjAddr();
    }

    /**
     * Release previously loaded image
     */
    public static void releaseImage(int type) {

        // The type argument is ignored. Calling this with no image loaded throws
        // NullPointerException.
        loadedImage.release();
        loadedImage = null;
    }
}
