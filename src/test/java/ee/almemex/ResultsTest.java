/*
 * Exercises ResultsActivity, the list of stored piles, through Robolectric. Tests seed rows for
 * the active account with pile(), open the activity with faked storage figures, and wait with
 * settle() for the list's background load before reading any row. Tab buttons filter the list by
 * group, selection checkboxes drive the delete and send actions, and each row's measure button
 * starts MeasurePictureActivity. One test runs a whole measuring pass against a StubServer and
 * then invokes the upload work by reflection. The activity and its RecyclerView are shared fields,
 * set by open() and usable only after it.
 */
package ee.almemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;

import app.measure.DeviceUtils;
import app.measure.FileUtils;
import app.measure.MeasurementStorage;
import app.measure.SharedPrefsProvider;
import app.measure.StoragePaths;
import app.measure.StorageUtils;
import app.timber.model.Measurement;
import app.tools.AppComponent;
import ee.almemex.api.upload.UploadService;
import ee.almemex.api.upload.UploadServiceTest;
import ee.almemex.counter.R;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Assigned by open(); null before it, so every helper that reads the list requires open()
     * first.
     */
    private ResultsActivity activity;
    private RecyclerView list;

    /**
     * Each row takes the next free image id and belongs to the active account, so several piles
     * can coexist and all of them appear in this account's list; the fixed latitude, longitude and
     * timber type are what the measuring test later finds unchanged.
     */
    private Measurement pile(String name, int group, long taken, boolean withPicture) {
        Measurement m = new Measurement();
        m.setAccountId(AppComponent.get().getAccountStore().getActiveAccountId(app));
        m.setPictureName(name);
        m.setExtension("jpg");
        m.setImageId(AppComponent.get().getMeasurementRepository().nextImageId());
        m.setDateTaken(taken);
        m.setGroupId(group);
        m.setLatitude(58.1);
        m.setLongitude(26.1);
        m.setTimberTypeId(1);
        AppComponent.get().getMeasurementRepository().put(m, false);
        if (withPicture) FileUtils.saveBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), MeasurementStorage.getMeasurementPath(app, m));
        return m;
    }

    private void open() {
        // Reports the storage path as 1 << 20 blocks, of which 500 * 256 = 128000 are free and
        // available; this is registered before the activity is built.
        ShadowStatFs.registerStats(new File(StorageUtils.getStoragePath(app)), 1 << 20, 500 * 256, 500 * 256);
        activity = Robolectric.buildActivity(ResultsActivity.class).setup().get();
        list = activity.findViewById(R.id.list_measurements);
        // The first load runs off the main thread, so rows exist only after settling.
        settle();
    }

    /** The list loads on a background thread. */
    private void settle() {
        // Fifty rounds of idling the main looper and sleeping 20 ms give the background load about
        // a second to post its results; the final idle runs whatever was posted during the last
        // sleep.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String name(int position) {
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out, so
        // this works only after settle() and only for laid-out positions.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        return ((TextView) row.itemView.findViewById(R.id.text_name)).getText().toString();
    }

    private void tab(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    @Test
    public void listShowsTheAccountsPilesNewestFirstAndFiltersByTab() {
        // "older" is in group 0 and "newer" in group 2, taken 100000 ms later, so newest-first
        // puts "newer" at position 0.
        pile("older", 0, 1700000000000L, true);
        pile("newer", 2, 1700000100000L, true);
        open();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("newer", name(0));
        assertEquals("older", name(1));

        // The outgoing tab keeps only group 2 and the inventory tab only group 0; neither row is
        // uncategorized, so that tab's empty list shows the no-images text.
        tab(R.id.btntog_outgoing_tab);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("newer", name(0));
        tab(R.id.btntog_inventory_tab);
        assertEquals("older", name(0));
        tab(R.id.btntog_uncategorized_tab);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_no_images).getVisibility());
        tab(R.id.btntog_all_tab);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void aTabKeepsShowingOnlyItsGroupWhenThePilesChange() {
        pile("inventory", 0, 1700000000000L, true);
        open();
        tab(R.id.btntog_outgoing_tab);
        List<Integer> shown = new ArrayList<>();
        // The observer is registered after the tab switch, so it records only the reloads that
        // follow it.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                shown.add(list.getAdapter().getItemCount());
            }
        });
        // A group 1 row is not an outgoing pile, so the tab's own reload still holds zero rows.
        pile("incoming", 1, 1700000100000L, true);
        settle();
        // only the outgoing tab's own reload reaches the list, not the all-groups list it replaced
        assertEquals("[0]", shown.toString());
    }

    @Test
    public void deletingASelectedRowRemovesItAndItsFiles() {
        Measurement m = pile("gone", 1, 1700000000000L, true);
        open();
        String thumbnail = MeasurementStorage.getThumbnailPath(app, m);
        assertTrue(new File(thumbnail).exists());
        // Ticking the row's checkbox selects it for the bottom-bar actions.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cb_selected).performClick();
        activity.findViewById(R.id.rl_delete_selected_button).performClick();
        // Delete asks for confirmation in a dialog, and only its positive button removes the rows.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        settle();
        // The repository row, the picture and its thumbnail are all gone, and the list is empty
        // once it has reloaded.
        assertEquals(0, AppComponent.get().getMeasurementRepository().count(false));
        assertFalse(new File(MeasurementStorage.getMeasurementPath(app, m)).exists());
        assertFalse(new File(thumbnail).exists());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void sendOriginalOpensAChooserWithOneUriAPile() {
        pile("a", 0, 1700000000000L, true);
        pile("b", 3, 1700000100000L, true);
        open();
        // Select all picks both piles, one in group 0 and one in group 3.
        activity.findViewById(R.id.rl_select_all_button).performClick();
        activity.findViewById(R.id.rl_email_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the send-original item instead of clicking
        // a rendered menu.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_send_original));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT; it carries one stream uri for
        // each selected pile.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // The uris go through the app's FileProvider authority rather than naming file paths.
        assertEquals("ee.almemex.counter.fileProvider", uris.get(0).getAuthority());
    }

    @Test
    public void rowWithoutItsPictureIsRefusedForMeasuring() {
        // This row has no picture on disk.
        pile("lost", 0, 1700000000000L, false);
        open();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text_measure_button).performClick();
        // The refusal appears as a dialog carrying the missing-picture text, and no activity is
        // started.
        assertEquals(app.getString(R.string.missing_picture),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** In the sandbox of the other tests that load the detector's native libraries, once a JVM. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void measuringASavedPileFromTheListKeepsItsDatePlaceAndImageAndUploadsIt() throws Exception {
        // The server is stopped in the finally block, so it is freed for the next test even if an
        // assertion fails.
        StubServer server = new StubServer();
        server.start(8080);
        try {
            server.addCompany("Acme", "pass");
            // The token the stub issues for this device id is stored as the current account's
            // auth_token, which the later upload sends.
            String token = server.addDevice("Acme", DeviceUtils.getDeviceId(app), "Phone", "ann@acme.example");
            SharedPrefsProvider.getCurrentAccountPrefs(app).edit().putString("auth_token", token).commit();
            Measurement m = pile("unmeasured", 0, 1700000000000L, true);
            open();
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text_measure_button).performClick();
            // The intent that the row's measure button started is replayed into a real
            // MeasurePictureActivity.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            MeasurePictureActivity measure = Robolectric.buildActivity(MeasurePictureActivity.class, intent).setup().get();
            // the settings form opens first; it is saved as it is
            Intent settings = shadowOf(measure).getNextStartedActivityForResult().intent;
            shadowOf(measure).receiveResult(settings, Activity.RESULT_OK,
                    new Intent().putExtra("measurement", settings.getSerializableExtra("measurement")));
            // awaitEditing and tap come from MeasurePictureTest; the two taps add two log marks
            // before Next saves the measurement.
            View picture = MeasurePictureTest.awaitEditing(measure);
            MeasurePictureTest.tap(picture, 100, 200);
            MeasurePictureTest.tap(picture, 200, 250);
            measure.findViewById(R.id.rl_next_button).performClick();

            // Re-reading by the original id shows that measuring updated the same row, keeping the
            // capture time, coordinates and image id that pile() stored.
            Measurement row = AppComponent.get().getMeasurementRepository().get(m.getId());
            assertEquals(1, (int) row.getMeasured());
            assertEquals(Long.valueOf(1700000000000L), row.getDateTaken());
            assertEquals(58.1, row.getLatitude(), 0);
            assertEquals(26.1, row.getLongitude(), 0);
            assertEquals(m.getImageId(), row.getImageId());

            // the upload the save started; Robolectric's job scheduler runs no job
            Method work = UploadService.class.getDeclaredMethod("onHandleWork", Intent.class);
            // onHandleWork cannot be reached from this package, so it is invoked by reflection on
            // a service that Robolectric has created.
            work.setAccessible(true);
            work.invoke(Robolectric.setupService(UploadService.class), new Intent());
            // Polls up to 200 times at 50 ms, about ten seconds, until the row is marked uploaded;
            // the loop never fails by itself, and the assertion below does.
            for (int i = 0; i < 200 && AppComponent.get().getMeasurementRepository().get(m.getId()).getUploaded() != 1; i++) {
                Thread.sleep(50);
            }
            // Also keeps any upload thread from running on into later tests.
            UploadServiceTest.awaitUploadLoops();
            // The server records the photo under the picture name with a .jpeg extension, while
            // the row's extension is jpg.
            assertEquals("unmeasured.jpeg", server.getMeasurements("Acme").get(0).photoFileName);
        } finally {
            server.stop();
        }
    }

    @Test
    public void sendEngravedOpensAChooserWithTheEngravedPicture() throws Exception {
        Measurement m = pile("measured", 0, 1700000000000L, true);
        // The row is marked measured with a measurement time and one log, then stored again before
        // the list opens.
        m.setMeasured(true);
        m.setDateMeasured(1700000100000L);
        m.setLogCount(1);
        AppComponent.get().getMeasurementRepository().put(m, false);
        open();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cb_selected).performClick();
        activity.findViewById(R.id.rl_email_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_send_engraved));

        // The started intent is the chooser; the send intent is taken out of its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        // the engraving puts the pile's details beside the 40 px picture
        Bitmap engraved = BitmapFactory.decodeFile(new File(StoragePaths.getTempImagesDir(app), uris.get(0).getLastPathSegment()).getPath());
        assertTrue(engraved.getWidth() > 40);
    }
}
