// Stand-in for Nearby Connections' ConnectionResolution: whether both sides accepted.
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.Status;

public class ConnectionResolution {
    private final Status status;

    ConnectionResolution(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
