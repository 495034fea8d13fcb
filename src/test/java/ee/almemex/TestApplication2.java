/*
 * Test Application2 that sets a fixed ANDROID_ID in secure settings and empties FileProvider's
 * static sCache map by reflection, then runs the normal start-up.
 */
package ee.almemex;

import android.provider.Settings;

/**
 * Robolectric runs this in place of Application2: the host gives the device the ANDROID_ID that a
 * phone has, and each test's app starts as a new process would, without FileProvider's roots from
 * the test before (each test has its own folders).
 */
public class TestApplication2 extends Application2 {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        try {
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails start-up outright instead of letting roots
            // carry over between tests.
            throw new IllegalStateException(e);
        }
        // The parent start-up runs last, so it already sees the fixed device id and an empty root
        // cache.
        super.onCreate();
    }
}
