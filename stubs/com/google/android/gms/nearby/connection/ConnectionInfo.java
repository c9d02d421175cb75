// Stand-in for Nearby Connections' ConnectionInfo: the name of the device asking to connect.
package com.google.android.gms.nearby.connection;

public class ConnectionInfo {
    private final String endpointName;

    ConnectionInfo(String endpointName) {
        this.endpointName = endpointName;
    }

    public String getEndpointName() {
        return endpointName;
    }
}
