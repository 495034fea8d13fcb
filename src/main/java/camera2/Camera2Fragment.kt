/*
 * Runs the camera on the camera2 API between onResume and onPause. openCamera picks a camera,
 * reads its exposure range, flash and sensor angle, sets up a YUV reader for preview frames and a
 * JPEG reader for stills on a background thread, and opens the device. DeviceCallback then creates
 * one session over both readers, and SessionCallback starts a repeating preview request. Every
 * request is built from exposureIndex and torchEnabled, so the setters only rebuild the preview.
 * closeCamera releases everything, and a callback that arrives after it finds null fields and
 * closes what it was given.
 */
package camera2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Size
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import app.camera.CameraErrorListener
import app.camera.CameraFragment
import app.measure.ErrorReporter
import camera.CameraPreview

/**
 * The camera on the camera2 API. Preview frames come from a YUV reader: the grey plane goes to
 * frameCallback and the colour frame is drawn on a CameraPreview. Pictures come from a JPEG reader.
 */
class Camera2Fragment : CameraFragment() {
    /**
     * Device and session callbacks, and photo delivery, run on the main thread through this
     * handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Each openCamera starts a new thread for the reader callbacks, and closeCamera quits it.
     */
    private var thread: HandlerThread? = null
    private var preview: CameraPreview? = null
    private var device: CameraDevice? = null
    /**
     * SessionCallback checks device to discard a session configured after closeCamera.
     */
    private var session: CameraCaptureSession? = null
    private var frameReader: ImageReader? = null
    private var photoReader: ImageReader? = null
    /**
     * Maps exposure index to EV value; an empty map means compensation is not supported.
     */
    private var exposureLevels: Map<Int, Float> = emptyMap()
    private var flashSupported = false
    private var sensorOrientation = 0
    private var exposureIndex = 0
    private var torchEnabled = false
    /**
     * Set on the main thread in takePicture and read on the frame thread when the photo arrives.
     */
    private var photoRotation = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A plain CameraPreview, because this fragment feeds it frames itself, unlike CameraView.
        preview = CameraPreview(context)
        return preview!!
    }

    override fun onResume() {
        super.onResume()
        openCamera()
    }

    override fun onPause() {
        closeCamera()
        super.onPause()
    }

    /** The first back-facing camera, else the first one. */
    private fun openCamera() {
        val manager = requireContext().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val ids = manager.cameraIdList
        val id = ids.firstOrNull {
            manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
        } ?: ids.firstOrNull()
        if (id == null) {
            errorListener?.onError(CameraErrorListener.CameraError.NO_CAMERAS_AVAILABLE)
            return
        }
        val characteristics = manager.getCameraCharacteristics(id)
        val range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
        val step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)
        // For example, range -4..4 with step 1/2 maps index -4 to -2.0 and index 4 to 2.0. A
        // missing or single-value range gives an empty map.
        exposureLevels = if (range == null || step == null || range.lower == range.upper) emptyMap()
            else (range.lower..range.upper).associateWith { it * step.toFloat() }
        // FLASH_INFO_AVAILABLE may be null, which counts as no flash.
        flashSupported = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        val sizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        // Frames are kept to 720p: they only feed the preview and the level detection.
        val frameSize = sizes?.getOutputSizes(ImageFormat.YUV_420_888)
            ?.filter { it.width <= 1280 && it.height <= 720 }?.maxByOrNull { it.width * it.height } ?: Size(640, 480)
        // When no size passes the 720p filter, maxByOrNull gives null and 640 by 480 is used.
        // Stills take the largest JPEG size, or 1920 by 1080 if there is none.
        val photoSize = sizes?.getOutputSizes(ImageFormat.JPEG)?.maxByOrNull { it.width * it.height } ?: Size(1920, 1080)
        val handler = Handler(HandlerThread("CameraFrames").also { thread = it; it.start() }.looper)
        // Two frame buffers let acquireLatestImage drop an older frame, and one photo buffer
        // serves one capture at a time.
        frameReader = ImageReader.newInstance(frameSize.width, frameSize.height, ImageFormat.YUV_420_888, 2).apply {
            setOnImageAvailableListener({ onFrameAvailable(it) }, handler)
        }
        photoReader = ImageReader.newInstance(photoSize.width, photoSize.height, ImageFormat.JPEG, 1).apply {
            setOnImageAvailableListener({ onPhotoAvailable(it) }, handler)
        }
        try {
            // Opening is asynchronous, and its outcome arrives at DeviceCallback. An exception
            // thrown here, such as one for a missing permission, is reported as a general error.
            manager.openCamera(id, DeviceCallback(), mainHandler)
        } catch (e: Exception) {
            ErrorReporter.logException(e, "Opening the camera failed")
            errorListener?.onError(CameraErrorListener.CameraError.GENERAL_ERROR)
        }
    }

    private fun closeCamera() {
        // The session closes before the device and the readers, since it streams into their
        // surfaces. Setting frameReader to null also tells a late onOpened to close the camera.
        session?.close()
        session = null
        device?.close()
        device = null
        frameReader?.close()
        frameReader = null
        photoReader?.close()
        photoReader = null
        thread?.quitSafely()
        thread = null
    }

    private inner class DeviceCallback : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            // Closed again before it opened
            val frames = frameReader ?: return camera.close()
            // closeCamera clears frameReader, so a missing frameReader marks a close that happened
            // while the camera was opening.
            device = camera
            // Both reader surfaces join one session, so a still capture needs no reconfiguring.
            @Suppress("DEPRECATION")
            camera.createCaptureSession(listOf(frames.surface, photoReader!!.surface), SessionCallback(), mainHandler)
        }

        override fun onDisconnected(camera: CameraDevice) {
            // A disconnect is not reported, and the session stays set until closeCamera.
            camera.close()
            device = null
        }

        override fun onError(camera: CameraDevice, error: Int) {
            camera.close()
            device = null
            errorListener?.onError(CameraErrorListener.CameraError.GENERAL_ERROR)
        }
    }

    private inner class SessionCallback : CameraCaptureSession.StateCallback() {
        override fun onConfigured(configured: CameraCaptureSession) {
            if (device == null) return configured.close()
            session = configured
            // The preview request starts before onCameraOpened is reported.
            updatePreview()
            errorListener?.onCameraOpened()
        }

        override fun onConfigureFailed(configured: CameraCaptureSession) {
            errorListener?.onError(CameraErrorListener.CameraError.GENERAL_ERROR)
        }
    }

    /** A request carrying the exposure index and the torch state. */
    private fun request(template: Int, target: Surface): CaptureRequest =
        device!!.createCaptureRequest(template).apply {
            addTarget(target)
            set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureIndex)
            set(CaptureRequest.FLASH_MODE, if (torchEnabled) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF)
        }.build()

    private fun updatePreview() {
        val current = session ?: return
        try {
            // The repeating request feeds only frameReader; the JPEG reader gets images only from
            // takePicture.
            current.setRepeatingRequest(request(CameraDevice.TEMPLATE_PREVIEW, frameReader!!.surface), null, mainHandler)
        } catch (e: Exception) {
            ErrorReporter.logException(e, "Setting the camera preview failed")
        }
    }

    /** Clockwise degrees that turn the sensor's image upright on the current display. */
    private fun uprightRotation(): Int = (sensorOrientation - (preview?.display?.rotation ?: 0) * 90 + 360) % 360

    private fun onFrameAvailable(reader: ImageReader) {
        // Takes the newest frame and discards older ones; nothing happens when no frame is
        // waiting.
        val image = reader.acquireLatestImage() ?: return
        // toNv21 copies the planes, so the Image can be closed right after.
        val frame = CameraPreview.Nv21Frame(toNv21(image), image.width, image.height)
        image.close()
        frameCallback?.onFrame(frame.gray())
        // The rotation is recomputed on every frame, so a turn of the display shows on the next
        // frame.
        preview?.setPreviewRotation(uprightRotation())
        preview?.drawFrame(frame.rgba())
        frame.release()
    }

    private fun toNv21(image: Image): ByteArray {
        val width = image.width
        val height = image.height
        // The array holds the Y plane plus quarter-size V and U planes: 640 by 480 gives 307200 +
        // 153600 = 460800 bytes.
        val nv21 = ByteArray(width * height * 3 / 2)
        val (y, u, v) = image.planes
        for (row in 0 until height) {
            // Rows are copied one at a time because rowStride can exceed width when rows are
            // padded.
            y.buffer.position(row * y.rowStride)
            y.buffer.get(nv21, row * width, width)
        }
        // Chroma starts after the Y plane. Each sample is read by row and pixel stride, so both
        // planar and interleaved source layouts work, and V comes before U as NV21 requires.
        var i = width * height
        for (row in 0 until height / 2) {
            for (col in 0 until width / 2) {
                nv21[i++] = v.buffer.get(row * v.rowStride + col * v.pixelStride)
                nv21[i++] = u.buffer.get(row * u.rowStride + col * u.pixelStride)
            }
        }
        return nv21
    }

    private fun onPhotoAvailable(reader: ImageReader) {
        val image = reader.acquireNextImage() ?: return
        val buffer = image.planes[0].buffer
        // The JPEG bytes are copied out so the Image can be closed before decoding.
        val jpeg = ByteArray(buffer.remaining()).also { buffer.get(it) }
        image.close()
        var photo: Bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        if (photoRotation != 0) {
            val matrix = Matrix().apply { postRotate(photoRotation.toFloat()) }
            photo = Bitmap.createBitmap(photo, 0, 0, photo.width, photo.height, matrix, true)
        }
        // This runs on the frame thread, so delivery is posted to the main thread.
        mainHandler.post { captureCallback?.onPhotoCaptured(photo) }
    }

    override fun takePicture() {
        val current = session
        if (current == null) {
            captureCallback?.onCaptureFailed()
            return
        }
        // The rotation is fixed when the picture is requested, not when it arrives.
        photoRotation = uprightRotation()
        try {
            // The callback handles only failure; a successful capture arrives as an image in
            // photoReader.
            current.capture(request(CameraDevice.TEMPLATE_STILL_CAPTURE, photoReader!!.surface), object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
                    captureCallback?.onCaptureFailed()
                }
            }, mainHandler)
        } catch (e: Exception) {
            ErrorReporter.logException(e, "Taking a picture failed")
            captureCallback?.onCaptureFailed()
        }
    }

    override fun setExposureIndex(index: Int) {
        // The index is stored even without a session, and the updatePreview call in onConfigured
        // applies it later.
        exposureIndex = index
        updatePreview()
    }

    override fun setFlashEnabled(isFlashEnabled: Boolean) {
        torchEnabled = isFlashEnabled
        updatePreview()
    }

    override fun isExposureSupported(): Boolean = exposureLevels.isNotEmpty()

    override fun hasFlash(): Boolean = flashSupported

    override fun getExposureIndex(): Int = exposureIndex

    override fun getExposureLevels(): Map<Int, Float> = exposureLevels

    override fun isFlashEnabled(): Boolean = torchEnabled
}
