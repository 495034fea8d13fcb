/*
 * Declares the main menu screen's contract: a count that may be null, a menu with optional
 * feedback and support entries, and a Listener that receives each menu action.
 */
package app.capture.ui

import app.view.RootViewHolder

interface MainMenuView : RootViewHolder {
    fun setCount(online: Boolean, count: Int?)
    fun showMenu(feedbackVisible: Boolean, supportVisible: Boolean)

    interface Listener {
        fun onMeasure()
        fun onResultsClick()
        fun onSyncClick()
        fun onPurchase()

        fun onAbout(); fun onAccount();
        fun onPreferences(); fun onCalibrate(); fun onSecretTap(); fun onFeedback(); fun onSupport(); fun onDone();

        fun onMenuClick()
    }

    enum class Mode {
        MEASURE, COUNT
    }

    fun setListener(l: Listener?)
}
