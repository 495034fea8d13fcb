/*
 * Shows the active account's measurements that are not marked deleted, optionally narrowed to one
 * group, in a list where the user can select rows, delete them, send their pictures by email as
 * originals or engraved images, or open the measure and preview screens. loadMeasurements builds a
 * CursorLoader for the chosen group. MeasurementLoadListener turns its rows into Measurement
 * objects for the adapter. The adapter then reports taps and selection changes back through
 * MeasurementSelectionListener, and refreshSelection keeps the buttons and count bar in step.
 * currentGroup is the filter that switchView sets and the instance state keeps. isLaunching blocks
 * a second screen launch until onActivityResult clears it. onCreate must run setupViews, which
 * creates the first loader, before onStart, onStop or onDestroy touch cursorLoader.
 */
package ee.almemex;

import app.tools.AppComponent;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.AlertDialogs;
import app.dialogs.AboutDialogs;
import app.dialogs.AlertFactory;
import app.dialogs.DeleteConfirmation;
import app.dialogs.WarningDialogs;
import intention.MeasureIntention;
import app.capture.ui.BaseActivity;
import app.measure.DeviceUtils;
import app.measure.ErrorReporter;
import app.measure.FileUtils;
import app.measure.IntercomManager;
import app.measure.LogImageEngraver;
import app.measure.MeasurementChecks;
import app.measure.MeasurementStorage;
import app.measure.PreconditionChecker;
import app.measure.StoragePaths;
import app.measurement2.SyncController;
import app.results.pile.PileListAdapter;
import app.results.pile.SelectionListener;
import app.timber.model.CounterEntry;
import app.timber.model.Measurement;
import timber.TimberTypes;

