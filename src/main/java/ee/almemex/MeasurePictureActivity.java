/*
 * Runs the photo-measuring screen: it checks that the image fits in memory, reads it with OpenCV,
 * runs a LogDetector on it and guides the user through detection progress (step 4), perimeter
 * filtering (steps 5 and 6) and log editing (step 7) before saving through MeasurementSaver. Two
 * variables drive the flow: the MeasureState enum records how far detection has got, and
 * advanceState turns it into a step that goToStep shows. The settings screen is started with
 * request code 0, and its result replaces the measurement and moves the flow on. Zoom and pan are
 * kept in a shared Converter that is passed to registered listeners. Step, state, detection id,
 * converter and temporary logs are saved on recreation and read back before the detector is looked
 * up.
 */
package ee.almemex;

import app.tools.AppComponent;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import diameter.DiameterFragment;
import diameter.DiameterFragment.CalcMode;
import diameter.DiameterFragment.RealDiameterHandling;
import diameter.DiameterFragment.ViewMode;
import diameter.LogFilterBase.TargetMode;
import diameter.LogFilterFragment;

import app.capture.ui.BaseActivity;
import app.geometry.Converter;
import app.geometry.PerimeterSplitter;
import app.geometry.SplitDetections;
import app.measure.BreadcrumbLogger;
import app.measure.ErrorReporter;
import app.measure.FileUtils;
import app.measure.MeasurementSaver;
import app.measure.MeasurementStorage;
import app.measure.ParcelCache;
import app.measure.ViewUtils;
import app.timber.model.DetectionParams;
import app.timber.model.Measurement;
import app.timber.model.Sample;

import ee.almemex.counter.R;
import ee.almemex.models.Circle;
import ee.almemex.models.LogDetection;
import ee.almemex.ui.view.ScalingImageView;

import feature.Feature;
import feature.FeatureRegistry;
import feature.UiFeature;

import callbacks.MeasureCallbacks;
import callbacks.MeasureCallbacks.ChangeCallback;
import callbacks.ScaleTracking.MeasureChangeListener;

import detection.LogDetector;
import intention.MeasureIntention;
import app.dialogs.AlertDialogs;
import helpers.HelpOverlay;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Hosts the two fragments and serves them through MeasureCallbacks, giving them coordinate
 * conversion, image bounds, zoom animation and circle detection on the full-resolution image.
 */
