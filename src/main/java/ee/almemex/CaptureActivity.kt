/*
 * Drives a camera screen that takes either one photo or a series of overlapping photos, which a
 * panorama session stitches into one image, and then hands the result on as a measurement. The
 * sealed Step value in currentStep decides what the view shows and what back, capture, confirm and
 * measure do; goToStep is where the step changes and the view and orientation lock are refreshed.
 * Captured bitmaps arrive through CaptureCallback and are written to the temp image path on
 * background threads. Control returns to the UI thread through onTempImageSaved, which moves to a
 * saving step. For panoramas, stitching runs while the settings screen is open, and a Handler
 * polls its progress once a second until finishPanorama saves the stitched Mat. Flags such as
 * capturing, saving and launchingMeasure block repeated input, and onSaveInstanceState with
 * restoreState carry the step and measurement across recreation.
 */
package ee.almemex

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.hardware.SensorManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.OrientationEventListener
import android.view.Window
import android.view.WindowManager

import app.dialogs.Alert
import app.dialogs.AlertDialogs
import app.tools.AppComponent
import app.camera.CameraErrorListener
import app.camera.CameraFragment
import app.camera.FrameCallback
import app.camera.CaptureCallback as CameraCaptureCallback
import camera1.Camera1Fragment
import camera2.Camera2Fragment
import app.capture.ui.BaseActivity
import app.capture.ui.onRequestPermissionsResult
import app.capture.ui.requestLocationPermissions
import app.capture.ui.CaptureView
import app.capture.ui.CaptureView2
import app.dialogs.showNoMemoryWarning
import app.dialogs.showWarning
import feature.AppFeature
import feature.FeatureRegistry
import feature.UiFeature
import org.opencv.core.Size as ImageSize
import intention.MeasureIntention
import app.location.GpsFactory
import app.location.GpsProvider
import app.location.LocationDialog
import app.timber.model.Measurement
import pano.PanoSession
import app.measure.BreadcrumbLogger
import app.measure.DateFormatter
import app.measure.DeviceUtils
import app.measure.ErrorReporter
import app.measure.FileUtils
import app.measure.LevelIndicator
import app.measure.getFileLength
import app.measure.MeasurementSaver
import app.measure.MeasurementStorage
import app.measure.PreconditionChecker
import app.measure.SharedPrefsProvider
import app.measure.StoragePaths
import app.measure.ViewUtils

import ee.almemex.counter.R

import java.io.Serializable
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

/**
 * Captures single or panorama pictures of timber for measurement.
 */
class CaptureActivity : BaseActivity(), CaptureView2.CaptureListener, CameraErrorListener, FrameCallback {

    /**
     * All UI changes go through this view, which onCreate builds as a CaptureView and can seed
     * from saved view state.
     */
    private lateinit var viewMvc: CaptureView2
    /**
     * Found by the tag "camera" or created in setupCameraFragment, so a recreated activity reuses
     * the fragment that is already attached.
     */
    private lateinit var cameraFragment: CameraFragment
    /**
     * Taken from the intent on first creation and from the saved bundle on recreation;
     * prepareMeasurement, applyLocation and setMeasurementImage fill it in before it is returned.
     */
    private lateinit var measurement: Measurement
    private lateinit var orientationEventListener: OrientationEventListener
    private lateinit var gps: GpsProvider
    /**
     * Created on the first preview frame seen in PanoCaptureNext, using that frame's size; it
     * stays null until then, so every call uses a safe call.
     */
    private var panoProcessor: LevelIndicator? = null
    /**
     * Kept so onDestroy can remove a pending poll from uiHandler.
     */
    private var progressRunnable: ProgressRunnable? = null
    /**
     * Non-null while the location dialog is open; onMeasure and onConfirm ignore input while it is
     * set, and its presence is saved as "showingGps".
     */
    private var locationFetcher: LocationDialog? = null
    /**
     * Single file that holds the captured or stitched image; it is passed to the measure screen
     * and saved with the draft.
     */
    private lateinit var tempImagePath: String
    private val context: Context = this
    private var panoCaptureEnabled = true
    private var panoPortrait = false
    /**
     * When true, onConfirm does nothing and the confirm button is disabled in the saving steps, so
     * the only way on is measuring.
     */
    private var mustMeasureImmediately = false
    private var currentMeasurementTypeOnly = false
    /**
     * Size of the last preview frame, recorded by onFrame; the first panorama image passes it to
     * startSession.
     */
    private var previewWidth = 0
    private var previewHeight = 0
    private var activeFilenameSuffix: String? = null
    private var displayRotation = 0
    /**
     * Not saved in the bundle, so a recreated activity asks for location permission once more.
     */
    private var permissionRequested = false
    /**
     * Set when the measure or settings screen is launched and cleared in onActivityResult; while
     * set, onConfirm and onMeasure ignore taps.
     */
    private var launchingMeasure = false
    /**
     * True from takePicture until the capture callback or an activity result; while set, back,
     * capture-type changes, finish-pano and further captures are ignored.
     */
    private var capturing = false
    /**
     * True while a single image is being written; onConfirm and onMeasure wait for
     * onTempImageSaved to clear it.
     */
    private var saving = false
    /**
     * Holds the native panorama state; it is reset when capture restarts, after finishPanorama and
     * on exit.
     */
    private var panoSession: PanoSession = PanoSession.create()
    /**
     * Held by each panorama image write; onFinishPano takes and releases it to wait for a write
     * that is running.
     */
    private val saveLock: Lock = ReentrantLock()
    /**
     * Created during construction, so it posts to the main thread's looper; ProgressRunnable runs
     * there.
     */
    private var uiHandler: Handler = Handler()
    private var currentStep: Step = Step.SingleStep.SingleCapture
    /**
     * Number of accepted panorama images; 0 makes the next image start a session, and 1 at finish
     * means copying instead of stitching.
     */
    private var imageCount = 0
    /**
     * Counts preview frames so onFrame can request a garbage collection every 50 frames.
     */
    private var frameCount = 0
    /**
     * Keeps onFrame from starting level detection again before the current detection has finished.
     */
    private var processingFrame = false
    /**
     * Set by onFinishPano so a second tap does not finish twice; resetCaptureState clears it.
     */
    private var finishing = false
    /**
     * While true, ProgressRunnable keeps reposting itself; finishPanorama and resetCaptureState
     * clear it.
     */
    private var polling = false
    /**
     * False when the stitched panorama is too large or the measure screen reported NO_MEMORY; this
     * hides measuring, and returnMeasurementResult then restarts the app instead of finishing.
     */
    private var hasMeasuringMemory = true
    /**
     * When true at the end of stitching, finishPanorama discards the result and returns to the
     * first panorama step.
     */
    private var cancelStitchingCalled = false
    /**
     * True while the settings screen is open, so onResume does not start polling then; saved
     * across recreation.
     */
    private var isInSettings = false
    /**
     * Becomes true once settings return OK during stitching, after which onConfirm returns the
     * measurement directly instead of opening settings again.
     */
    private var settingsCompleted = false

