// Stand-in for Bugsnag's Configuration (not served here): holds what the app sets.
package com.bugsnag.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class Configuration {
    final Map<String, Map<String, Object>> metadata = new HashMap<>();
    String appVersion;
    int maxBreadcrumbs;
    String userId;

    /**
     * Ignores the context; Bugsnag reads the manifest.
     */
    public static Configuration load(Context context) {
        return new Configuration();
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setMaxBreadcrumbs(int maxBreadcrumbs) {
        this.maxBreadcrumbs = maxBreadcrumbs;
    }

    /**
     * Email and name are dropped; Bugsnag keeps them.
     */
    public void setUser(String id, String email, String name) {
        this.userId = id;
    }

    public void addMetadata(String section, String key, Object value) {
        metadata.computeIfAbsent(section, s -> new HashMap<>()).put(key, value);
    }
}
