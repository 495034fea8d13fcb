/*
 * Runs the camera through the camera1 API: onCreateView builds a CameraView on camera 0 with this
 * fragment as its listener, onResume starts it and onPause stops it. When the camera starts,
 * onCameraStarted reads the exposure range and flash support, then applies the stored exposure
 * index and torch flag, so settings made while no camera is open take effect later. Each preview
 * frame's grey Mat goes to frameCallback, and its RGBA Mat is returned for drawing.
 * OrientationListener recomputes the one rotation that both the preview and captured stills use.
 * PictureCallback decodes, rotates and hands on each photo before restarting the preview.
 */
package camera1

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera
import android.hardware.SensorManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import app.camera.CameraFragment
import app.camera.CameraErrorListener
import app.camera.CaptureCallback
import app.camera.FrameCallback
import app.measure.AppLog
import app.measure.ErrorReporter
import app.measure.ViewUtils
import camera.CameraPreview
import camera.CameraView
import org.opencv.core.Mat

class Camera1Fragment : CameraFragment(), CameraPreview.Listener {
    /**
     * Null until onCreateView builds it; every camera call goes through it.
     */
    private var cameraView: CameraView? = null
    /**
     * Built in onCreateView, enabled in onResume and disabled in onPause.
     */
    private lateinit var orientationListener: OrientationEventListener
    /**
     * Maps exposure index to EV value. It stays null until a camera with an exposure range has
     * started, so check isExposureSupported before calling getExposureLevels.
     */
    private var exposureCompensations: Map<Int, Float>? = null
    private var exposureSupported: Boolean = false
    private var flashSupported: Boolean = false
    /**
     * OrientationListener compares this with Display.getRotation values to detect a turn of the
     * screen.
     */
    private var deviceRotation: Int = 0
    /**
     * The degrees applied to captured stills, kept equal to the preview rotation by
     * updatePreviewRotation.
     */
    private var frameRotation: Int = 0
    /**
     * The last requested exposure index, applied again on every camera start.
     */
    private var exposureCompensation: Int = 0
    private var torchEnabled: Boolean = false

    /**
     * Returns the clockwise angle, 0 to 359, that turns camera 0's image upright for the current
     * display rotation.
     */
    private fun calculateCameraOrientation(): Int {
        val cameraInfo: Camera.CameraInfo = Camera.CameraInfo()
        // Only camera 0 is queried; CameraView is also built with index 0.
        Camera.getCameraInfo(0, cameraInfo)
        // The fragment must be attached to an activity here; the display's rotation constant is
        // turned into degrees.
        val displayRotation: Int = when (activity!!.windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        var correctedRotation: Int
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera is mirrored, so the summed angle is negated. For example,
            // orientation 270 and display 0 give 360 - 270 = 90.
            var angle: Int = cameraInfo.orientation + displayRotation
            // Two angles of up to 270 each can sum to 540, so one modulo brings the sum back below
            // 360.
            if (angle >= 360) {
                angle %= 360
            }
            correctedRotation = 360 - angle
            // A summed angle of 0 gives 360 here; the modulo maps it back to 0.
            if (correctedRotation >= 360) {
                correctedRotation %= 360
            }
        } else {
            // For the back camera, the result is orientation minus display, wrapped into 0..359.
            // For example, 90 - 270 = -180 becomes 180.
            if (cameraInfo.orientation - displayRotation < 0) {
                correctedRotation = cameraInfo.orientation - displayRotation + 360
            } else {
                correctedRotation = cameraInfo.orientation - displayRotation
            }
        }
        AppLog.logDebug("getCameraOrientation. current: $displayRotation device orientation: ${cameraInfo.orientation}  final correction: $correctedRotation")
        return correctedRotation
    }

    /**
     * Captured stills use the last computed frameRotation; at 0 the same bitmap is returned.
     */
    private fun rotateFrame(frame: Bitmap): Bitmap {
        // createBitmap with a rotation matrix returns a new bitmap sized to the turned frame and
        // leaves the source as it was.
        if (frameRotation != 0) {
            val width: Int = frame.width
            val height: Int = frame.height
            val matrix: Matrix = Matrix()
            matrix.postRotate(frameRotation.toFloat())
            // Passing true filters the pixels while rotating.
            return Bitmap.createBitmap(frame, 0, 0, width, height, matrix, true)
        } else {
            return frame
        }
    }

