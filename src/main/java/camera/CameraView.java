/*
 * Opens one camera1 device by index and streams its preview. start opens the camera, attaches an
 * off-screen texture, reads the preview size, registers this view as the preview callback and then
 * reports onCameraStarted. Each onPreviewFrame wraps the buffer in an Nv21Frame of that size,
 * passes it to the listener, draws the returned Mat and releases the frame. stop undoes start and
 * reports onCameraStopped. A listener must be set before start.
 */
package camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;

/**
 * The camera1 (android.hardware.Camera) preview, in the part OpenCV's JavaCameraView plays: the
 * camera feeds an off-screen texture, each NV21 preview frame goes to the listener and the Mat it
 * returns is drawn.
 */
public class CameraView extends CameraPreview implements Camera.PreviewCallback {
    private final int cameraId;
    private Camera camera;
    private SurfaceTexture texture;
    private Camera.PictureCallback pictureCallback;
    private int frameWidth;
    private int frameHeight;

    public CameraView(Context context, int cameraId) {
        super(context);
        this.cameraId = cameraId;
    }

    /** Null while no camera is open. */
    public Camera getCamera() {
        return camera;
    }

    public void setOnPictureTakenCallback(Camera.PictureCallback callback) {
        pictureCallback = callback;
    }

    /** A camera that can't be opened is reported as onNoCamerasAvailable. */
    public void start() {
        try {
            camera = Camera.open(cameraId);
            texture = new SurfaceTexture(10);
            camera.setPreviewTexture(texture);
        } catch (IOException | RuntimeException e) {
            // A camera that opened before the texture step failed is released, so a later start
            // can open it again.
            if (camera != null) camera.release();
            camera = null;
            listener.onNoCamerasAvailable();
            return;
        }
        // Every Nv21Frame takes this size, so it has to match the buffers the preview callback
        // delivers.
        Camera.Size size = camera.getParameters().getPreviewSize();
        frameWidth = size.width;
        frameHeight = size.height;
        camera.setPreviewCallback(this);
        camera.startPreview();
        listener.onCameraStarted(frameWidth, frameHeight);
    }

    public void stop() {
        // A second stop finds camera null and returns.
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        texture.release();
        listener.onCameraStopped();
    }

    /** Takes a picture, which stops the preview until restartPreview. */
    public void takePicture() {
        camera.takePicture(null, null, pictureCallback);
    }

    public void restartPreview() {
        camera.startPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Nv21Frame frame = new Nv21Frame(data, frameWidth, frameHeight);
        drawFrame(listener.onCameraFrame(frame));
        // The frame is released right after drawing, including any Mat of it that the listener
        // returned, so the listener must not keep them.
        frame.release();
    }
}
