/*
 * Drives PileViewActivity under Robolectric with native graphics. Each test first stores a
 * Measurement in the app's repository, optionally writing a blank 400×300 picture to that row's
 * storage path. It then launches the activity with the row id in the "measurement" extra and reads
 * the views the activity filled. pile must run before open, because the activity reads the row
 * while it is being set up. The tests cover a measured pile's text fields and diameter overlay,
 * the absence of an id or group, and the measure button, which appears only once the picture
 * exists.
 */
package ee.almemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import app.measure.FileUtils;
import app.measure.MeasurementStorage;
import app.measure.StorageUtils;
import app.timber.model.Measurement;
import app.tools.AppComponent;
import diameter.DiameterFragment;
import ee.almemex.counter.R;
import ee.almemex.models.LogDetection;
import intention.MeasureIntention;
import timber.TimberTypes;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PileViewTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Every call uses the same picture name, extension, image id and capture time, and differs
     * only in group and picture; group may be null, which leaves the row without a group.
     */
    private Measurement pile(Integer group, boolean withPicture) {
        Measurement m = new Measurement();
        m.setPictureName("pile_1");
        m.setExtension("jpg");
        m.setImageId(1);
        m.setDateTaken(1700000000000L);
        m.setGroupId(group);
        // The row is stored before the picture is written, so the picture lands at the path
        // computed for the stored measurement.
        AppComponent.get().getMeasurementRepository().put(m, false);
        if (withPicture) FileUtils.saveBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), MeasurementStorage.getMeasurementPath(app, m));
        return m;
    }

    private PileViewActivity open(Integer id) {
        Intent intent = new Intent(app, PileViewActivity.class);
        // A null id leaves the extra out entirely, which is the case missingIdOrGroupDoesNotCrash
        // checks.
        if (id != null) intent.putExtra("measurement", id);
        // setup() takes the activity through create, start and resume, so the returned instance
        // has already read the row and laid out its views.
        return Robolectric.buildActivity(PileViewActivity.class, intent).setup().get();
    }

    /**
     * Assumes the view with that id is a TextView; any other view type throws ClassCastException.
     */
    private static String text(PileViewActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void measuredPileShowsItsFieldsAndLogs() {
        Measurement m = pile(0, true);
        m.setApiMeasurementId(41);
        m.setShipmentNumber("S-7");
        m.setTimberTypeId(3);
        m.setLogLength(4.0);
        m.setComment("north end");
        m.setMeasured(true);
        m.setLogCount(2);
        m.setVersionCode(1);
        // The second put stores the fields set after pile() returned; without it the activity
        // would read the row as pile() first saved it.
        AppComponent.get().getMeasurementRepository().put(m, false);
        LogDetection a = new LogDetection(), b = new LogDetection();
        a.setX(100); a.setY(120); a.setPxRadius(20.0);
        b.setX(200); b.setY(150); b.setPxRadius(25.0);
        // The overlay later exposes these two detections as log points in the same order, with x
        // as the point X and the pixel radius as the weight, so the second point reads 200 and 25.
        AppComponent.get().getDetectionRepository().save(m, Arrays.asList(a, b));

        PileViewActivity v = open(m.getId());
        assertEquals("pile_1", text(v, R.id.text_name));
        assertEquals("ID: 41", text(v, R.id.text_api_id));
        // Group id 0 is shown as Inventory, matching the inventory tab that ResultsTest filters to
        // group 0.
        assertEquals("Group: Inventory", text(v, R.id.text_measurement_group));
        assertEquals("Shipment number: S-7", text(v, R.id.text_shipment_number));
        assertEquals("Timber type: " + TimberTypes.getInstance(app).getName(3), text(v, R.id.text_timber_type));
        // No timber quality was set, so the quality line is hidden rather than shown empty.
        assertEquals(View.GONE, v.findViewById(R.id.text_timber_quality).getVisibility());
        assertEquals("Log count: 2", text(v, R.id.text_log_count));
        // A length of 4.0 is printed with two decimals and a no-break space before the unit.
        assertEquals("Log length: 4.00\u00A0m", text(v, R.id.text_log_length));
        assertEquals("north end", text(v, R.id.text_comment));
        DiameterFragment overlay = (DiameterFragment) v.getSupportFragmentManager().findFragmentByTag("diameter");
        assertEquals(2, overlay.getLogPoints().size());
        assertEquals(200, overlay.getLogPoints().get(1).getPointX(), 0);
        assertEquals(25, overlay.getLogPoints().get(1).getWeight(), 0);
        // A row that is already measured offers measuring again and hides the first-time measure
        // button.
        assertEquals(View.VISIBLE, v.findViewById(R.id.rl_measure_again_button).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.rl_measure_button).getVisibility());
    }

    @Test
    public void missingIdOrGroupDoesNotCrash() {
        // Without an id the activity finishes during setup instead of showing an empty pile.
        assertTrue(open(null).isFinishing());
        PileViewActivity v = open(pile(null, false).getId());
        assertEquals(View.GONE, v.findViewById(R.id.text_measurement_group).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.text_no_image).getVisibility());
    }

    @Test
    public void measuringIsOfferedOnlyWithThePicture() {
        // Group 1 with no picture on disk: the measure button stays hidden.
        Measurement m = pile(1, false);
        assertEquals(View.GONE, open(m.getId()).findViewById(R.id.rl_measure_button).getVisibility());

        FileUtils.saveBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), MeasurementStorage.getMeasurementPath(app, m));
        // Reports the storage path as having 1 << 20 (1048576) blocks, all of them free and
        // available, before the activity is opened.
        ShadowStatFs.registerStats(StorageUtils.getStoragePath(app), 1 << 20, 1 << 20, 1 << 20);
        // A fresh activity is needed because the button's visibility is decided at setup; the
        // earlier instance would still hide it.
        PileViewActivity v = open(m.getId());
        v.findViewById(R.id.rl_measure_button).performClick();
        // The shadow hands back the intent that the click started, without running
        // MeasurePictureActivity.
        Intent next = shadowOf(v).getNextStartedActivity();
        assertEquals(MeasurePictureActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MeasureIntention.MEASURE_SAVED_IMAGE, next.getSerializableExtra("measure_intention"));
    }
}