    /**
     * A RuntimeException from setting parameters is logged, not thrown. Nothing happens when no
     * camera is open.
     */
    private fun applyExposureCompensation(exposureCompensationIndex: Int) {
        try {
            // Reading the parameters is inside the try as well, so any camera failure here is only
            // logged.
            val camera: Camera = cameraView?.camera ?: return
            val params: Camera.Parameters = camera.parameters
            // The index must lie within the camera's min to max range; the camera rejects other
            // values with a RuntimeException, which is caught below.
            params.exposureCompensation = exposureCompensationIndex
            camera.parameters = params
        } catch (e: RuntimeException) {
            ErrorReporter.logException(e, "Setting camera EV failed")
        }
    }

    /**
     * Nothing happens until a camera is open; torchEnabled keeps the state so onCameraStarted
     * applies it again.
     */
    private fun applyTorch(enabled: Boolean) {
        // Unlike in applyExposureCompensation, a RuntimeException from setting parameters here
        // reaches the caller.
        val camera: Camera = cameraView?.camera ?: return
        val params: Camera.Parameters = camera.parameters
        // "torch" and "off" are the values of Camera.Parameters.FLASH_MODE_TORCH and
        // FLASH_MODE_OFF.
        params.flashMode = if (enabled) "torch" else "off"
        camera.parameters = params
    }

    private fun startPreview() {
        // start reports back through onCameraStarted, or through onNoCamerasAvailable when the
        // camera can't be opened.
        cameraView?.start()
    }

    private fun stopPreview() {
        cameraView?.stop()
    }

    /**
     * Keeps the preview rotation and the rotation of captured photos in step. Requires cameraView
     * to be created.
     */
    private fun updatePreviewRotation() {
        val calc: Int = calculateCameraOrientation()
        cameraView!!.setPreviewRotation(calc)
        frameRotation = calc
    }

    /**
     * Exposure counts as supported only when min and max differ. The map then holds every index
     * from min to max. For example, min -2, max 2 and step 0.5 map -2 to -1.0 and 2 to 1.0.
     */
    private fun readExposureRange(camera: Camera) {
        val params: Camera.Parameters = camera.parameters
        val step: Float = params.exposureCompensationStep
        val min: Int = params.minExposureCompensation
        val max: Int = params.maxExposureCompensation
        // When min equals max, for example both 0, the camera offers no compensation.
        exposureSupported = min != max
        if (exposureSupported) {
            // exposure compensation index -> EV value
            val values: MutableMap<Int, Float> = LinkedHashMap()
            for (i in min..max) {
                values[i] = i * step
            }
            // This is set only when exposure is supported; otherwise the earlier value, initially
            // null, stays.
            exposureCompensations = values
        }
        // Flash support comes from the device's feature list, not from this camera's parameters.
        flashSupported = requireContext().packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
    }

    /**
     * Reads the parameters first. If that throws, the error is reported and the preview is stopped
     * before anything else touches the camera.
     */
    override fun onCameraStarted(width: Int, height: Int) {
        try {
            // The value is discarded; the read only tests whether the camera answers.
            cameraView!!.camera.parameters
        } catch (e: RuntimeException) {
            e.printStackTrace()
            errorListener?.onError(CameraErrorListener.CameraError.GENERAL_ERROR)
            stopPreview()
            return
        }
        readExposureRange(cameraView!!.camera)
        // getExposureIndex and isFlashEnabled return the exposure index and torch flag stored by
        // setExposureIndex and setFlashEnabled, so both survive a camera restart.
        applyExposureCompensation(getExposureIndex())
        applyTorch(isFlashEnabled())
        errorListener?.onCameraOpened()
    }

    override fun onNoCamerasAvailable() {
        // CameraView.start raises this when opening fails, and no camera is held afterwards.
        errorListener?.onError(CameraErrorListener.CameraError.NO_CAMERAS_AVAILABLE)
    }

