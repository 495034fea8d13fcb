/*
 * Robolectric tests for the main menu: each button opens its screen, too little free storage
 * blocks measuring, and a pending storage migration moves a legacy picture into the app folder.
 * freeMb() fakes the free space that StatFs reports for the storage path, and setUp() grants
 * permissions and sets 500 MB free before each test. next() returns the class name of the activity
 * the menu started last.
 */
package ee.almemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import app.cull.MeasurementRepository;
import app.measure.ConnectivityHelper;
import app.measure.MeasurementStorage;
import app.measure.SharedPrefsProvider;
import app.measure.StorageUtils;
import app.measure.StoragePaths;
import app.timber.model.Measurement;
import app.tools.AppComponent;
import ee.almemex.counter.R;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private void freeMb(int mb) {
        // ShadowStatFs counts 4096-byte blocks, so mb × 256 blocks is mb MiB. For example, 500
        // gives 128000 blocks, 500 MiB available out of 1 << 20 blocks (4 GiB).
        ShadowStatFs.registerStats(new File(StorageUtils.getStoragePath(app)), 1 << 20, mb * 256, mb * 256);
    }

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        freeMb(500);
    }

    private String next(Activity activity) {
        // Throws if the menu started nothing, which fails the test.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void eachButtonReachesItsScreen() {
        ConnectivityHelper.setRemainingMeasurements(app, 7);
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        // The stored remaining count of 7 must lead the text of countText.
        assertTrue(((TextView) menu.findViewById(R.id.countText)).getText().toString().startsWith("7"));

        menu.findViewById(R.id.flashButton).performClick();
        assertEquals(CaptureActivity.class.getName(), next(menu));
        // Each opened screen is answered by calling onActivityResult directly with
        // RESULT_CANCELED, here with request code 3, before the next button is tried.
        menu.onActivityResult(3, Activity.RESULT_CANCELED, null);
        menu.findViewById(R.id.gridButton).performClick();
        assertEquals(ResultsActivity.class.getName(), next(menu));
        menu.onActivityResult(0, Activity.RESULT_CANCELED, null);
        menu.findViewById(R.id.timerButton).performClick();
        assertEquals(PaymentActivity.class.getName(), next(menu));
        // The account screen is reached by calling onAccount directly rather than through a view.
        menu.onAccount();
        assertEquals(AccountSettingsActivity.class.getName(), next(menu));

        // Five taps on verbText must bring up a dialog.
        for (int i = 0; i < 5; i++) menu.findViewById(R.id.verbText).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tooLittleStorageRefusesToMeasure() {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        // Free space is lowered after the menu is built, so the check must happen when the button
        // is clicked; 20 MB is below what measuring needs.
        freeMb(20);
        menu.findViewById(R.id.flashButton).performClick();
        ShadowLooper.idleMainLooper();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.storageWarning),
                ((TextView) warning.findViewById(R.id.dialogMessage)).getText().toString());
        // With the warning shown, no activity may have been started.
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    /** The legacy folder's Inventory can't be moved in one go: the app folder has one already. */
    @Test
    public void pendingStorageMigrationMovesALegacyPileAndPointsItAtTheAppFolder() throws Exception {
        File legacyDir = new File(Environment.getExternalStorageDirectory(), "TimberResults");
        // Both the legacy folder and the app folder get an Inventory folder with one file each.
        assertTrue(new File(legacyDir, "Inventory").mkdirs() && new File(legacyDir, "Inventory/old.jpg").createNewFile());
        assertTrue(new File(StoragePaths.getAppFolder(app), "Inventory").mkdirs()
                && new File(StoragePaths.getAppFolder(app), "Inventory/new.jpg").createNewFile());
        File legacy = new File(legacyDir, "Incoming/pile.jpg");
        assertTrue(legacy.getParentFile().mkdirs() && legacy.createNewFile());
        MeasurementRepository repo = AppComponent.getInstance().getMeasurementRepository();
        Measurement m = new Measurement();
        m.setAccountId(0);
        m.setImageId(repo.nextImageId());
        m.setPictureName("pile");
        m.setExtension("jpg");
        m.setGroupId(1);
        // The drive path ends in "/", pointing the measurement at the legacy folder.
        m.setDrivePath(legacyDir.getAbsolutePath() + "/");
        repo.put(m, false);
        SharedPreferences prefs = SharedPrefsProvider.getCurrentAccountPrefs(app);
        // The flag is set before the menu is built, so the menu finds the migration pending when
        // it starts.
        prefs.edit().putBoolean("is_scoped_storage_migration_required", true).commit();

        Robolectric.buildActivity(MainMenu.class).setup();
        // The migration runs off the test thread, so this polls for up to 100 × 50 ms = 5 s for
        // its completion flag.
        for (int i = 0; i < 100 && !prefs.getBoolean("is_scoped_storage_migration_completed", false); i++) Thread.sleep(50);

        Measurement moved = repo.get(m.getId());
        // The measurement's drive path must now be the app folder, its picture must resolve there,
        // and the legacy file must be gone.
        assertEquals(StoragePaths.getAppFolder(app), moved.getDrivePath());
        assertTrue(new File(MeasurementStorage.getMeasurementPath(app, moved)).exists());
        assertFalse(legacy.exists());
    }
}
