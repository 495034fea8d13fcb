// Stand-in for Bugsnag's client facade (not served here): the members the app calls, reported to
// the local log instead of a server.
package com.bugsnag.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Bugsnag {
    private static Client client;

    public static Client start(Context context, Configuration config) {
        if (client == null) client = new Client(config);
        return client;
    }

    public static Client getClient() {
        if (client == null) throw new IllegalStateException("You must call Bugsnag.start before any other Bugsnag methods");
        return client;
    }

    public static void addOnError(OnErrorCallback callback) {
        getClient().callbacks.add(callback);
    }

    /**
     * Only logs; Bugsnag also keeps the breadcrumb for later reports.
     */
    public static void leaveBreadcrumb(String message, Map<String, Object> metadata, BreadcrumbType type) {
        Log.i("Bugsnag", "breadcrumb " + type + ": " + message + " " + metadata);
    }

    /**
     * Unlike Bugsnag, this works before start and only logs.
     */
    public static void notify(Throwable exception) {
        Event event = new Event(exception, false);
        if (client != null) {
            for (OnErrorCallback callback : client.callbacks) {
                if (!callback.onError(event)) return;
            }
        }
        Log.w("Bugsnag", "error report (device " + event.getDevice().getId() + ")", exception);
    }

    public static final class Client {
        final Configuration config;
        final List<OnErrorCallback> callbacks = new ArrayList<>();

        Client(Configuration config) {
            this.config = config;
        }
    }
}
