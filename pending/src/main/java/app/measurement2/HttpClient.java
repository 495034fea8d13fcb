package app.measurement2;

import android.content.Context;
import android.content.SharedPreferences;

import http.body.a0_2;
import http.body.t_2;
import http.body.u_2;
import http.body.v_2;
import http.body.y_2;
import http.body.z_2;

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
	 * A missing response yields a failure result.
	 */
	private HttpResponse parseResponse(a0_2 response) {
		HttpResponse result = null;
		if (response == null) {
			result = HttpResponse.failure();
		}
		if (response != null && response.a() != null) {
			try {
				String body = response.a().f0();
				result = new HttpResponse(response.u(), body);
			} catch (IOException e) {
				e.printStackTrace();
				com.bugsnag.android.i_2.e(e);
				result = HttpResponse.failure();
			}
		}
		return result;
	}

	public HttpResponse request(Context context, String baseUrl, String endpoint, HttpMethod method, RequestMode mode, String body, boolean secure) {

		return requestWithToken(context, baseUrl, endpoint, method, mode, body, secure, null);
	}

	private y_2.a_2 buildHeaders(Context context, boolean secure, String token) {
		y_2.a_2 b = new y_2.a_2();

		b.d("Locale", LocaleManagerKt.getCurrentLocale(context).getCode());

		AppComponent c = AppComponent.getInstance();
		b.d("app_type", c.getAppType());

		if (secure) {
			// An explicit token takes precedence. Otherwise the stored auth token is used, or an
			// empty token when none is stored.
			if (token == null) {
				SharedPreferences prefs = SharedPrefsProvider.getCurrentAccountPrefs(context);
				token = prefs.getString("auth_token", "");
			}
			b.d("Authentication", "Token " + token);
		}

		return b;
	}

	/**
	 * A new client is built for every request, with timeouts of 10, 240 and 250 seconds. An
	 * IOException leaves the response null, which then becomes a failure result.
	 */
	private HttpResponse execute2(y_2 request, final String endpoint) {

		v_2 client = new v_2.b_2()
				.b(10L, TimeUnit.SECONDS)
				.d(240L, TimeUnit.SECONDS)
				.c(250L, TimeUnit.SECONDS)
				.a();

		a0_2 response = null;
		try {
			response = client.s(request).execute();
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

	public static t_2 JSON_MEDIA_TYPE = t_2.d("application/json; charset=utf-8");
	public static t_2 JPEG_MEDIA_TYPE = t_2.d("image/jpeg");

	public HttpResponse requestWithToken(Context context, String baseUrl, String endpoint, HttpMethod method, RequestMode mode, String body, boolean secure, String token) {

		// Logged before the network policy check, so blocked requests also appear in the log.
		logRequest(method, endpoint, body);

		// When the policy disallows this mode, no request is made and a failure result is
		// returned.
		if (!SyncPolicy.isNetworkAllowedFor(context, mode)) {
			AppLog.logDebug("Request to " + baseUrl + " failed - no internet");
			HttpResponse rp = HttpResponse.failure();
			return rp;
		}

		y_2.a_2 b = buildHeaders(context, secure, token);
		y_2 request;
		switch (method) {
			case GET:
				request = b
						.l(baseUrl + endpoint)
						.a();
				break;
			case DELETE:
				request = b
						.l(baseUrl + endpoint)
						.b()
						.a();
				break;
			case POST:
				z_2 requestBody;
				if (body == null) {
					// A null body is sent as an empty body with no media type, for both POST and
					// PATCH.
					requestBody = z_2.e(null, new byte[0]);
				} else {
					requestBody = z_2.d(JSON_MEDIA_TYPE, body);
				}
				request = b
						.l(baseUrl + endpoint)
						.h(requestBody)
						.a();
				break;
			case PUT:
				requestBody = z_2.d(JSON_MEDIA_TYPE, body);
				request = b
						.l(baseUrl + endpoint)
						.i(requestBody)
						.a();
				break;
			case PATCH:
				requestBody = null;
				if (body == null) {
					requestBody = z_2.e(null, new byte[0]);
				} else {
					requestBody = z_2.d(JSON_MEDIA_TYPE, body);
				}
				request = b
						.l(baseUrl + endpoint)
						.g(requestBody)
						.a();
				break;
			default:
				throw new IllegalArgumentException("Invalid request method: " + method);
		}

		return execute2(request, endpoint);
	}

	/**
	 * Sends jsonData flattened into multipart form fields. POST attaches the image under keyPrefix
	 * only if the file exists. PATCH targets endpoint/id and attaches no image.
	 */
	public HttpResponse upload(Context context, String baseUrl, String endpoint, HttpMethod method, String jsonData, String imagePath, String name, String id, String token, String keyPrefix) {

		if (!SyncPolicy.isNetworkAllowedFor(context, RequestMode.UPLOAD)) {
			AppLog.logDebug("Request to " + baseUrl + " failed - no internet");
			HttpResponse rp = HttpResponse.failure();
			return rp;
		}

		u_2.a_2 b = new u_2.a_2();
		b.e(u_2.j);
		JsonFlattenerKt.flattenInto(b, jsonData);

		y_2 request;

		switch (method) {
			case POST:
				File file = new File(imagePath);

				logRequest(method, endpoint + " - " + name, jsonData);

				if (file.exists()) {
					b.b(keyPrefix, name + ".jpeg", z_2.c(JPEG_MEDIA_TYPE, file));
				}

				request = buildHeaders(context, true, token)
						.l(baseUrl + endpoint)
						.h(b.d())
						.a();
				break;
			case PATCH:
				logRequest(method, endpoint + "/" + id, jsonData);

				request = buildHeaders(context, true, token)
						.l(baseUrl + endpoint + "/" + id)
						.g(b.d())
						.a();
				break;
			default:
				throw new IllegalArgumentException("Invalid request method: " + method);
		}

		// The result is logged under the bare endpoint, without the id or name.
		return execute2(request, endpoint);
	}
}
