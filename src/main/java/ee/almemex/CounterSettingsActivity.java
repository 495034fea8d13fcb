/*
 * Activity that lets the user set the name, log length, group, timber type, quality, shipment
 * number and comment of a measured pile, and returns the edited Measurement as its result.
 * onCreate reads the Measurement and MeasureIntention from the launching intent and decides
 * whether to show full settings. It builds the spinners, fills the fields, proposes a pile name
 * and attaches a name validator. Fields come from the measurement in full-settings mode, otherwise
 * from the current account's last-used preferences. FilenameWatcher keeps inputValid up to date,
 * and saveAndFinish refuses to save while it is false; a successful save also stores the chosen
 * values as defaults for the next time.
 */
package ee.almemex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import ee.almemex.counter.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.timber.model.CounterEntry;
import app.timber.model.CounterItem;
import app.timber.model.Measurement;

import intention.MeasureIntention;

import timber.TimberQualities;
import timber.TimberTypes;

import detection.LogDetector;

import app.capture.ui.BaseActivity;

import app.measure.BreadcrumbLogger;
import app.measure.DeviceUtils;
import app.measure.IdListAdapter;
import app.measure.MeasurementStorage;
import app.measure.SharedPrefsProvider;
import app.measure.ViewUtils;

// The activity where user can enter additional information about measured piles
// such as Log Length and pile quality.

public class CounterSettingsActivity extends BaseActivity {

	private Context context = this;
	/**
	 * Starts true and is changed only by FilenameWatcher; while it is false, saveAndFinish returns
	 * without saving or finishing.
	 */
	private boolean inputValid = true;
	private EditText pileNameField;
	private EditText logLengthField;
	private EditText commentField;
	private EditText shipmentNumberField;
	private Spinner groupSpinner;
	private Spinner timberTypeSpinner;
	private Spinner qualitySpinner;
	private IdListAdapter<CounterEntry> timberTypeAdapter;
	private IdListAdapter<CounterItem> qualityAdapter;

	private MeasureIntention measureIntention;

	@SuppressWarnings("FieldCanBeLocal")
	private boolean useLengthHint;
	/**
	 * True only for MEASURE_AGAIN_NEW. A new unused numbered name is then proposed, and the name
	 * is validated even when it equals the measurement's current name.
	 */
	private boolean isMeasureAgain;
	/**
	 * In full-settings mode, fields are loaded from the incoming measurement, and its removed or
	 * flagged type and quality are appended to the lists. Otherwise, last-used values are read
	 * from preferences.
	 */
	private boolean showFullSettings;
	private Measurement measurement;

