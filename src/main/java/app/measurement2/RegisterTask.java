/*
 * Registers this device with the server as an AsyncTask. onPreExecute can show a non-cancelable
 * progress dialog. doInBackground builds a JSON body, POSTs it to /register without authentication
 * and maps the outcome to one of the RESULT_ codes. On a 200 reply it also keeps the token, email,
 * name and organization. onPostExecute dismisses the dialog and passes everything to the callback
 * on the main thread. AsyncTask makes the fields written in the background visible there.
 */
package app.measurement2;

import ee.almemex.counter.R;
import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialogs.Alert;
import app.dialogs.AlertDialogs;
import app.measure.DeviceUtils;
import app.measure.ErrorReporter;
import app.tools.AppComponent;

public class RegisterTask extends AsyncTask<Void, Void, Void> {

    public interface RegisterCallback {
        void onResult(int resultCode, String token, String email, String name, String organization);
    }

    private String deviceNameKey = "device_name";
    private String userEmailKey = "user_email";
    private String deviceIdKey = "device_id";
    private String signupKeyName = "signup_key";
    private String newsletterAllowedKey = "newsletter_allowed";

    private Context context;
    private Alert dialog;
    private boolean showProgress;
    private String deviceId;
    private RegisterCallback callback;

    private String deviceName;
    private String userEmail;
    private String signupKey;
    private boolean newsletterAllowed;
    private boolean includeNewsletter = true;

    public RegisterTask(Context context, boolean showProgress, String deviceName, String userEmail, String signupKey, RegisterCallback callback) {
        this.context = context;
        this.showProgress = showProgress;

        this.includeNewsletter = false;

        this.deviceName = deviceName;
        this.userEmail = userEmail;
        // The device id is read once, on the thread that builds the task, not at execution time.
        this.deviceId = DeviceUtils.getDeviceId(context);
        this.signupKey = signupKey;
        this.callback = callback;
    }

    private String token;
    private String email;
    private String name;
    private String organization;

    private int result;

    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_INVALID_SIGNUP_KEY = 2;
    public static final int RESULT_UNPROCESSABLE = 3;
    public static final int RESULT_FAILED_NO_CONNECTION = 4;

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            this.dialog = new AlertDialogs.Builder(this.context, R.layout.progress_dialog)
                    .setCancelable(false)
                    .setText(R.id.dialogMessage, context.getString(R.string.loading) + "...")
                    .create();
            dialog.show();
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // If building the JSON fails, the body stays an empty string and the request is still
        // sent.
        String body = "";
        try {
            JSONObject json = new JSONObject();
            if (deviceName != null) {
                json.put(deviceNameKey, deviceName);
            }

            if (userEmail != null) {
                json.put(userEmailKey, userEmail);
            }

            // These are put even when null. With a null value, org.json removes the key, so the
            // field is simply left out of the body.
            json.put(deviceIdKey, deviceId);
            json.put(signupKeyName, signupKey);

            if (includeNewsletter) {
                json.put(newsletterAllowedKey, newsletterAllowed);
            }

            body = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String baseUrl = AppComponent.getInstance().getBaseUrl();
        HttpClient client = new HttpClient();
        HttpResponse response = client.request(context, baseUrl, "/register", HttpClient.HttpMethod.POST, HttpClient.RequestMode.GENERIC, body, false);
        // RESULT_ERROR is the default. It covers statuses other than 200, 404 and 422 (such as
        // 500), and also a 200 whose JSON lacks a field, because RESULT_OK is set only after every
        // field was read. In that case some of token, email and name may already be set.
        result = RESULT_ERROR;
        if (response.isSuccessful()) {
            try {
                if (response.getStatusCode() == 200) {
                    JSONObject json = new JSONObject(response.getBody());
                    JSONObject jsonDevice = json.getJSONObject("device");

                    token = jsonDevice.getString("token");
                    email = jsonDevice.getString("user_email");
                    name = jsonDevice.getString("name");
                    organization = json.getString("organization_name");

                    result = RESULT_OK;
                } else if (response.getStatusCode() == 404) {
                    result = RESULT_INVALID_SIGNUP_KEY;
                } else if (response.getStatusCode() == 422) {
                    result = RESULT_UNPROCESSABLE;
                }
            } catch (JSONException e) {
                ErrorReporter.logException(e);
            }
        } else {
            // Any unsuccessful response maps to this code, whatever its cause.
            result = RESULT_FAILED_NO_CONNECTION;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        AlertDialogs.dismissAlert(dialog);
        if (callback != null) {
            callback.onResult(result, token, email, name, organization);
        }
    }

}
