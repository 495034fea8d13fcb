package app.capture.ui

import app.view.RootViewHolder

interface MainMenuView : RootViewHolder {
    fun setListener(l: Listener?)
    fun showText(msg: String)
    fun showTitle(title: String)
    fun showError(msg: String)
    fun showMessage(msg: String)
    fun setModes(resources: Boolean, online: Boolean, register: Int)
    fun setToggles(sync: Boolean, drawerOpen: Boolean)
    /**
     * The two flags and two strings alternate, so argument order matters at call sites.
     */
    fun showPrompt(cancel: Boolean, msg: String?, confirmcode: Boolean, title: String?)

    /**
     * Callbacks from the view go to whichever listener was last passed to setListener.
     */
    interface Listener {
        fun onResume2()
        fun onRetry()
        fun onCancel()
        fun onTorchChanged(torch: Boolean)
        fun onDone()

        fun onLogout(); fun onStartClicked();

        fun onGridToggled(visible: Boolean)

        fun onPause2()

        fun onCapture()
    }
}
