// Stand-in for Nearby Connections' DiscoveryOptions: carries the strategy only.
package com.google.android.gms.nearby.connection;

public class DiscoveryOptions {
    public DiscoveryOptions(Strategy strategy) {
    }
}