    /**
     * Request codes for launched screens, result codes sent back or expected from the measure
     * screen, capture-type values stored in the measurement, and stitch status codes.
     */
    companion object {
        private const val RC_MEASURE_PICTURE = 1
        private const val RC_CAMERA_SETTINGS = 2
        /**
         * Result codes this activity sets: a saved but unmeasured measurement, or a forwarded
         * measured result.
         */
        private const val MEASUREMENT_RESULT = 1
        private const val MEASURED_RESULT = 2
        /**
         * Result codes that the measure screen may return besides RESULT_OK.
         */
        private const val NO_MEMORY = 1
        private const val IMAGE_NOT_FOUND = 2
        private const val CAPTURE_TYPE_SINGLE = 1
        private const val CAPTURE_TYPE_PANO = 2
        private const val IMAGE_QUALITY = 90
        /**
         * With the counter check in onFrame, the first collection happens on frame 51 and then on
         * every 50th frame after it.
         */
        private const val GC_EVERY_N_FRAMES = 50
        /**
         * Status values read from the stitch parameters; showStitchResult shows a title for each
         * one.
         */
        private const val STITCH_SUCCESS = 0
        private const val STITCH_MORE_DETECTION_NEEDED = 1
        private const val STITCH_FEW_POI = -2
    }

    /**
     * Serializable so the current step can be stored in the saved bundle; name is used for
     * breadcrumb logging and error messages.
     */
    sealed class Step(val name: String) : Serializable {
        sealed class SingleStep(name: String) : Step(name) {
            object SingleCapture : SingleStep("single_capture")
            object SingleSaving : SingleStep("single_saving")
        }

        sealed class PanoStep(name: String) : Step(name) {
            sealed class PanoCapture(name: String) : PanoStep(name) {
                object PanoCaptureFirst : PanoCapture("pano_capture_first")
                object PanoCaptureNext : PanoCapture("pano_capture_next")
            }
            object PanoSaving : PanoStep("pano_saving")
            object PanoStitching : PanoStep("pano_stitching")
        }
    }

    /**
     * The system back key and the view's cancel action both go through goBack.
     */
    override fun onBackPressed() {
        goBack()
    }

    /**
     * Removes every numbered panorama slot image written by addPanoImage.
     */
    private fun clearTempFiles() {
        FileUtils.clearDirectory(StoragePaths.getPanoDir(context))
    }

    private fun goBack() {
        viewMvc.hideTitle()
        // While the help is shown, back only hides it and does not change step.
        if (viewMvc.isHelpShown) {
            viewMvc.setHelpShown(false)
            return
        }

        // Each step goes back one level: single capture leaves the screen, single saving returns
        // to capture, and every panorama step restarts the panorama from its first image.
        when (currentStep) {
            is Step.SingleStep.SingleCapture -> {
                // Back is ignored while a photo is pending, so the callback arrives in the step
                // the photo was taken for.
                if (capturing) return
                exitCapture(false)
            }
            is Step.SingleStep.SingleSaving -> goToStep(Step.SingleStep.SingleCapture)
            is Step.PanoStep.PanoCapture.PanoCaptureFirst -> {
                if (capturing) return
                goToStep(Step.SingleStep.SingleCapture)
            }
            is Step.PanoStep.PanoCapture.PanoCaptureNext -> {
                if (capturing) return
                // Discards the session and image count, so the next accepted image starts a new
                // session in slot 0.
                resetCaptureState()
                goToStep(Step.PanoStep.PanoCapture.PanoCaptureFirst)
            }
            is Step.PanoStep.PanoStitching -> {
                // Clearing polling in resetCaptureState also stops ProgressRunnable from
                // reposting.
                resetCaptureState()
                goToStep(Step.PanoStep.PanoCapture.PanoCaptureFirst)
            }
            is Step.PanoStep.PanoSaving -> {
                resetCaptureState()
                goToStep(Step.PanoStep.PanoCapture.PanoCaptureFirst)
            }
            else -> throw IllegalArgumentException("goBack(): illegal currentStep: " + currentStep.name)
        }
    }

