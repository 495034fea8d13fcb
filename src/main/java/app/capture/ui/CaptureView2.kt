package app.capture.ui

import android.graphics.Bitmap
import android.os.Bundle
import android.view.ViewGroup
import org.opencv.core.Size as ImageSize
import app.view.RootViewHolder

interface CaptureView2 : RootViewHolder {

    /**
     * Callbacks the view raises back to its controller for user actions on the capture screen.
     */
    interface CaptureListener {
        fun onCancel()
        fun onConfirm()
        fun onRetake()
        fun onBack()
        fun onFlashChanged(enabled: Boolean)
        /** The shutter. */
        fun onCaptureRequested()
        /** The help button. */
        fun onShowLoading()

        fun onAngleChanged(degrees: Int)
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
     * Passed to setStitchPhase so the view can reflect which stage of a capture is under way.
     */
    enum class StitchPhase {
        DURING_CAPTURE,
        DURING_STITCHING,
        AFTER_CAPTURE
    }


    fun setFlashEnabled(enabled: Boolean)
    fun setSettingsListener(listener: CaptureListener)

    fun setTitle(title: String)

    fun showDialog(content: String, saveMode: ImageSize)
    fun showPreview(bitmap: Bitmap)

    fun setVisible(isVisible: Boolean)

    val container: ViewGroup

    val isRecording: Boolean
    fun setMenuVisible(visible: Boolean)
    fun setLoading(isLoading: Boolean)
    fun showAngles(allowedAngles: Map<Int, Float>, selectedAngle: Int)
    fun saveState(outState: Bundle)
    fun hideProgress()
    fun setGridVisible(visible: Boolean)
    fun setLevelVisible(visible: Boolean)
    fun setTimerVisible(visible: Boolean)
    fun setShareEnabled(isEnabled: Boolean)
    fun setModeVisible(visible: Boolean)
    fun setStitchPhase(phase: StitchPhase)
    fun setCaptureType(restoredState: CaptureType)
    fun setMeasureKind(kind: MeasureKind)
    fun setSaveEnabled(enabled: Boolean)
    fun setPanoEnabled(enabled: Boolean)
    val isPanoMode: Boolean
}
