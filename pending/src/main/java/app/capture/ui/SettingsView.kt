package app.capture.ui

import app.view.RootViewHolder

interface SettingsView : RootViewHolder {
    /**
     * count is nullable, so implementations must handle a missing count.
     */
    fun setCount(online: Boolean, count: Int?)
    fun setMeasurementState(stitch: Boolean, measure: Boolean)

    interface Listener {
        fun onDeviceChanged()
        fun onStitchToggled()
        fun onSyncChanged()
        fun onWarningToggled()

        fun onFrameChanged(); fun onDataMarginChanged();
        fun onTrendChanged(); fun onSmoothingChanged(); fun onTakeChanged(); fun onModeChanged(); fun onAccountChanged(); fun onSettingsOpened();

        fun onUploadClicked()
    }

    /**
     * Only two modes exist, MEASURE and COUNT.
     */
    enum class Mode {
        MEASURE, COUNT
    }

    fun setListener(l: Listener)
}