    private fun goToStep(step: Step) {
        // The step is stored first because updateOrientationLock reads currentStep.
        // goToStep(currentStep) is also used only to refresh the view, for example after
        // NO_MEMORY.
        currentStep = step
        BreadcrumbLogger.logActivityStep(this, step.name)
        updateOrientationLock()
        when {
            step is Step.SingleStep.SingleCapture -> {
                requestLocationPermissionsOnce()
                viewMvc.setStitchPhase(CaptureView2.StitchPhase.DURING_CAPTURE)
                viewMvc.setCaptureModeVisible(panoCaptureEnabled)
                viewMvc.setCaptureType(CaptureView2.CaptureType.SINGLE)
                // Single capture hides the level and finish-pano controls; the capture-mode switch
                // appears only when panorama capture is enabled.
                viewMvc.setLevelVisible(false)
                viewMvc.setFinishPanoVisible(false)
                panoProcessor?.hide()
            }
            step is Step.PanoStep.PanoCapture.PanoCaptureFirst -> {
                requestLocationPermissionsOnce()
                viewMvc.setStitchPhase(CaptureView2.StitchPhase.DURING_CAPTURE)
                viewMvc.setCaptureType(CaptureView2.CaptureType.PANO)
                viewMvc.setCaptureModeVisible(true)
                viewMvc.setLevelVisible(true)
                viewMvc.setFinishPanoVisible(false)
                panoProcessor?.hide()
            }
            // Once the first image is accepted, the mode switch is hidden so the type cannot
            // change mid-panorama, and the level overlay and finish button appear.
            step is Step.PanoStep.PanoCapture.PanoCaptureNext -> {
                requestLocationPermissionsOnce()
                viewMvc.setStitchPhase(CaptureView2.StitchPhase.DURING_CAPTURE)
                viewMvc.setCaptureType(CaptureView2.CaptureType.PANO)
                viewMvc.setCaptureModeVisible(false)
                viewMvc.setLevelVisible(true)
                viewMvc.setFinishPanoVisible(true)
                panoProcessor?.show()
            }
            step is Step.PanoStep.PanoStitching -> {
                viewMvc.setStitchPhase(CaptureView2.StitchPhase.DURING_STITCHING)
                viewMvc.setFinishPanoVisible(false)
            }
            // Both saving steps share one layout: measuring is offered only with enough memory,
            // and confirm is disabled when the caller requires an immediate measurement.
            step is Step.PanoStep.PanoSaving || step is Step.SingleStep.SingleSaving -> {
                viewMvc.setStitchPhase(CaptureView2.StitchPhase.AFTER_CAPTURE)
                viewMvc.setMeasureAvailable(hasMeasuringMemory)
                viewMvc.setConfirmEnabled(!mustMeasureImmediately)
                viewMvc.setFinishPanoVisible(false)
            }
            else -> throw IllegalArgumentException("goToStep called with an illegal parameter: " + step.name)
        }
    }

