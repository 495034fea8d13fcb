/*
 * Drives RegistrationActivity against a StubServer started before each test and stopped after it.
 * The activity holds either a "connect_account" form or a "new_account" fragment whose child pages
 * are "page1" and "page2"; page() looks a tag up at the top level first and then among those
 * children. Tests type into fields, click buttons, and wait in await() for the background
 * requests. They then read the result from the default prefs' registration_completed flag and the
 * current account's auth_token. They cover the two-page sign-up, a passphrase passed in the
 * intent, rejected passphrases, and input checks that send no request.
 */
package ee.almemex.registration;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.measure.SharedPrefsProvider;
import ee.almemex.counter.R;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private final StubServer server = new StubServer();

    @Before public void start() throws Exception { server.start(8080); }

    @After public void stop() { server.stop(); }

    private static FragmentActivity open(Intent intent) {
        // setup() runs the whole start-up, so the pages exist when the test looks them up.
        return Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
    }

    /** A page of the new-account flow ("page1", "page2") or the connect form ("connect_account"). */
    private static Fragment page(FragmentActivity a, String tag) {
        Fragment connect = a.getSupportFragmentManager().findFragmentByTag(tag);
        // Falls back to the children of "new_account", and throws NullPointerException when that
        // fragment is absent as well.
        return connect != null ? connect
                : a.getSupportFragmentManager().findFragmentByTag("new_account").getChildFragmentManager().findFragmentByTag(tag);
    }

    private static void type(Fragment page, int id, String text) {
        ((EditText) page.requireView().findViewById(id)).setText(text);
    }

    private static void click(Fragment page, int id) {
        page.requireView().findViewById(id).performClick();
        // Idling after the click runs the work it posted to the main looper, such as switching
        // pages.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper while the background tasks answer. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to ten seconds, idling the main looper each round; once the
        // deadline passes, the assert fails with "timed out".
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    private static boolean registered() {
        return SharedPrefsProvider.getDefaultPrefs(RuntimeEnvironment.getApplication()).getBoolean("registration_completed", false);
    }

    private static String token() {
        return SharedPrefsProvider.getCurrentAccountPrefs(RuntimeEnvironment.getApplication()).getString("auth_token", null);
    }

    @Test public void newAccountThroughBothPages() throws Exception {
        FragmentActivity a = open(null);
        Fragment page1 = page(a, "page1");
        type(page1, R.id.ed_name, "Ann Tamm");
        type(page1, R.id.ed_email, "ann@example.com");
        type(page1, R.id.ed_password, "Secret-pass1");
        // Valid name, email and password move on to page 2, hiding page 1.
        click(page1, R.id.submitButton);

        Fragment page2 = page(a, "page2");
        assertTrue(page1.isHidden());
        assertFalse(page2.isHidden());
        type(page2, R.id.ed_company_name, "Acme");
        type(page2, R.id.ed_phone, "+372 5123 4567");
        click(page2, R.id.btn_submit);
        // Submitting page 2 creates the company on the server; registration completes
        // asynchronously.
        await(RegistrationTest::registered);

        StubServer.Company company = server.getCompany("Acme");
        assertEquals("ann@example.com", company.adminEmail);
        // The saved token is the one the server issued to the company's first device.
        assertEquals(server.getDevices("Acme").get(0).token, token());
        // The confirmation dialog appears only after the answer arrives, so the wait also requires
        // its positive button to exist.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test public void theLinksPassphraseConnectsTheCompany() throws Exception {
        server.addCompany("Acme", "green-forest");
        // A passphrase extra fills the connect field and the connection proceeds with no click,
        // ending with the activity finishing.
        FragmentActivity a = open(new Intent().putExtra("company_passphrase", "green-forest"));
        assertEquals("green-forest", ((EditText) a.findViewById(R.id.ed_passphrase)).getText().toString());
        await(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(registered());
        assertEquals(server.getDevices("Acme").get(0).token, token());
    }

    @Test public void anUnknownPassphraseFromTheLinkAnsweredBeforeTheFormIsShownStays() throws Exception {
        // Only create() runs, so the server's answer arrives before the form is started or shown.
        FragmentActivity a = Robolectric.buildActivity(RegistrationActivity.class,
                new Intent().putExtra("company_passphrase", "no-such-words")).create().get();
        Dialog before = ShadowDialog.getLatestDialog();
        // The test waits for a new dialog, then checks that the activity stays open and nothing is
        // registered.
        await(() -> ShadowDialog.getLatestDialog() != before);

        assertFalse(a.isFinishing());
        assertFalse(registered());
    }

    @Test public void anUnknownPassphraseShowsTheErrorAndStays() throws Exception {
        FragmentActivity a = open(null);
        TextView login = page(a, "page1").requireView().findViewById(R.id.text_already_have_an_account);
        ((Spanned) login.getText()).getSpans(0, login.length(), ClickableSpan.class)[0].onClick(login);
        ShadowLooper.idleMainLooper();

        Fragment connect = page(a, "connect_account");
        assertFalse(connect.isHidden());
        type(connect, R.id.ed_user_name, "Ann");
        type(connect, R.id.ed_passphrase, "no-such-words");
        click(connect, R.id.btn_continue);
        EditText passphrase = connect.requireView().findViewById(R.id.ed_passphrase);
        // The rejection arrives asynchronously, as an error set on the passphrase field.
        await(() -> passphrase.getError() != null);

        assertEquals(a.getString(R.string.error_passphrase_rejected), passphrase.getError().toString());
        assertFalse(a.isFinishing());
        assertFalse(registered());
    }

    @Test public void aBlankNameAMalformedEmailOrAWeakPasswordIsNotSubmitted() throws Exception {
        FragmentActivity a = open(null);
        Fragment page1 = page(a, "page1");
        type(page1, R.id.ed_email, "ann@example.com");
        type(page1, R.id.ed_password, "Secret-pass1");
        click(page1, R.id.submitButton);
        // With no name the name field gets an error and page 2 stays hidden.
        assertNotNull(((EditText) page1.requireView().findViewById(R.id.ed_name)).getError());
        assertTrue(page(a, "page2").isHidden());

        type(page1, R.id.ed_name, "Ann Tamm");
        // An email without an @ is refused in the same way.
        type(page1, R.id.ed_email, "ann.example.com");
        click(page1, R.id.submitButton);
        assertNotNull(((EditText) page1.requireView().findViewById(R.id.ed_email)).getError());
        assertTrue(page(a, "page2").isHidden());

        type(page1, R.id.ed_email, "ann@example.com");
        // Each of these passwords must leave an error on the password field and keep page 2
        // hidden.
        for (String weak : new String[] {"Sec-pass1", "Secretpass12"}) {
            type(page1, R.id.ed_password, weak);
            click(page1, R.id.submitButton);
            assertNotNull(weak, ((EditText) page1.requireView().findViewById(R.id.ed_password)).getError());
            assertTrue(page(a, "page2").isHidden());
        }

        Fragment connect = page(a, "connect_account");
        // A blank user name on the connect form is not submitted either.
        type(connect, R.id.ed_user_name, "");
        type(connect, R.id.ed_passphrase, "green-forest");
        click(connect, R.id.btn_continue);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        // After 200 ms and an idle, the server has received no request at all, not even from the
        // refused page 1 attempts.
        assertTrue(server.getRequests().isEmpty());
    }
}
