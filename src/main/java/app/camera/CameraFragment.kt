/*
 * Abstract base for a camera screen. Subclasses implement exposure, flash and capture control, and
 * callers set the three listener fields to receive captured photos, preview frames and camera open
 * or error events.
 */
package app.camera

import androidx.fragment.app.Fragment

abstract class CameraFragment : Fragment() {
    abstract fun setExposureIndex(index: Int)

    abstract fun setFlashEnabled(isFlashEnabled: Boolean)

    abstract fun isExposureSupported(): Boolean

    abstract fun hasFlash(): Boolean

    abstract fun takePicture()

    abstract fun getExposureIndex(): Int

    abstract fun getExposureLevels(): Map<Int, Float>

    abstract fun isFlashEnabled(): Boolean

    var captureCallback: CaptureCallback? = null
    var frameCallback: FrameCallback? = null
    var errorListener: CameraErrorListener? = null
}
