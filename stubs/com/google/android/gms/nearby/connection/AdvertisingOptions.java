// Stand-in for Nearby Connections' AdvertisingOptions: carries the strategy only.
package com.google.android.gms.nearby.connection;

public class AdvertisingOptions {
    public AdvertisingOptions(Strategy strategy) {
    }
}
