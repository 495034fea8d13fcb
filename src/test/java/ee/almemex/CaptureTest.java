/*
 * Robolectric tests for the capture screen: a single shot saved as a draft, three panorama shots
 * stitched into one picture, stitching stopped when the screen is destroyed, and the guide
 * following a finger. start() grants permissions, registers one camera and turns off the
 * gps_dialog preference before building CaptureActivity with a measurement extra. shoot() feeds a
 * blank bitmap straight into the camera fragment's capture callback. nameInSettings() answers the
 * settings form that the capture screen opens for a result. The controller field keeps the
 * lifecycle so a test can destroy the activity.
 */
package ee.almemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLooper;

import app.camera.CameraFragment;
import app.measure.MeasurementStorage;
import app.measure.SharedPrefsProvider;
import app.timber.model.Measurement;
import app.tools.AppComponent;
import ee.almemex.counter.R;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by start(); the destroy test uses it to drive pause, stop and destroy.
     */
    private ActivityController<CaptureActivity> controller;

    private CaptureActivity start() {
        // Permissions are granted before the activity is built, so it is created with them already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowCameraManager cameras = Shadow.extract(app.getSystemService(CameraManager.class));
        // Camera "0" with default characteristics; without it the camera manager would list no
        // camera.
        cameras.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // commit() writes synchronously, so the activity reads false at creation.
        SharedPrefsProvider.getCurrentFeaturePrefs(app).edit().putBoolean("gps_dialog", false).commit();

        Intent start = new Intent(app, CaptureActivity.class).putExtra("measurement", Measurement.fromContext(app));
        controller = Robolectric.buildActivity(CaptureActivity.class, start).setup();
        return controller.get();
    }

    /** Robolectric's camera gives no pixels: the picture arrives through the capture callback. */
    private void shoot(CaptureActivity capture, int width, int height) {
        capture.findViewById(R.id.switch_button).performClick();
        CameraFragment camera = (CameraFragment) capture.getSupportFragmentManager().findFragmentByTag("camera");
        // The bitmap is blank, and only its size matters: the panorama test checks the stitched
        // width against the sizes passed here.
        camera.getCaptureCallback().onPhotoCaptured(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    /** The settings form opens; it is named and saved. */
    private void nameInSettings(CaptureActivity capture) {
        // Reads the pending startActivityForResult intent; it is null, and the test fails, if the
        // capture screen has not opened the form.
        Intent settings = shadowOf(capture).getNextStartedActivityForResult().intent;
        assertEquals(CounterSettingsActivity.class.getName(), settings.getComponent().getClassName());
        Measurement named = (Measurement) settings.getSerializableExtra("measurement");
        named.setPictureName("pile_7");
        named.setGroupId(0);
        // Delivers RESULT_OK with the named measurement to the capture screen's onActivityResult,
        // as if the form had been saved.
        shadowOf(capture).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("measurement", named));
    }

    @Test
    public void aSingleShotIsSavedAsADraft() throws Exception {
        CaptureActivity capture = start();
        shoot(capture, 64, 48);
        // Polls for up to 50 × 100 ms = 5 s until the active image file appears. The extra 200 ms
        // gives the writer time to finish once the file exists.
        for (int i = 0; i < 50 && !new File(MeasurementStorage.getActiveImagePath(app)).exists(); i++) Thread.sleep(100);
        Thread.sleep(200);
        // Runs work posted back to the main thread before confirm is clicked.
        ShadowLooper.idleMainLooper();

        capture.findViewById(R.id.confirm_button).performClick();
        nameInSettings(capture);

        // The screen finishes with code 1 (RESULT_FIRST_USER), not RESULT_OK (-1).
        assertEquals(1, shadowOf(capture).getResultCode());
        Measurement saved = AppComponent.getInstance().getMeasurementRepository().getAll(false).get(0);
        assertEquals("pile_7", saved.getPictureName());
        // The first stored picture gets image id 1, and its picture and thumbnail files must both
        // be on disk.
        assertEquals(Integer.valueOf(1), saved.getImageId());
        assertNotNull(saved.getDateTaken());
        assertTrue(new File(MeasurementStorage.getMeasurementPath(app, saved)).exists());
        assertTrue(new File(MeasurementStorage.getThumbnailPath(app, saved)).exists());
    }

    @Test
    public void threePanoramaShotsAreStitchedIntoThePilesPicture() throws Exception {
        CaptureActivity capture = start();
        ((ViewGroup) capture.findViewById(R.id.mode_toggle)).getChildAt(1).performClick();
        shoot(capture, 1200, 900);
        shoot(capture, 1200, 900);
        shoot(capture, 1000, 750);
        // After the shots, help_button leads to the settings form that nameInSettings answers.
        capture.findViewById(R.id.help_button).performClick();
        nameInSettings(capture);
        ShadowLooper.idleMainLooper();
        capture.findViewById(R.id.confirm_button).performClick();

        assertEquals(1, shadowOf(capture).getResultCode());
        Measurement saved = AppComponent.getInstance().getMeasurementRepository().getAll(false).get(0);
        assertEquals(Integer.valueOf(2), saved.getCaptureType());
        Mat picture = Imgcodecs.imread(MeasurementStorage.getMeasurementPath(app, saved));
        // The result is three frames side by side at 900 rows: 1200 + 1200 + 1200 = 3600. The last
        // frame, 1000 × 750, therefore counts as 1200 × 900 at the common height.
        assertEquals(3600, picture.cols());
        assertEquals(900, picture.rows());
    }

    @Test
    public void stitchingProgressStopsWhenTheScreenIsDestroyed() throws Exception {
        CaptureActivity capture = start();
        ((ViewGroup) capture.findViewById(R.id.mode_toggle)).getChildAt(1).performClick();
        shoot(capture, 120, 90);
        shoot(capture, 120, 90);
        capture.findViewById(R.id.help_button).performClick();
        nameInSettings(capture);
        // The activity is destroyed right after naming, while stitching may still run; no active
        // image file may remain afterwards.
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();

        assertFalse(new File(MeasurementStorage.getActiveImagePath(app)).exists());
    }

    @Test
    public void theGuideFollowsTheFingerBelowAStatusBar() {
        CaptureActivity capture = start();
        ((ViewGroup) capture.findViewById(R.id.mode_toggle)).getChildAt(1).performClick();
        // The content view gets 100 px of top padding, so a touch's window y is 100 more than the
        // same point's y inside the content.
        capture.findViewById(android.R.id.content).setPadding(0, 100, 0, 0);
        ShadowLooper.idleMainLooper();
        View guide = capture.findViewById(R.id.guide_view);
        // 1 px below the guide's top edge, in window coordinates.
        float onGuide = 100 + guide.getY() + 1;
        capture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 230, onGuide, 0));
        // The finger moves to window y 300, which is 300 − 100 = 200 inside the content, so the
        // guide's centre must land at 200, within 0.5.
        capture.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 230, 300, 0));

        assertEquals(200, guide.getY() + guide.getHeight() / 2f, 0.5);
    }
}