    override fun onCameraFrame(inputFrame: CameraPreview.CameraFrame?): Mat {
        // The grey Mat goes to frameCallback before the RGBA conversion. CameraView draws the
        // returned Mat and then releases the frame, so neither Mat may be kept past the call.
        val listener: FrameCallback? = frameCallback
        if (listener != null) {
            listener.onFrame(inputFrame!!.gray())
        }
        return inputFrame!!.rgba()
    }

    /**
     * Reports a failed capture when no camera is open, and again if stopping the preview throws.
     */
    override fun takePicture() {
        if (cameraView?.camera == null) {
            captureCallback?.onCaptureFailed()
        }
        try {
            cameraView?.takePicture()
        } catch (e: RuntimeException) {
            captureCallback?.onCaptureFailed()
            e.printStackTrace()
        }
    }

    override fun isExposureSupported(): Boolean = exposureSupported

    override fun hasFlash(): Boolean = flashSupported

    override fun getExposureIndex(): Int = exposureCompensation

    override fun getExposureLevels(): Map<Int, Float> = exposureCompensations!!.toMap()

    override fun isFlashEnabled(): Boolean = torchEnabled

    /**
     * Stores the index so onCameraStarted can reapply it, then applies it now.
     */
    override fun setExposureIndex(index: Int) {
        exposureCompensation = index
        applyExposureCompensation(index)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Uses camera index 0, matching calculateCameraOrientation.
        cameraView = CameraView(context, 0)
        // This is set before onResume starts the camera, because CameraView reports every event to
        // this listener.
        cameraView!!.setCvCameraViewListener(this)
        cameraView!!.setOnPictureTakenCallback(PictureCallback())
        // Created here but not enabled until onResume.
        orientationListener = OrientationListener(context)
        // This is the baseline for OrientationListener, which recomputes only when the display
        // rotation differs from it.
        deviceRotation = ViewUtils.getDisplayRotation(context)
        // The rotation is set before the camera starts, so the first frame is drawn with it.
        updatePreviewRotation()
        return cameraView
    }

    /**
     * The preview stops before the listener is disabled and before super; onResume runs the same
     * steps in reverse order.
     */
    override fun onPause() {
        stopPreview()
        orientationListener.disable()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The listener is enabled only when the sensor can report orientation.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable()
        }
        // CameraView.start calls onCameraStarted before it returns, so exposure and torch are
        // applied by the time onResume ends.
        startPreview()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Assigning the params back, instead of only changing them, makes the view request a new
        // layout with both sizes set to MATCH_PARENT.
        cameraView!!.layoutParams = cameraView!!.layoutParams.also { params ->
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    /**
     * The flag is kept so onCameraStarted can reapply it.
     */
    override fun setFlashEnabled(enabled: Boolean) {
        torchEnabled = enabled
        applyTorch(enabled)
    }

    /**
     * Nothing needs cleaning up here; the settings stay in their fields for the next start.
     */
    override fun onCameraStopped() {
    }

    /**
     * The raw angle is ignored; only a change of display rotation triggers a recompute.
     */
    inner class OrientationListener(context: Context?) : OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
        /**
         * Events arrive only while the listener is enabled, between onResume and onPause.
         */
        override fun onOrientationChanged(orientation: Int) {
            val newRotation: Int = (requireContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
            if (newRotation != deviceRotation) {
                deviceRotation = newRotation
                // The new rotation takes effect for the preview and for any still taken
                // afterwards.
                updatePreviewRotation()
            }
        }
    }

    inner class PictureCallback : Camera.PictureCallback {
        /**
         * Without a listener nothing happens, and the preview is not restarted. The preview
         * restarts only after a frame is delivered.
         */
        override fun onPictureTaken(frame: ByteArray?, camera: Camera) {
            val listener: CaptureCallback? = captureCallback
            if (listener != null) {
                if (frame == null) {
                    listener.onCaptureFailed()
                } else {
                    val bitmap: Bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.size)
                    // The still is rotated by frameRotation as it stands when the picture arrives.
                    listener.onPhotoCaptured(rotateFrame(bitmap))
                    // takePicture stopped the preview, so it is started again once the photo has
                    // been handed on.
                    cameraView!!.restartPreview()
                }
            }
        }
    }
}
