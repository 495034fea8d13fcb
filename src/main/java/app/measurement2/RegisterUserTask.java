/*
 * Registers a new account on the server as a Callable. call() serializes the constructor's fields
 * into a JSON registration body, POSTs it to /register/user on the app's base URL, and folds the
 * outcome into a RegisterResult. The code is 1 with an API key on status 200, and 2 with the
 * server's first error message on 422. It is also 2, with no message, for any other status or a
 * body that cannot be parsed, and 3 when no response was received.
 */
package app.measurement2;

import android.content.Context;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import app.measure.ErrorReporter;
import app.tools.AppComponent;

public class RegisterUserTask implements Callable<RegisterUserTask.RegisterResult> {

    private Context context;
    private final String name;
    private final String contactPerson;
    private final String phone;
    private final String adminEmail;
    private final String adminPassword;
    private final String promotionCode;

    public RegisterUserTask(Context context, String name, String contactPerson, String phone, String adminEmail, String adminPassword, String promotionCode) {
        this.context = context;
        this.name = name;
        this.contactPerson = contactPerson;
        this.phone = phone;
        this.adminEmail = adminEmail;
        this.adminPassword = adminPassword;
        this.promotionCode = promotionCode;
    }

    @Override
    public RegisterUserTask.RegisterResult call() {
        // data stays null when building the JSON throws, and the request is still made with it.
        String data = null;
        try {
            JSONObject registrationObject = new JSONObject();
            JSONObject registration = new JSONObject();
            registration.put("name", name);
            registration.put("contact_person", contactPerson);
            // phone is omitted when null; promotion_code is also omitted when empty, so both null
            // and "" send no code.
            if (phone != null) {
                registration.put("phone", phone);
            }
            registration.put("admin_email", adminEmail);
            registration.put("admin_password", adminPassword);
            if (promotionCode != null && !promotionCode.isEmpty()) {
                registration.put("promotion_code", promotionCode);
            }
            registrationObject.put("registration", registration);
            data = registrationObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int result;
        String apiKey = null;
        String error = null;

        String baseUrl = AppComponent.getInstance().getBaseUrl();
        HttpResponse response = new HttpClient().request(context, baseUrl, "/register/user", HttpClient.HttpMethod.POST,
                HttpClient.RequestMode.GENERIC, data, false);

        try {
            // Both 200 and 422 bodies are parsed as JSON objects. A missing "key" or "error"
            // field, or a body that is not JSON, throws JSONException and ends in the catch below
            // as code 2.
            if (response.isSuccessful() && response.getStatusCode() == 200) {
                JSONObject jsonObject = new JSONObject(response.getBody());
                apiKey = jsonObject.getString("key");
                result = 1;
            } else if (response.isSuccessful() && response.getStatusCode() == 422) {
                JSONObject jsonObject = new JSONObject(response.getBody());
                // Only the first entry of the "error" array is kept: for
                // {"error":["taken","short"]} the error is "taken".
                error = (String) jsonObject.getJSONArray("error").get(0);
                result = 2;
            } else if (!response.isSuccessful()) {
                result = 3;
            } else {
                // A received response with any other status, such as 500, yields code 2 with a
                // null error.
                result = 2;
            }
        } catch (JSONException e) {
            ErrorReporter.logException(e);
            result = 2;
        }

        return new RegisterUserTask.RegisterResult(result, apiKey, error);
    }

    /**
     * Immutable result; key is set only for code 1, and error only for a 422 whose body parsed.
     */
    public static class RegisterResult {
        private final int code;
        private final String key;
        private final String error;

        public RegisterResult(int code, String key, String error) {
            this.code = code;
            this.key = key;
            this.error = error;
        }

        /**
         * @return null if didn't error out
         */
        public String getError() {
            return error;
        }

        public int getCode() {
            return code;
        }

        public String getKey() {
            return key;
        }
    }

}
