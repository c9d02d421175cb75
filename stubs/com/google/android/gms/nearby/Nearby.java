// Stand-in for Google Play services' Nearby entry point: Connections is the in-process radio.
package com.google.android.gms.nearby;

import com.google.android.gms.nearby.connection.Connections;

public class Nearby {
    public static final Object CONNECTIONS_API = "Nearby.CONNECTIONS_API";
    public static final Connections Connections = new Connections();
}
