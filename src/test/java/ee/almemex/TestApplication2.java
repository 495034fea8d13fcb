package ee.almemex;

import android.provider.Settings;

/**
 * Robolectric runs this in place of Application2: the host gives the device the ANDROID_ID that a
 * phone has.
 */
public class TestApplication2 extends Application2 {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        super.onCreate();
    }
}
