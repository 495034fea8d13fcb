/*
 * Robolectric tests for the log-editing screen opened after a capture. open() writes an 800 × 600
 * plain photo and starts MeasurePictureActivity with a measurement and that photo. awaitEditing()
 * then waits for step 2 and draws the picture once so its size is known. tap() and touch() send
 * touch events to the picture view. The tests add logs by tapping and then press next, checking
 * either what was saved or the refusal dialog.
 */
package ee.almemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.measure.MeasurementStorage;
import app.timber.model.Measurement;
import app.tools.AppComponent;
import ee.almemex.counter.R;
import ee.almemex.models.LogDetection;
import intention.MeasureIntention;

@RunWith(RobolectricTestRunner.class)
public class MeasurePictureTest {
    static {
        // Loads OpenCV's native library before any Mat or Imgcodecs call in the tests runs.
        System.loadLibrary("opencv_java3");
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private MeasurePictureActivity activity;
    private View picture;

    @Before
    public void open() throws Exception {
        String photo = new File(app.getCacheDir(), "active.jpg").getPath();
        // Mat(600, 800) means 600 rows by 800 columns, so the photo is 800 wide and 600 high in a
        // single colour.
        Imgcodecs.imwrite(photo, new Mat(600, 800, CvType.CV_8UC3, new Scalar(60, 120, 90)));
        Measurement pile = new Measurement();
        pile.setPictureName("Pile 1");
        pile.setGroupId(3);
        pile.setExtension("jpg");
        pile.setImageId(1);
        pile.setImageHash(1);
        pile.setDateTaken(1700000000000L);
        Intent intent = new Intent(app, MeasurePictureActivity.class)
                .putExtra("measurement", pile)
                .putExtra("measure_intention", MeasureIntention.MEASURE_AFTER_CAPTURE)
                .putExtra("old_image", photo)
                .putExtra("settings_completed", true);
        activity = Robolectric.buildActivity(MeasurePictureActivity.class, intent).setup().get();
        picture = awaitEditing(activity);
    }

    /** Runs the detection to the log editing step and returns the picture, drawn once. */
    static View awaitEditing(MeasurePictureActivity activity) throws InterruptedException {
        TextView step = activity.findViewById(R.id.text_step_count);
        // the detector finds no log by itself: the screen goes on to editing the logs
        for (int i = 0; i < 100 && !step.getText().toString().equals("Step 2 of 2"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        View picture = activity.findViewById(R.id.rl_camera_view);
        // the screen is drawn once, as a phone does: the picture fits the view
        picture.draw(new Canvas(Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888)));
        return picture;
    }

    private static void touch(View picture, int action, float x, float y) {
        // Down and event time are the same, so each event stands alone with no elapsed duration.
        long now = SystemClock.uptimeMillis();
        picture.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static void tap(View picture, float x, float y) {
        touch(picture, MotionEvent.ACTION_DOWN, x, y);
        touch(picture, MotionEvent.ACTION_UP, x, y);
        // After the up, the looper is advanced 400 ms so anything the view posted with a delay
        // runs before the next touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private void next() {
        activity.findViewById(R.id.rl_next_button).performClick();
    }

    @Test
    public void logsAddedByTapsAreSaved() {
        tap(picture, 100, 200);
        // Two taps add two logs.
        tap(picture, 200, 250);
        next();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<Measurement> saved = AppComponent.get().getMeasurementRepository().getAll(false);
        assertEquals(1, saved.size());
        Measurement m = saved.get(0);
        assertEquals(Integer.valueOf(2), m.getLogCount());
        List<LogDetection> logs = AppComponent.get().getDetectionRepository().load(m);
        assertEquals(2, logs.size());
        // 800 x 600 fits the 320 x 470 view at 0.4, 115 from the top
        assertEquals(250, (int) logs.get(0).getX());
        assertEquals(212, (int) logs.get(0).getY());
        // The picture and thumbnail files must exist for the saved measurement.
        assertTrue(new File(MeasurementStorage.getMeasurementPath(app, m)).exists());
        assertTrue(new File(MeasurementStorage.getThumbnailPath(app, m)).exists());
    }

    private String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage)).getText().toString();
    }

    @Test
    public void nextWithNoLogsIsRefused() {
        // next is pressed with no logs added.
        next();
        assertEquals(app.getString(R.string.a_measurement_cannot_have_0_logs), dialogText());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPerimeterThatCrossesItselfIsRefused() {
        tap(picture, 100, 200);
        tap(picture, 200, 250);
        // btn_filter_logs switches the picture to perimeter editing.
        activity.findViewById(R.id.btn_filter_logs).performClick();
        // the perimeter goes round both logs; its top left corner is dragged past its right side
        touch(picture, MotionEvent.ACTION_DOWN, 84, 184);
        // The corner is dropped at (300, 230), right of the second log at x 200, which makes the
        // perimeter's sides cross.
        touch(picture, MotionEvent.ACTION_MOVE, 300, 230);
        touch(picture, MotionEvent.ACTION_UP, 300, 230);
        next();
        assertEquals(app.getString(R.string.perimeter_lines_should_not_intersect), dialogText());
        assertFalse(activity.isFinishing());
    }
}
