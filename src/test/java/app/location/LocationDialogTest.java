/*
 * Robolectric tests that drive LocationDialog through its views. Each test picks an option, fills
 * in the fields, presses the positive button, and then checks whether the dialog stays open with
 * an error or closes and reports through its callback.
 */
package app.location;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import ee.almemex.counter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LocationDialogTest {

    @Test
    public void aPartialOrOutOfRangeManualLatitudeIsRefusedAndAValidOneTaken() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The array lets the callback lambda write results: index 0 holds latitude and index 1
        // longitude.
        double[] picked = new double[2];
        new LocationDialog(activity, GpsFactory.INSTANCE.createGps(activity), (ok, lat, lon) -> {
            picked[0] = lat;
            picked[1] = lon;
        }).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.location_option_manual).performClick();
        EditText latitude = dialog.findViewById(R.id.location_latitude);
        // A lone minus sign is an unfinished number, so the dialog must refuse it.
        latitude.setText("-");
        ((EditText) dialog.findViewById(R.id.location_longitude)).setText("26.7");

        dialog.findViewById(R.id.positiveButton).performClick();
        assertTrue(dialog.isShowing());
        assertNotNull(latitude.getError());

        // 90.5 is past the 90-degree limit of latitude, so the dialog stays open and picked[0]
        // keeps its starting 0.0.
        latitude.setText("90.5");
        dialog.findViewById(R.id.positiveButton).performClick();
        assertTrue(dialog.isShowing());
        assertNotNull(latitude.getError());
        assertEquals(0.0, picked[0], 0);

        // Only a valid latitude closes the dialog and passes both values on.
        latitude.setText("58.4");
        dialog.findViewById(R.id.positiveButton).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(58.4, picked[0], 1e-9);
        assertEquals(26.7, picked[1], 1e-9);
    }

    @Test
    public void noLocationIsReportedWithoutCoordinates() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Starting at true means the final assert can pass only if the callback ran and wrote
        // false.
        boolean[] hasCoordinates = {true};
        new LocationDialog(activity, GpsFactory.INSTANCE.createGps(activity),
                (ok, lat, lon) -> hasCoordinates[0] = ok).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.location_option_none).performClick();

        dialog.findViewById(R.id.positiveButton).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(hasCoordinates[0]);
    }
}
