/*
 * Shows the payment options screen: four buy buttons whose labels and prices come from the price
 * content provider, a features link that opens a dialog, and a form for requesting a monthly quote
 * by email. onCreate fills the screen and attaches the listeners. A buy click sets purchaseMade
 * and starts a PaymentFlow, and the next onResume reports RESULT_OK and finishes. A quote click
 * checks a per-account timestamp in shared preferences, collects devices, volume and unit in a
 * dialog, runs SendQuoteTask to open an email chooser, then stores a new timestamp.
 */
package ee.almemex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.cull.DatabaseHelper;

import ee.almemex.counter.R;
import ee.almemex.db.MyContentProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.capture.ui.BaseActivity;

import app.dialogs.PaymentFlow;

import app.measure.DeviceUtils;
import app.measure.IntercomManager;
import app.measure.NetworkUtils;
import app.measure.SharedPrefsProvider;
import app.measure.DateUtils;

import app.dialogs.Alert;
import app.dialogs.AlertDialogs;

public class PaymentActivity extends BaseActivity {

    /**
     * The activity itself, used by the inner classes for resources, preferences, dialogs and the
     * content resolver.
     */
    private Context context = this;
    /**
     * Set by BuyClickListener before a PaymentFlow starts and read in onResume, so returning to
     * this screen after any buy click closes it with RESULT_OK.
     */
    private boolean purchaseMade = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws when
        // content has already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_payment_options);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Button buy1Button = findViewById(R.id.btn_buy_1);
        Button buy2Button = findViewById(R.id.btn_buy_2);
        Button buy3Button = findViewById(R.id.btn_buy_3);
        Button buy4Button = findViewById(R.id.btn_buy_4);
        TextView featuresText = findViewById(R.id.text_quotation);
        Button requestQuote = findViewById(R.id.btn_request_quote);

