package app.measurement;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.g_2;

/**
 * Each method passes its arguments unchanged to the wrapped service. setUserProperty always adds
 * true as the last argument.
 */
public class EventLogger {

    private final g_2 service;

    public EventLogger(g_2 service) {
        this.service = service;
    }

    public void logEvent(String origin, String name, Bundle params) {
        this.service.n(origin, name, params);
    }

    public void setUserProperty(String origin, String name, Object value) {
        this.service.p(origin, name, value, true);
    }

    public final void setDataCollectionEnabled(boolean state) {
        this.service.q(state);
    }

}