    private fun setupCameraFragment() {
        val fm = supportFragmentManager
        var fragment = fm.findFragmentByTag("camera") as CameraFragment?
        if (fragment == null) {
            // Camera2 is used on API 21 and later, and Camera1 on older devices.
            fragment = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Camera2Fragment()
            } else {
                Camera1Fragment()
            }
            fm.beginTransaction().add(R.id.layout_camera_preview_container, fragment, "camera").commit()
        }
        cameraFragment = fragment
        // Exposure index and torch state come from preferences; onExposureChanged and
        // onFlashChanged write them back.
        val prefs = SharedPrefsProvider.getDefaultPrefs(context)
        // The exposure index and torch state are restored from preferences. onExposureChanged and
        // onFlashChanged keep them there.
        cameraFragment.setExposureIndex(prefs.getInt("ev_index", 0))
        cameraFragment.setFlashEnabled(prefs.getBoolean("is_torch_enabled", false))
        cameraFragment.errorListener = this
        cameraFragment.frameCallback = this
    }

    /**
     * Applies the torch state to the camera and stores it so the next screen starts with it.
     */
    override fun onFlashChanged(on: Boolean) {
        cameraFragment.setFlashEnabled(on)
        SharedPrefsProvider.getDefaultPrefs(context).edit().putBoolean("is_torch_enabled", on).apply()
    }

    /**
     * Applies the exposure step and stores it under "ev_index" for setupCameraFragment.
     */
    override fun onExposureChanged(index: Int) {
        cameraFragment.setExposureIndex(index)
        SharedPrefsProvider.getDefaultPrefs(context).edit().putInt("ev_index", index).apply()
    }

    /**
     * Closes the activity on any dismissal; the dialog argument is not used.
     */
    private fun finishOnDismiss(dialog: Alert) {
        finish()
    }

    /**
     * Records getFileLength of the written image as the measurement's imageHash.
     */
    private fun onTempImageSaved() {
        setMeasurementImage(tempImagePath)
        // Clearing saving re-enables onConfirm and onMeasure, which both ignore input while the
        // image is being written.
        saving = false
        // In the single flow onSingleCapture has already called onCaptureComplete with the bitmap,
        // so only the panorama flow calls it here, with null so the preview is loaded from the
        // file.
        if (currentStep is Step.PanoStep) {
            onCaptureComplete(null)
        }
    }

    private fun onCaptureComplete(capture: Bitmap?) {
        showPreview(capture)
        // The location dialog opens only when there is no GPS fix and the GPS dialog feature is
        // on.
        if (gps.lastLocation == null
            && FeatureRegistry.isFeatureEnabled(UiFeature.GPS_DIALOG)) {
            startLocationFetch()
        }
        // The saving step follows the step family: single goes to SingleSaving, and any panorama
        // step goes to PanoSaving.
        goToStep(if (currentStep is Step.SingleStep)
            Step.SingleStep.SingleSaving
        else
            Step.PanoStep.PanoSaving)
    }

    /**
     * Handles capture results from the camera fragment; both outcomes clear capturing so the next
     * shot is allowed, and a failure leaves the step unchanged.
     */
    inner class CaptureCallback : CameraCaptureCallback {
        override fun onCaptureFailed() {
            viewMvc.setTitle(getString(R.string.capture_failed))
            capturing = false
        }

        override fun onPhotoCaptured(image: Bitmap) {
            viewMvc.setCapturing(false)
            viewMvc.hideTitle()
            if (currentStep is Step.SingleStep) {
                onSingleCapture(image)
            } else {
                addPanoImage(image)
            }
            capturing = false
        }
    }

    /**
     * Adds the level overlay view to the container; it needs panoProcessor to be created first, as
     * onFrame does before posting this.
     */
    private fun addPreviewView(activity: CaptureActivity) {
        activity.viewMvc.container.addView(activity.panoProcessor!!.view)
    }

    /**
     * Passes three values to the overlay: whether the last parameter is 0, parameter 2 and the
     * negated parameter 5, each truncated toward zero. For example, parameters 2 = 3.7, 5 = 12.0
     * and last = 0.0 give update(true, 3, -12).
     */
    private fun updateStitchOverlay(activity: CaptureActivity, stitchPara: DoubleArray) {
        activity.panoProcessor?.update(
            stitchPara[stitchPara.size - 1].toInt() == 0,
            stitchPara[2].toInt(),
            stitchPara[5].toInt() * -1
        )
    }

    /**
     * Called from ProgressRunnable once the session reports complete; polling stops, the stitched
     * Mat is handled in one of three ways, and the session is reset in every case.
     */
    private fun finishPanorama() {
        viewMvc.hideTitle()
        polling = false
        val capture = panoSession.getMat()
        when {
            cancelStitchingCalled -> goToStep(Step.PanoStep.PanoCapture.PanoCaptureFirst)
            capture == null -> showStitchingFailed()

            else -> {
                val size = capture.size()
                // A panorama that fails the size check can still be saved, but measuring it is
                // turned off.
                hasMeasuringMemory =
                    isValidPanoSize(size, panoSession.getMemoryLimit())
                // The stitched image replaces the temp file; onTempImageSaved then moves on to
                // PanoSaving with a preview loaded from that file.
                FileUtils.saveMat(capture, tempImagePath)
                onTempImageSaved()
            }
        }
        panoSession.reset()
    }

    private fun startLocationFetch() {
        // Success copies the picked position into the measurement; on any result locationFetcher
        // is cleared, which lets confirm and measure respond again.
        val listener: LocationDialog.ResultCallback = object : LocationDialog.ResultCallback {
            override fun onLocationPicked(success: Boolean, latitude: Double, longitude: Double) {
                if (success) {
                    applyLocation(latitude, longitude)
                }
                locationFetcher = null
            }
        }
        val fetcher = LocationDialog(context, gps, listener)
        locationFetcher = fetcher
        fetcher.show()
    }

    /**
     * Opens settings for the measurement with the save-without-measuring intention; the edited
     * measurement comes back through RC_CAMERA_SETTINGS in onActivityResult.
     */
    private fun openSettings() {
        isInSettings = true
        val intent = Intent(context, CounterSettingsActivity::class.java).apply {
            putExtra("measurement", measurement.copy())
            putExtra("measure_intention", MeasureIntention.SAVE_WITHOUT_MEASURING)
            putExtra("current_measurement_type_only", currentMeasurementTypeOnly)
        }
        startActivityForResult(intent, RC_CAMERA_SETTINGS)
    }

    /**
     * Clears panorama progress but not currentStep, so each caller follows this with goToStep.
     */
    private fun resetCaptureState() {
        panoSession.reset()
        processingFrame = false
        polling = false
        finishing = false
        hasMeasuringMemory = true
        imageCount = 0
    }

    private fun requestLocationPermissionsOnce() {
        if (!permissionRequested) {
            requestLocationPermissions()
            permissionRequested = true
        }
    }

    /**
     * Cancels an open location dialog and removes a pending progress poll, so neither outlives the
     * activity.
     */
    override fun onDestroy() {
        locationFetcher?.cancel()
        progressRunnable?.let { uiHandler.removeCallbacks(it) }
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Camera and volume keys act as the shutter; returning true stops the system from also
            // changing the volume.
            if (event.keyCode == KeyEvent.KEYCODE_CAMERA
                || event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || event.keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                capturePicture()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        // Stops GPS and orientation updates while in the background; onResume only re-enables the
        // orientation listener, and startGpsUpdates restarts GPS.
        gps.stop()
        orientationEventListener.disable()
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Passes the request code and grant results to the capture UI's own permission handler.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onResume() {
        super.onResume()
        requestLocationPermissionsOnce()
        // Polling is resumed only when stitching is not waiting on the settings screen. If
        // settings were cancelled, onActivityResult runs first and clears isInSettings, so polling
        // starts here anyway.
        if (currentStep is Step.PanoStep.PanoStitching && !isInSettings) {
            startProgressPolling()
        }
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // panoSession is not put in the bundle; onCreate checks its status after recreation
        // instead.
        val locationFetching = locationFetcher != null
        val viewBundle = Bundle()
        viewMvc.saveState(viewBundle)
        outState.putBundle("view_mvc", viewBundle)
        outState.putSerializable("step", currentStep)
        outState.putSerializable("measurement", measurement)
        outState.putBoolean("showingGps", locationFetching)
        outState.putInt("image_count", imageCount)
        outState.putInt("preview_width", previewWidth)
        outState.putInt("preview_height", previewHeight)
        outState.putBoolean("settings_completed", settingsCompleted)
        outState.putBoolean("has_measuring_memory", hasMeasuringMemory)
        outState.putBoolean("cancel_stitching_called", cancelStitchingCalled)
        outState.putBoolean("is_in_settings", isInSettings)
        // Direction is saved only when the level overlay exists.
        if (panoProcessor != null) {
            outState.putInt("direction", panoProcessor!!.getDirection())
        }
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val inflater = LayoutInflater.from(context)
        val viewState = if (savedInstanceState != null) savedInstanceState.getBundle("view_mvc") else null
        val captureView = CaptureView(inflater, null, viewState)
        captureView.setZoomVisible(false)
        viewMvc = captureView
        setContentView(captureView.rootView)
        // On recreation the measurement is read from the bundle in restoreState instead of the
        // intent.
        if (savedInstanceState == null) {
            measurement = intent.getSerializableExtra("measurement") as Measurement
        }
        mustMeasureImmediately = intent.getBooleanExtra("must_measure_immediately", false)
        currentMeasurementTypeOnly = intent.getBooleanExtra("current_measurement_type_only", false)
        activeFilenameSuffix = intent.getStringExtra("active_filename_suffix")
        panoCaptureEnabled = FeatureRegistry.isFeatureEnabled(AppFeature.PANO_CAPTURE)
        panoPortrait = FeatureRegistry.isFeatureEnabled(AppFeature.PANO_PORTRAIT)
        tempImagePath = MeasurementStorage.getActiveImagePath(context)
        setupCameraFragment()
        FileUtils.ensureDirectory(StoragePaths.getPanoDir(context))
        displayRotation = ViewUtils.getDisplayRotation(context)
        gps = GpsFactory.createGps(context)
        viewMvc.setMeasureKind(CaptureView2.MeasureKind.COUNT)
        viewMvc.setHelpButtonVisible(FeatureRegistry.isFeatureEnabled(UiFeature.HELP_HINTS))
        if (savedInstanceState != null) {
            restoreState(savedInstanceState)
            val step = currentStep
            // A recreated activity has a fresh session, so a panorama capture or stitch with
            // status NOT_STARTED cannot go on and restarts at the first image.
            if ((step is Step.PanoStep.PanoCapture || step is Step.PanoStep.PanoStitching)
                && panoSession.getStatus() == PanoSession.PanoStatus.NOT_STARTED) {
                resetCaptureState()
                goToStep(Step.PanoStep.PanoCapture.PanoCaptureFirst)
            }
            val step2 = currentStep
            // After recreation the in-memory preview bitmap is gone, so the preview is shown from
            // the temp file. restoreState has already done so for the single saving step.
            if (step2 is Step.PanoStep.PanoSaving
                && !viewMvc.isImageLoaded) {
                showPreview(null)
            }
        } else {
            goToStep(Step.SingleStep.SingleCapture)
        }
        viewMvc.setCaptureListener(this)
        // Set after the restore so a capture result finds the restored step.
        cameraFragment.captureCallback = CaptureCallback()
        orientationEventListener = OrientationListener(context)
    }

    /**
     * Reads the saved fields and then calls goToStep with the restored step to rebuild the view.
     * It also reopens the location dialog if it was showing and reloads the single-image preview
     * from the temp file.
     */
    private fun restoreState(savedInstanceState: Bundle) {
        currentStep = savedInstanceState.getSerializable("step") as Step
        measurement = savedInstanceState.getSerializable("measurement") as Measurement
        imageCount = savedInstanceState.getInt("image_count")
        previewWidth = savedInstanceState.getInt("preview_width")
        previewHeight = savedInstanceState.getInt("preview_height")
        settingsCompleted = savedInstanceState.getBoolean("settings_completed")
        hasMeasuringMemory = savedInstanceState.getBoolean("has_measuring_memory")
        cancelStitchingCalled = savedInstanceState.getBoolean("cancel_stitching_called")
        isInSettings = savedInstanceState.getBoolean("is_in_settings")
        val locationFetching = savedInstanceState.getBoolean("showingGps")
        goToStep(currentStep)
        if (locationFetching) {
            startLocationFetch()
        }
        if (currentStep is Step.SingleStep.SingleSaving) {
            if (!viewMvc.isImageLoaded) {
                showPreview(null)
            }
        }
    }

    /**
     * Shows exposure and flash controls only when the opened camera supports them, with their
     * current values.
     */
    override fun onCameraOpened() {
        val exposureSupported = cameraFragment.isExposureSupported()
        viewMvc.setExposureVisible(exposureSupported)
        if (exposureSupported) {
            viewMvc.showExposureLevels(
                cameraFragment.getExposureLevels(),
                cameraFragment.getExposureIndex()
            )
        }
        val hasFlash = cameraFragment.hasFlash()
        viewMvc.setFlashVisible(hasFlash)
        if (hasFlash) {
            viewMvc.setFlashChecked(cameraFragment.isFlashEnabled())
        }
    }

    override fun onFrame(grayscaleMat: Mat) {
        // Every preview frame records its size, which addPanoImage later passes to startSession.
        previewWidth = grayscaleMat.width()
        previewHeight = grayscaleMat.height()
        // Level detection runs only between panorama shots, and frames that arrive during a
        // detection are skipped.
        if (currentStep is Step.PanoStep.PanoCapture.PanoCaptureNext
            && !processingFrame) {
            processingFrame = true
            if (panoProcessor == null) {
                panoProcessor = LevelIndicator(context, previewWidth, previewHeight)
                // View changes are posted with runOnUiThread; the first frame also adds the
                // overlay view.
                runOnUiThread { addPreviewView(this) }
            }
            val direction = panoSession.detectLevel(grayscaleMat.nativeObjAddr)
            runOnUiThread { updateStitchOverlay(this, direction) }
            processingFrame = false
        }
        if (frameCount >= GC_EVERY_N_FRAMES) {
            frameCount = 0
            System.gc()
        }
        frameCount++
    }

    /**
     * saving is set before the thread starts so confirm and measure cannot act on a half-written
     * file.
     */
    private fun saveSingleImage(image: Bitmap) {
        saving = true
        SaveSingleImageThread(image, this).start()
    }

    override fun onCaptureRequested() = capturePicture()

    override fun onHelp() {
        viewMvc.setHelpShown(true)
    }

    override fun onMeasure() {
        // Ignored while the location dialog is open, a screen is launching or the image is still
        // being written.
        if (locationFetcher == null && !launchingMeasure && !saving) {
            if (hasMeasuringMemory) {
                // The measure screen opens only if the strict precondition check passes; without
                // enough memory, a message explains that the big panorama must be saved instead.
                val check = PreconditionChecker.checkPreconditionsStrict(
                    context,
                    measurement,
                    false
                )
                if (check) {
                    startMeasurePicture()
                }
            } else
                AlertDialogs.createMessageDialog(
                    context,
                    getString(R.string.big_pano_must_be_saved),
                    true
                )
                    .show()
        }
    }

    override fun onConfirm() {
        // The first confirm opens settings; once settings have completed during stitching, confirm
        // returns the measurement directly.
        if (launchingMeasure) return
        if (saving) return
        if (locationFetcher != null) return
        if (mustMeasureImmediately) return
        launchingMeasure = true
        if (settingsCompleted) {
            returnMeasurementResult(measurement)
        } else {
            openSettings()
        }
    }

    override fun onError(error: CameraErrorListener.CameraError) {
        // Each camera error maps to its own warning; the dialog cannot be cancelled, so its OK
        // button, which closes the activity, is the only way out.
        val message = when (error) {
            CameraErrorListener.CameraError.NO_CAMERAS_AVAILABLE -> R.string.no_available_cameras_warning
            CameraErrorListener.CameraError.GENERAL_ERROR -> R.string.warning_camera_bad_state
        }
        AlertDialogs.Builder(context)
            .setMessage(message)
            .setPositiveButton(R.string.ok, true) { dialog ->
                finishOnDismiss(dialog)
            }
            .setCancelable(false)
            .create().show()
    }

    override fun onCancel() {
        goBack()
    }

    private fun returnMeasurementResult(measurement: Measurement) {
        // Saves a draft with the temp image and sets MEASUREMENT_RESULT. When hasMeasuringMemory
        // is false, exitCapture restarts the app instead of finishing.
        MeasurementSaver.saveDraft(context, measurement, tempImagePath)
        BreadcrumbLogger.logSaveMeasurement(measurement.toString())
        val returnIntent = Intent()
        returnIntent.putExtra("measurement", measurement)
        setResult(MEASUREMENT_RESULT, returnIntent)
        exitCapture(!hasMeasuringMemory)
    }

    private fun applyLocation(latitude: Double?, longitude: Double?) {
        // Only a complete position is stored and remembered as the last used one, as floats. If
        // either value is null, as when gps has no last location, both fields become 0.0.
        if (latitude != null && longitude != null) {
            measurement.latitude = latitude
            measurement.longitude = longitude
            SharedPrefsProvider.getDefaultPrefs(context).edit()
                .putFloat("last_used_latitude", latitude.toFloat())
                .putFloat("last_used_longitude", longitude.toFloat())
                .apply()
        } else {
            measurement.latitude = 0.0
            measurement.longitude = 0.0
        }
    }

    override fun onCaptureTypeChanged(captureType: CaptureView2.CaptureType) {
        if (capturing) return
        // Only capture steps switch type; in stitching or saving steps the request is ignored.
        if (captureType == CaptureView2.CaptureType.SINGLE
            && currentStep is Step.PanoStep.PanoCapture
        ) {
            resetCaptureState()
            goToStep(Step.SingleStep.SingleCapture)
        } else if (captureType == CaptureView2.CaptureType.PANO
            && currentStep is Step.SingleStep.SingleCapture
        ) {
            goToStep(Step.PanoStep.PanoCapture.PanoCaptureFirst)
        }
    }

    private fun prepareMeasurement() {
        // Names the result with the localized word plus the formatted time, takes the next image
        // id, and sets capture type 1 for single and 2 for panorama steps.
        val now = System.currentTimeMillis()
        val resultName = getString(R.string.result) + " " + DateFormatter.format(now)
        val id = AppComponent.instance.measurementRepository.nextImageId()
        measurement.pictureName = resultName
        measurement.dateTaken = now
        measurement.drivePath = StoragePaths.getDataDir(context)
        measurement.extension = "jpg"
        measurement.imageId = id
        measurement.captureType = if (currentStep is Step.SingleStep) CAPTURE_TYPE_SINGLE else CAPTURE_TYPE_PANO
        applyLocation(
            gps.lastLocation?.latitude,
            gps.lastLocation?.longitude
        )
    }

    override fun onFinishPano() {
        if (capturing) return
        // finishing blocks a second tap until resetCaptureState clears it.
        if (finishing) return
        finishing = true
        cancelStitchingCalled = false
        // Waits until a pending panorama image has been written
        saveLock.lock()
        saveLock.unlock()
        prepareMeasurement()
        // With one accepted image there is nothing to stitch, so slot 0 is copied to the temp
        // path. With more, capture stops, stitching starts, and settings open while it runs.
        if (imageCount == 1) {
            val firstImage = StoragePaths.getPanoImagePath(context, 0)
            FileUtils.copyFile(firstImage, tempImagePath)
            onTempImageSaved()
        } else {
            panoSession.stopCapture()
            goToStep(Step.PanoStep.PanoStitching)
            openSettings()
        }
    }

    /**
     * The preview is shown from the bitmap at once, while the file is written in the background
     * and saving holds back confirm and measure.
     */
    fun onSingleCapture(pic: Bitmap) {
        prepareMeasurement()
        saveSingleImage(pic)
        onCaptureComplete(pic)
    }

    fun addPanoImage(pic: Bitmap) {
        // Bitmap pixels are converted to a Mat and swapped from RGB to OpenCV's BGR order before
        // detection.
        val mat = Mat()
        Utils.bitmapToMat(pic, mat)
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGB2BGR)
        if (imageCount == 0) {
            // A zero preview size is only reported; the session still starts with it.
            if (previewWidth == 0 || previewHeight == 0) {
                ErrorReporter.logException(RuntimeException("Preview size uninitialized"))
            }
            panoSession.startSession(context, mat.width(), mat.height(), previewWidth, previewHeight)
        }
        val stitchPara = panoSession.detectPano(mat.nativeObjAddr)
        // Parameter 9 carries the status: 0 accepts the image, and other codes are only shown as a
        // title by showStitchResult.
        val status = stitchPara[9].toInt()
        if (status == 0) {
            if (currentStep is Step.PanoStep.PanoCapture.PanoCaptureFirst) {
                goToStep(Step.PanoStep.PanoCapture.PanoCaptureNext)
            }
            imageCount++
            if (imageCount == 2) {
                // When the second image is accepted, the overlay direction is set from the sign of
                // parameter 2: positive gives 1, otherwise -1.
                panoProcessor?.setDirection(if (stitchPara[2] > 0) 1 else -1)
            }
            // The image is written off the UI thread under saveLock. onFinishPano takes it as well,
            // so it cannot copy or stitch before the last write has finished. Accepted images go
            // to pano slots 0, 1, 2, and so on; the slot is taken before the thread starts.
            val slot = imageCount - 1
            object : Thread("TmbtrSaveMatPano") {
                override fun run() {
                    saveLock.lock()
                    FileUtils.saveBitmap(pic, StoragePaths.getPanoImagePath(context, slot), IMAGE_QUALITY)
                    saveLock.unlock()
                }
            }.start()
        }
        showStitchResult(status, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any returning screen clears both input locks, whatever its result.
        launchingMeasure = false
        capturing = false
        when (requestCode) {
            RC_MEASURE_PICTURE -> when (resultCode) {
                RESULT_OK -> {
                    // A measured result is forwarded unchanged as MEASURED_RESULT, and the screen
                    // closes.
                    setResult(MEASURED_RESULT, Intent(data))
                    exitCapture(false)
                }
                NO_MEMORY -> {
                    showNoMemoryWarning(context)
                    // After NO_MEMORY, measuring is turned off and the current step is redrawn, so
                    // only saving remains.
                    hasMeasuringMemory = false
                    goToStep(currentStep)
                }
                IMAGE_NOT_FOUND -> AlertDialogs.createMessageDialog(
                    context, R.string.image_could_not_be_read, true
                ).show()
            }
            RC_CAMERA_SETTINGS -> {
                isInSettings = false
                if (resultCode == RESULT_OK) {
                    val result = data!!.getSerializableExtra("measurement") as Measurement
                    when {
                        currentStep is Step.SingleStep -> returnMeasurementResult(result)
                        // During stitching the edited measurement is kept instead of returned,
                        // polling starts, and settingsCompleted lets the next confirm return it.
                        currentStep is Step.PanoStep.PanoStitching -> {
                            startProgressPolling()
                            measurement = result
                            settingsCompleted = true
                        }
                        else -> returnMeasurementResult(result)
                    }
                }
            }
        }
    }

    /**
     * Passes the temp image and the settings state to the measure screen; the result comes back as
     * RC_MEASURE_PICTURE.
     */
    private fun startMeasurePicture() {
        launchingMeasure = true
        val intent = Intent(context, MeasurePictureActivity::class.java).apply {
            putExtra("measurement", measurement.copy())
            putExtra("old_image", tempImagePath)
            putExtra("measure_intention", MeasureIntention.MEASURE_AFTER_CAPTURE)
            putExtra("current_measurement_type_only", currentMeasurementTypeOnly)
            putExtra("settings_completed", settingsCompleted)
        }
        startActivityForResult(intent, RC_MEASURE_PICTURE)
    }

    private fun showStitchResult(returnCode: Int, isHalting: Boolean) {
        // Titles appear only when the alignment alert feature is on; isHalting adds the
        // memory-limit note to a success message.
        if (!FeatureRegistry.isFeatureEnabled(UiFeature.PANO_ALIGN_SUCCESS_ALERT)) {
            return
        }
        when (returnCode) {
            STITCH_SUCCESS -> {
                var msg = getString(R.string.added_image, imageCount)
                if (isHalting) {
                    msg = msg + "\n" + getString(R.string.pano_memory_limit)
                }
                viewMvc.setTitle(msg)
            }
            STITCH_MORE_DETECTION_NEEDED -> viewMvc.setTitle(
                getString(R.string.image_could_not_be_added_go_back_a_few_steps_and_try_again))
            STITCH_FEW_POI -> viewMvc.setTitle(
                getString(R.string.image_could_not_be_added_too_few_points_of_interest))
        }
    }

    private fun showStitchingFailed() {
        val alert = AlertDialogs.createMessageDialog(context, R.string.stitching_failed, true)
        alert.setOnDismissListener { dialog -> onStitchFailedDismiss(dialog) }
        alert.show()
    }

    /**
     * After a failed stitch, dismissing the dialog restarts the panorama from its first image.
     */
    private fun onStitchFailedDismiss(dialog: DialogInterface) {
        resetCaptureState()
        goToStep(Step.PanoStep.PanoCapture.PanoCaptureFirst)
    }

    private fun startProgressPolling() {
        // The guard keeps a second runnable from being posted while one is already polling.
        if (polling) return
        polling = true
        progressRunnable = ProgressRunnable()
        uiHandler.postDelayed(progressRunnable!!, 0)
    }

    inner class ProgressRunnable : Runnable {
        override fun run() {
            // Checks once per second; after finishPanorama clears polling, one more post still
            // happens and that run then stops.
            if (polling) {
                if (panoSession.isComplete()) {
                    finishPanorama()
                } else {
                    val progress = panoSession.getProgress()
                    viewMvc.setTitle(getString(R.string.progress_, progress) + "%")
                }
                uiHandler.postDelayed(this, 1000)
            }
        }
    }

    private fun capturePicture() {
        // Storage is checked before each shot; when it is low, a warning is shown and nothing is
        // captured.
        if (capturing) return
        if (DeviceUtils.isStorageLow25(context)) {
            showWarning(context)
            return
        }
        capturing = true
        viewMvc.setCapturing(true)
        cameraFragment.takePicture()
    }

    private fun setMeasurementImage(filename: String) {
        // Stores getFileLength of the file in imageHash.
        measurement.imageHash = getFileLength(filename)
    }

    private fun isValidPanoSize(size: ImageSize, memoryLimit: Long): Boolean {
        // Compares the pixel count with 80% of the session's memory limit. For example, 4000 x
        // 3000 = 12,000,000 against a limit of 10,000,000 gives a threshold of 8,000,000, so the
        // result is false. Otherwise loadImageMats decides.
        val panoSize = (size.width * size.height).toDouble()
        if (panoSize > memoryLimit * 0.8) {
            return false
        }
        return MeasurePictureActivity.loadImageMats(size, true)
    }

    fun startGpsUpdates() {
        gps.start()
    }

    private fun exitCapture(finishApp: Boolean) {
        // Resets the session and clears the panorama slot files before leaving, by app restart or
        // by finish.
        panoSession.reset()
        clearTempFiles()
        if (finishApp) {
            DeviceUtils.restartApp(context, LauncherActivity::class.java)
        } else finish()
    }

    private fun updateOrientationLock() {
        // Sensor landscape is the default. The first panorama shot may follow the sensor when
        // portrait panoramas and auto-rotate are both on. Later shots lock to sensor portrait if
        // the screen is not landscape.
        var orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        if (currentStep is Step.PanoStep.PanoCapture.PanoCaptureFirst) {
            if (panoPortrait && DeviceUtils.isAutoRotateEnabled(context)) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        } else if (currentStep is Step.PanoStep.PanoCapture.PanoCaptureNext) {
            if (resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
        }
        requestedOrientation = orientation
    }

    /**
     * Keeps displayRotation equal to the display's current rotation as orientation events arrive.
     */
    inner class OrientationListener(context: Context?) : OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
        override fun onOrientationChanged(orientation: Int) {
            val rotation = (this@CaptureActivity
                .getSystemService(WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
            if (rotation != displayRotation) {
                displayRotation = rotation
            }
        }
    }

    /**
     * Writes the single capture to the temp path off the UI thread, then calls onTempImageSaved on
     * the UI thread.
     */
    internal class SaveSingleImageThread(
        private val bitmap: Bitmap,
        private val activity: CaptureActivity
    ) : Thread("TmbtrSaveMatSingle") {

        override fun run() {
            val filename = activity.tempImagePath
            FileUtils.saveBitmap(bitmap, filename)
            activity.runOnUiThread { finishOnUiThread(this@SaveSingleImageThread.activity) }
        }

        private fun finishOnUiThread(activity: CaptureActivity) {
            activity.onTempImageSaved()
        }
    }

    private fun showPreview(capture: Bitmap?) {
        // Without a bitmap, the preview is loaded from the temp file; if its size cannot be read,
        // the preview is left unchanged.
        if (capture == null) {
            val imageSize = FileUtils.readImageSize(tempImagePath)
            if (imageSize != null) {
                viewMvc.showImageFile(tempImagePath, imageSize)
            }
        } else {
            viewMvc.showPreview(capture)
        }
    }
}
