// Stand-in for Nearby Connections' PayloadTransferUpdate: the in-process radio sends each payload
// whole, so it reports no progress.
package com.google.android.gms.nearby.connection;

public class PayloadTransferUpdate {
}
