/*
 * Declares the contract for the capture screen. A root view holder that the caller drives through
 * setters and queries through a few read-only properties, with user actions reported back through
 * one CaptureListener. The nested enums name the measure kind, the single-versus-panorama capture
 * type and the panorama stitching phase that the setters accept.
 */
package app.capture.ui

import android.graphics.Bitmap
import android.os.Bundle
import android.view.ViewGroup
import org.opencv.core.Size as ImageSize
import app.view.RootViewHolder

interface CaptureView2 : RootViewHolder {

    /**
     * Callbacks for user actions on the capture screen; registered with setCaptureListener.
     */
    interface CaptureListener {
        fun onCancel()
        fun onConfirm()
        fun onMeasure()
        fun onFinishPano()
        fun onFlashChanged(enabled: Boolean)
        /** The shutter. */
        fun onCaptureRequested()
        /** The help button. */
        fun onHelp()

        /**
         * Reports the exposure choice as an Int index, the same key type used by
         * showExposureLevels.
         */
        fun onExposureChanged(index: Int)
        fun onCaptureTypeChanged(type: CaptureType)

    }

    enum class MeasureKind {
        MEASURE,
        COUNT
    }

    enum class CaptureType {
        SINGLE,
        PANO
    }

    /**
     * Passed to setStitchPhase to cover a panorama from capture, through stitching, to after
     * capture.
     */
    enum class StitchPhase {
        DURING_CAPTURE,
        DURING_STITCHING,
        AFTER_CAPTURE
    }


    fun setExposureVisible(visible: Boolean)
    fun setCaptureListener(listener: CaptureListener)

    fun setTitle(title: String)

    /**
     * Shows a stored image by file path along with its size as an OpenCV Size.
     */
    fun showImageFile(path: String, size: ImageSize)
    fun showPreview(bitmap: Bitmap)

    fun setMeasureAvailable(available: Boolean)

    val container: ViewGroup

    val isImageLoaded: Boolean
    fun setConfirmEnabled(enabled: Boolean)
    fun setHelpShown(shown: Boolean)
    /**
     * Levels are keyed by Int with Float values, and selectedIndex marks the one shown as chosen.
     */
    fun showExposureLevels(levels: Map<Int, Float>, selectedIndex: Int)
    /**
     * Writes view state into the Bundle handed over when the host saves state.
     */
    fun saveState(outState: Bundle)
    fun hideTitle()
    fun setFlashVisible(visible: Boolean)
    fun setLevelVisible(visible: Boolean)
    fun setHelpButtonVisible(visible: Boolean)
    fun setFlashChecked(checked: Boolean)
    fun setCapturing(capturing: Boolean)
    fun setStitchPhase(phase: StitchPhase)
    fun setCaptureType(type: CaptureType)
    fun setMeasureKind(kind: MeasureKind)
    fun setCaptureModeVisible(visible: Boolean)
    fun setFinishPanoVisible(visible: Boolean)
    val isHelpShown: Boolean
}
