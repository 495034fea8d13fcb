// Stand-in for Bugsnag's Event (not served here): one error report.
package com.bugsnag.android;

public final class Event {
    private final Throwable error;
    private final boolean unhandled;
    /**
     * The id starts null; Bugsnag by default sets a generated one.
     */
    private final Device device = new Device();

    Event(Throwable error, boolean unhandled) {
        this.error = error;
        this.unhandled = unhandled;
    }

    public boolean isUnhandled() {
        return unhandled;
    }

    public Device getDevice() {
        return device;
    }

    public static final class Device {
        private String id;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}
