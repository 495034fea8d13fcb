/*
 * Tests UploadService against a StubServer. Before each test a company and a device for this
 * device id are registered, and the issued token becomes the current account's auth_token. After
 * each test, every "TmbtrUploadLoop" thread must end before the server stops. save() stores a
 * measured pile through MeasurementSaver, runService() calls onHandleWork directly, and waitFor
 * polls the repository while idling the main looper. The tests cover a post followed by a patch
 * after an edit, a refused token, and the wifi-only setting on a mobile network.
 */
package ee.almemex.api.upload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.cull.MeasurementRepository;
import app.measure.DeviceUtils;
import app.measure.FileUtils;
import app.measure.MeasurementSaver;
import app.measure.MeasurementStorage;
import app.measure.SharedPrefsProvider;
import app.timber.model.Measurement;
import app.tools.AppComponent;
import ee.almemex.models.LogDetection;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {
    private final StubServer server = new StubServer();
    private final Context context = RuntimeEnvironment.getApplication();
    private final MeasurementRepository repository = AppComponent.getInstance().getMeasurementRepository();

    @Before public void start() throws Exception {
        server.start(8080);
        server.addCompany("Acme", "pass");
        String token = server.addDevice("Acme", DeviceUtils.getDeviceId(context), "Phone", "ann@acme.example");
        SharedPrefsProvider.getCurrentAccountPrefs(context).edit().putString("auth_token", token).commit();
    }

    @After public void stop() throws Exception {
        try {
            // The finally block stops the server even when a loop is still running and the wait
            // fails.
            awaitUploadLoops();
        } finally {
            server.stop();
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 polls 50 ms apart, about ten seconds; each round idles the main looper so
        // results posted there can run, and the closing assert fails the test if the condition
        // never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits until every upload loop has ended, so that none outlives its test and reaches the next one. */
    public static void awaitUploadLoops() throws InterruptedException {
        // Upload loops are recognised only by their thread name, among all live threads.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("TmbtrUploadLoop")));
    }

    private Measurement save() {
        Measurement m = new Measurement();
        m.setPictureName("pile_1");
        m.setExtension("jpg");
        m.setGroupId(0);
        m.setImageId(repository.nextImageId());
        m.setImageHash(42);
        m.setLatitude(58.38);
        m.setLongitude(26.72);
        m.setDateTaken(1700000000000L);
        m.setDateMeasured(1700000100000L);
        m.setMeasured(1);
        m.setLogLength(3.5);
        m.setShipmentNumber("S-7");
        // The picture is written to a temporary file in the cache directory and passed to
        // saveMeasurement, after which a copy exists at the measurement's own path, whose size the
        // first test compares.
        String temp = new File(context.getCacheDir(), "temp.jpg").getPath();
        FileUtils.saveBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), temp);
        LogDetection log = new LogDetection();
        log.setX(10);
        log.setY(20);
        // A 4.4 px radius is expected to reach the server as 4.0 in the third value of the first
        // log diameter.
        log.setPxRadius(4.4);
        MeasurementSaver.saveMeasurement(context, m, Collections.singletonList(log), temp, null, false, false);
        return m;
    }

    private void runService() {
        // In this package onHandleWork is callable directly on a Robolectric-created service,
        // without any job scheduling.
        Robolectric.setupService(UploadService.class).onHandleWork(new Intent());
    }

    @Test public void savedMeasurementIsPostedWithItsPhotoThenPatchedAfterAnEdit() throws Exception {
        Measurement m = save();
        runService();
        // Running the service posts a notification on the "Uploads" channel.
        assertEquals("Uploads", shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0).getChannelId());
        waitFor(() -> repository.get(m.getId()).getUploaded() == 1);

        StubServer.Measurement sent = server.getMeasurements("Acme").get(0);
        // The id the server assigned is written back to the row as apiMeasurementId.
        assertEquals(sent.id, (int) repository.get(m.getId()).getApiMeasurementId());
        assertEquals("3.5", sent.get("log_length"));
        assertEquals("S-7", sent.get("shipment_number"));
        assertEquals(m.getUuid(), sent.get("uuid"));
        assertEquals(4.0, sent.logDiameters().get(0)[2], 0);
        assertEquals("pile_1.jpeg", sent.photoFileName);
        assertEquals(new File(MeasurementStorage.getMeasurementPath(context, m)).length(), sent.photoSize());

        Measurement edited = repository.get(m.getId());
        edited.setShipmentNumber("S-8");
        // Re-saving with no detections and the stored picture as the source marks the row as
        // changed.
        MeasurementSaver.saveMeasurement(context, edited, Collections.emptyList(),
                MeasurementStorage.getMeasurementPath(context, edited), null, false, false);
        runService();
        // The second run must patch the existing server record: its shipment number changes, the
        // patch count is above zero, and the server still holds one measurement.
        waitFor(() -> "S-8".equals(sent.get("shipment_number")) && repository.get(m.getId()).getUploaded() == 1);
        assertTrue(sent.patchCount > 0);
        assertEquals(1, server.getMeasurements("Acme").size());
    }

    @Test public void refusedTokenLeavesTheRowNotUploadedAfterThreeTries() throws Exception {
        // The server does not know this token, so every request is refused.
        SharedPrefsProvider.getCurrentAccountPrefs(context).edit().putString("auth_token", "unknown").commit();
        Measurement m = save();
        runService();
        waitFor(() -> repository.get(m.getId()).getUploadAttempts() == 3);
        // The extra 500 ms and idle give a fourth attempt or a stray post the chance to show up
        // before the row is checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        Measurement row = repository.get(m.getId());
        assertEquals(3, (int) row.getUploadAttempts());
        assertEquals(0, (int) row.getUploaded());
        assertNull(row.getApiMeasurementId());
        assertTrue(server.getMeasurements("Acme").isEmpty());
    }

    @Test public void wifiOnlyWithoutWifiUploadsNothing() throws Exception {
        SharedPrefsProvider.getDefaultPrefs(context).edit().putBoolean("upload_wifi_only", true).commit();
        // The active network is a connected mobile network, so with wifi-only set nothing may be
        // sent.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Measurement m = save();
        runService();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.getMeasurements("Acme").isEmpty());
        // A skipped upload does not count as an attempt.
        assertEquals(0, (int) repository.get(m.getId()).getUploadAttempts());
    }
}
