/*
 * Runs a StubServer on port 8080 for each test and stops it afterwards, and the test expects
 * AppComponent's base URL to reach that server. The first test stores a device token in the
 * account preferences and checks the headers sent with a GET request. The second checks how a
 * rejected request and a missing server come back from RegisterUserTask.
 */
package app.measurement2;

import static org.junit.Assert.*;

import android.content.Context;
import app.measure.SharedPrefsProvider;
import app.tools.AppComponent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private final StubServer server = new StubServer();
    private Context context;

    @Before public void start() throws Exception {
        server.start(8080);
        context = RuntimeEnvironment.getApplication();
    }

    @After public void stop() { server.stop(); }

    @Test public void sendsLocaleAppTypeAndStoredToken() {
        server.addCompany("Acme", "pass");
        String token = server.addDevice("Acme", "dev1", "Phone", "a@b.c");
        // The token goes into the current account's preferences, where the client reads it for the
        // Authentication header.
        SharedPrefsProvider.getCurrentAccountPrefs(context).edit().putString("auth_token", token).commit();

        HttpResponse r = new HttpClient().request(context, AppComponent.getInstance().getBaseUrl(), "/device_info",
                HttpClient.HttpMethod.GET, HttpClient.RequestMode.SYNC, null, true);

        assertTrue(r.hasStatus(200));
        StubServer.Request got = server.getRequests().get(0);
        // The header value is the word Token, a space, and the stored token.
        assertEquals("Token " + token, got.header("Authentication"));
        assertEquals("android", got.header("app_type"));
        assertEquals("en", got.header("Locale"));
    }

    @Test public void errorStatusIsAResponseAndNoServerIsAFailure() {
        server.failPath("/register/user", 422);
        RegisterUserTask task = new RegisterUserTask(context, "Acme", "Ann", null, "a@b.c", "pw", "");
        RegisterUserTask.RegisterResult rejected = task.call();
        // A 422 from the server comes back as code 2, with the server's error text kept in the
        // result.
        assertEquals(2, rejected.getCode());
        assertEquals("forced 422", rejected.getError());

        server.stop();
        // With the server stopped, the same task gives code 3, so a failed connection is told
        // apart from an error status.
        assertEquals(3, task.call().getCode());
    }
}
