// Stand-in for Nearby Connections, a radio between devices: here the devices are the
// GoogleApiClients of one process. Advertising under a service id is found by discovery under the
// same id; a request starts onConnectionInitiated on both sides, and once both have accepted each
// side gets onConnectionResult; payloads reach the peer's PayloadCallback with the sender's id.
// Every callback runs on the main looper, after the call that caused it returns.
package com.google.android.gms.nearby.connection;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Connections {
    public interface StartAdvertisingResult {
        Status getStatus();

        String getLocalEndpointName();
    }

    /** One device's end of a connection, pending or established. */
    private static class Side {
        final ConnectionLifecycleCallback lifecycle;
        PayloadCallback payloads;
        boolean accepted;
        boolean connected;

        Side(ConnectionLifecycleCallback lifecycle) {
            this.lifecycle = lifecycle;
        }
    }

    private static class Device {
        final String id;
        String name;
        String advertisedService;
        ConnectionLifecycleCallback advertisingCallback;
        String discoveredService;
        EndpointDiscoveryCallback discoveryCallback;
        final Map<String, Side> sides = new HashMap<>();

        Device(String id) {
            this.id = id;
            this.name = Build.MODEL + " " + id;
        }
    }

    /**
     * Clients are never removed, so each keeps its endpoint id for the life of the process; the id
     * is a counter padded to four digits (0001, 0002, ...), where the real service assigns ids of
     * its own.
     */
    private final Map<GoogleApiClient, Device> devices = new HashMap<>();
    private int nextId = 1;

    private Device device(GoogleApiClient client) {
        Device device = devices.get(client);
        if (device == null) {
            device = new Device(String.format("%04d", nextId++));
            devices.put(client, device);
        }
        return device;
    }

    private Device device(String endpointId) {
        for (Device device : devices.values()) {
            if (device.id.equals(endpointId)) return device;
        }
        return null;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public PendingResult<StartAdvertisingResult> startAdvertising(GoogleApiClient client, String name,
            String serviceId, ConnectionLifecycleCallback callback, AdvertisingOptions options) {
        Device me = device(client);
        boolean success = client.isConnected();
        if (success) {
            if (name != null) me.name = name;
            me.advertisedService = serviceId;
            me.advertisingCallback = callback;
            for (Device other : devices.values()) {
                if (other != me && serviceId.equals(other.discoveredService)) {
                    EndpointDiscoveryCallback found = other.discoveryCallback;
                    DiscoveredEndpointInfo info = new DiscoveredEndpointInfo(serviceId, me.name);
                    post(() -> found.onEndpointFound(me.id, info));
                }
            }
        }
        Status status = success ? Status.SUCCESS : Status.FAILURE;
        String localName = me.name;
        return new PendingResult<>(new StartAdvertisingResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public String getLocalEndpointName() {
                return localName;
            }
        });
    }

    public void stopAdvertising(GoogleApiClient client) {
        Device me = device(client);
        if (me.advertisedService == null) return;
        for (Device other : devices.values()) {
            if (other != me && me.advertisedService.equals(other.discoveredService)) {
                EndpointDiscoveryCallback lost = other.discoveryCallback;
                post(() -> lost.onEndpointLost(me.id));
            }
        }
        me.advertisedService = null;
        me.advertisingCallback = null;
    }

    public PendingResult<Status> startDiscovery(GoogleApiClient client, String serviceId,
            EndpointDiscoveryCallback callback, DiscoveryOptions options) {
        if (!client.isConnected()) return new PendingResult<>(Status.FAILURE);
        Device me = device(client);
        me.discoveredService = serviceId;
        me.discoveryCallback = callback;
        for (Device other : devices.values()) {
            if (other != me && serviceId.equals(other.advertisedService)) {
                DiscoveredEndpointInfo info = new DiscoveredEndpointInfo(serviceId, other.name);
                post(() -> callback.onEndpointFound(other.id, info));
            }
        }
        return new PendingResult<>(Status.SUCCESS);
    }

    public void stopDiscovery(GoogleApiClient client) {
        Device me = device(client);
        me.discoveredService = null;
        me.discoveryCallback = null;
    }

    public PendingResult<Status> requestConnection(GoogleApiClient client, String name,
            String endpointId, ConnectionLifecycleCallback callback) {
        Device me = device(client);
        Device target = device(endpointId);
        if (!client.isConnected() || target == null || target == me
                || target.advertisedService == null) {
            return new PendingResult<>(Status.FAILURE);
        }
        if (name != null) me.name = name;
        Side mine = new Side(callback);
        Side theirs = new Side(target.advertisingCallback);
        me.sides.put(target.id, mine);
        target.sides.put(me.id, theirs);
        ConnectionInfo targetInfo = new ConnectionInfo(target.name);
        ConnectionInfo myInfo = new ConnectionInfo(me.name);
        post(() -> mine.lifecycle.onConnectionInitiated(target.id, targetInfo));
        post(() -> theirs.lifecycle.onConnectionInitiated(me.id, myInfo));
        return new PendingResult<>(Status.SUCCESS);
    }

    public PendingResult<Status> acceptConnection(GoogleApiClient client, String endpointId,
            PayloadCallback payloadCallback) {
        Device me = device(client);
        Side mine = me.sides.get(endpointId);
        Device peer = device(endpointId);
        Side theirs = peer == null ? null : peer.sides.get(me.id);
        if (mine == null || theirs == null) return new PendingResult<>(Status.FAILURE);
        mine.payloads = payloadCallback;
        mine.accepted = true;
        if (theirs.accepted) {
            mine.connected = true;
            theirs.connected = true;
            // This class has no rejectConnection, so a resolution here is only ever SUCCESS; the
            // real service also reports a rejected status.
            ConnectionResolution success = new ConnectionResolution(Status.SUCCESS);
            post(() -> theirs.lifecycle.onConnectionResult(me.id, success));
            post(() -> mine.lifecycle.onConnectionResult(endpointId, success));
        }
        return new PendingResult<>(Status.SUCCESS);
    }

    public PendingResult<Status> sendPayload(GoogleApiClient client, String endpointId,
            Payload payload) {
        return sendPayload(client, Collections.singletonList(endpointId), payload);
    }

    public PendingResult<Status> sendPayload(GoogleApiClient client, List<String> endpointIds,
            Payload payload) {
        Device me = device(client);
        boolean success = true;
        for (String endpointId : endpointIds) {
            Side mine = me.sides.get(endpointId);
            Device peer = device(endpointId);
            Side theirs = peer == null ? null : peer.sides.get(me.id);
            if (mine == null || !mine.connected || theirs == null) {
                success = false;
                continue;
            }
            Payload copy = Payload.fromBytes(payload.asBytes().clone());
            // Only onPayloadReceived is posted; the real service also reports transfer progress
            // through onPayloadTransferUpdate, which never fires here.
            post(() -> theirs.payloads.onPayloadReceived(me.id, copy));
        }
        return new PendingResult<>(success ? Status.SUCCESS : Status.FAILURE);
    }

    public void stopAllEndpoints(GoogleApiClient client) {
        Device me = device(client);
        for (String endpointId : new ArrayList<>(me.sides.keySet())) {
            Device peer = device(endpointId);
            Side theirs = peer == null ? null : peer.sides.remove(me.id);
            if (theirs != null && theirs.connected) {
                post(() -> theirs.lifecycle.onDisconnected(me.id));
            }
        }
        me.sides.clear();
    }
}
