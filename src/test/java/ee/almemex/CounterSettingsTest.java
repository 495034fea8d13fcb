/*
 * Tests the pile-naming form opened with SAVE_WITHOUT_MEASURING. A blank name, or a name whose
 * file already exists in the measurement's folder, must show an error on the name field and keep
 * the form open. A free name must finish with RESULT_OK and return the measurement carrying that
 * name. One file is created beforehand so that "Pile 2" is taken.
 */
package ee.almemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.measure.MeasurementStorage;
import app.timber.model.Measurement;
import ee.almemex.counter.R;
import intention.MeasureIntention;

@RunWith(RobolectricTestRunner.class)
public class CounterSettingsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void aBlankNameOrOneAlreadyUsedIsRefused() throws Exception {
        Measurement pile = new Measurement();
        pile.setPictureName("Pile 1");
        pile.setGroupId(3);
        pile.setExtension("jpg");
        // The directory string is joined to the file name without a separator, so it must already
        // end in one. The taken file uses the pile's group directory and the jpg extension.
        File used = new File(MeasurementStorage.getMeasurementDir(app, pile) + "Pile 2.jpg");
        used.getParentFile().mkdirs();
        // createNewFile returning true shows the file did not exist before the test.
        assertTrue(used.createNewFile());
        Intent intent = new Intent(app, CounterSettingsActivity.class)
                .putExtra("measurement", pile)
                .putExtra("measure_intention", MeasureIntention.SAVE_WITHOUT_MEASURING);
        CounterSettingsActivity activity = Robolectric.buildActivity(CounterSettingsActivity.class, intent).setup().get();
        EditText name = activity.findViewById(R.id.ed_pile_name);
        View save = activity.findViewById(R.id.btn_save);

        name.setText("");
        save.performClick();
        assertEquals(app.getString(R.string.empty_filename_error), name.getError().toString());
        name.setText("Pile 2");
        save.performClick();
        // The existing-file error replaces the blank-name error on the same field.
        assertEquals(app.getString(R.string.file_exists), name.getError().toString());
        // After both refusals the form is still open.
        assertFalse(activity.isFinishing());

        name.setText("Pile 3");
        save.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent carries the edited measurement under the "measurement" key.
        Measurement saved = (Measurement) shadowOf(activity).getResultIntent().getSerializableExtra("measurement");
        assertEquals("Pile 3", saved.getPictureName());
    }
}