import ee.almemex.counter.R;
import ee.almemex.db.MyContentProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ResultsActivity extends BaseActivity {

    /**
     * Holds the list rows and which of them are selected; MeasurementLoadListener replaces its
     * items on every completed load.
     */
    private PileListAdapter measurementAdapter;
    /**
     * The loader for the current filter; loadMeasurements resets and replaces it, and it stays
     * null until setupViews first calls loadMeasurements.
     */
    private CursorLoader cursorLoader;
    private Context context = this;
    private SparseArray<CounterEntry> timberTypeMap;
    private RecyclerView measurementList;
    private View selectedCountBar;
    private TextView selectedCountText;
    private View deleteButton;
    private View selectAllButton;
    private View emailButton;
    private TextView selectAllText;
    /**
     * Read once in onCreate; when true, refreshSelection leaves the selected-count bar untouched.
     */
    private boolean isPhoneSized;
    /**
     * Set just before the measure or preview screen is started and cleared in onActivityResult, so
     * a second tap before the first screen returns starts nothing.
     */
    private boolean isLaunching = false;
    /**
     * Group filter for the list: -1 shows all groups, and switchView sets 0 to 3 from the tab
     * tags; it is saved across recreation under "currentGroup".
     */
    private int currentGroup = -1;

    /**
     * Shows a delete confirmation for the given measurements.
     *
     * @param selectedMeasurements
     */
    private void deleteMeasurements(List<Measurement> selectedMeasurements) {
        DeleteConfirmation deleteConfirmation = new DeleteConfirmation(context, selectedMeasurements, null);
        deleteConfirmation.show();
    }

    private void restoreState(Bundle savedInstanceState) {
        // Called from onCreate only when a saved state exists, and before setupViews, so the first
        // load already uses the restored group.
        currentGroup = savedInstanceState.getInt("currentGroup");
    }

    /**
     * Works in two passes: the first checks every selection and stops the whole send with an alert
     * at the first missing picture (or, for engraved sends, the first length mismatch); the second
     * writes one file per measurement into the temp images folder. A failure in the second pass
     * returns without opening the share chooser.
     */
    private void sendEmail(List<Measurement> selections, boolean send_engraved) {
        for (Measurement m : selections) {
            String picturePath = MeasurementStorage.getMeasurementPath(context,
                                                                       m);
            if (!FileUtils.fileExists(picturePath)) {
                AlertFactory.createMissingPicturesAlert(context).show();
                return;
            }
            // The file length check applies only to engraved sends; originals are only checked for
            // existence.
            if (send_engraved && !MeasurementChecks.isFileLengthMatching(context, m)) {
                AlertFactory.createTamperedAlert(context).show();
                return;
            }
        }
        // File names are appended straight onto this path below, so it serves as a directory
        // prefix for both writing and building the share URIs.
        String savePath = StoragePaths.getTempImagesDir(context);
        File f = new File(savePath);
        if (!f.exists()) {
            f.mkdirs();
        }
        List<String> imageFileNames = new ArrayList<>();
        for (Measurement m : selections) {

            // A measurement that is not measured is always sent as a plain copy, even when
            // engraving was asked for; only measured ones in engraved mode take the else branch.
            if (!m.isMeasured() || !send_engraved) {
                // For example, picture "pile7" with extension "jpg" at time 1700000000000 gives
                // "pile7_1700000000000.jpg", so repeated sends get different names.
                String imageName = m.getPictureName() + "_" + System.currentTimeMillis() + "." + m.getExtension();
                String path = savePath + imageName;
                try {
                    FileUtils.copyFile(MeasurementStorage.getMeasurementPath(context, m), path);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed copy ends the send with no share intent, so no missing file is
                    // attached.
                    AlertDialogs.createMessageDialog(context, R.string.error_occured_request_not_completed, true).show();
                    return;
                }
                imageFileNames.add(imageName);
            } else {

                // Checked for each engraved item before engraving; a low-storage warning ends the
                // send, and no chooser is shown.
                if (DeviceUtils.isStorageLow25(context)) {
                    WarningDialogs.showWarning(context);
                    return;
                }

                // The measurement is refreshed through the repository, then passed to the engraver
                // together with the detection logs loaded for it.
                AppComponent.get().getMeasurementRepository().refresh(m);
                LogImageEngraver engraver = new LogImageEngraver(context,
                                                                 MeasurementStorage.getMeasurementPath(context, m),
                                                                 m);
                engraver.setLogs(
                        AppComponent.get().getDetectionRepository()
                                .load(m));

                Bitmap engraved;
                try {
                    engraved = engraver.engrave();
                } catch (Exception e) {
                    AlertDialogs.createMessageDialog(context, getString(R.string.engraving_failed), true).show();
                    ErrorReporter.logThrowable(e);
                    e.printStackTrace();
                    return;
                }
                String imageName = m.getPictureName() + "_" + System.currentTimeMillis() + "." + m.getExtension();
                String path = savePath + imageName;
                FileUtils.saveBitmap(engraved, path, 75);
                imageFileNames.add(imageName);
            }
        }
        // One ACTION_SEND_MULTIPLE intent carries every written file; the rfc822 type asks for
        // mail apps, the recipient list holds a single empty string, and the read-URI flag lets
        // the chosen app open the file URIs added below.
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("message/rfc822");
        shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ArrayList<Uri> uris = new ArrayList<>();
        for (String fileName : imageFileNames) {
            uris.add(DeviceUtils.getFileUriForPath(context,
                                                   savePath + fileName));
        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // With an empty selection neither loop runs, uris stays empty and nothing is started.
        if (!uris.isEmpty()) {
            try {
                startActivity(Intent.createChooser(shareIntent, getString(R.string.send_email)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, getString(R.string.no_email_clients), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setupViews() {
        final String[] typeOptions = {
                getResources().getString(R.string.latest_first),
                getResources().getString(R.string.alphabetical)};
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
                                                                    R.layout.widget_spinner_item_green, typeOptions);
        typeAdapter.setDropDownViewResource(R.layout.widget_spinner_dropdown_item_default);

        // The load is started before the adapter exists; CursorLoader delivers its result on the
        // main thread after this method returns, by the time MeasurementLoadListener needs
        // measurementAdapter.
        loadMeasurements(currentGroup);
        measurementAdapter = new PileListAdapter(this);
        measurementList.setAdapter(measurementAdapter);

        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        measurementList.setLayoutManager(layoutManager);

        DividerItemDecoration decoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        measurementList.addItemDecoration(decoration);
        // Row taps, selection changes, and send and delete requests from the adapter arrive in
        // MeasurementSelectionListener.
        measurementAdapter.setListener(new MeasurementSelectionListener());
    }

    /**
     * The parameter shadows the field of the same name; callers pass currentGroup. Rebuilding the
     * loader is how both the first load and every tab change or restart reach the list.
     */
    private void loadMeasurements(int currentGroup) {
        // MeasurementLoadListener reads these columns by position 0 to 12, so the order here must
        // stay in step with it.
        String[] projection = {
                "_id",
                "picture_name",
                "extension",
                "group_id",
                "timber_type_id",
                "uploaded",
                "comment",
                "image_hash",
                "version_code",
                "drive_path",
                "measured",
                "log_count",
                "api_measurement_id", };

        String groupSelection = "group_id = " + currentGroup;

        String accountSelection =
                "account_id=" + AppComponent.get()
                        .getAccountStore().getActiveAccountId(context);
        // For example, with active account 5 and group 2 the selection becomes "account_id=5 AND
        // deleted = 0  AND group_id = 2"; with group -1 the group clause is left off.
        String selection = accountSelection + " AND deleted = 0 ";
        // -1 means all groups
        if (currentGroup != -1) {
            selection += " AND " + groupSelection;
        }
        if (cursorLoader != null) {
            // Resetting the previous loader before it is replaced keeps it from delivering results
            // into the list afterwards.
            cursorLoader.reset();
        }
        cursorLoader =
                new CursorLoader(context, MyContentProvider.measurementUri,
                                                                           projection, selection, null,
                                 "date_taken DESC, picture_name DESC");

        // onStart and onStop drive this loader; every call replaces it with a new one, and the one
        // it replaces is reset, which stops its reloads and closes its cursor.
        cursorLoader.registerListener(1, new MeasurementLoadListener());
        cursorLoader.startLoading();
    }

    /**
     * Called after every selection change and every finished load, and reads the selection from
     * the adapter rather than from any caller's list.
     */
    private void refreshSelection() {
        List<Measurement> selections = measurementAdapter.getSelectedItems();
        int selectedCount = selections.size();
        int totalCount = measurementAdapter.getItemCount();
        updateButtons(totalCount, selectedCount);
        // On phone-sized screens the selected-count bar is not updated.
        if (!isPhoneSized) {
            updateSelectedCount(selections);
        }
    }

    /**
     * For example, 0 rows hides delete, email and select all (invisible, so its space is kept); 4
     * rows with 4 selected shows "deselect all"; 4 rows with 2 selected shows "select all" and the
     * delete and email buttons.
     */
    private void updateButtons(int totalCount, int selectedCount) {
        boolean nothingSelected = (selectedCount == 0);
        boolean allSelected = (selectedCount == totalCount) && totalCount > 0;

        if (nothingSelected) {
            deleteButton.setVisibility(View.GONE);
            emailButton.setVisibility(View.GONE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
            emailButton.setVisibility(View.VISIBLE);
        }
        if (totalCount > 0) {
            selectAllButton.setVisibility(View.VISIBLE);
            if (allSelected) {
                selectAllText.setText(R.string.deselect_all);
            } else {
                selectAllText.setText(R.string.select_all);
            }
        } else {
            selectAllButton.setVisibility(View.INVISIBLE);
        }
    }

    private void updateSelectedCount(List<Measurement> selectedMeasurements) {
        if (selectedMeasurements.isEmpty()) {
            selectedCountBar.setVisibility(View.GONE);
        } else {
            // Sums the log counts of the selection and skips rows whose count is null; two
            // selected rows with 12 and null give 2 measurements and 12 logs.
            int logCount = 0;
            for (Measurement m : selectedMeasurements) {
                if (m.getLogCount() != null) {
                    logCount += m.getLogCount();
                }
            }
            selectedCountText.setText(getString(R.string.selected_count,
                                                selectedMeasurements.size(),
                                                getString(R.string.number_of_logs, logCount)));
            selectedCountBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Request 0 comes back from the measure screen: a successful result opens the preview for the
     * returned measurement's id, and result codes 1 and 2 show the no-memory and unreadable-image
     * messages. Every result, including request 1 from the preview, ends by clearing the adapter's
     * active view and the launch guard.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    /* Measurement returned from MeasurePictureActivity */
                    Measurement m = (Measurement) data.getSerializableExtra("measurement");
                    Intent intent = new Intent(context, PileViewActivity.class);
                    intent.putExtra("measurement", m.getId());
                    intent.putExtra("save_successful", true);
                    // The preview opened here uses request code 1, so its return also passes
                    // through the shared ending below.
                    startActivityForResult(intent, 1);
                } else if (resultCode == 1) {
                    AlertFactory.showNoMemoryWarning(context);
                } else if (resultCode == 2) {
                    AlertDialogs.createMessageDialog(context, R.string.image_could_not_be_read, true).show();
                }

                break;
        }
        // Reached for every request code, so the launch guard is cleared whichever screen returns.
        measurementAdapter.clearActiveView();
        isLaunching = false;
    }

    public void onBackButtonClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Views are looked up before setupViews and refreshSelection, which use them.
        setContentView(R.layout.activity_results);
        measurementList = (RecyclerView) findViewById(R.id.list_measurements);
        selectedCountBar = findViewById(R.id.rl_selected_count);
        selectedCountText = (TextView) findViewById(R.id.text_selected_count);
        emailButton = findViewById(R.id.rl_email_button);
        deleteButton = findViewById(R.id.rl_delete_selected_button);
        selectAllButton = findViewById(R.id.rl_select_all_button);
        selectAllText = (TextView) findViewById(R.id.text_select_all);
        timberTypeMap = TimberTypes.getInstance(context).getTypeMap();
        isPhoneSized = DeviceUtils.isPhoneSized(this);
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
        setupViews();
        // At this point the adapter has no rows yet, so delete, email and select all start hidden
        // until the first load completes.
        refreshSelection();
        selectAllButton.setOnClickListener(new SelectAllClickListener());
        emailButton.setOnClickListener(new EmailClickListener());
        deleteButton.setOnClickListener(new DeleteClickListener());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.main_menu_actions, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        IntercomManager.hideLauncher();
        super.onPause();
    }

    @Override
    public void onResume() {
        IntercomManager.showLauncher();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the user's current group
        savedInstanceState.putInt("currentGroup", currentGroup);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!cursorLoader.isStarted()) {
            loadMeasurements(currentGroup);
        }
    }

    @Override
    protected void onStop() {
        // A stopped loader delivers no results while the activity is not visible.
        cursorLoader.stopLoading();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Resetting releases the loader's cursor when the activity goes away.
        cursorLoader.reset();
        super.onDestroy();
    }

    /**
     * Reuses the results actions menu but removes the calibrate and add-containers entries; sync
     * starts a SyncController bound to this activity.
     */
    public void overflowButtonClicked(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_about:
                        AboutDialogs.showAbout(context);
                        return true;
                    case R.id.action_settings:
                        Intent accountIntent = new Intent(context, AccountSettingsActivity.class);
                        startActivity(accountIntent);
                        return true;
                    case R.id.action_sync:
                        SyncController syncController =
                                new SyncController(ResultsActivity.this, true, true);
                        syncController.start();
                        return true;
                    default:
                        return false;
                }
            }
        });
        popupMenu.inflate(R.menu.results_activity_actions);
        popupMenu.getMenu().removeItem(R.id.action_calibrate);
        popupMenu.getMenu().removeItem(R.id.action_add_containers);
        popupMenu.show();
    }

    /**
     * Maps the clicked view's tag to a group and checks only that tab's toggle; for example
     * "outgoing" sets currentGroup to 2 and reloads with "group_id = 2". An unknown tag throws.
     */
    public void switchView(View view) {
        ToggleButton inventoryToggleButton = (ToggleButton) findViewById(R.id.btntog_inventory_tab);
        ToggleButton incomingToggleButton = (ToggleButton) findViewById(R.id.btntog_incoming_tab);
        ToggleButton outgoingToggleButton = (ToggleButton) findViewById(R.id.btntog_outgoing_tab);
        ToggleButton uncategorizedToggleButton =
                (ToggleButton) findViewById(R.id.btntog_uncategorized_tab);
        ToggleButton allToggleButton = (ToggleButton) findViewById(R.id.btntog_all_tab);
        String tabTag = (String) view.getTag();
        switch (tabTag) {
            case "inventory":
                inventoryToggleButton.setChecked(true);
                incomingToggleButton.setChecked(false);
                outgoingToggleButton.setChecked(false);
                uncategorizedToggleButton.setChecked(false);
                allToggleButton.setChecked(false);
                currentGroup = 0;
                break;
            case "incoming":
                inventoryToggleButton.setChecked(false);
                incomingToggleButton.setChecked(true);
                outgoingToggleButton.setChecked(false);
                uncategorizedToggleButton.setChecked(false);
                allToggleButton.setChecked(false);
                currentGroup = 1;
                break;
            case "outgoing":
                inventoryToggleButton.setChecked(false);
                incomingToggleButton.setChecked(false);
                outgoingToggleButton.setChecked(true);
                uncategorizedToggleButton.setChecked(false);
                allToggleButton.setChecked(false);
                currentGroup = 2;
                break;
            case "uncategorized":
                inventoryToggleButton.setChecked(false);
                incomingToggleButton.setChecked(false);
                outgoingToggleButton.setChecked(false);
                uncategorizedToggleButton.setChecked(true);
                allToggleButton.setChecked(false);
                currentGroup = 3;
                break;
            case "all":
                allToggleButton.setChecked(true);
                inventoryToggleButton.setChecked(false);
                incomingToggleButton.setChecked(false);
                outgoingToggleButton.setChecked(false);
                uncategorizedToggleButton.setChecked(false);
                currentGroup = -1;
                break;
            default:
                throw new IllegalArgumentException("Illegal view. Tag: " + tabTag);
        }
        // The selection is cleared before the reload, so no rows stay selected when another group
        // is shown.
        measurementAdapter.selectAll(false);
        loadMeasurements(currentGroup);
    }

    /**
     * Receives the adapter's callbacks; single-row send and delete requests are wrapped in
     * one-item lists and go through the same paths as the bottom buttons.
     */
    class MeasurementSelectionListener implements SelectionListener {
        @Override
        public boolean onMeasureRequested(Measurement measurement) {
            // The checks run in order: launch guard, picture file present, PreconditionChecker,
            // then free storage; any failure returns false and nothing is started.
            if (isLaunching) {
                return false;
            }
            String picturePath = MeasurementStorage.getMeasurementPath(context,
                                                                       measurement);
            if (!FileUtils.fileExists(picturePath)) {
                AlertDialogs.createMessageDialog(context,
                                               context.getString(R.string.missing_picture), true).show();
                return false;
            }
            if (!PreconditionChecker.checkPreconditions(context, measurement)) {
                return false;
            }

            if (DeviceUtils.isStorageLow25(context)) {
                WarningDialogs.showWarning(context);
                return false;
            }

            // The guard is set before the screen starts; onActivityResult for request 0 clears it.
            isLaunching = true;
            AppComponent.get().getMeasurementRepository().refresh(measurement);
            Intent intent = new Intent(context, MeasurePictureActivity.class);
            intent.putExtra("measurement", measurement);
            intent.putExtra("measure_intention", MeasureIntention.MEASURE_SAVED_IMAGE);
            startActivityForResult(intent, 0);
            return true;
        }

        @Override
        public void onSelectionChanged(List<? extends Measurement> selections) {
            // The list passed in is not used; refreshSelection reads the selection from the
            // adapter again.
            refreshSelection();
        }

        @Override
        public void onSendRequested(boolean engrave, Measurement m) {
            List<Measurement> measurements = new ArrayList<>();
            measurements.add(m);
            sendEmail(measurements, engrave);
        }

        @Override
        public boolean onPreviewRequested(Measurement measurement) {
            // Shares the launch guard with the measure screen, so only one of the two can be
            // opening at a time.
            if (isLaunching) {
                return false;
            }
            isLaunching = true;
            Intent intent = new Intent(context, PileViewActivity.class);
            intent.putExtra("measurement", measurement.getId());
            startActivityForResult(intent, 1);
            return true;
        }

        @Override
        public void onDeleteRequested(Measurement measurement) {
            List<Measurement> measurements = new ArrayList<>();
            measurements.add(measurement);
            deleteMeasurements(measurements);
        }
    }

    /**
     * Rebuilds the whole list from each delivered cursor. picture_name, extension and uploaded are
     * always read, while the nullable columns are set only when present, so an absent value leaves
     * that Measurement field untouched.
     */
    private class MeasurementLoadListener implements Loader.OnLoadCompleteListener<Cursor> {
        @Override
        public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
            // An empty result shows the no-images text and hides the list but keeps its space.
            if (cursor.getCount() == 0) {
                findViewById(R.id.text_no_images).setVisibility(View.VISIBLE);
                measurementList.setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.text_no_images).setVisibility(View.GONE);
                measurementList.setVisibility(View.VISIBLE);
            }
            List<Measurement> measurements = new ArrayList<>();
            while (cursor.moveToNext()) {
                Measurement m = new Measurement();
                m.setId(cursor.getInt(0));
                m.setPictureName(cursor.getString(1));
                m.setExtension(cursor.getString(2));
                if (!cursor.isNull(3)) {
                    m.setGroupId(cursor.getInt(3));
                }
                if (!cursor.isNull(4)) {
                    m.setTimberTypeId(cursor.getInt(4));
                }
                m.setUploaded(cursor.getInt(5));
                if (!cursor.isNull(6)) {
                    m.setComment(cursor.getString(6));
                }
                if (!cursor.isNull(7)) {
                    m.setImageHash(cursor.getInt(7));
                }
                if (!cursor.isNull(8)) {
                    m.setVersionCode(cursor.getInt(8));
                }
                if (!cursor.isNull(9)) {
                    m.setDrivePath(cursor.getString(9));
                }
                if (!cursor.isNull(10)) {
                    m.setMeasured(cursor.getInt(10));
                }
                if (!cursor.isNull(11)) {
                    m.setLogCount(cursor.getInt(11));
                }
                if (!cursor.isNull(12)) {
                    m.setApiMeasurementId(cursor.getInt(12));
                }
                measurements.add(m);
            }
            measurementAdapter.setItems(measurements);
            measurementAdapter.notifyDataSetChanged();
            // Row count has changed, so the buttons and count bar are recomputed against the new
            // items.
            refreshSelection();
        }
    }

    class DeleteClickListener implements View.OnClickListener {
        /**
         * True for 500 ms after a click; clicks in that window are ignored, so a quick double tap
         * opens one confirmation.
         */
        boolean clickPending = false;

        @Override
        public void onClick(View view) {
            if (clickPending) {
                return;
            }
            clickPending = true;

            deleteMeasurements(measurementAdapter.getSelectedItems());
            // Each accepted click schedules its own one-shot Timer, whose task clears the flag on
            // the Timer's thread.
            Timer clickTimer = new Timer();
            TimerTask clickTimerTask = new TimerTask() {
                @Override
                public void run() {
                    clickPending = false;
                    // Ends the Timer's thread once its one task has run.
                    clickTimer.cancel();
                }
            };
            clickTimer.schedule(clickTimerTask, 500);
        }
    }

    /**
     * Opens a popup offering engraved or original sending; the selection is read when a menu item
     * is picked, not when the button is clicked.
     */
    class EmailClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            PopupMenu popupMenu = new PopupMenu(context, view);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_send_engraved:
                            List<Measurement> measurements = measurementAdapter.getSelectedItems();
                            sendEmail(measurements, true);
                            return true;
                        case R.id.action_send_original:
                            measurements = measurementAdapter.getSelectedItems();
                            sendEmail(measurements, false);
                            return true;
                        default:
                            return false;
                    }
                }
            });
            popupMenu.inflate(R.menu.results_activity_email);
            popupMenu.show();

        }
    }

    class SelectAllClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            List<Measurement> selections = measurementAdapter.getSelectedItems();
            // For example, 3 of 5 selected selects all 5, and 5 of 5 clears them all.
            boolean allSelected = (selections.size() == measurementAdapter.getItemCount());
            measurementAdapter.selectAll(!allSelected);
            measurementAdapter.notifyDataSetChanged();
        }
    }
}
