/*
 * Main menu screen. On a fresh launch it queues start-up work (a storage migration dialog, an
 * automatic sync and an alert message from the intent) and runs each step only after the one
 * before reports completion. Menu clicks lead to permission requests, capture, results, account
 * and payment screens. launchingActivity blocks repeat launches until the user returns to this
 * screen. Between onResume and onPause an account-preference listener keeps the remaining-images
 * count in personal mode up to date.
 */
package ee.almemex

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

import ee.almemex.counter.R

import app.capture.ui.BaseActivity
import app.capture.ui.CaptureControlsView
import app.capture.ui.OnlineWarnings
import app.capture.ui.MainMenuView
import app.capture.ui.onRequestPermissionsResult
import app.capture.ui.requestCameraPermissions
import app.capture.ui.requestStoragePermissions

import app.dialogs.showAbout
import app.dialogs.Alert
import app.dialogs.AlertDialogs
import app.dialogs.showMessageDialog
import app.dialogs.showWarning

import app.debug.DebugMenu

import app.measure.ConnectivityHelper
import app.measure.DeviceUtils
import app.measure.IntercomManager
import app.measure.SharedPrefsProvider
import app.measure.SoftKeyboardResizer
import app.measure.StorageUtils

import app.measurement2.SyncController

import app.storage.MigrationDialog
import app.storage.ScopedStorageMigration

import app.timber.model.Measurement

import feature.FeatureRegistry
import feature.UiFeature

import java.util.LinkedList
import java.util.Queue

