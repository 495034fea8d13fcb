/*
 * Blocks on a POST with an empty body to /logins, authenticated with the current account's stored
 * token, and returns the "nonce" field of a 200 reply. Returns null when there is no token, when
 * the request fails or is not 200, or when any exception occurs; exceptions are reported first.
 */
package app.measurement2;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import app.measure.ErrorReporter;
import app.measure.SharedPrefsProvider;
import app.tools.AppComponent;

public class NonceFetcher {

    private Context context;

    public NonceFetcher(Context context) {
        this.context = context;
    }

    public String fetchNonce() {
        String nonce = null;
        try {
            SharedPreferences prefs = SharedPrefsProvider.getCurrentAccountPrefs(context);
            String token = prefs.getString("auth_token", null);

            if (token != null && !token.equals("")) {
                String baseUrl = AppComponent.getInstance().getBaseUrl();
                HttpClient client = new HttpClient();
                HttpResponse response = client.requestWithToken(context, baseUrl, "/logins", HttpClient.HttpMethod.POST,
                        HttpClient.RequestMode.GENERIC, null, true, token);

                if (response.isSuccessful() && response.getStatusCode() == 200) {
                    JSONObject json = new JSONObject(response.getBody());
                    nonce = json.getString("nonce");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.logThrowable(e);
        }

        return nonce;
    }
}
