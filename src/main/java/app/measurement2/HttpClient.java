/*
 * Builds and sends blocking HTTP requests with OkHttp and turns the results into HttpResponse
 * objects. requestWithToken checks SyncPolicy for the request mode, adds the locale, app type and
 * optional token headers, and picks the body for the method. execute then runs the call on a fresh
 * OkHttpClient, parses the reply and logs only its status and body length. upload follows the same
 * path with a multipart form. A refused or failed network call comes back as
 * HttpResponse.failure() rather than an exception. Only an unsupported method throws.
 */
package app.measurement2;

import android.content.Context;
import android.content.SharedPreferences;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.locale.LocaleManagerKt;
import app.measure.AppLog;
import app.measure.SharedPrefsProvider;
import app.measure.SyncPolicy;
import app.tools.AppComponent;

public class HttpClient {

	public enum HttpMethod {
		GET,
		POST,
		DELETE,
		PUT,
		PATCH
	}

	public enum RequestMode {
		GENERIC,
		SYNC,
		UPLOAD
	}

	/**
	 * A null response is what execute passes on when the call threw, and it becomes a failure.
	 * Otherwise the whole body is read into a string, and a read error is reported and also
	 * becomes a failure.
	 */
	private HttpResponse parseResponse(Response response) {
		HttpResponse result = null;
		if (response == null) {
			result = HttpResponse.failure();
		}
		if (response != null && response.body() != null) {
			try {
				String body = response.body().string();
				result = new HttpResponse(response.code(), body);
			} catch (IOException e) {
				e.printStackTrace();
				com.bugsnag.android.Bugsnag.notify(e);
				result = HttpResponse.failure();
			}
		}
		return result;
	}

	public HttpResponse request(Context context, String baseUrl, String endpoint, HttpMethod method, RequestMode mode, String body, boolean secure) {

		return requestWithToken(context, baseUrl, endpoint, method, mode, body, secure, null);
	}

	/**
	 * When secure and no token is given, the current account's stored token is used, falling back
	 * to an empty string. So a signed-out account still sends the header, with nothing after
	 * "Token ".
	 */
	private Request.Builder buildHeaders(Context context, boolean secure, String token) {
		Request.Builder b = new Request.Builder();

		b.header("Locale", LocaleManagerKt.getCurrentLocale(context).getLanguage());

		AppComponent c = AppComponent.getInstance();
		b.header("app_type", c.getAppType());

		if (secure) {
			if (token == null) {
				SharedPreferences prefs = SharedPrefsProvider.getCurrentAccountPrefs(context);
				token = prefs.getString("auth_token", "");
			}
			b.header("Authentication", "Token " + token);
		}

		return b;
	}

	/**
	 * Timeouts are 10 s to connect, 240 s to write and 250 s to read. An IOException leaves
	 * response null, which parseResponse maps to a failure.
	 */
	private HttpResponse execute(Request request, final String endpoint) {

		OkHttpClient client = new OkHttpClient.Builder()
				.connectTimeout(10L, TimeUnit.SECONDS)
				.writeTimeout(240L, TimeUnit.SECONDS)
				.readTimeout(250L, TimeUnit.SECONDS)
				.build();

		Response response = null;
		try {
			response = client.newCall(request).execute();
		} catch (IOException e) {
			e.printStackTrace();
		}

		HttpResponse httpResponse = parseResponse(response);
		logResult(endpoint, httpResponse);
		return httpResponse;
	}

	private void logFailure(String endpoint) {
		final String tag = "HttpRequests";
		AppLog.logDebug(tag + " " + endpoint + " request failed");
	}

	// Bodies may carry tokens and keys, so only their length is logged
	private void logRequest(HttpMethod method, String endpoint, String body) {
		final String tag = "HttpRequests";
		AppLog.logDebug(tag + " " + method.toString() + " " + endpoint + " request: "
				+ (body == null ? "null" : body.length() + " chars"));
	}