class MainMenu : BaseActivity(), MainMenuView.Listener {
    private val context: Context = this
    /**
     * Counter and last-tap time for the hidden five-tap gesture that opens the debug menu.
     */
    private var tapCount = 0
    private var lastTapTime: Long = 0
    private lateinit var viewMvc: MainMenuView
    /**
     * Set when capture or results are launched, and cleared in onResume and onActivityResult.
     * While it is set, measure and results clicks are ignored.
     */
    private var launchingActivity = false
    private lateinit var prefsListener: PreferenceChangeListener // rebinds the personal mode view when its preferences change

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val layoutInflater = LayoutInflater.from(context)
        // The capture controls view serves as the menu view. It is set up with the count verb, the
        // share control hidden and no label.
        val captureView = CaptureControlsView(layoutInflater, null).apply {
            setVerb(MainMenuView.Mode.COUNT)
            setShareVisible(false)
            setLabel(false, null)
        }
        viewMvc = captureView
        setContentView(captureView.rootView)
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        SoftKeyboardResizer.assistActivity(this)
        // The storage check runs on every onCreate, including recreations and restarts, unlike the
        // action queue below.
        checkStorageSpace()
        // do some actions on first start, not on restart
        val firstStart = savedInstanceState == null
        val isRestart = intent.getBooleanExtra("is_restart", false)
        // A null savedInstanceState means this is not a recreation, and the is_restart extra rules
        // out restarts, so the queue runs once per real launch.
        if (firstStart && !isRestart) {
            val startSync = FeatureRegistry.isFeatureEnabled(UiFeature.AUTOMATIC_SYNC)
            val alertMessage = intent.getStringExtra("alert_message")
            ActionQueue(startSync, alertMessage).start()
        }
        bindPersonalMode()
        viewMvc.setListener(this)
    }

    /**
     * A Runnable that reports completion through an optional listener. A subclass must call
     * notifyListener when it is done, or the queue stops there.
     */
    private abstract class CompletableAction(private val listener: ActionListener?) :
        Runnable {
        protected fun notifyListener() {
            listener?.onComplete()
        }
    }

    private interface ActionListener {
        fun onComplete()
    }

    /**
     * Actions are added in a fixed order: migration, then sync, then message. Each action's
     * completion calls runNextAction, so the actions run one after another and the chain ends when
     * the queue is empty.
     */
    inner class ActionQueue(syncOnStart: Boolean, message: String?) {
        private val actions: Queue<CompletableAction> = LinkedList()

        init {
            val listener: ActionListener = object : ActionListener {
                override fun onComplete() {
                    runNextAction()
                }
            }
            val migrationPending = ScopedStorageMigration.isMigrationPending(context)
            val filePermissionsGranted = DeviceUtils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // Migration is considered only when it is pending and write permission is already
            // granted. If shouldMigrate is false, the migration starts in the background with no
            // dialog and no queue entry, so it does not hold back sync or the message.
            if (migrationPending && filePermissionsGranted) {
                if (ScopedStorageMigration.shouldMigrate(context)) {
                    actions.add(StoragePermissionAction(listener))
                } else {
                    ScopedStorageMigration(context, null).start()
                }
            }
            if (syncOnStart) {
                actions.add(SyncAction(listener))
            }
            if (message != null) {
                actions.add(MessageAction(message, listener))
            }
        }

        private fun runNextAction() {
            // poll returns null on an empty queue, so start with no actions, or a completion after
            // the last action, does nothing.
            val action = actions.poll()
            action?.run()
        }

        fun start() {
            runNextAction()
        }

        private inner class SyncAction(onActionCompleteListener: ActionListener) : CompletableAction(onActionCompleteListener) {
            override fun run() {
                // The sync's completion callback moves the queue on to the next action.
                SyncController(context, true, false) { notifyListener() }.start()
            }
        }

        private inner class StoragePermissionAction(listener: ActionListener) : CompletableAction(listener) {
            private lateinit var dialog: MigrationDialog
            override fun run() {
                val storageRequired = ScopedStorageMigration.needsLegacyStorage(context)
                // The dialog is assigned before the migration starts, because the progress and
                // finish callbacks use this lateinit field.
                dialog = MigrationDialog(context, storageRequired, DialogListener())
                dialog.dialog.show()
                val listener = PermissionListener()
                ScopedStorageMigration(context, listener).start()
            }

            private inner class PermissionListener : ScopedStorageMigration.MigrationListener {
                override fun onMigrationProgress(progress: Int, total: Int) {
                    dialog.updateProgress(progress, total)
                }

                override fun onMigrationFinished() {
                    dialog.showCompleted()
                }
            }

            /**
             * The queue moves on only when the user presses OK in the migration dialog, not when
             * the migration finishes.
             */
            private inner class DialogListener : AlertDialogs.OkListener {
                override fun onClick(dialog: Alert) {
                    notifyListener()
                }
            }
        }

        private inner class MessageAction(private val message: String, listener: ActionListener) :
            CompletableAction(listener) {
            override fun run() {
                // The queue moves on when the dialog is dismissed, which happens both on OK and on
                // cancel, since the dialog is cancelable.
                AlertDialogs.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, true, null)
                    .setCancelable(true)
                    .onDismiss {
                        notifyListener()
                    }.create().show()
            }
        }
    }

    override fun onMeasure() {
        if (launchingActivity) {
            return
        }
        // Low storage blocks measuring with a warning before any permission is requested.
        if (DeviceUtils.isStorageLow25(context)) {
            showWarning(context)
            return
        }
        // The outcome of the request comes back through onRequestPermissionsResult below.
        requestCameraPermissions()
    }

    override fun onResultsClick() {
        if (launchingActivity) {
            return
        }
        requestStoragePermissions()
    }

    override fun onAbout() {
        showAbout(context)
    }

    override fun onAccount() {
        startActivity(Intent(context, AccountSettingsActivity::class.java))
    }

    override fun onPreferences() {
    }

    override fun onCalibrate() {

    }

    override fun onSecretTap() {
        // Five taps, each within five seconds of the one before, open the debug menu. The count is
        // not reset after opening, so a sixth quick tap opens it again.
        val now = System.currentTimeMillis()
        if (now - lastTapTime > 5000) {
            tapCount = 0
        }
        tapCount += 1
        if (tapCount >= 5) {
            DebugMenu.open(context)
        }
        lastTapTime = now
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes only the request code and the grant results on to the imported permission
        // handler.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    @SuppressLint("NewApi")
    fun checkMeasurePermissions() {
        // `or` does not short-circuit, so all three checks run. The flag is true if any one of the
        // permissions is permanently denied.
        val lockedOut = (
            DeviceUtils.isPermissionPermanentlyDenied(this, Manifest.permission.CAMERA) or
            DeviceUtils.isPermissionPermanentlyDenied(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) or
            DeviceUtils.isPermissionPermanentlyDenied(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        )
        AlertDialogs.showPermissionsDialog(context, R.string.permissions_required_start_measuring, lockedOut)
    }

    @SuppressLint("NewApi")
    fun checkResultsPermissions() {
        // The same check as for measuring, but without the camera permission.
        val lockedOut = (
            DeviceUtils.isPermissionPermanentlyDenied(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) or
            DeviceUtils.isPermissionPermanentlyDenied(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        )
        AlertDialogs.showPermissionsDialog(context, R.string.permissions_required_view_results, lockedOut)
    }

    fun showMeasurePermissionsRequired() {
        // These variants always pass false for the locked-out flag.
        AlertDialogs.showPermissionsDialog(context, R.string.permissions_required_start_measuring, false)
    }

    fun showResultsPermissionsRequired() {
        AlertDialogs.showPermissionsDialog(context, R.string.permissions_required_view_results, false)
    }

    fun startCapture() {
        launchingActivity = true
        // The measurement built from the current context goes to the capture screen in the
        // "measurement" extra, and the result comes back under REQUEST_CAPTURE_ACTIVITY.
        val measurement = Measurement.fromContext(context)
        IntercomManager.showLauncher()
        val intent = Intent(context, CaptureActivity::class.java).apply {
            putExtra("measurement", measurement)
        }
        startActivityForResult(intent, REQUEST_CAPTURE_ACTIVITY)
    }

    fun openResults() {
        launchingActivity = true
        startActivity(Intent(context, ResultsActivity::class.java))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cleared for every returning request, so the menu buttons work again whatever the result.
        launchingActivity = false
        when (requestCode) {
            REQUEST_CAPTURE_ACTIVITY -> {
                // Only result code 2 opens the pile view. That path expects the capture screen to
                // have put a serialized Measurement in the "measurement" extra, and passes on its
                // id with a save-success flag.
                if (resultCode == 2) {
                    val readMeasurement = data!!.getSerializableExtra("measurement")
                    val measurement = readMeasurement as Measurement
                    val pileViewIntent = Intent(context, PileViewActivity::class.java)
                    pileViewIntent.putExtra("measurement", measurement.id)
                    pileViewIntent.putExtra("save_successful", true)
                    startActivity(pileViewIntent)
                }
            }
            REQUEST_CALIBRATION_ACTIVITY -> {
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(context, R.string.calibrated, Toast.LENGTH_LONG).show()
                }
            }
            REQUEST_PAYMENT_ACTIVITY -> {
                if (resultCode == Activity.RESULT_OK) {
                    // After a successful payment a sync starts with no completion callback.
                    SyncController(this, true, false, null).start()
                }
            }
        }
    }

    override fun onSyncClick() {
        SyncController(this, true, true, null).start()
    }

    override fun onPurchase() {
        startActivityForResult(Intent(context, PaymentActivity::class.java), REQUEST_PAYMENT_ACTIVITY)
    }

    override fun onFeedback() {

    }

    override fun onSupport() {

    }

    override fun onDone() {

    }

    override fun onMenuClick() {
        viewMvc.showMenu(false, false)
    }

    private inner class PreferenceChangeListener : SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Only changes to these two keys refresh the count; all other keys are ignored.
         */
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
            when (key) {
                "remainingImages",
                "is_personal" -> {
                    bindPersonalMode()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        launchingActivity = false
        OnlineWarnings(context).checkOnlineStatus()
        // A new listener is made on each resume and kept in this field, and onPause unregisters
        // that same instance. SharedPreferences holds its listeners only weakly, so the field is
        // what keeps the listener alive.
        prefsListener = PreferenceChangeListener()
        SharedPrefsProvider.getCurrentAccountPrefs(context).registerOnSharedPreferenceChangeListener(prefsListener)
        IntercomManager.showLauncher()
        bindPersonalMode()
    }

    override fun onPause() {
        SharedPrefsProvider.getCurrentAccountPrefs(context).unregisterOnSharedPreferenceChangeListener(prefsListener)
        IntercomManager.hideLauncher()
        super.onPause()
    }

    private fun bindPersonalMode() {
        // Personal mode is the default when the flag is unset. A negative remaining count is shown
        // as 0, so -3 displays 0; outside personal mode the count is hidden.
        val isPersonal = SharedPrefsProvider.getCurrentAccountPrefs(context).getBoolean("is_personal", true)
        if (isPersonal) {
            var leftover = ConnectivityHelper.remainingImages(this)
            if (leftover < 0) {
                leftover = 0
            }
            viewMvc.setCount(true, leftover)
        } else {
            viewMvc.setCount(false, null)
        }
    }

    companion object {
        /**
         * Request codes that onActivityResult uses to tell the returning screens apart.
         */
        private const val REQUEST_CALIBRATION_ACTIVITY = 4
        private const val REQUEST_CAPTURE_ACTIVITY = 3
        private const val REQUEST_PAYMENT_ACTIVITY = 5
    }

    private fun checkStorageSpace() {
        // The critical level is checked before the low level, so only one dialog shows. At the
        // critical level, a device with two or more storage locations gets a different message
        // from one with a single location.
        if (DeviceUtils.isStorageLow25(context)) {
            if (StorageUtils.getStorages(context).size >= 2) {
                showMessageDialog(context, R.string.sd_file_storage_space_critical_main_menu)
            } else {
                AlertDialogs.createMessageDialog(context, R.string.no_sd_card_file_storage_space_critical, true).show()
            }
        } else if (DeviceUtils.isStorageLow100(context)) {
            AlertDialogs.createMessageDialog(context, R.string.file_storage_space_low, false).show()
        }
    }
}
