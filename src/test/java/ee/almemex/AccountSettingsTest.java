/*
 * Robolectric tests for the account settings screen. They check that the two wifi-only switches
 * keep each other consistent, that ten taps export the database only when the copy_db feature is
 * on, and that the language picker stores the chosen locale. Each test builds a fresh activity
 * through setup() and drives its views by click. It then reads back the default preferences, the
 * backup file or the saved locale.
 */
package ee.almemex;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.widget.Spinner;

import app.dialogs.SpinnerDialog;
import app.locale.LocaleManagerKt;
import app.locale.GermanLocale;
import app.measure.BackupManager;
import app.measure.SharedPrefsProvider;
import app.tools.AppComponent;
import ee.almemex.counter.R;
import feature.SharedPrefsFeatureProvider;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    @Test
    public void wifiOnlySyncImpliesWifiOnlyUpload() {
        AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        SharedPreferences prefs = SharedPrefsProvider.getDefaultPrefs(settings);
        CompoundButton upload = settings.findViewById(R.id.notifySwitch);
        CompoundButton sync = settings.findViewById(R.id.autoSaveSwitch);

        // Turning wifi-only sync on must also turn wifi-only upload on, both in the preferences
        // and on the other switch. Turning upload off afterwards must clear sync too.
        sync.performClick();
        // Each read uses the default opposite to the expected value (false before assertTrue, true
        // before assertFalse), so a key that was never written fails the check.
        assertTrue(prefs.getBoolean("sync_wifi_only", false));
        assertTrue(prefs.getBoolean("upload_wifi_only", false));
        assertTrue(upload.isChecked());

        upload.performClick();
        assertFalse(prefs.getBoolean("upload_wifi_only", true));
        assertFalse(prefs.getBoolean("sync_wifi_only", true));
        assertFalse(sync.isChecked());
    }

    @Test
    public void tenTapsExportTheDatabaseOnlyWithTheCopyDbFeature() {
        AppComponent.getInstance().getMeasurementRepository().count(false); // the database exists
        AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        // Without the copy_db feature, ten taps on syncButton must not produce a backup file.
        for (int i = 0; i < 10; i++) settings.findViewById(R.id.syncButton).performClick();
        assertFalse(BackupManager.getBackupFile(settings).exists());

        // The feature is switched on while the same activity is still open, so the export decision
        // is read at tap time, not at creation.
        SharedPrefsFeatureProvider.INSTANCE.updateFeatures(Collections.singletonList("copy_db"));
        for (int i = 0; i < 10; i++) settings.findViewById(R.id.syncButton).performClick();
        assertTrue(BackupManager.getBackupFile(settings).exists());
    }

    @Test
    public void theChosenLanguageIsKept() {
        AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        // A one-element array lets the lambda write the callback's value so the test can read it
        // afterwards.
        int[] result = {-1};
        new SpinnerDialog(settings, r -> result[0] = r).show();
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        Spinner languages = picker.findViewById(R.id.spinner);
        for (int i = 0; i < languages.getCount(); i++) {
            // The German entry is found by its type rather than by a fixed position, so the test
            // does not depend on the order of the list.
            if (languages.getItemAtPosition(i) instanceof GermanLocale) languages.setSelection(i);
        }
        picker.findViewById(R.id.positiveButton).performClick();
        // The positive button reports 0 to the callback, and the choice must be persisted where
        // getSavedLocale reads it.
        assertEquals(0, result[0]);
        assertTrue(LocaleManagerKt.getSavedLocale(settings) instanceof GermanLocale);
    }
}