        // These helpers call findViewById, so they only work after setContentView above.
        setupFeaturesText(featuresText);
        showPackagePrices();
        makeOtherCurrenciesClickable();
        // Plan ids 1 to 4 follow the button order, which showPackagePrices fills from the most
        // expensive package row down.
        buy1Button.setOnClickListener(new BuyClickListener(1));
        buy2Button.setOnClickListener(new BuyClickListener(2));
        buy3Button.setOnClickListener(new BuyClickListener(3));
        buy4Button.setOnClickListener(new BuyClickListener(4));
        requestQuote.setOnClickListener(new RequestQuoteClickListener());
    }

    @Override
    public void onPause() {
        // The IntercomManager launcher is hidden while paused and shown again in onResume, so it
        // is only visible while this screen is in front.
        IntercomManager.hideLauncher();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (purchaseMade) {
            // a purchase flow was started, so report success to the caller and close
            setResult(RESULT_OK);
            finish();
        }

        IntercomManager.showLauncher();
    }

    /**
     * Spinner entries come from R.array.devices_array, the same array getDeviceName indexes, so
     * spinner positions and names stay aligned.
     */
    private ArrayAdapter<String> createDevicesAdapter() {
        List<String> adapterInput = new ArrayList<>();
        Collections.addAll(adapterInput, context.getResources().getStringArray(R.array.devices_array));
        return new ArrayAdapter<>(context, R.layout.widget_deivce_count_spinner_item, adapterInput);
    }

    /**
     * Maps a spinner position to its device string; only positions 0 to 5 are accepted and any
     * other value throws IllegalArgumentException.
     */
    private String getDeviceName(int devicesId) {
        String[] adapterInput = context.getResources().getStringArray(R.array.devices_array);
        String deviceName;

        switch (devicesId) {
            case 0:
                deviceName = adapterInput[0];
                break;
            case 1:
                deviceName = adapterInput[1];
                break;
            case 2:
                deviceName = adapterInput[2];
                break;
            case 3:
                deviceName = adapterInput[3];
                break;
            case 4:
                deviceName = adapterInput[4];
                break;
            case 5:
                deviceName = adapterInput[5];
                break;
            default:
                throw new IllegalArgumentException("Invalid devicesId");
        }
        return deviceName;
    }

    /**
     * The order here (cubic metres, cubic feet, board feet) must match the ids 0, 1 and 2 tested
     * in getUnitName.
     */
    private ArrayAdapter<String> createUnitsAdapter() {
        List<String> adapterInput = new ArrayList<>();
        adapterInput.add(context.getResources().getString(R.string.m3));
        adapterInput.add(context.getResources().getString(R.string.cubic_feet_short));
        adapterInput.add(context.getResources().getString(R.string.board_feet_short));
        return new ArrayAdapter<>(context, R.layout.widget_deivce_count_spinner_item, adapterInput);
    }

    /**
     * Returns null for a null id or any id outside 0 to 2.
     */
    private String getUnitName(Integer unitId) {
        if (unitId != null) {
            if (unitId == 0) return context.getResources().getString(R.string.m3);
            if (unitId == 1) return context.getResources().getString(R.string.cubic_feet_short);
            if (unitId == 2) return context.getResources().getString(R.string.board_feet_short);
        }
        return null;
    }

    /**
     * Shows a progress dialog on the UI thread, builds and starts the email chooser in
     * doInBackground, and cancels the dialog in onPostExecute.
     */
    class SendQuoteTask extends AsyncTask<Void, Void, Boolean> {

        private final String devicesCount;
        private final String volume;
        private final String unit;
        private ProgressDialog progressDialog;

        SendQuoteTask(String devicesCount, String volume, String unit) {
            this.devicesCount = devicesCount;
            this.volume = volume;
            this.unit = unit;
        }

        /**
         * Only the first two characters of the device name are kept, so a name such as "25
         * devices" becomes "25"; the volume is followed directly by the unit text with no space
         * between.
         */
        private String buildEmailBody(SharedPreferences prefs, String accountEmail) {

            return "Username: " + prefs.getString("user_name", "Not set") +
                   ", would like a monthly membership quote.\nE-mail: " +
                    accountEmail + "\nExpected number of devices: " + devicesCount.substring(0, 2) +
                   "\nApproximate volume: " + volume + unit + "\nApp: " + "log counter";
        }

        private String buildEmailSubject(String accountEmail) {
            // The send time is appended to the subject, so repeated requests produce distinct
            // subjects.
            String now = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
            return  accountEmail + " monthly membership quote " + now;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Account email and user name are read from the current account's preferences, with
            // "Not set" used when a key is missing.
            SharedPreferences prefs = SharedPrefsProvider.getCurrentAccountPrefs(context);
            String accountEmail = prefs.getString("email", "Not set");
            String subject = buildEmailSubject(accountEmail);
            String body = buildEmailBody(prefs, accountEmail);

            Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"sales@vendor.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(context, getString(R.string.no_email_clients), Toast.LENGTH_SHORT).show();
            }
            // Always returns true, including when no email client was found.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // progressDialog is non-null here because onPreExecute always runs before
            // doInBackground and onPostExecute.
            progressDialog.cancel();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
            super.onPreExecute();
        }
    }

    class RequestQuoteClickListener implements View.OnClickListener {

        /**
         * A request counts as recent when less than one whole day has passed since
         * DateUtils.startOfDay of the stored time.
         */
        private boolean wasQuoteSentRecently() {
            SharedPreferences prefs = SharedPrefsProvider.getCurrentAccountPrefs(context);
            long now = System.currentTimeMillis();
            // With no stored time the default equals now, so the next check returns false and a
            // first request is always allowed.
            long lastQuoteTime = prefs.getLong("last_quote_request_time",
                    now);
            if (now == lastQuoteTime) return false;
            long startOfDay = DateUtils.startOfDay(lastQuoteTime);
            // TimeUnit.DAYS.convert truncates, so for example a gap of 33 hours gives 1 (not
            // recent) and a gap of 23 hours gives 0 (recent).
            int daysDiff = (int) TimeUnit.DAYS.convert(now - startOfDay, TimeUnit.MILLISECONDS);
            return daysDiff == 0;
        }

        private void sendQuoteRequest(Spinner devicesSpinner, EditText volumeEdit, Spinner unitsSpinner,
                Alert alertDialog)
        {
            // The form dialog is dismissed only on the connected path; without a connection only a
            // message dialog is shown and nothing is sent.
            if (NetworkUtils.isConnected(context)) {
                alertDialog.dismiss();
                // ArrayAdapter item ids equal positions, so the selected id indexes directly into
                // the device and unit lists.
                String devicesCount = getDeviceName((int)devicesSpinner.getSelectedItemId());
                String volume = volumeEdit.getText().toString();
                String unit = getUnitName((int)unitsSpinner.getSelectedItemId());
                new SendQuoteTask(devicesCount, volume, unit).execute();
                // The timestamp is written as soon as the task is started, whether or not an email
                // is actually sent from the chooser.
                SharedPrefsProvider.getCurrentAccountPrefs(context).edit().putLong("last_quote_request_time", System.currentTimeMillis()).apply();
            } else {
                AlertDialogs.createMessageDialog(context, R.string.you_currently_have_no_internet_connection, true).show();
            }
        }

        @Override
        public void onClick(View v) {
            // At most one quote request per day; further clicks only show the "already sent"
            // message.
            if (wasQuoteSentRecently()) {
                AlertDialogs.createMessageDialog(context, R.string.email_already_sent, true).show();
                return;
            }

            View dialogView = LayoutInflater.from(context)
                    .inflate(R.layout.fragment_request_quote_dialog, null, false);
            Spinner devicesSpinner = dialogView.findViewById(R.id.spn_num_devices);
            EditText volumeEdit = dialogView.findViewById(R.id.ed_volume);
            Spinner unitsSpinner = dialogView.findViewById(R.id.spn_unit);

            ArrayAdapter<String> unitsAdaper = createUnitsAdapter();
            unitsAdaper.setDropDownViewResource(R.layout.widget_spinner_dropdown_item_default);
            unitsSpinner.setAdapter(unitsAdaper);

            ArrayAdapter<String> adapter = createDevicesAdapter();
            adapter.setDropDownViewResource(R.layout.widget_spinner_dropdown_item_default);
            devicesSpinner.setAdapter(adapter);

            // The Send button passes the alert into sendQuoteRequest, which decides whether to
            // dismiss it.
            new AlertDialogs.Builder(context, dialogView)
                    .setPositiveButton(R.string.send, false, (alert) -> sendQuoteRequest(devicesSpinner, volumeEdit, unitsSpinner, alert))
                    .create()
                    .show();
        }
    }

    class BuyClickListener implements View.OnClickListener {

        /**
         * Identifier passed to PaymentFlow; given 1 to 4 in onCreate.
         */
        private int planId;

        public BuyClickListener(int planId) {
            this.planId = planId;
        }

        @Override
        public void onClick(View v) {
            // The flag is set before the flow starts, so onResume closes this screen even if the
            // payment is abandoned.
            purchaseMade = true;
            new PaymentFlow(context, planId).requestPayment();
        }
    }

    private void showPackagePrices() {
        // Rows are sorted by package_price descending, so the first row fills the first button
        // set, the second row the second, and so on.
        Cursor c = context.getContentResolver().query(MyContentProvider.priceUri, DatabaseHelper.PRICE_PROJECTION, null, null,
                "package_price DESC");

        // Nothing is changed when the query returns null or no rows, and the layout's default
        // texts stay in place.
        if (c != null && c.moveToFirst()) {

            // Column 0 goes into the buy_for button label, column 1 is shown as a price with a
            // euro sign, column 2 goes into the measurements text; null columns are skipped
            // individually.
            if (!c.isNull(0)) {
                Button btn = findViewById(R.id.btn_buy_1);
                String text = context.getResources().getString(R.string.buy_for, c.getString(0));
                btn.setText(text);
            }
            if (!c.isNull(1)) {
                TextView text = findViewById(R.id.text_price_1);
                text.setText(c.getString(1) + "€");
            }
            if (!c.isNull(2)) {
                TextView text = findViewById(R.id.text_measurements_1);
                String measurements = context.getResources().getString(R.string.measurements, c.getString(2));
                text.setText(measurements);
            }

            // Each move advances to the row for the next button set, with the same column layout
            // as above.
            c.moveToNext();

            if (!c.isNull(0)) {
                Button btn = findViewById(R.id.btn_buy_2);
                String text = context.getResources().getString(R.string.buy_for, c.getString(0));
                btn.setText(text);
            }
            if (!c.isNull(1)) {
                TextView text = findViewById(R.id.text_price_2);
                text.setText(c.getString(1) + "€");
            }
            if (!c.isNull(2)) {
                TextView text = findViewById(R.id.text_measurements_2);
                String measurements = context.getResources().getString(R.string.measurements, c.getString(2));
                text.setText(measurements);
            }

            c.moveToNext();

            if (!c.isNull(0)) {
                Button btn = findViewById(R.id.btn_buy_3);
                String text = context.getResources().getString(R.string.buy_for, c.getString(0));
                btn.setText(text);
            }
            if (!c.isNull(1)) {
                TextView text = findViewById(R.id.text_price_3);
                text.setText(c.getString(1) + "€");
            }
            if (!c.isNull(2)) {
                TextView text = findViewById(R.id.text_measurements_3);
                String measurements = context.getResources().getString(R.string.measurements, c.getString(2));
                text.setText(measurements);
            }

            c.moveToNext();

            if (!c.isNull(0)) {
                Button btn = findViewById(R.id.btn_buy_4);
                String text = context.getResources().getString(R.string.buy_for, c.getString(0));
                btn.setText(text);
            }
            if (!c.isNull(1)) {
                TextView text = findViewById(R.id.text_price_4);
                text.setText(c.getString(1) + "€");
            }
            if (!c.isNull(2)) {
                TextView text = findViewById(R.id.text_measurements_4);
                String measurements = context.getResources().getString(R.string.measurements, c.getString(2));
                text.setText(measurements);
            }
        }
    }

    /**
     * Clickable part of the features text; tapping it opens the features dialog.
     */
    class FeaturesSpan extends ClickableSpan {

        @Override
        public void onClick(View widget) {
            showFeaturesDialog();
        }
    }

    private void setupFeaturesText(TextView quotationText) {
        // The span color comes from R.color.timbeter_green and is used to highlight the clickable
        // part.
        ForegroundColorSpan blackSpan = new ForegroundColorSpan(getResources().getColor(R.color.timbeter_green));
        String monthly = context.getResources().getString(R.string.monthly_package);
        String superior = context.getResources().getString(R.string.superior_additional_features);
        // The starting price 125 is passed as the format argument of the starting_from string.
        String startingFrom = context.getResources().getString(R.string.starting_from, 125);

        // The clickable range covers only the superior features text; for example, if monthly is
        // 10 characters and superior is 20, the span covers positions 10 to 30.
        int startSpan = monthly.length();
        int endSpan = startSpan + superior.length();

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(monthly);
        ssb.append(superior);
        ssb.append(startingFrom);
        ssb.setSpan(new PaymentActivity.FeaturesSpan(), startSpan, endSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(blackSpan, startSpan, endSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        quotationText.setText(ssb);
        // LinkMovementMethod is what delivers touches to the ClickableSpan; without it tapping the
        // text does nothing.
        quotationText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void makeOtherCurrenciesClickable() {
        TextView text = findViewById(R.id.text_other_currencies_available);
        // Lets links already in this text's resource string react to taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void showFeaturesDialog() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_features, null, false);
        final Dialog dialog;

        // Phone-sized devices get a fullscreen light theme; larger screens use the default dialog
        // style.
        if (DeviceUtils.isPhoneSized(context))
            dialog = new Dialog(context, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        else
            dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        dialog.setCancelable(true);

        // The OK button is looked up on the dialog after setContentView, because it lives in the
        // inflated features layout.
        Button okBtn = dialog.findViewById(R.id.btn_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide() only makes the dialog invisible; the back key also closes it because it
                // is cancelable.
                dialog.hide();
            }
        });

        dialog.show();

    }

}
