// Stand-in for the native panorama stitcher (not to be had here): every shot is accepted, and
// stitching puts the accepted images side by side with OpenCV. No level target is ever found.
package pano;

import android.content.Context;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.List;

public class PanoSession {

    static {
        OpenCVLoader.initDebug();
    }

    public enum PanoStatus { NOT_STARTED, CAPTURING, COMPLETE }

    /** A Mat over a caller's native Mat, by address, that leaves freeing it to the caller. */
    private static final class BorrowedMat extends Mat {
        BorrowedMat(long addr) {
            super(addr);
        }

        @Override
        protected void finalize() {
        }
    }

    private final List<Mat> images = new ArrayList<>();
    private PanoStatus status = PanoStatus.NOT_STARTED;
    private Mat result;

    public static PanoSession create() {
        return new PanoSession();
    }

    public void startSession(Context context, int width, int height, int previewWidth, int previewHeight) {
        reset();
        status = PanoStatus.CAPTURING;
    }

    /** Keeps a copy of the image; [9] is the status, 0 = accepted. */
    public double[] detectPano(long matAddr) {
        images.add(new BorrowedMat(matAddr).clone());
        return new double[10];
    }

    /** The last element is 0 when the target is found; it never is here. */
    public double[] detectLevel(long matAddr) {
        double[] level = new double[10];
        level[9] = 1;
        return level;
    }

    /** Stitches at once; images of another height are scaled to the first one's. */
    public void stopCapture() {
        if (images.isEmpty()) return;
        int height = images.get(0).rows();
        for (Mat image : images) {
            if (image.rows() != height) {
                Imgproc.resize(image, image, new Size(image.cols() * (double) height / image.rows(), height));
            }
        }
        result = new Mat();
        Core.hconcat(images, result);
        status = PanoStatus.COMPLETE;
    }

    public boolean isComplete() {
        return status == PanoStatus.COMPLETE;
    }

    public int getProgress() {
        return isComplete() ? 100 : 0;
    }

    /** The stitched picture, null until stitching is complete. */
    public Mat getMat() {
        return result;
    }

    /** In pixels: what an RGBA picture may take of the heap. */
    public long getMemoryLimit() {
        return Runtime.getRuntime().maxMemory() / 4;
    }

    public PanoStatus getStatus() {
        return status;
    }

    public void reset() {
        for (Mat image : images) image.release();
        images.clear();
        result = null;
        status = PanoStatus.NOT_STARTED;
    }
}
