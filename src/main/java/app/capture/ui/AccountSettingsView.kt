/*
 * The contract between the account settings screen and whatever drives it. Values go in through
 * the show and set methods. Taps and switch changes come back as Listener callbacks, where the two
 * toggle callbacks carry the switch's new state.
 */
package app.capture.ui

import app.view.RootViewHolder

interface AccountSettingsView : RootViewHolder {
    fun setListener(l: Listener?)
    fun showEmail(email: String)
    fun showDeviceId(deviceId: String)
    fun showLanguage(language: String)
    fun showStorageLocation(storageLocation: String)
    fun setModes(visible: Boolean, proMode: Boolean, count: Int)
    /**
     * Both switches are set in one call, so a caller changing one must pass the other's current
     * state too.
     */
    fun setToggles(uploadWifiOnly: Boolean, syncWifiOnly: Boolean)
    /**
     * The two flags and two strings alternate, so argument order matters at call sites.
     */
    fun showPrompt(visible: Boolean, text: String?, hasButton: Boolean, buttonText: String?)

    /**
     * Callbacks from the view go to whichever listener was last passed to setListener.
     */
    interface Listener {
        fun onDeviceIdClick()
        fun onEmailClick()
        fun onBackClick()
        fun onUploadWifiOnlyToggled(enabled: Boolean)
        fun onModesClick()

        fun onLanguageClick(); fun onExportClick();

        fun onSyncWifiOnlyToggled(enabled: Boolean)

        fun onPromptClick()

        fun onStorageLocationClick()
    }
}
