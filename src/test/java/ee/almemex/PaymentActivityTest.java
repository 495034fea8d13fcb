/*
 * Robolectric tests for the payment screen against a StubServer on port 8080. start() registers a
 * company and this device, stores the returned auth token and inserts four price rows through the
 * content provider. Only then does it build the activity, so the activity reads the token and the
 * prices on creation. nextStarted() waits for the asynchronous work to start an activity, and
 * stop() shuts the server down after each test.
 */
package ee.almemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.measure.DeviceUtils;
import app.measure.HashUtils;
import app.measure.SharedPrefsProvider;
import ee.almemex.counter.R;
import ee.almemex.db.MyContentProvider;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    private final StubServer server = new StubServer();
    private PaymentActivity activity;
    private String token;

    @Before public void start() throws Exception {
        server.start(8080);
        server.addCompany("Acme", "pass");
        // Built without setup, only as a context for the device id, the preferences and the
        // content resolver.
        PaymentActivity context = Robolectric.buildActivity(PaymentActivity.class).get();
        token = server.addDevice("Acme", DeviceUtils.getDeviceId(context), "Phone", "ann@acme.example");
        SharedPrefsProvider.getCurrentAccountPrefs(context).edit().putString("auth_token", token).commit();
        // as a sync stores them: text with two decimals, of different lengths
        String[] prices = {"49.00", "299.00", "1199.00", "129.00"};
        for (int i = 1; i <= 4; i++) {
            ContentValues v = new ContentValues();
            v.put("package_price", prices[i - 1]);
            v.put("price_per_picture", "0." + i);
            v.put("measurement_count", "" + i * 100);
            // Rows go in with price per picture 0.1 to 0.4 and counts 100 to 400.
            context.getContentResolver().insert(MyContentProvider.priceUri, v);
        }
        activity = Robolectric.buildActivity(PaymentActivity.class).setup().get();
    }

    @After public void stop() { server.stop(); }

    private Intent nextStarted() throws InterruptedException {
        // Up to 200 rounds of 50 ms (10 s), running main-looper work each round so results posted
        // back from the network are handled.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        // Returns null on timeout; callers then fail when they use the intent.
        return null;
    }

    @Test public void packagesInDescendingPriceOrderAndBuyOpensThePaymentPageWithPackageNonceAndChallenge() throws Exception {
        int[] buttons = {R.id.btn_buy_1, R.id.btn_buy_2, R.id.btn_buy_3, R.id.btn_buy_4};
        // As text, descending order would be "49.00", "299.00", "129.00", "1199.00". Expecting
        // 1199, 299, 129, 49 shows the prices are sorted as numbers and shown without decimals.
        String[] descending = {"1199", "299", "129", "49"};
        for (int i = 0; i < 4; i++) {
            assertEquals(activity.getString(R.string.buy_for, descending[i]),
                    ((Button) activity.findViewById(buttons[i])).getText().toString());
        }

        activity.findViewById(R.id.btn_buy_1).performClick();
        Intent browser = nextStarted();

        // The nonce the stub server first issued to this device's token.
        String nonce = server.getDeviceByToken(token).nonces.get(0);
        Uri page = browser.getData();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("127.0.0.1", page.getHost());
        // The first button's page carries payment_package 1.
        assertEquals("1", page.getQueryParameter("payment_package"));
        assertEquals(nonce, page.getQueryParameter("nonce"));
        // The challenge is the lowercase hex SHA-256 of the device id, a hyphen and the nonce.
        assertEquals(HashUtils.sha256Hex(DeviceUtils.getDeviceId(activity) + "-" + nonce).toLowerCase(),
                page.getQueryParameter("challenge"));
    }

    @Test public void quoteIsSentOncePerDay() throws Exception {
        activity.findViewById(R.id.btn_request_quote).performClick();
        android.app.Dialog quote = ShadowDialog.getLatestDialog();
        EditText volume = quote.findViewById(R.id.ed_volume);
        volume.setText("120");
        quote.findViewById(R.id.positiveButton).performClick();
        // The started intent wraps the email in EXTRA_INTENT, as a chooser does.
        Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"sales@vendor.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("120"));

        // A second request on the same day must show the already-sent message instead of starting
        // another email.
        activity.findViewById(R.id.btn_request_quote).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage);
        assertEquals(activity.getString(R.string.email_already_sent), message.getText().toString());
    }
}
