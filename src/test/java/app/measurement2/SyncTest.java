/*
 * Robolectric tests of SyncController and OnlineWarnings against a StubServer on port 8080. Before
 * each test, the stub registers this device's id under a company and the returned token is stored
 * in the current account's preferences. Sync runs off the main thread, so waitFor keeps idling the
 * main looper until a condition holds. The tests check what a good sync stores, how a refused sync
 * alerts and holds its finish callback, and how long offline time first warns and then locks
 * measuring.
 */
package app.measurement2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.capture.ui.OnlineWarnings;
import app.measure.DeviceUtils;
import app.measure.PreconditionChecker;
import app.measure.SharedPrefsProvider;
import app.timber.model.Measurement;
import ee.almemex.counter.R;
import ee.almemex.db.MyContentProvider;
import feature.AppFeature;
import feature.FeatureRegistry;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private final StubServer server = new StubServer();
    private Activity activity;
    private SharedPreferences prefs;

    @Before public void start() throws Exception {
        server.start(8080);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server.addCompany("Acme", "pass");
        // The device id comes from DeviceUtils, so the stub knows the same device the app reports.
        String token = server.addDevice("Acme", DeviceUtils.getDeviceId(activity), "Phone", "ann@acme.example");
        prefs = SharedPrefsProvider.getCurrentAccountPrefs(activity);
        prefs.edit().putString("auth_token", token).commit();
    }

    @After public void stop() { server.stop(); }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 200 rounds of idling and 50 ms sleeps, about 10 seconds, so background
        // results posted to the main thread get run.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Fails the test if the condition is still false after the last round.
        assertTrue(done.getAsBoolean());
    }

    private String name(android.net.Uri uri, int id) {
        // Returns null when no row has that id, which lets waitFor poll for a row to appear.
        try (Cursor c = activity.getContentResolver().query(uri, new String[]{"name"}, "_id = ?", new String[]{"" + id}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private String lastDialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage)).getText().toString();
    }

    @Test public void syncStoresTheServersTypesQualitiesPricesAndFeatures() throws Exception {
        server.setRemainingMeasurements("Acme", 7);
        server.setWoodTypes(Collections.singletonMap(11, "Teak"));
        server.setWoodQualities(Collections.singletonMap(6, "Prime"));
        // Adds four packages; for example, i = 2 gives "Pack 2", 200, "20" and "0.2". The test
        // expects all four stored rows.
        for (int i = 1; i <= 4; i++) server.addPricePackage("Pack " + i, i * 100, i + "0", "0." + i);
        server.setFeatures(Collections.singletonList("copy_db"));
        boolean[] finished = {false};

        new SyncController(activity, true, true, () -> finished[0] = true).start();
        // Waits for both the finish callback and a readable quality row before the asserts run.
        waitFor(() -> finished[0] && name(MyContentProvider.woodQualityUri, 6) != null);

        assertEquals("Teak", name(MyContentProvider.woodTypeUri, 11));
        assertEquals("Prime", name(MyContentProvider.woodQualityUri, 6));
        try (Cursor c = activity.getContentResolver().query(MyContentProvider.priceUri, null, null, null, null)) {
            assertEquals(4, c.getCount());
        }
        assertEquals(7, prefs.getInt("remainingImages", 0));
        // is_personal and company_name were not set before the sync, so these asserts show the
        // sync wrote them.
        assertTrue(prefs.getBoolean("is_personal", false));
        assertEquals("Acme", prefs.getString("company_name", null));
        // The server's "copy_db" feature name turns on COPY_DB in the registry.
        assertTrue(FeatureRegistry.INSTANCE.isFeatureEnabled(AppFeature.COPY_DB));
    }

    @Test public void refusedSyncStoresTheErrorAndShowsItsAlert() throws Exception {
        // Texts are indexed by code - 401: 401 expects the account error text, and 402 expects the
        // zero-measurements text.
        List<String> texts = Arrays.asList(activity.getString(R.string.account_error_warning, 401),
                activity.getString(R.string.you_have_n_measurements, 0));
        for (int code : new int[]{401, 402}) {
            server.failPath("/hello", code);
            boolean[] finished = {false};
            new SyncController(activity, true, true, () -> finished[0] = true).start();
            // Waits until api_error holds this code and the newest dialog shows the matching text.
            waitFor(() -> prefs.getInt("api_error", 0) == code && ShadowDialog.getLatestDialog().isShowing()
                    && lastDialogText().equals(texts.get(code - 401)));
            // The finish callback is held back while the alert is open and runs only after it is
            // dismissed.
            assertFalse(finished[0]);
            ShadowDialog.getLatestDialog().dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(finished[0]);
        }
    }

    @Test public void offlineStartUpSyncGoesOnAndTooLongOfflineWarnsOncePerDayThenLocksMeasuring() {
        // A null active network makes the device appear offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        long now = System.currentTimeMillis(), day = TimeUnit.DAYS.toMillis(1);
        // A non-personal account that was last online 22 days ago.
        prefs.edit().putBoolean("is_personal", false).putLong("last_online", now - 22 * day).commit();

        boolean[] finished = {false};
        new SyncController(activity, true, false, () -> finished[0] = true).start();
        // With no network, the start-up sync finishes at once, without waiting on the looper.
        assertTrue(finished[0]);

        new OnlineWarnings(activity, null).checkOnlineStatus();
        // After 22 days offline, the warning text gives 6 days remaining.
        assertEquals(activity.getString(R.string.last_online_days_remaining_warning, 6), lastDialogText());
        int shown = ShadowDialog.getShownDialogs().size();
        new OnlineWarnings(activity, null).checkOnlineStatus();
        // A second check on the same day shows no new dialog.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // 30 days offline, with the last mercy time and last warning both two days ago, so the
        // once-per-day limit does not stop this check.
        prefs.edit().putLong("last_online", now - 30 * day).putLong("last_online_mercy_time", now - 2 * day)
                .putLong("last_online_warning", now - 2 * day).commit();
        new OnlineWarnings(activity, null).checkOnlineStatus();
        // The check stores the lock in preferences, and the strict precondition check below then
        // refuses to start a measurement.
        assertTrue(prefs.getBoolean("measurement_disabled_last_online", false));
        assertFalse(PreconditionChecker.checkPreconditionsStrict(activity, new Measurement(), false));
        assertEquals(activity.getString(R.string.last_online_measurement_disabled_warning), lastDialogText());
    }
}
