/*
 * Runs in the background and asks the server for this device's details, using the current
 * account's stored auth token. Only a successful 200 reply writes anything: the company name and
 * email go into that account's preferences, and measurement_disabled_last_online is set to false.
 * With no token, or an empty one, no request is made.
 */
package app.measurement2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.measure.SharedPrefsProvider;
import app.tools.AppComponent;

public class DeviceInfoTask extends AsyncTask<Void, Void, Void> {

    private Context context;

    public DeviceInfoTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            SharedPreferences prefs = SharedPrefsProvider.getCurrentAccountPrefs(context);

            String token = prefs.getString("auth_token", null);

            if (token != null && !token.equals("")) {
                String baseUrl = AppComponent.getInstance().getBaseUrl();
                HttpClient client = new HttpClient();
                HttpResponse response = client.requestWithToken(context, baseUrl, "/device_info", HttpClient.HttpMethod.GET,
                        HttpClient.RequestMode.SYNC, null, true, token);

                if (response.isSuccessful() && response.getStatusCode() == 200) {
                    JSONObject json = new JSONObject(response.getBody());
                    // If either key is missing, getString throws before the editor is reached. The
                    // exception is reported and no preference is changed.
                    String companyName = json.getString("name");
                    String email = json.getString("email");

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("measurement_disabled_last_online", false);
                    editor.putString("company_name", companyName);
                    editor.putString("email", email);
                    // apply writes asynchronously, so the values may reach storage after this task
                    // returns.
                    editor.apply();
                }
            }
        } catch (JSONException e) {
            com.bugsnag.android.Bugsnag.notify(e);
            e.printStackTrace();
        }

        return null;
    }
}
