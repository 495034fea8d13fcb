// Stand-in for the Intercom SDK's facade (not served here): keeps the user and launcher state
// locally and logs it; there is no messenger and no network.
package io.intercom.android.sdk;

import android.app.Application;
import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

public final class Intercom {
    public enum Visibility { VISIBLE, GONE }

    private static Intercom client;
    private Visibility launcherVisibility = Visibility.GONE;
    private String userId;

    /**
     * The arguments are ignored and nothing connects, unlike Intercom.
     */
    public static void initialize(Application application, String apiKey, String appId) {
        client = new Intercom();
    }

    public static Intercom client() {
        if (client == null) client = new Intercom();
        return client;
    }

    public void setLauncherVisibility(Visibility visibility) {
        launcherVisibility = visibility;
    }

    public void registerIdentifiedUser(Registration registration) {
        userId = registration.getUserId();
    }

    /**
     * Only logs; Intercom sends the attributes to its servers.
     */
    public void updateUser(UserAttributes attributes) {
        Log.i("Intercom", "user " + userId + " " + attributes.getAttributes());
    }
}
