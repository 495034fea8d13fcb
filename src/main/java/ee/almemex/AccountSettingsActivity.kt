/*
 * Shows the account email, device id, language, storage location and two wifi-only toggles, and
 * writes changes to the toggles back to the default preferences. onCreate builds the view and sets
 * accountPrefs and kitkatOrNewer before bindViews reads them. The two toggles are linked: turning
 * sync wifi-only on forces upload wifi-only on, and turning upload off forces sync off. After each
 * write the toggles are re-read from preferences. When the COPY_DB feature is enabled, the device
 * id and email rows are hidden gestures that export or restore the database.
 */
package ee.almemex

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Window
import android.widget.Toast

import ee.almemex.counter.R

import app.dialogs.ChoiceDialog
import app.dialogs.SpinnerDialog

import app.capture.ui.BaseActivity
import app.capture.ui.AccountSettingsView
import app.capture.ui.SettingsView2

import app.measure.BackupManager
import app.measure.DeviceUtils
import app.measure.IntercomManager
import app.measure.SharedPrefsProvider
import app.measure.StorageUtils

import feature.AppFeature
import feature.FeatureRegistry

class AccountSettingsActivity : BaseActivity(), AccountSettingsView.Listener {
    private val context: Context = this
    /**
     * Each hidden gesture has its own counter and last-tap time, so taps on the email row never
     * count towards the export started from the device id row.
     */
    private var exportTapCount = 0
    private var importTapCount = 0
    private var lastExportTap: Long = 0
    private var lastImportTap: Long = 0
    private var kitkatOrNewer = false
    private lateinit var accountPrefs: SharedPreferences
    private lateinit var viewMvc: AccountSettingsView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val layoutInflater = LayoutInflater.from(context)
        viewMvc = SettingsView2(layoutInflater, null).also {
            setContentView(it.rootView)
        }
        accountPrefs = SharedPrefsProvider.getCurrentAccountPrefs(context)
        // Build.VERSION.SDK is a string, so it is parsed before being compared with KitKat. It
        // must be set before bindViews, because bindOsVersionInfo reads it.
        kitkatOrNewer = Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.KITKAT
        bindViews()
        viewMvc.setListener(this)
    }

    private fun bindViews() {
        // Shows "-" when no email is stored for the current account.
        val email = accountPrefs.getString("email", "-")!!
        viewMvc.showEmail(email)
        val deviceId = DeviceUtils.getDeviceId(context)
        viewMvc.showDeviceId(deviceId)
        val locale = getString(R.string.locale)
        viewMvc.showLanguage(locale)

        // This screen always shows the prompt and modes rows as off and empty.
        viewMvc.showPrompt(false, null, false, null)
        viewMvc.setModes(false, false, 0)
        bindOsVersionInfo()
        bindWifiOnlySettings()
    }

    private fun bindOsVersionInfo() {
        // The storage path is shown only on KitKat and newer; older versions get an explanatory
        // string instead.
        val message = if (kitkatOrNewer) {
            StorageUtils.getStoragePath(context)
        } else {
            context.getString(R.string.only_available_kitkat_upwards)
        }
        viewMvc.showStorageLocation(message)
    }

    private fun bindWifiOnlySettings() {
        // Both flags are read from the default preferences, not the account preferences that hold
        // the email, and both default to off.
        val uploadWifiOnly = SharedPrefsProvider.getDefaultPrefs(context).getBoolean("upload_wifi_only", false)
        val syncWifiOnly = SharedPrefsProvider.getDefaultPrefs(context).getBoolean("sync_wifi_only", false)
        viewMvc.setToggles(uploadWifiOnly, syncWifiOnly)
    }

    override fun onModesClick() {
    }

    override fun onExportClick() {
    }

    /**
     * Only a saved choice refreshes the storage location text; a cancel leaves it as is.
     */
    override fun onStorageLocationClick() {
        ChoiceDialog(context) { _, which ->
            if (which == 1) {
                bindOsVersionInfo()
            }
        }.show()
    }

    override fun onBackClick() {
        finish()
    }

    override fun onLanguageClick() {
        // Only choice 0 does anything: it closes this screen and restarts the app at
        // LauncherActivity.
        SpinnerDialog(context) { which ->
            when(which) {
                0 -> {
                    finish()
                    DeviceUtils.restartApp(context, LauncherActivity::class.java)
                }
            }
        }.show()
    }

    override fun onPause() {
        // The launcher is hidden while paused and shown again in onResume, so it is visible only
        // while this screen is in front.
        IntercomManager.hideLauncher()
        super.onPause()
    }

    override fun onResume() {
        IntercomManager.showLauncher()
        super.onResume()
    }

    override fun onPromptClick() {
    }

    override fun onDeviceIdClick() {
        if (!FeatureRegistry.isFeatureEnabled(AppFeature.COPY_DB)) {
            return
        }
        context.apply {
            val now = System.currentTimeMillis()
            // The five-second window is measured from the previous tap, not the first. Taps at 0
            // s, 4 s and 8 s keep counting, but a gap of 6 s restarts the count at 1.
            if (now - lastExportTap > 5000) {
                exportTapCount = 0
            }
            exportTapCount += 1
            // The tenth tap exports the database and resets the count, so a further export needs
            // ten more taps.
            if (exportTapCount >= 10) {
                exportTapCount = 0
                BackupManager.backupDatabase(context)
                Toast.makeText(this, "Database exported", Toast.LENGTH_SHORT).show()
            }
            lastExportTap = now
        }
    }

    override fun onEmailClick() {
        if (!FeatureRegistry.isFeatureEnabled(AppFeature.COPY_DB)) {
            return
        }
        context.apply {
            val now = System.currentTimeMillis()
            // Works like the export gesture, but the tenth tap restores the database instead.
            if (now - lastImportTap > 5000) {
                importTapCount = 0
            }
            importTapCount += 1
            if (importTapCount >= 10) {
                importTapCount = 0
                BackupManager.restoreDatabase(context)
                Toast.makeText(this, "Database imported", Toast.LENGTH_SHORT).show()
            }
            lastImportTap = now
        }
    }

    override fun onSyncWifiOnlyToggled(enabled: Boolean) {
        // Turning sync wifi-only on also turns upload wifi-only on. Turning sync off leaves upload
        // as it is.
        SharedPrefsProvider.getDefaultPrefs(context).edit().apply {
            putBoolean("sync_wifi_only", enabled)
            if (enabled) {
                putBoolean("upload_wifi_only", true)
            }
        }.apply()
        // SharedPreferences.Editor.apply updates the in-memory values at once, so this re-read
        // shows a toggle that was changed as a side effect.
        bindWifiOnlySettings()
    }

    override fun onUploadWifiOnlyToggled(enabled: Boolean) {
        SharedPrefsProvider.getDefaultPrefs(context).edit().apply {
            putBoolean("upload_wifi_only", enabled)
            // Turning upload off also clears sync, keeping the rule that sync wifi-only is never
            // on while upload wifi-only is off.
            if (!enabled) {
                putBoolean("sync_wifi_only", false)
            }
        }.apply()
        bindWifiOnlySettings()
    }
}
