// Stand-in for Bugsnag's OnErrorCallback (not served here).
package com.bugsnag.android;

public interface OnErrorCallback {
    boolean onError(Event event);
}
