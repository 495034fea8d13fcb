package app.camera

import androidx.fragment.app.Fragment

/**
 * Base for camera screens; the three callbacks are nullable properties, so any of them may be
 * unset when an event occurs.
 */
abstract class CameraFragment : Fragment() {
    abstract fun setZoom(level: Int)

    abstract fun setFlashEnabled(isFlashEnabled: Boolean)

    abstract fun isOpen(): Boolean

    abstract fun isFlashOn(): Boolean

    abstract fun stop()

    abstract fun getCameraCount(): Int

    abstract fun getZoomLevels(): Map<Int, Float>

    abstract fun isRunning(): Boolean

    var captureCallback: CaptureCallback? = null
    var frameCallback: FrameCallback? = null
    var errorListener: CameraErrorListener? = null
}
