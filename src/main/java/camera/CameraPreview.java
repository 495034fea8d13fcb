/*
 * Draws camera frames onto a SurfaceView. A frame source wraps each preview buffer in an
 * Nv21Frame, and the Listener receives it through onCameraFrame and returns an RGBA Mat. drawFrame
 * copies that Mat into a reused bitmap and paints it centred, rotated by previewRotation and
 * scaled to fit. Nv21Frame makes its grey view at once and its colour Mat only when asked, and its
 * owner must release it after drawing.
 */
package camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Draws camera frames given as OpenCV Mats (the part OpenCV's CameraBridgeViewBase plays): each
 * frame is turned upright by the preview rotation and scaled to fit the view.
 */
public class CameraPreview extends SurfaceView {

    static {
        // Loads OpenCV's native code once, when the class loads, before any Mat here is built.
        OpenCVLoader.initDebug();
    }

    public interface Listener {
        void onCameraStarted(int width, int height);

        void onNoCamerasAvailable();

        /** Returns the RGBA Mat to draw. */
        Mat onCameraFrame(CameraFrame inputFrame);

        void onCameraStopped();
    }

    public interface CameraFrame {
        Mat gray();

        Mat rgba();
    }

    /** A preview frame in NV21: the Y plane, then V and U interleaved at half resolution. */
    public static class Nv21Frame implements CameraFrame {
        private final Mat yuv;
        private final Mat gray;
        private final Mat rgba = new Mat();

        public Nv21Frame(byte[] data, int width, int height) {
            // The Mat has one byte per pixel, plus half again as many rows for the chroma: a 640
            // by 480 frame gives 720 rows of 640 bytes.
            yuv = new Mat(height + height / 2, width, CvType.CV_8UC1);
            yuv.put(0, 0, data);
            // The grey Mat is a view over the first height rows of yuv and shares its memory
            // instead of copying it.
            gray = yuv.submat(0, height, 0, width);
        }

        @Override
        public Mat gray() {
            return gray;
        }

        @Override
        public Mat rgba() {
            // The colour Mat is converted on the first call and cached for later calls.
            if (rgba.empty()) Imgproc.cvtColor(yuv, rgba, Imgproc.COLOR_YUV2RGBA_NV21, 4);
            return rgba;
        }

        public void release() {
            gray.release();
            yuv.release();
            rgba.release();
        }
    }

    protected Listener listener;
    private int previewRotation;
    private Bitmap bitmap;

    public CameraPreview(Context context) {
        super(context);
    }

    public void setCvCameraViewListener(Listener listener) {
        this.listener = listener;
    }

    /** Clockwise degrees that turn a frame upright. */
    public void setPreviewRotation(int rotation) {
        previewRotation = rotation;
    }

    /** Does nothing while the view has no surface. */
    public void drawFrame(Mat rgba) {
        SurfaceHolder holder = getHolder();
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) return;
        // The bitmap is reused across frames and replaced only when the frame size changes.
        if (bitmap == null || bitmap.getWidth() != rgba.cols() || bitmap.getHeight() != rgba.rows()) {
            bitmap = Bitmap.createBitmap(rgba.cols(), rgba.rows(), Bitmap.Config.ARGB_8888);
        }
        Utils.matToBitmap(rgba, bitmap);
        // At 90 or 270 degrees the frame's width and height swap before fitting. For example, a
        // 640 by 480 frame on a 1080 by 1920 canvas fits as 480 by 640, giving scale min(2.25, 3)
        // = 2.25.
        boolean sideways = previewRotation % 180 != 0;
        float w = sideways ? bitmap.getHeight() : bitmap.getWidth();
        float h = sideways ? bitmap.getWidth() : bitmap.getHeight();
        float scale = Math.min(canvas.getWidth() / w, canvas.getHeight() / h);
        canvas.drawColor(Color.BLACK);
        // Canvas transforms apply to the bitmap in reverse order: it is drawn centred on the
        // origin, then scaled, rotated and finally moved to the canvas centre.
        canvas.translate(canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        canvas.rotate(previewRotation);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, null);
        holder.unlockCanvasAndPost(canvas);
    }
}