public class MeasurePictureActivity extends BaseActivity
    implements View.OnTouchListener,
        MeasureCallbacks, DiameterFragment.DiameterFragmentListener {
  private final int initialStep = 0;

  // Checks whether matrices of the given image size can be allocated
  static boolean loadImageMats(Size imageSize, boolean imageIsPrescaled) {
    Mat imageMat = null;
    Mat imageMat2 = null;
    Mat imageMat3 = null;
    Mat imageMat4 = null;

    imageSize = new Size(imageSize.width, imageSize.height * 1.0);

    // A failed native allocation surfaces as CvException, which turns into false. In the prescaled
    // case three more buffers are tried: one single-channel 8-bit, one 3-channel 8-bit and one
    // 16-bit single-channel.
    try {
      // For a 4000x3000 image, CV_8UC3 needs 4000*3000*3 = 36,000,000 bytes.
      imageMat = new Mat(imageSize, CvType.CV_8UC3);
      if (imageIsPrescaled) {
        imageMat4 = new Mat(imageSize, CvType.CV_8UC1);
        imageMat2 = new Mat(imageSize, CvType.CV_8UC3);
        imageMat3 = new Mat(imageSize, CvType.CV_16UC1);
      }
      return true;
    } catch (CvException e) {
      return false;
    } finally {
      if (imageMat != null) imageMat.release();
      if (imageMat4 != null) imageMat4.release();
      if (imageMat2 != null) imageMat2.release();
      if (imageMat3 != null) imageMat3.release();
      System.gc();
    }
  }

  /**
   * Used whenever converter is null. onSaveInstanceState compares against this exact instance to
   * decide whether the converter needs saving.
   */
  private final Converter identityConverter = new Converter(1f, 100000f, 100000f);
  private Converter converter, pendingConverter;
  private Context context = this;

  private View nextButton;
  private ImageButton btnHideShowLogs;
  private View filterLogsButton;
  private View helpButton;
  private View settingsButton;
  private View rightSidebar;
  private TextView hintText;
  private TextView stepCountText;
  private HelpOverlay helpOverlay;
  /**
   * Used only for the hint auto-hide timer, so removeCallbacksAndMessages(null) on it cancels
   * nothing else.
   */
  private Handler uiHandler = new Handler();


  private Measurement measurement;

  /**
   * Both flags come from the MeasureIntention extra. requiresSettings stays true until the
   * settings screen returns RESULT_OK.
   */
  private boolean isMeasureAgain;
  private boolean isEditExisting;
  private boolean settingsCompleted;
  private boolean requiresSettings;

  private MeasureIntention measureIntention;

  /**
   * 0 means no id has been assigned yet. It is restored from the bundle before initDetector runs,
   * so a recreated activity asks for the detector with the same id.
   */
  private long detectionId = 0;
  private LogDetector detector;
  /**
   * Carried across recreation only through the ParcelCache file, not through the bundle.
   */
  private List<Sample> tempLogs;

  private ScalingImageView imageView;
  private DiameterFragment diameterFragment;
  private LogFilterFragment logFilterFragment;

  private String imagePath;
  private String thumbnailPath;
  /**
   * Full-resolution pixels read by Imgcodecs. They feed both the detector and createCircle and are
   * released in closeActivity.
   */
  private Mat imageMat;

  /**
   * -1 means no step has been shown yet. goToStep accepts only 4, 5, 6 and 7.
   */
  private int step = -1;
  private MeasureState state = MeasureState.NOT_STARTED;

  /**
   * Stored under the "diameterStep" key. advanceState maps INITIALIZED and DETECTING to step 4,
   * NEEDS_FILTER to step 5 and EDITING to step 7, and it rejects NOT_STARTED.
   */
  private enum MeasureState {
    NOT_STARTED,
    INITIALIZED,
    DETECTING,
    NEEDS_FILTER,
    EDITING,
  }

  /**
   * Makes onReady's restore logic run once per activity instance.
   */
  private boolean imageReady = false;

  @Override
  public boolean onTouch(View view, MotionEvent e) {
    // Touches go to the diameter fragment only in step 7. Returning false in other steps leaves
    // the event unconsumed, so the image view handles pan and zoom itself.
    switch (step) {
      case 7:
        return diameterFragment.getTouchListener().onTouch(view, e);
    }
    return false;
  }

  @Override
  public void onCallbackEmpty(ChangeCallback cb) {}

  @Override
  public Converter getConverter() {
    // Falls back to the identity converter if no zoom or pan state has been received yet.
    return this.converter != null ? this.converter : identityConverter;
  }

  @Override
  public float getRotation() {
    return 0;
  }

  @Override
  public void unsupportedJ() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void unsupportedD() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Rect getImageSize() {
    // Bounds in source-image pixels, taken from the dimensions given to the image view in
    // onCreate.
    return new Rect(0, 0, imageView.getSWidth(), imageView.getSHeight());
  }

  @Override
  public Rect getConvertedImageRect() {
    // The full image rectangle mapped into view coordinates with the current scale and center.
    return converter.sourceToViewCoord(getImageSize());
  }

  @Override
  public boolean isImageReady() {
    return imageView.isReady();
  }

  @Override
  public void animateZoom(PointF center, float toImageScale, boolean interruptible) {
    if (!isFinishing()) {
      // The requested scale is clamped, so a request for 8 with a max scale of 4 animates to 4.
      float scale = Math.min(imageView.getMaxScale(), toImageScale);
      imageView
          .animateScaleAndCenter(scale, center)
          .withEasing(SubsamplingScaleImageView.EASE_IN_OUT_QUAD)
          .withInterruptible(interruptible)
          .start();
    }
  }

  @Override
  public Rect getVisibleImageRect() {
    // The view's corners (0,0) and (width,height) are mapped into image coordinates and then
    // passed through sourceToViewCoord.
    int l = Math.round(converter.viewToSourceX(0));
    int r = Math.round(converter.viewToSourceX(imageView.getWidth()));
    int t = Math.round(converter.viewToSourceY(0));
    int b = Math.round(converter.viewToSourceY(imageView.getHeight()));
    // Rounding each corner to whole source pixels means the result can differ slightly from the
    // exact view bounds.
    return converter.sourceToViewCoord(new Rect(l, t, r, b));
  }

  @Override
  public Circle createCircle(PointF point, DetectionParams params) {
    // The touch point is truncated to integer pixel coordinates, so (120.7, 55.2) becomes (120,
    // 55). Detection runs on the full-resolution matrix.
    return detector.detectCircle(imageMat, (int) point.x, (int) point.y, params);
  }

  @Override
  public Double unsupportedX() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setScale(float zoom, float rotation) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void addListener(MeasureChangeListener changeListener) {
    // Listeners receive the old and new converter from ZoomPanListener.onStateChanged on every
    // zoom or pan change.
    zoomListeners.add(changeListener);
  }

  @Override
  public void removeListener(MeasureChangeListener changeListener) {
    zoomListeners.remove(changeListener);
  }

  private List<MeasureChangeListener> zoomListeners = new ArrayList<>();

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Any result from the settings screen clears the guard, so settings or saving can be started
    // again.
    pendingFinishMeasurement = false;
    // Request code 0 is the settings screen started by openSettings.
    if (requestCode == 0) {
      if (resultCode == RESULT_OK) {
        // The returned measurement replaces the current one, and onMeasurementChanged makes sure
        // the fragments exist before advanceState navigates.
        Measurement newMeasurement = (Measurement) intent.getSerializableExtra("measurement");
        Measurement oldMeasurement = measurement;
        measurement = newMeasurement;
        onMeasurementChanged(oldMeasurement, measurement);
        // There will be something new to open after settings
        advanceState();

        requiresSettings = false;
      } else {
        // If settings were optional, cancelling keeps the user on the current step. If they were
        // mandatory, the measurement cannot continue.
        if (requiresSettings) {
          // When settings are needed, exit activity when settings are canceled
          closeActivity();
        }
      }
    }
  }

  @Override
  public void onBackPressed() {
    // Back presses are ignored while no step is shown.
    if (step != -1) goBack();
  }

  /**
   * Each resource is null-checked because this can run from onCreate before the image view or the
   * matrix has been assigned.
   */
  private void closeActivity() {
    if (detector != null) detector.cancel();
    if (imageView != null) imageView.recycle();
    if (imageMat != null) imageMat.release();

    finish();
  }

  private void initDetector() {
    if (detectionId == 0) {
      detectionId = System.currentTimeMillis();
    }
    // Called after restoreState, so a recreated activity passes the restored id instead of a new
    // timestamp.
    detector = LogDetector.forDetectionId(detectionId);
  }

  private Handler handler;
  private ProgressPoller progressPoller;
  private boolean detecting = false;

  /**
   * Re-posts itself every 1000 ms while detecting is true and shows the detector's percentage as a
   * hint. Clearing detecting elsewhere makes the next tick do nothing. updatePhase is true while
   * the image view has not finished loading the image.
   */
  private class ProgressPoller implements Runnable {
    @Override
    public void run() {
      if (detecting) {
        boolean complete = detector.isFinished();
        boolean updatePhase = !imageView.isImageLoaded();

        int progress = detector.getProgress(updatePhase);
        showHint(getString(R.string.progress_, progress) + "%");

        if (complete) {
          onDetectionComplete();
          detecting = false;
        } else {
          handler.postDelayed(this, 1000);
        }
      }
    }
  }

  /**
   * If logs were found, they go to the diameter fragment and step 5 is opened once the image view
   * is laid out. If none were found, the user goes straight to step 7 to add logs by hand.
   */
  private void onDetectionComplete() {
    hideHint();
    List<Sample> detectionsTmp = detector.getLogs();

    boolean someDetected = detectionsTmp != null && detectionsTmp.size() > 0;
    if (someDetected) {

      diameterFragment.setLogs(detectionsTmp);
      runWhenImageReady();

    } else {
      Toast.makeText(context, R.string.no_logs_detected, Toast.LENGTH_LONG).show();
      state = MeasureState.EDITING;
      goToStep(7);
    }
  }

  // Guards against starting the save or the settings screen twice
  private boolean pendingFinishMeasurement;

  private void finishMeasurement() {
    if (pendingFinishMeasurement) {
      return;
    }
    pendingFinishMeasurement = true;
    // The saved log count is the number of detections the diameter fragment currently holds.
    List<LogDetection> logDetections = diameterFragment.getLogDetections();
    measurement.setMeasured(true);
    measurement.setDateMeasured(System.currentTimeMillis());
    measurement.setLogCount(logDetections.size());

    MeasurementSaver.saveMeasurement(
        context,
        measurement,
        logDetections,
        imagePath,
        thumbnailPath,
        isEditExisting,
        isMeasureAgain);

    BreadcrumbLogger.INSTANCE.logSaveMeasurement(this.measurement.toString());

    // The caller receives the updated measurement. Back and cancel paths never call setResult, so
    // they return the default RESULT_CANCELED.
    Intent result = new Intent();
    result.putExtra("measurement", measurement);
    setResult(RESULT_OK, result);

    closeActivity();
  }

  /**
   * Every call first resets the step-dependent widgets to a common baseline, and each case then
   * turns on only what its step needs, so nothing from the previous step stays visible. An unknown
   * step throws.
   */
  private void goToStep(int newStep) {
    this.step = newStep;

    BreadcrumbLogger.INSTANCE.logActivityStepNumber(this, this.step);

    hideHint();
    btnHideShowLogs.setVisibility(View.GONE);
    filterLogsButton.setVisibility(View.GONE);
    helpButton.setVisibility(View.GONE);

    stepCountText.setVisibility(View.VISIBLE);
    rightSidebar.setVisibility(View.VISIBLE);

    if (logFilterFragment != null) logFilterFragment.setTargetMode(TargetMode.HIDDEN);
    if (diameterFragment != null) diameterFragment.setViewMode(ViewMode.HIDDEN);

    imageView.setZoomEnabled(true);
    imageView.setPanLimit(SubsamplingScaleImageView.PAN_LIMIT_CENTER);

    switch (newStep) {
      case 4:
        // Step 4 is the detection progress screen. INVISIBLE hides the sidebar but keeps its
        // layout space.
        rightSidebar.setVisibility(View.INVISIBLE);
        return;
      case 5:
      // Steps 5 and 6 both edit the filter perimeter. Step 5 is the first pass after detection and
      // shows "1 of 2". Step 6 comes from the filter button in step 7 and hides the counter.
      case 6:
        centerImage();
        diameterFragment.setViewMode(ViewMode.VIEW);

        // Edit perimeter
        diameterFragment.setEditable(false);
        // The logs are read-only here while the perimeter targets can be dragged.
        logFilterFragment.setTargetMode(TargetMode.MANUAL_MOVE_TARGETS);
        btnHideShowLogs.setVisibility(View.VISIBLE);

        if (hasSetting(UiFeature.HELP_HINTS)) helpButton.setVisibility(View.VISIBLE);
        showHint(getString(R.string.hint_perimeter_filter));

        if (newStep == 5) {
          stepCountText.setText(getString(R.string.step, 1, 2));
        } else {
          stepCountText.setVisibility(View.INVISIBLE);
        }
        return;
      case 7:
        // Logs become editable, and the filter button appears only when the FILTER_LOGS feature is
        // on.
        diameterFragment.setViewMode(ViewMode.EDIT_LOGS);
        diameterFragment.setDefaultMode(DiameterFragment.DefaultMode.DEFAULT);
        diameterFragment.setEditable(true);

        if (hasSetting(UiFeature.HELP_HINTS)) helpButton.setVisibility(View.VISIBLE);
        if (hasSetting(UiFeature.FILTER_LOGS)) {
          filterLogsButton.setVisibility(View.VISIBLE);
        }

        imageView.setPanLimit(SubsamplingScaleImageView.PAN_LIMIT_CENTER);
        imageView.setZoomEnabled(true);

        showHint(getString(R.string.hint_edit_logs));
        stepCountText.setText(getString(R.string.step, 2, 2));
        return;
      default:
        throw new IllegalArgumentException(
            "goToStep called with an illegal parameter: " + newStep);
    }
  }

  private void restoreState(Bundle savedInstanceState) {
    // These keys match those written in onSaveInstanceState; "diameterStep" holds the
    // MeasureState.
    detectionId = savedInstanceState.getLong("detectionId", 0);
    state = (MeasureState) savedInstanceState.getSerializable("diameterStep");
    measurement = (Measurement) savedInstanceState.getSerializable("measurement");
    requiresSettings = savedInstanceState.getBoolean("requiresSettings");
    if (savedInstanceState.containsKey("converter")) { // Immediate application happens in listener
      pendingConverter = (Converter) savedInstanceState.getSerializable("converter");
    }
    step = savedInstanceState.getInt("step");
    // The temporary logs come from a file cache, not from the bundle.
    if (ParcelCache.hasCachedFile(context, getClass(), "tempLogs")) {
      tempLogs = ParcelCache.readCachedList(context, getClass(), "tempLogs");
    }
  }

  /**
   * Only for editing an existing measurement: its stored detections are loaded from the
   * repository, turned into samples and shown, and editing becomes the state.
   */
  private void applySavedMeasurement(Measurement measurement) {
    if (isEditExisting) {
      List<Sample> selectedLogs = DiameterFragment.toSamples(
          AppComponent.get().getDetectionRepository().load(measurement));
      diameterFragment.setLogs(selectedLogs);
      state = MeasureState.EDITING;
    }
  }

  private void showHint(String hint) {
    // Nothing is shown unless DEFAULT_HINTS is enabled.
    if (hasSetting(UiFeature.DEFAULT_HINTS)) {
      hintText.setText(hint);
      hintText.setVisibility(View.VISIBLE);

      hintText.bringToFront();
      hintText.getParent().requestLayout();
      // Clearing earlier posts restarts the timer, so each new hint stays for a full 4000 ms and
      // an older timer cannot hide it early.
      uiHandler.removeCallbacksAndMessages(null); // remove old timer
      uiHandler.postDelayed(
          new Runnable() {
            @Override
            public void run() {
              hideHint();
            }
          },
          4000);
    }
  }

  private void hideHint() {
    // Also cancels any pending auto-hide so it cannot fire later.
    hintText.setVisibility(View.INVISIBLE);
    uiHandler.removeCallbacksAndMessages(null);
  }

  private void ensureFragments() {
    /*
     * Solves fragment initialization. Fragment can be null - EXPECTED.
     * If fragment is restored while activity restarts due to screen rotation etc, no need to
     *  create them.
     */

    if (this.measurement == null) {
      // Cannot ensure fragments before measurement is present.
      return;
    }

    FragmentManager fm = getSupportFragmentManager();
    // After recreation the fragment manager already holds the tagged fragments, so they are looked
    // up before new ones are created. The listener is set in both cases so the fragment calls back
    // into this activity instance.
    if (diameterFragment == null) {
      diameterFragment = (DiameterFragment) fm.findFragmentByTag("diameter");
      if (diameterFragment == null) {
        diameterFragment = new DiameterFragment();

        Bundle args = new Bundle();
        args.putSerializable("real_diameter_handling", RealDiameterHandling.WHEN_SELECTED);

        diameterFragment.setArguments(args);
        fm.beginTransaction().add(R.id.rl_camera_view, diameterFragment, "diameter").commit();
      }
      diameterFragment.setListener(this);
    }

    if (logFilterFragment == null) {
      logFilterFragment = (LogFilterFragment) fm.findFragmentByTag("log_filter");
      if (logFilterFragment == null) {
        logFilterFragment = new LogFilterFragment();
        // These settings are applied only to a newly created filter fragment.
        logFilterFragment.setMaxPoints(7);
        logFilterFragment.setShowPerimeter(false);
        logFilterFragment.setEditable(false);
        fm.beginTransaction().add(R.id.rl_camera_view, logFilterFragment, "log_filter").commit();
      }
      logFilterFragment.setListener(this);
    }
  }

  private boolean hasSetting(Feature feature) {
    return FeatureRegistry.INSTANCE.isFeatureEnabled(feature);
  }

  private void onMeasurementChanged(Measurement old, Measurement newMeasurement) {
    BreadcrumbLogger.INSTANCE.logNewMeasurement(this, newMeasurement.toString());
    // This is where fragments are first guaranteed to exist once a measurement arrives, since
    // ensureFragments returns early while measurement is null.
    ensureFragments();
    diameterFragment.setCalcMode(CalcMode.DO_NOT_CALC);
    diameterFragment.setDiameterVisible(true);
  }

  private void openSettings(boolean measureAfterCapture) {
    // Shares the guard with finishMeasurement, so a second tap cannot start settings or a save
    // twice while one is pending. onActivityResult clears it.
    if (pendingFinishMeasurement) return;
    pendingFinishMeasurement = true;
    Intent settingsIntent = new Intent(context, CounterSettingsActivity.class);
    // All extras of the starting intent are passed on, and the measurement extra is then replaced
    // with measurement.copy().
    settingsIntent.putExtras(getIntent());
    settingsIntent.putExtra("measurement", measurement.copy());
    // In the NOT_STARTED, INITIALIZED and DETECTING states the settings screen also gets the
    // detection flag and the detector id.
    if (!(state == MeasureState.NEEDS_FILTER || state == MeasureState.EDITING)) {
      settingsIntent.putExtra("requires_log_detection", true);
      settingsIntent.putExtra("detection_id", detectionId);
    }
    settingsIntent.putExtra("settings_on_start_of_measurement", measureAfterCapture);
    // Request code 0 is the one onActivityResult checks.
    startActivityForResult(settingsIntent, 0);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // remove title
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // Android requires requestWindowFeature before setContentView, which is why it comes first
    // here.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_measure_picture);

    final Intent intent = getIntent();

    measureIntention = (MeasureIntention) intent.getSerializableExtra("measure_intention");

    measurement = (Measurement) intent.getSerializableExtra("measurement");

    this.isMeasureAgain = measureIntention == MeasureIntention.MEASURE_AGAIN_NEW;
    this.isEditExisting = measureIntention == MeasureIntention.EDIT_EXISTING;
    boolean measureAfterCapture = measureIntention == MeasureIntention.MEASURE_AFTER_CAPTURE;

    boolean hasSettings = intent.getBooleanExtra("settings_completed", false);
    settingsCompleted = hasSettings;
    // Without completed settings, the settings screen is opened before any step is shown.
    requiresSettings = !hasSettings; // Cannot do measurement if no settings

    BreadcrumbLogger.INSTANCE.logMeasureIntention(measureIntention);

        /*
        Either measurement already exists and image is selected OR taken with camera
        */
    if (intent.hasExtra("old_image")) {
      imagePath = intent.getStringExtra("old_image");
      thumbnailPath = intent.getStringExtra("old_thumbnail");
    } else {
      imagePath = MeasurementStorage.getMeasurementPath(context, measurement);
      thumbnailPath = MeasurementStorage.getThumbnailPath(context, measurement);
    }

    rightSidebar = findViewById(R.id.ll_right_sidebar);
    settingsButton = findViewById(R.id.ll_settings_button);
    nextButton = findViewById(R.id.rl_next_button);
    helpButton = findViewById(R.id.button_help);
    filterLogsButton = findViewById(R.id.btn_filter_logs);
    btnHideShowLogs = (ImageButton) findViewById(R.id.btn_hide_show_logs);
    ImageButton backButton = (ImageButton) findViewById(R.id.button_back);
    hintText = (TextView) findViewById(R.id.text_hint_popup);
    stepCountText = (TextView) findViewById(R.id.text_step_count);

    // Restore from savedInstanceState
    if (savedInstanceState != null) {
      // This must run before initDetector so the restored detectionId is used.
      restoreState(savedInstanceState);
    }

    initDetector();

    // read image size
    Size size = FileUtils.readImageSize(imagePath);
    // If the image size cannot be read, the activity finishes with result code 2.
    if (size == null) {
      setResult(2);
      closeActivity();
      return;
    }

    // load OpenCV image here
    boolean restoredFromState = savedInstanceState != null && detector.hasSavedState();
    if (!restoredFromState) {
      boolean imageLoaded;
      try {
        if (imageMat == null) {
          // Memory is probed first, then the detector accepts the size, and only then are the
          // pixels read. A failure at any stage gives result code 1.
          imageLoaded = loadImageMats(size, false);
        } else {
          imageLoaded = true;
        }
        if (imageLoaded) {
          imageLoaded = detector.setImageSize(size);
        }

        if (imageMat == null && imageLoaded) {
          // Flag 1 is OpenCV's IMREAD_COLOR, which yields a 3-channel BGR matrix.
          imageMat = Imgcodecs.imread(imagePath, 1);
        }

      } catch (CvException e) {
        imageLoaded = false;
      }
      if (!imageLoaded) {
        setResult(1);
        closeActivity();
        return;
      }
    } else {
      try {
        if (imageMat == null) {
          imageMat = Imgcodecs.imread(imagePath, 1);
        }
      } catch (CvException e) {
        setResult(1);
        closeActivity();
        return;
      }
    }

    // find components
    imageView = (ScalingImageView) findViewById(R.id.cstm_image);

    int imgWidth = (int) size.width;
    int imgHeight = (int) size.height;

    // A small in-memory preview, decoded with the 1024 limits, is shown while the full-resolution
    // image, given its true dimensions, loads in tiles.
    Bitmap bitmap = FileUtils.decodeSampledBitmap(imagePath, 1024, 1024);

    // Provide full image dimensions and a smaller in-memory preview bitmap
    imageView.setImage(
        ImageSource.uri(imagePath).dimensions(imgWidth, imgHeight),
        ImageSource.bitmap(bitmap));

    imageView.setQuickScaleEnabled(false);
    // In this library the minimum DPI sets the maximum zoom.
    imageView.setMinimumDpi(80);

    // Identity until the first zoom or pan event replaces it.
    this.converter = identityConverter;
    // On a fresh start the matrix is handed to the detector and NOT_STARTED moves to INITIALIZED.
    if (!restoredFromState) { // When not restored mat, set
      detector.setImage(imageMat);
      if (state == MeasureState.NOT_STARTED) {
        state = MeasureState.INITIALIZED;
      }
    }

    boolean isStarted = detector.isStarted();
    boolean recreation = savedInstanceState != null;
    // Detection starts automatically only on first creation, when not editing an existing
    // measurement and when the detector isn't already running.
    boolean autoStartDetection = !isEditExisting && !recreation && !isStarted;
    if (autoStartDetection) {
      detector.start();
      state = MeasureState.DETECTING; // Assume it is now
    }
    ensureFragments();

    boolean initialStartup = savedInstanceState == null;
    // On first launch, if settings are required, nothing advances here; onActivityResult calls
    // advanceState once settings come back with RESULT_OK.
    if (initialStartup) {
      if (isEditExisting) {
        state = MeasureState.EDITING;
      }

      // Main sequence
      if (requiresSettings) {
        openSettings(measureAfterCapture);
      } else {
        advanceState();
      }
      onMeasurementChanged(null, measurement);
      applySavedMeasurement(measurement);
    }
    if (!initialStartup) {
      // Handler posts don't survive recreation, so step 4 goes through advanceState again to
      // restart polling. Other saved steps are shown directly.
      switch (step) {
        case 4:
          advanceState();
          break;
        case -1: // No step requested
          break;
        default:
          goToStep(step);
      }
    }

    // Enable or disable features
    {
      // A disabled feature hides its button; the help button stays INVISIBLE so the layout keeps
      // its space.
      if (!hasSetting(UiFeature.SETTINGS_FROM_MEASUREMENT)) {
        settingsButton.setVisibility(View.GONE);
      }

      if (!hasSetting(UiFeature.HELP_HINTS)) helpButton.setVisibility(View.INVISIBLE);
    }

    // set listeners
    imageView.setOnTouchListener(this);
    helpButton.setOnClickListener(new HelpClickListener());
    settingsButton.setOnClickListener(new SettingsClickListener());
    nextButton.setOnClickListener(new NextClickListener());
    filterLogsButton.setOnClickListener(new FilterLogsClickListener());
    imageView.setOnImageReadyListener(new ImageReadyListener());
    imageView.setOnZoomPanListener(new ZoomPanListener());

    backButton.setOnClickListener(new BackClickListener());
    filterLogsButton.setOnClickListener(new FilterLogsClickListener());
    btnHideShowLogs.setOnClickListener(new HideShowLogs());
  }

  private class HideShowLogs implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      // Clears the diameter fragment's current selection.
      diameterFragment.clearSelection();
    }
  }

  class SettingsClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Ignores clicks when the button isn't actually on screen or the activity is finishing.
      if (settingsButton.isShown() && !isFinishing()) {
        openSettings(false);
      }
    }
  }

  class BackClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      goBack();
    }
  }

  class HelpClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      if (isFinishing()) {
        return;
      }

      ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
      // The overlay is kept in a field so goBack can close it before doing anything else.
      helpOverlay = new HelpOverlay(context, root);

      // goToStep shows the help button only in steps 5, 6 and 7, and other steps throw.
      switch (step) {
        case 5:
        case 6:
          helpOverlay.configure(0.35f, 0.35f, getString(R.string.help_edit_pile_perimeter));
          break;
        case 7:
          helpOverlay.configure(0.35f, 0.10f, getString(R.string.help_edit_logs));
          break;
        default:
          throw new IllegalStateException("Illegal step: " + step);
      }

      helpOverlay.show();
    }
  }

  class NextClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
      // Ignores clicks while the button is not on screen.
      if (!nextButton.isShown()) return;

      if (step == -1) {
        // A Next press before any step is shown is reported and ignored, not thrown.
        ErrorReporter.logThrowable(
            new IllegalStateException("Next pressed while state is in 'Startup'"));
        return;
      }

      hideHint();
      switch (step) {
        case 5:
        case 6:
          handlePerimeter();
          return;
        case 7:
          handleFinishMeasurement();
          return;
        default:
          throw new IllegalStateException("invalid step: " + step);
      }
    }

    private void handleFinishMeasurement() {
      int logCount = diameterFragment.getLogCount();
      // A measurement with zero logs is blocked with a dialog and nothing is saved.
      if (logCount == 0) {
        AlertDialogs.createMessageDialog(context, R.string.a_measurement_cannot_have_0_logs, true)
            .show();
        return;
      }

      finishMeasurement();
    }

    private void handlePerimeter() {
      // A self-intersecting perimeter is rejected; the step and the logs stay unchanged.
      if (logFilterFragment.hasIntersections()) {
        AlertDialogs.createMessageDialog(context, R.string.perimeter_lines_should_not_intersect, true)
            .show();
        return;
      }
      applyFilterPerimeter();
      state =MeasureState.EDITING;
      goToStep(7);
    }
  }

  /**
   * Keeps only the detections inside the perimeter polygon and drops the rest. For example, 10
   * detections with 3 outside leave 7. The perimeter is cleared afterwards.
   */
  private void applyFilterPerimeter() {
    List<Point> points = logFilterFragment.getPerimeterPoints();
    List<Sample> detections = diameterFragment.getLogPoints();
    SplitDetections split = PerimeterSplitter.splitByPerimeter(detections, points);
    diameterFragment.setLogs(split.getInside());
    logFilterFragment.clearPerimeter();
  }

  private void goBack() {
    // An open help overlay takes the back press and is dismissed first.
    if (helpOverlay != null && helpOverlay.isShowing()) {
      helpOverlay.hide();
      helpOverlay = null;
      return;
    }

    switch (step) {
      case 5:
        closeActivity();
        return;
      // Step 6 returns to step 7 without applying the perimeter, so the logs stay as they were.
      case 6:
        goToStep(7);
        return;
      case 7:
        closeActivity();
        return;
      case 4:
        // Clearing detecting stops the poller at its next tick before the activity closes.
        if (state == MeasureState.DETECTING) {
          detecting = false;
        }
        closeActivity();
        return;
      case -1:
        closeActivity();
        return;
      default:
        throw new IllegalArgumentException("goBack(): illegal currentStep: " + step);
    }
  }

  private void advanceState() {
    switch (state) {
      case NOT_STARTED:
        throw new IllegalStateException();
      case INITIALIZED:
        // The detector is started only if it has neither started nor finished, and the case then
        // falls through into DETECTING.
        boolean alreadyStarted = detector.isStarted() || detector.isFinished();
        if (!alreadyStarted) {
          detector.start();
        }
        state = MeasureState.DETECTING;
        // falls through
      case DETECTING:
        // If detection is already finished, the progress step is skipped and the results are
        // handled at once.
        boolean detectionComplete = detector.isFinished();
        if (detectionComplete) {
          onDetectionComplete();
          return;
        }
        if (!detector.isStarted()) {
          detector.start();
        }
        detecting = true;
        handler = new Handler();
        progressPoller = new ProgressPoller();
        // The first progress tick comes after 100 ms and later ticks every 1000 ms. A new Handler
        // is made on each entry.
        handler.postDelayed(progressPoller, 100);
        goToStep(4);
        break;
      case NEEDS_FILTER:
        goToStep(5);
        break;
      case EDITING:
        goToStep(7);
    }
  }

  private void centerImage() {
    // Does nothing until the view is ready. It animates to the minimum scale centered on the image
    // middle, so a 4000x3000 image is centered at (2000, 1500).
    if (imageView.isReady()) {
      imageView
          .animateScaleAndCenter(
              imageView.getMinScale(),
              new PointF(imageView.getSWidth() * 0.5f, imageView.getSHeight() * 0.5f))
          .withEasing(SubsamplingScaleImageView.EASE_OUT_QUAD)
          .start();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    boolean setStep = step != -1;

    if (detectionId != 0) {
      bundle.putLong("detectionId", detectionId);
    }
    bundle.putSerializable("diameterStep", state);
    bundle.putInt("step", step);
    bundle.putSerializable("measurement", measurement);
    bundle.putBoolean("requiresSettings", requiresSettings);
    bundle.putBoolean("setStep", setStep);
    // The converter is saved only when it isn't the identity instance. It is read back as
    // pendingConverter and applied once the image view is ready.
    if (converter != identityConverter) {
      // Need to save this state manually
      bundle.putSerializable("converter", converter);
    }

    // The temporary logs go to a file cache, not into the bundle.
    ParcelCache.writeCachedList(context, getClass(), "tempLogs", tempLogs);
    super.onSaveInstanceState(bundle);
  }

  @Override
  protected void onDestroy() {
    // Makes any queued poller tick do nothing after destruction.
    detecting = false;
    super.onDestroy();
  }

  private class ImageReadyListener implements ScalingImageView.OnImageReadyListener {
    @Override
    public void onImageLoaded() {}

    @Override
    public void onReady() {
      if (imageReady) {
        return; // for safety
      }
      imageReady = true;
      // On recreation the saved zoom and center are re-applied once, then the pending converter is
      // dropped.
      if (pendingConverter != null) { // Restore on activity recreation
        float scale = pendingConverter.getScale();
        PointF center = pendingConverter.centerIn(imageView);
        imageView.animateScaleAndCenter(scale, center).start();
        pendingConverter = null;
      }
    }
  }

  private class ZoomPanListener implements ScalingImageView.OnZoomPanListener {
    @Override
    public void onStateChanged(ImageViewState state) {
      // Each zoom or pan change rebuilds the converter from the view's scale and center and passes
      // both versions to every registered listener.
      Converter oldValue = converter;
      converter = Converter.fromCenter(state.getScale(), state.getCenter(), imageView);
      for (MeasureChangeListener l : zoomListeners) {
        l.onConverterChanged(oldValue, converter);
      }
    }
  }

  class FilterLogsClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      if (isFinishing()) {
        return;
      }

      List<Sample> logDetections = diameterFragment.getLogPoints();
      // Nothing happens if there are no logs to filter.
      if (logDetections.isEmpty()) {
        return;
      }

      // The currently selected points become the starting perimeter for step 6.
      List<PointF> perimeterPoints = diameterFragment.getSelectedPoints();
      logFilterFragment.clearPerimeter();
      logFilterFragment.setPerimeter(perimeterPoints);

      goToStep(6);
    }
  }

  private void runWhenImageReady() {
    // Waits until the image view has been laid out so the perimeter is placed on a sized view,
    // then moves to NEEDS_FILTER and step 5, using the selected points as the first perimeter.
    ViewUtils.runWhenLaidOut(
        imageView,
        new Runnable() {
          @Override
          public void run() {
            state = MeasureState.NEEDS_FILTER;
            logFilterFragment.setPerimeter(diameterFragment.getSelectedPoints());
            goToStep(5);
          }
        });
  }
}
