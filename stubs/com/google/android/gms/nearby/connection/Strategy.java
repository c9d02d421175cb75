// Stand-in for Nearby Connections' Strategy: the in-process radio has one topology.
package com.google.android.gms.nearby.connection;

public class Strategy {
    public static final Strategy P2P_STAR = new Strategy();
}
