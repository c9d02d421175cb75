// Stand-in for Google Play services' Status: success or failure of a Nearby call.
package com.google.android.gms.common.api;

public class Status {
    public static final Status SUCCESS = new Status(true);
    public static final Status FAILURE = new Status(false);

    private final boolean success;

    private Status(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public Status getStatus() {
        return this;
    }
}