	private void logResponse(String endpoint, int statusCode, String body) {
		final String tag = "HttpRequests";
		AppLog.logDebug(tag + " " + endpoint + " response code: " + statusCode + "  body: "
				+ (body == null ? "null" : body.length() + " chars"));
	}

	private void logResult(String endpoint, HttpResponse response) {
		if (response.isSuccessful()) {
			logResponse(endpoint, response.getStatusCode(), response.getBody());
		} else {
			logFailure(endpoint);
		}
	}

	public static MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
	public static MediaType JPEG_MEDIA_TYPE = MediaType.parse("image/jpeg");

	public HttpResponse requestWithToken(Context context, String baseUrl, String endpoint, HttpMethod method, RequestMode mode, String body, boolean secure, String token) {

		// Logged before the network check, so requests that SyncPolicy blocks still appear in the
		// log.
		logRequest(method, endpoint, body);

		if (!SyncPolicy.isNetworkAllowedFor(context, mode)) {
			AppLog.logDebug("Request to " + baseUrl + " failed - no internet");
			return HttpResponse.failure();
		}

		Request.Builder b = buildHeaders(context, secure, token);
		Request request;
		switch (method) {
			case GET:
				request = b
						.url(baseUrl + endpoint)
						.build();
				break;
			case DELETE:
				request = b
						.url(baseUrl + endpoint)
						.delete()
						.build();
				break;
			case POST:
				RequestBody requestBody;
				// OkHttp needs a body for POST, so a null body is sent as zero bytes with no
				// content type instead of JSON.
				if (body == null) {
					requestBody = RequestBody.create(null, new byte[0]);
				} else {
					requestBody = RequestBody.create(JSON_MEDIA_TYPE, body);
				}
				request = b
						.url(baseUrl + endpoint)
						.post(requestBody)
						.build();
				break;
			case PUT:
				requestBody = RequestBody.create(JSON_MEDIA_TYPE, body);
				request = b
						.url(baseUrl + endpoint)
						.put(requestBody)
						.build();
				break;
			case PATCH:
				requestBody = null;
				if (body == null) {
					requestBody = RequestBody.create(null, new byte[0]);
				} else {
					requestBody = RequestBody.create(JSON_MEDIA_TYPE, body);
				}
				request = b
						.url(baseUrl + endpoint)
						.patch(requestBody)
						.build();
				break;
			default:
				throw new IllegalArgumentException("Invalid request method: " + method);
		}

		return execute(request, endpoint);
	}

	/**
	 * Always authenticated. jsonData is flattened into form fields. POST posts to endpoint and
	 * adds the image under keyPrefix as name.jpeg. PATCH targets endpoint/id without any image.
	 * The result is logged under the bare endpoint.
	 */
	public HttpResponse upload(Context context, String baseUrl, String endpoint, HttpMethod method, String jsonData, String imagePath, String name, String id, String token, String keyPrefix) {

		if (!SyncPolicy.isNetworkAllowedFor(context, RequestMode.UPLOAD)) {
			AppLog.logDebug("Request to " + baseUrl + " failed - no internet");
			return HttpResponse.failure();
		}

		MultipartBody.Builder b = new MultipartBody.Builder();
		b.setType(MultipartBody.FORM);
		JsonFlattenerKt.flattenInto(b, jsonData);

		Request request;

		switch (method) {
			case POST:
				File file = new File(imagePath);

				logRequest(method, endpoint + " - " + name, jsonData);

				// If the file does not exist, the form fields are sent without an image part.
				if (file.exists()) {
					b.addFormDataPart(keyPrefix, name + ".jpeg", RequestBody.create(JPEG_MEDIA_TYPE, file));
				}

				request = buildHeaders(context, true, token)
						.url(baseUrl + endpoint)
						.post(b.build())
						.build();
				break;
			case PATCH:
				logRequest(method, endpoint + "/" + id, jsonData);

				request = buildHeaders(context, true, token)
						.url(baseUrl + endpoint + "/" + id)
						.patch(b.build())
						.build();
				break;
			default:
				throw new IllegalArgumentException("Invalid request method: " + method);
		}

		return execute(request, endpoint);
	}
}
