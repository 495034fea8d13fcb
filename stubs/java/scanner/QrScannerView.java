// Stand-in for me.dm7's ZXingScannerView (not served here): a camera preview whose frames go to
// ZXing core's QR reader. A decoded code goes to the ResultHandler on the main thread, and frames
// are ignored from then until resumeCameraPreview.
package scanner;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

public class QrScannerView extends SurfaceView implements Camera.PreviewCallback, SurfaceHolder.Callback {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final QRCodeReader reader = new QRCodeReader();
    private ResultHandler resultHandler;
    private Camera camera;
    private boolean surfaceReady;

    public QrScannerView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setResultHandler(ResultHandler handler) {
        resultHandler = handler;
    }

    /** The stand-in keeps the camera's own preview size, so there is nothing to choose. */
    public void setAspectTolerance(float tolerance) {
    }

    /**
     * Opens on the calling thread; ZXingScannerView opens the camera on a background thread.
     */
    public void startCamera() {
        camera = Camera.open();
        if (camera == null) return;
        camera.setPreviewCallback(this);
        if (surfaceReady) startPreview();
    }

    public void stopCamera() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    public void resumeCameraPreview(ResultHandler handler) {
        resultHandler = handler;
        if (camera != null) camera.setPreviewCallback(this);
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (IOException e) {
            stopCamera();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Decodes the whole frame and only QR codes; ZXingScannerView reads just its framing box
        // and, by default, all formats.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // The preview keeps running and the handler stays set, whereas ZXingScannerView stops
            // the preview and clears the handler.
            camera.setPreviewCallback(null);
            mainHandler.post(() -> {
                if (resultHandler != null) resultHandler.handleResult(result);
            });
        } catch (ReaderException e) {
            // no code in this frame
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }
}
