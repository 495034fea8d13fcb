/*
 * Account settings screen built from a view-binding layout, passing taps and switch changes to a
 * single optional AccountSettingsView.Listener. The init block wires each control to a handler
 * that calls one listener method; several controls reach callbacks named for other things, such as
 * the sign-out button reaching onEmailClick. The show and set methods copy values into text views,
 * and setToggles syncs the two switches. Because of that, switch changes made from code can echo
 * back through the listener.
 */
package app.capture.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.core.view.isVisible
import app.databinding.SettingsView2Binding
import app.view.BaseRootViewHolder
import ee.almemex.counter.R.string as StringRes

internal class SettingsView2(inflater: LayoutInflater, group: ViewGroup?) : BaseRootViewHolder(),
    AccountSettingsView {

    private val binding = SettingsView2Binding.inflate(inflater, group, false)
    private val context: Context

    /**
     * Read with safe calls everywhere, so events are dropped while it is null.
     */
    private var listener: AccountSettingsView.Listener? = null

    init {
        rootView = binding.root
        context = rootView.context
        // Pairings are set only here: backup to onBackClick, sync to onDeviceIdClick, delete to
        // onLanguageClick and help to onStorageLocationClick.
        binding.backupButton.setOnClickListener(::onBackupClick)
        binding.syncButton.setOnClickListener(::onSyncClick)
        binding.signOutButton.setOnClickListener(::onSignOutClick)
        binding.deleteButton.setOnClickListener(::onDeleteClick)
        binding.exportButton.setOnClickListener(::onExportClick)
        binding.promptButton.setOnClickListener(::onPromptClick)
        binding.helpButton.setOnClickListener(::onHelpClick)
        // These switches report through the upload and sync Wi-Fi-only callbacks, with the new
        // checked state.
        binding.notifySwitch.setOnCheckedChangeListener(::onNotifyToggled)
        binding.autoSaveSwitch.setOnCheckedChangeListener(::onAutoSaveToggled)
        binding.modesButton.setOnClickListener(::onModesClick)
    }

    private fun onBackupClick(view: View) {
        listener?.onBackClick()
    }

    private fun onSyncClick(view: View) {
        listener?.onDeviceIdClick()
    }

    private fun onSignOutClick(view: View) {
        listener?.onEmailClick()
    }

    private fun onDeleteClick(view: View) {
        listener?.onLanguageClick()
    }

    private fun onExportClick(view: View) {
        listener?.onExportClick()
    }

    private fun onPromptClick(view: View) {
        listener?.onPromptClick()
    }

    private fun onHelpClick(view: View) {
        listener?.onStorageLocationClick()
    }

    private fun onNotifyToggled(button: CompoundButton, checked: Boolean) {
        listener?.onUploadWifiOnlyToggled(checked)
    }

    private fun onAutoSaveToggled(button: CompoundButton, checked: Boolean) {
        listener?.onSyncWifiOnlyToggled(checked)
    }

    private fun onModesClick(view: View) {
        listener?.onModesClick()
    }

    override fun showPrompt(
        visible: Boolean,
        text: String?,
        hasButton: Boolean,
        buttonText: String?
    ) {
        // The layout and divider always follow visible. When hidden, the old text stays in place.
        binding.promptLayout.isVisible = visible
        binding.promptDivider.isVisible = visible
        if (visible) {
            binding.promptText.text = text
            // buttonText is ignored when hasButton is false.
            binding.promptButton.isVisible = hasButton
            if (hasButton) {
                binding.promptButtonText.text = buttonText
            }
        }
    }

    override fun showDeviceId(deviceId: String) {
        binding.uniqueIdText.text = deviceId
    }

    fun getListener(): AccountSettingsView.Listener? = listener

    override fun showStorageLocation(storageLocation: String) {
        binding.storageLocationText.text = storageLocation
    }

    override fun showLanguage(language: String) {
        binding.languageText.text = language
    }

    /**
     * Text changes only when visible. For example, proMode true with count 3 fills
     * modesCountFormat with 3, while proMode false shows modesDefault and ignores count.
     */
    override fun setModes(visible: Boolean, proMode: Boolean, count: Int) {
        binding.modesButton.isVisible = visible
        if (visible) {
            binding.modesText.text = if (proMode) context.getString(StringRes.modesCountFormat, count)
            else context.getString(StringRes.modesDefault)
        }
    }

    override fun setListener(listener: AccountSettingsView.Listener?) {
        this.listener = listener
    }

    override fun showEmail(email: String) {
        binding.emailText.text = email
    }

    /**
     * A switch only fires its checked-change listener when its state actually changes. Setting a
     * differing value here therefore still sends onUploadWifiOnlyToggled or onSyncWifiOnlyToggled
     * back to the listener, while an unchanged value is skipped.
     */
    override fun setToggles(uploadWifiOnly: Boolean, syncWifiOnly: Boolean) {
        if (binding.notifySwitch.isChecked != uploadWifiOnly) {
            binding.notifySwitch.isChecked = uploadWifiOnly
        }
        if (binding.autoSaveSwitch.isChecked != syncWifiOnly) {
            binding.autoSaveSwitch.isChecked = syncWifiOnly
        }
    }
}
