package ee.almemex;

import android.provider.Settings;

/** Robolectric runs Test + the manifest's application in its place: a phone has an ANDROID_ID, Robolectric none. */
public class TestApplication2 extends Application2 {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        super.onCreate();
    }
}
