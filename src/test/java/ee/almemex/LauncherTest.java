/*
 * Tests how the launcher routes the user, using the default preferences. A registered user who is
 * not on a first launch goes to MainMenu, and the launcher finishes. On a first launch from a join
 * link, the launcher opens registration for a result, passing the passphrase taken from the link.
 * A cancelled registration closes the launcher.
 */
package ee.almemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.measure.SharedPrefsProvider;
import ee.almemex.registration.RegistrationActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final SharedPreferences prefs = SharedPrefsProvider.getDefaultPrefs(RuntimeEnvironment.getApplication());

    @Test
    public void registeredUserGoesToTheMainMenuAndAnUpgradeRunsOnce() {
        // commit() stores the values synchronously, before the launcher reads them in setup.
        prefs.edit().putBoolean("first_launch", false).putInt("app_version", 7)
                .putBoolean("registration_completed", true).commit();
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(MainMenu.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        // the upgrade stored the running version where the launcher compares it
        assertEquals(1, prefs.getInt("app_version", -1));
    }

    @Test
    public void newUserRegistersAndTheAppClosesWhenRegistrationEndsWithoutSuccess() {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://app.example/join?companyPassphrase=oak"))).setup();
        Intent registration = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(RegistrationActivity.class.getName(), registration.getComponent().getClassName());
        assertEquals("oak", registration.getStringExtra("company_passphrase"));
        // Read with a default of true, so the check fails unless the launcher actually stored
        // false.
        assertTrue(prefs.getBoolean("first_launch", true) == false);

        // A cancelled result with no data must finish the launcher.
        shadowOf(controller.get()).receiveResult(registration, Activity.RESULT_CANCELED, null);
        assertTrue(controller.get().isFinishing());
    }
}