	public class SaveClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			saveAndFinish();
		}
	}

	/**
	 * Finds the next available unused pictureName, by starting from the
	 * measurement's current name and incrementing until it finds an unused name.
	 *
	 * @return the next available unused pictureName
	 */
	private String nextFreeFileName() {
		// Example for a name ending in " - 3", such as "Pile - 3": the pattern matches, counting
		// starts at 4, and the first name whose file does not exist is returned ("Pile - 4", then
		// "Pile - 5", and so on). A name without such a suffix, such as "Pile", tries "Pile - 2",
		// then "Pile - 3", and so on. Both loops end only when a free name is found.
		String name = measurement.getPictureName();
		Pattern numberEnd = Pattern.compile(".+? - (\\d+?)$");
		Matcher m = numberEnd.matcher(name);
		if (m.matches()) {
			// use the number from the end of the name
			int i = Integer.parseInt(m.group(1));
			i++;
			String dir = MeasurementStorage.getMeasurementDir(context, measurement);
			while (true) {
				// The lazy digit group anchored at the end still consumes all trailing digits, so
				// "Pile - 12" becomes "Pile - 13" and not "Pile - 113".
				String testName = name.replaceFirst("(\\d+?)$", String.valueOf(i));
				// The path is formed by plain concatenation of directory, name, a dot and the
				// extension, so the directory string must already end with a separator.
				if (!new File(dir + testName + "." + measurement.getExtension()).exists()) {
					return testName;
				}
				i++;
			}
		} else {
			// append a number
			int i = 2;
			String dir = MeasurementStorage.getMeasurementDir(context, measurement);
			while (true) {
				String testName = name + " - " + i;
				if (!new File(dir + testName + "." + measurement.getExtension()).exists()) {
					return testName;
				}
				i++;
			}
		}
	}

	private void setupSpinners() {
		// The spinner position is used directly as the group id, both when saving and when passed
		// to getGroupDirFor. The order here therefore fixes the ids: 0 is inventory, 1 incoming, 2
		// outgoing and 3 uncategorized, which is the default in loadFieldValues.
		String[] groupOptions = {
				getResources().getString(R.string.inventory), getResources().getString(R.string.incoming),
				getResources().getString(R.string.outgoing),
				getResources().getString(R.string.uncategorized)};

		TimberTypes timberTypeBase = TimberTypes.getInstance(this.context);
		List<CounterEntry> timberTypes = timberTypeBase.getAll();
		timberTypeAdapter = new IdListAdapter<>(context, false, timberTypes, R.layout.widget_spinner_item_default, R.layout.widget_spinner_dropdown_item_default);

		timberTypeSpinner.setAdapter(timberTypeAdapter);
		TimberQualities qualityBase = TimberQualities.getInstance(context);
		List<CounterItem> measuredPileQualities = qualityBase.getAll();

		// Only in full-settings mode is the measurement's own type or quality appended when getAll
		// did not provide it as selectable, so that loadFieldValues can still select the saved id.
		// For a removed id, labelFor supplies the display text.
		if (showFullSettings) {
			CounterEntry timberType = timberTypeBase.findById(measurement.getTimberTypeId());
			if (timberType == null) { // timber type has been removed from list
				String value = CounterEntry.labelFor(context, measurement.getTimberTypeId());
				timberType = new CounterEntry(measurement.getTimberTypeId(), value);
				timberTypes.add(timberType);
			} else if (timberType.getFlag()) { // timber type is no longer active
				timberTypes.add(timberType);
			}

			// Quality is optional, and a null quality adds nothing to the list.
			if (measurement.getTimberQuality() != null) {
				CounterItem quality = qualityBase.findById(measurement.getTimberQuality());
				if (quality == null) { // quality has been removed from list
					String value = CounterItem.labelFor(context, measurement.getTimberQuality());
					quality = new CounterItem(measurement.getTimberQuality(), value);
					measuredPileQualities.add(quality);
				} else if (quality.getFlag()) { // quality is no longer active
					measuredPileQualities.add(quality);
				}
			}
		}

		ArrayAdapter<?> groupAdapter = new ArrayAdapter<>(context, R.layout.widget_spinner_item_default, groupOptions);
		groupAdapter.setDropDownViewResource(R.layout.widget_spinner_dropdown_item_default);

		// The spinners are bound to the adapters created here. loadFieldValues later looks up
		// positions in these same adapter fields, so they must stay the ones set on the spinners.
		timberTypeAdapter = new IdListAdapter<>(context, false, timberTypes);
		qualityAdapter = new IdListAdapter<>(context, true, measuredPileQualities);

		groupSpinner.setAdapter(groupAdapter);
		timberTypeSpinner.setAdapter(timberTypeAdapter);
		qualitySpinner.setAdapter(qualityAdapter);
	}

	/**
	 * Revalidates the pile name after every edit and stores the outcome in inputValid. The reason
	 * for a rejection is shown as an error on the name field.
	 */
	class FilenameWatcher implements TextWatcher {
		private final String illegalChars = "|\\?*<\":>+[]/.\n\'";

		/**
		 * Returns true as soon as any listed character is found. An empty string contains none,
		 * but empty names are rejected earlier in afterTextChanged.
		 */
		private boolean containsIllegalChar(String s) {
			for (char c : illegalChars.toCharArray()) {
				if (s.indexOf((int) c) != -1) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The currently selected group chooses the directory in which an existing file with
			// the same name counts as a collision.
			int groupId = groupSpinner.getSelectedItemPosition();
			String groupDir = MeasurementStorage.getGroupDirFor(context, groupId, measurement.getDrivePath());

			// validate name to make sure the file doesn't already exist
			String newName = pileNameField.getText().toString().trim();
			// An unchanged name is accepted without checks, except when measuring again, where
			// even the unchanged name must not match an existing file. The checks run in order and
			// the first failure sets the error. For example, a 130-character name is rejected as
			// too long before its characters are inspected.
			if (isMeasureAgain || !newName.equals(measurement.getPictureName())) {
				if (newName.length() == 0) {
					pileNameField.setError(context.getString(R.string.empty_filename_error));
					inputValid = false;
				} else if (newName.length() >= 120) {
					pileNameField.setError(getString(R.string.name_too_long));
					inputValid = false;
				} else if (containsIllegalChar(newName)) {
					pileNameField.setError(context.getString(R.string.illegal_characters_in_name));
					inputValid = false;
				} else if (groupDir != null && new File(groupDir + newName + "." + measurement.getExtension()).exists()) {
					pileNameField.setError(context.getString(R.string.file_exists));
					inputValid = false;
				} else {
					inputValid = true;
				}
			} else {
				inputValid = true;
			}
		}
	}

	/**
	 * A null value removes the key, so the later prefs.contains checks in loadFieldValues see
	 * nothing stored rather than a stale value.
	 */
	private void putOptionalInt(SharedPreferences.Editor prefs, String key, Integer value) {
		if (value == null) {
			prefs.remove(key);
		} else {
			prefs.putInt(key, value);
		}
	}

	/**
	 * Preferences only hold floats, so the length in meters is narrowed from double to float.
	 */
	private void putOptionalFloat(SharedPreferences.Editor prefs, String key, Double value) {
		if (value == null) {
			prefs.remove(key);
		} else {
			prefs.putFloat(key, (float) value.doubleValue());
		}
	}

	/**
	 * Saves the log length and pile name input by the user. Also saves the
	 * grouping table to the measurement. Returns the user to the measuring
	 * activity.
	 */
	private void saveAndFinish() {
		// An invalid name blocks saving entirely; the error already shown on the name field
		// remains.
		if (!inputValid) {
			return;
		}

		Double meters = null;
		// The field holds whole centimeters, so "250" becomes 2.5 meters. An empty field saves a
		// null length. Input such as "2.5" fails parseInt, which shows an error and aborts before
		// anything on the measurement is changed.
		if (logLengthField.getText().length() != 0) {
			try {
				double length = Integer.parseInt(logLengthField.getText().toString()) / 100d;
				meters = length;
			} catch (Exception e) {
				logLengthField.setError(getString(R.string.invalid_value));
				return;
			}
		}
		measurement.setLogLength(meters);
		measurement.setShipmentNumber(ViewUtils.getTextOrNull(shipmentNumberField,true));
		measurement.setGroupId(groupSpinner.getSelectedItemPosition());
		// The item id of the selected adapter row, not its position, becomes the timber type id.
		measurement.setTimberTypeId((int) timberTypeSpinner.getSelectedItemId());
		measurement.setTimberQuality(ViewUtils.getSelectedItemIdOrNull(qualitySpinner));
		measurement.setPictureName(pileNameField.getText().toString().trim());

		String userComment = commentField.getText().toString().trim();
		if (userComment.isEmpty()) {
			userComment = null;
		}
		measurement.setComment(userComment);

		// These keys are what loadFieldValues reads when full settings are not shown. A null
		// length or quality removes its key, so no default is preselected next time.
		SharedPreferences.Editor editor = SharedPrefsProvider.getCurrentAccountPrefs(context).edit();
		putOptionalFloat(editor, "lastUsedLogLength", meters);
		editor.putString("shipmentNumber", measurement.getShipmentNumber());
		editor.putInt("group", measurement.getGroupId());
		putOptionalInt(editor, "timberType", measurement.getTimberTypeId());
		putOptionalInt(editor, "timberQuality", measurement.getTimberQuality());
		editor.apply();

		// go back to measurement activity
		Intent result = new Intent();
		// The caller receives the edited measurement under the same extra key it used to pass it
		// in.
		result.putExtra("measurement", measurement);
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * When measuring again, the current name is replaced by the next unused numbered name.
	 * Otherwise the measurement's name is shown unchanged.
	 */
	private void fillPileName() {
		String pileName;
		if (isMeasureAgain) {
			pileName = nextFreeFileName();
		} else {
			pileName = measurement.getPictureName();
		}

		pileNameField.setText(pileName);
	}

	private void loadFieldValues() {
		SharedPreferences prefs = SharedPrefsProvider.getCurrentAccountPrefs(context);
		// The US locale with pattern "0" prints a whole number with no grouping separator. For
		// example, 2.5 m times 100 gives "250", and 2.456 m gives 245.6, printed as "246".
		DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
		decimalFormat.applyPattern("0");

		if (showFullSettings) {
			if (measurement.getLogLength() != null) {
				double centimeters = measurement.getLogLength() * 100d;
				logLengthField.setText(decimalFormat.format(centimeters));
			}
		} else if (prefs.contains("lastUsedLogLength")) {
			// The default 2.5f is never used here, because the key's presence was checked first.
			float centimeters = prefs.getFloat("lastUsedLogLength", 2.5f) * 100f;
			logLengthField.setText(decimalFormat.format(centimeters));
		}

		if (showFullSettings) {
			shipmentNumberField.setText(measurement.getShipmentNumber());
		}

		int group;
		if (showFullSettings) {
			group = measurement.getGroupId();
		} else {
			// Default 3 selects the fourth option, uncategorized.
			group = prefs.getInt("group", 3);
		}
		groupSpinner.setSelection(group);

		int timberTypeId;
		if (showFullSettings) {
			Integer id = measurement.getTimberTypeId();
			if (id == null) {
				// A missing timber type falls back to id 1, the same default used on the
				// preference path.
				id = 1;
			}
			timberTypeId = id;
		} else {
			SharedPreferences timberTypePref = SharedPrefsProvider.getCurrentAccountPrefs(context);
			timberTypeId = timberTypePref.getInt("timberType", 1);
		}
		// This relies on setupSpinners having already filled timberTypeAdapter with the
		// measurement's type, even when that type is removed or flagged.
		int timberTypeItemPos = timberTypeAdapter.getPositionForId(timberTypeId);
		timberTypeSpinner.setSelection(timberTypeItemPos);

		Integer quality = null;
		if (showFullSettings) {
			quality = measurement.getTimberQuality();
		} else if (prefs.contains("timberQuality")) {
			quality = SharedPrefsProvider.getCurrentAccountPrefs(context).getInt("timberQuality", 1);
		}
		if (quality != null) {
			int itemPos = qualityAdapter.getPositionForId(quality);
			qualitySpinner.setSelection(itemPos);
		}

		if (showFullSettings) {
			commentField.setText(measurement.getComment());
		}
	}

	/**
	 * Starts the detector for the detection id in the intent, but only when the intent asks for
	 * detection and that detector has not finished. If no id was supplied, -1 is passed.
	 */
	private void checkLogDetection() {
		if (getIntent().getBooleanExtra("requires_log_detection", false)) {
			LogDetector detector = LogDetector.forDetectionId(getIntent().getLongExtra("detection_id", -1));
			if (!detector.isFinished()) {
				detector.start();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_counter_settings);

		Intent intent = getIntent();
		measureIntention = (MeasureIntention) intent.getSerializableExtra("measure_intention");
		measurement = (Measurement) intent.getSerializableExtra("measurement");

		isMeasureAgain = measureIntention == MeasureIntention.MEASURE_AGAIN_NEW;

		if (measureIntention == MeasureIntention.SAVE_WITHOUT_MEASURING ||
				measureIntention == MeasureIntention.EDIT_SETTINGS_ONLY) {
			BreadcrumbLogger.INSTANCE.logMeasureIntention(measureIntention);
		}

		boolean fromNewStack = intent.getBooleanExtra("settings_on_start_of_measurement", false);
		// Full settings are shown for every intention except SAVE_WITHOUT_MEASURING. They are also
		// hidden for MEASURE_AFTER_CAPTURE when the flag is true, but shown for it when the flag
		// is false.
		showFullSettings = measureIntention != MeasureIntention.SAVE_WITHOUT_MEASURING &&
				(measureIntention != MeasureIntention.MEASURE_AFTER_CAPTURE || !fromNewStack);
		useLengthHint = DeviceUtils.isPhoneSized(this);

		// get the views
		pileNameField = findViewById(R.id.ed_pile_name);
		logLengthField = findViewById(R.id.ed_log_length);
		shipmentNumberField = findViewById(R.id.ed_shipment_number);
		groupSpinner = findViewById(R.id.spn_group);
		timberTypeSpinner = findViewById(R.id.spn_timber_type);
		qualitySpinner = findViewById(R.id.spn_quality);
		commentField = findViewById(R.id.ed_comment);

		// The order matters: adapters must exist before loadFieldValues selects positions in them.
		checkLogDetection();
		setupSpinners();
		loadFieldValues();
		fillPileName();

		if (useLengthHint) {
			logLengthField.setHint(R.string.log_length);
		}

		// The watcher is attached after the initial name is set, so the proposed name is first
		// validated when the user edits it.
		pileNameField.addTextChangedListener(new FilenameWatcher());

		// Both the save row and the save button run the same save.
		findViewById(R.id.rl_save_button).setOnClickListener(new SaveClickListener());
		findViewById(R.id.btn_save).setOnClickListener(new SaveClickListener());
	}
}
