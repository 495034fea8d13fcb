/*
 * Synchronizes account state with the server by an authenticated GET to /hello in SYNC mode. On a
 * 200 reply it clears any stored API error and marks the app online. It then stores the remaining
 * measurements and account type, the feature list and the server build id, and replaces the stored
 * prices. Any other status stores 401, 402 or 403 in the account preferences. Whatever happens,
 * including a parse exception, it maps connectivity and status to one of the state codes and posts
 * it to the callback on the main looper.
 */
package app.measurement2;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.RemoteException;

import ee.almemex.db.MyContentProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.capture.ui.OnlineWarnings;
import app.measure.ConnectivityHelper;
import app.measure.ErrorReporter;
import app.measure.SharedPrefsProvider;
import app.tools.AppComponent;
import feature.SharedPrefsFeatureProvider;

public class SyncTask implements Runnable {

    public static int stateOk = 1;
    public static int stateError = 2;
    public static int statePaymentRequired = 3;
    public static int stateUnauthorized = 4;
    public static int stateOffline = 5;

    private SyncCallback listener;
    private Context context;

    public interface SyncCallback {
        void onSyncResult(int result, int status);
    }

    public SyncTask(Context context) {
        this.context = context;
    }

    public SyncTask(Context context, SyncCallback listener) {
        this(context);
        this.listener = listener;
    }

    private void clearApiError() {
        SharedPreferences prefs = SharedPrefsProvider.getCurrentAccountPrefs(context);
        prefs.edit().remove("api_error").apply();
    }

    /**
     * Accepts exactly four packages. Inside one batch it deletes every price row and then inserts
     * the new ones, so the table holds only this reply's prices. Any other count leaves the table
     * untouched and logs the raw array length.
     */
    private static void storePrices(Context context, JSONArray pricesJson) throws JSONException, RemoteException, OperationApplicationException {
        List<MeasurementPackage> measurementPackages = PriceParserKt.parsePrices(pricesJson);
        if (measurementPackages.size() == 4) {
            ArrayList<ContentValues> valuesList = new ArrayList<>();
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            for (MeasurementPackage mPack : measurementPackages) {
                ContentValues values = new ContentValues();
                values.put("price_per_picture", mPack.getPricePerPicture());
                values.put("package_price", mPack.getPrice());
                values.put("measurement_count", mPack.getMeasurementCount());
                values.put("headline", mPack.getHeadline());
                valuesList.add(values);
            }

            // The delete must come before the inserts, or it would also remove the rows just
            // added.
            operations.add(ContentProviderOperation
                    .newDelete(MyContentProvider.priceUri)
                    .build());

            for (ContentValues values : valuesList) {
                operations.add(ContentProviderOperation
                        .newInsert(MyContentProvider.priceUri)
                        .withValues(values)
                        .build());
            }

            context.getContentResolver().applyBatch("ee.almemex.counter.AlmeMex", operations);
        } else {
            ErrorReporter.logException(new IllegalArgumentException(), "Number of measurement packages should " +
                    "be 4, but is actually " + pricesJson.length());
        }
    }

    /**
     * The code is stored only when hasStatus matches 401, 402 or 403. Other errors leave the
     * previous value in place until the next 200 clears it.
     */
    private void storeApiError(HttpResponse response) {
        if (response.hasStatus(401, 402, 403)) {
            SharedPreferences prefs = SharedPrefsProvider.getCurrentAccountPrefs(context);
            prefs.edit().putInt("api_error", response.getStatusCode()).apply();
        }
    }

    private void parseFeatures(JSONObject json) throws JSONException {
        JSONArray featuresJson = json.getJSONArray("features");
        List<String> features = new ArrayList<>();

        for (int i = 0; i < featuresJson.length(); i++) {
            String feature = featuresJson.getString(i);
            features.add(feature);
        }

        SharedPrefsFeatureProvider.INSTANCE.updateFeatures(features);
    }

    private void storeBuildId(JSONObject json) throws JSONException {
        if (json.has("live_build_id")) {
            int liveBuildId = json.getInt("live_build_id");
            SharedPrefsProvider.getDefaultPrefs(context).edit().putInt("app_version_server", liveBuildId).apply();
        }
    }

    /**
     * org.json returns "null" from getString for a JSON null. A null count marks the account as
     * not personal and leaves the stored count alone. A number such as 12 stores 12 and marks it
     * personal. A missing key or a non-numeric string throws.
     */
    private void storeRemainingMeasurements(JSONObject json) throws JSONException {
        String remainingMeasurementsString = json.getString("remaining_measurements");
        if (remainingMeasurementsString == null || remainingMeasurementsString.equals("null")) {
            SharedPreferences prefs = SharedPrefsProvider.getCurrentAccountPrefs(context);
            prefs.edit().putBoolean("is_personal", false).apply();
        } else {
            int remainingMeasurements = json.getInt("remaining_measurements");
            ConnectivityHelper.setRemainingMeasurements(context, remainingMeasurements);
            SharedPreferences prefs = SharedPrefsProvider.getCurrentAccountPrefs(context);
            prefs.edit().putBoolean("is_personal", true).apply();
        }
    }

    private void refreshLocalState() {
        new OnlineWarnings(context, null).markOnline();
    }

    private void handlePrices(JSONObject json) throws JSONException, RemoteException, OperationApplicationException {
        if (json.has("prices")) {
            JSONArray pricesJson = json.getJSONArray("prices");
            storePrices(context, pricesJson);
        }
    }

    /**
     * For example, no connection gives stateOffline whatever the status, 402 gives
     * statePaymentRequired, 401 or 403 gives stateUnauthorized, and 500 gives stateError. The
     * callback is posted to the main looper, so it runs on the UI thread.
     */
    private void notifyStatus(boolean connected, final int status) {
        if (listener == null) return;

        int result = stateOk;
        if (!connected) {
            result = stateOffline;
        } else if (status == 200) {
            result = stateOk;
        } else if (status == 402) {
            result = statePaymentRequired;
        } else if (status == 401 || status == 403) {
            result = stateUnauthorized;
        } else {
            result = stateError;
        }

        final int finalResult = result;

        Handler uiHandler = new Handler(context.getMainLooper());
        uiHandler.post(() -> notifyListener(finalResult, status));
    }

    private void notifyListener(int state, int status) {
        listener.onSyncResult(state, status);
    }

    @Override
    public void run() {
        String baseUrl = AppComponent.getInstance().getBaseUrl();
        HttpClient client = new HttpClient();
        HttpResponse response = client.request(context, baseUrl, "/hello", HttpClient.HttpMethod.GET,
                HttpClient.RequestMode.SYNC, null, true);

        try {
            if (response.isSuccessful()) {
                if (response.getStatusCode() == 200) {
                    // These steps run in order, so an exception in one skips the rest. For
                    // instance, a missing remaining_measurements key leaves features, build id and
                    // prices unchanged.
                    JSONObject json = new JSONObject(response.getBody());
                    clearApiError();
                    refreshLocalState();
                    storeRemainingMeasurements(json);
                    parseFeatures(json);
                    storeBuildId(json);
                    handlePrices(json);
                } else {
                    storeApiError(response);
                }
            }
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }

        // Reached even after a caught exception, so the callback always hears the HTTP status,
        // even when parsing failed.
        notifyStatus(response.isSuccessful(), response.getStatusCode());
    }
}
