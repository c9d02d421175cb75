/*
 * Runs a multiplayer session over Google Nearby Connections, where one device advertises as a
 * server in a star topology and the others discover it and connect as clients. The GoogleApiClient
 * must be connected before any Nearby call, so when it is not, startAdvertising and
 * startDiscovering only call connect, and onConnected resumes the chosen role from mType.
 * Connections are accepted automatically on both sides, and an endpoint moves from
 * mPendingConnections to mConnections once its result succeeds. Messages are Java-serialized
 * objects sent as byte payloads and read back through a class filter. State changes, discovery
 * updates, toasts and received messages all go to whichever Handler is current in mHandler.
 */
package com.evtevex.alkopoliya.multiplayer;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.evtevex.alkopoliya.multiplayer.messages.MyMessage;
import com.evtevex.alkopoliya.structs.Constants;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds session state that Nearby callbacks and public methods both change, without
 * synchronization, so all of it relies on callbacks and callers sharing one thread.
 */
public class NearbyMultService {
    private static final String TAG = "WIfiMultService";
    // Besides the game's own classes, the only classes a message is read with
    private static final List<String> MESSAGE_LIBRARY_CLASSES = Arrays.asList("java.lang.Boolean",
            "java.lang.Byte", "java.lang.Integer", "java.lang.Number", "java.lang.String", "java.util.ArrayList");

    /**
     * Package name followed by the version code, for example the package name plus "12" for
     * version 12, so only installs of the same version see each other; if the lookup fails the
     * code falls back to 0.
     */
    private final String SERVICE_ID;
    /**
     * P2P_STAR lets one hub hold several connections while each spoke holds one, which matches one
     * server and many clients.
     */
    private final Strategy STRATEGY;


    /**
     * Sent as arg1 of a MESSAGE_TOAST message, telling the handler which text to show.
     */
    public static final int TOAST_CON_LOST = 1, TOAST_CON_FAILED = 2, TOAST_INIT_API_FAILED = 3;
    /**
     * Sent as arg1 of MESSAGE_STATE_CHANGE by updateUserInterface.
     */
    public static final int STATE_NONE = 0, STATE_STARTING_SERVER = 1, STATE_LISTEN = 2,
            STATE_CONNECTING = 3, STATE_CONNECTED = 4;

    /**
     * The position in this list is the player index used by write(m, id), connectionLost and the
     * arg1 of MESSAGE_READ.
     */
    private ArrayList<Endpoint> mConnections = new ArrayList<>();
    /**
     * Returned directly by getDiscoveredEndpoints, so callers see later additions and removals.
     */
    private ArrayList<Endpoint> mDiscoveredEndpoints = new ArrayList<>();
    /**
     * Keyed by endpoint id, filled in onConnectionInitiated and emptied in onConnectionResult.
     */
    private Map<String, Endpoint> mPendingConnections = new HashMap<>();

    private boolean discovering = false;
    private boolean advertising = false;
    private boolean isConnecting = false;
    /**
     * Records whether Bluetooth was on at construction, so destroy turns it off only if it was off
     * before.
     */
    private boolean isBluetoothEnable = false;

    /**
     * mNewState keeps the last reported state and is used only in the log line of
     * updateUserInterface.
     */
    private int mState, mNewState;
    private Type mType;
    /**
     * mHandlerMenu is kept so backMenuHandler can restore it after a game handler replaced
     * mHandler.
     */
    private Handler mHandler, mHandlerMenu;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Identity is the endpoint id alone; equals and hashCode ignore the name, so two endpoints
     * with one id and different names are equal.
     */
    public static class Endpoint {
        @NonNull
        private final String id;
        @NonNull
        private final String name;

        Endpoint(@NonNull String id, @NonNull String name) {
            this.id = id;
            this.name = name;
        }

        @NonNull
        public String getId() {
            return id;
        }

        @NonNull
        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj != null && obj instanceof Endpoint) {
                Endpoint endpoint = (Endpoint) obj;
                return id.equals(endpoint.id);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return String.format("Endpoint{id=%s, name=%s}", id, name);
        }
    }

    public enum Type {
        None,
        Server,
        Client
    }

    /**
     * Both Handlers bind to the Looper of the calling thread, so the service must be built on a
     * thread that has one; the client is built here but not connected.
     */
    public NearbyMultService(Context context) {
        mState = STATE_NONE;
        mNewState = mState;
        mType = Type.None;
        mHandler = new Handler();
        mHandlerMenu = new Handler();
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(mConnectionCallbacks)
                .addOnConnectionFailedListener(mOnConnectionFailedListener)
                .addApi(Nearby.CONNECTIONS_API)
                .build();
        STRATEGY = Strategy.P2P_STAR;
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        SERVICE_ID = context.getPackageName() + versionCode;

        try {
            // On a device without Bluetooth the default adapter is null, and the resulting
            // exception is caught, leaving the flag false.
            isBluetoothEnable = BluetoothAdapter.getDefaultAdapter().isEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Start server for distributing client
     */
    public void startAdvertising() {
        Log.d(TAG, "startAdvertising()");
        // Clears lists from any earlier session before the role changes; mState is then reported
        // as STARTING_SERVER before the API client is even connected.
        resetState();
        mType = Type.Server;
        mState = STATE_STARTING_SERVER;
        updateUserInterface();
        // When connected, any running advertising or discovery is stopped first; otherwise
        // onConnected calls performAdvertising because mType is already Server.
        if (mGoogleApiClient.isConnected()) {
            if (advertising) {
                stopAdvertising();
            }
            if (discovering) {
                stopDiscovering();
            }
            performAdvertising();
        } else {
            mGoogleApiClient.connect();
        }
    }

    private void performAdvertising() {
        Log.d(TAG, "performAdvertising()");
        // No local endpoint name is passed; on success the name Nearby used is logged and the
        // state moves to LISTEN.
        Nearby.Connections.startAdvertising(
                mGoogleApiClient,
                null,
                SERVICE_ID, mConnectionLifecycleCallback,
                new AdvertisingOptions(STRATEGY))
                .setResultCallback(result -> {
                    if (result.getStatus().isSuccess()) {
                        Log.d(TAG, "Now advertising endpoint " + result.getLocalEndpointName());
                        advertising = true;
                        mState = STATE_LISTEN;
                        updateUserInterface();
                    } else {
                        Log.w(TAG, "Advertising failed");
                        // On failure only MESSAGE_STOP_SERVER is posted and the state stays at
                        // STARTING_SERVER for the handler to act on.
                        mHandler.obtainMessage(Constants.MESSAGE_STOP_SERVER).sendToTarget();
                    }
                });
    }

    private void stopAdvertising() {
        Nearby.Connections.stopAdvertising(mGoogleApiClient);
        advertising = false;
    }

    public void connect(Endpoint endpoint) {
        // Allows one outgoing request at a time; the flag is cleared by a failed request or by
        // onConnectionResult.
        if (isConnecting) {
            Log.w(TAG, "Already connecting, so ignoring this endpoint: " + endpoint);
            return;
        }

        Log.d(TAG, "Sending a connection request to endpoint " + endpoint);
        isConnecting = true;
        mState = STATE_CONNECTING;
        updateUserInterface();
        // A successful status only means the request went out; the outcome arrives through
        // mConnectionLifecycleCallback.
        Nearby.Connections.requestConnection(mGoogleApiClient, null, endpoint.getId(), mConnectionLifecycleCallback)
                .setResultCallback(status -> {
                    if (!status.isSuccess()) {
                        Log.w(TAG, "Request connection failed");
                        isConnecting = false;
                        connectionFailed();
                    }
                });
    }

    /**
     * Leaves mType, mState and the advertising and discovering flags alone; each caller sets those
     * itself.
     */
    private void resetState() {
        mConnections.clear();
        mPendingConnections.clear();
        mDiscoveredEndpoints.clear();
        isConnecting = false;
        Crashlytics.setInt("Connected_device_count", 0);
    }

    /**
     * Stop all connections
     */
    public void stop() {
        // The Nearby calls need a connected client, so they run before disconnect and are skipped
        // when not connected, while local state is reset in both cases.
        if (mGoogleApiClient.isConnected()) {
            if (advertising) {
                stopAdvertising();
            }
            if (discovering) {
                stopDiscovering();
            }
            Nearby.Connections.stopAllEndpoints(mGoogleApiClient);
            mGoogleApiClient.disconnect();
        }
        resetState();
        mType = Type.None;
        mState = STATE_NONE;
        updateUserInterface();
    }

    /**
     * The id is a position in mConnections, not an endpoint id; if serialization fails the message
     * is dropped after a log entry.
     */
    void write(Object m, int id) {
        byte[] message = convertToBytes(m);
        if (message != null) {
            sendMessage(message, id);
        }
    }

    /**
     * Sends one payload to every connected endpoint in a single call; nothing is sent when there
     * are no connections.
     */
    void write(Object m) {
        byte[] message = convertToBytes(m);
        List<String> endpointIds = new ArrayList<>();
        if (message != null && mConnections.size() > 0) {
            for (int i = 0; i < mConnections.size(); i++) {
                endpointIds.add(mConnections.get(i).getId());
            }
            sendMessage(message, endpointIds);
        }
    }

    public void destroy() {
        Log.d(TAG, "NearbyMultService.destroy()");
        stop();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Only turns Bluetooth off if it is on now and was off when the service was created, for
        // example after Nearby switched it on.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && !isBluetoothEnable) {
            bluetoothAdapter.disable();
            Log.d(TAG, "NearbyMultService disable bluetooth");
        }
    }

    public void startDiscovering() {
        Log.d(TAG, "startDiscovering()");
        // Unlike startAdvertising, this sets no state and sends no UI update until a connection is
        // initiated.
        resetState();
        mType = Type.Client;
        if (mGoogleApiClient.isConnected()) {
            if (advertising) {
                stopAdvertising();
            }
            if (discovering) {
                stopDiscovering();
            }
            performDiscovering();
        } else {
            mGoogleApiClient.connect();
        }
    }

    private void performDiscovering() {
        Log.d(TAG, "performDiscovering()");
        Nearby.Connections.startDiscovery(mGoogleApiClient, SERVICE_ID, new EndpointDiscoveryCallback() {
            @Override
            public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info) {
                Log.d(TAG, "onEndpointFound(id = " + endpointId + ", name = " + info.getEndpointName() + ")");
                // Endpoints advertising another service id, such as another app version, are not
                // listed.
                if (SERVICE_ID.equals(info.getServiceId())) {
                    mDiscoveredEndpoints.add(new Endpoint(endpointId, info.getEndpointName()));
                    mHandler.obtainMessage(Constants.MESSAGE_DEVICE_DISCOVERED).sendToTarget();
                }
            }

            @Override
            public void onEndpointLost(String endpointId) {
                Log.d(TAG, "onEndpointLost(id = " + endpointId + ")");
                // Removes the first entry with that id; the handler is notified even when the id
                // was not listed.
                int index = indexOfEndpoint(mDiscoveredEndpoints, endpointId);
                if (index >= 0) {
                    mDiscoveredEndpoints.remove(index);
                }
                mHandler.obtainMessage(Constants.MESSAGE_DEVICE_DISCOVERED).sendToTarget();
            }
        }, new DiscoveryOptions(STRATEGY))
                .setResultCallback(status -> {
                    if (status.isSuccess()) {
                        discovering = true;
                    } else {
                        Log.w(TAG, "Discovering failed");
                        // A failed start tears down the whole session through stop.
                        stop();
                    }
                });
    }

    public void stopDiscovering() {
        // The flag is cleared before the call, so it reads false even if stopDiscovery does
        // nothing.
        discovering = false;
        Nearby.Connections.stopDiscovery(mGoogleApiClient);
    }


    void setGameHandler(Handler h) {
        // Replaces only the current handler; the menu handler stays saved for backMenuHandler.
        mHandler = h;
    }

    public Handler getCurHandler() {
        return mHandler;
    }

    void backMenuHandler() {
        mHandler = mHandlerMenu;
    }

    public int getConnectedDeviceAmount() {
        return mConnections.size();
    }

    public ArrayList<Endpoint> getDiscoveredEndpoints() {
        return mDiscoveredEndpoints;
    }

    public int getState() {
        return mState;
    }

    public Type getType() {
        return mType;
    }

    public void setMenuHandler(Handler h) {
        // Sets both handlers, so a later backMenuHandler returns to this one.
        mHandler = h;
        mHandlerMenu = h;
    }


    ///// Connection feed //////

    private void connectionFailed() {
        // The toast goes out before stop, since stop resets the state to NONE and reports it.
        Message msg = mHandler.obtainMessage(Constants.MESSAGE_TOAST);
        msg.arg1 = TOAST_CON_FAILED;
        mHandler.sendMessage(msg);
        stop();
    }

    private void initApiFailed() {
        // Unlike connectionFailed, this only shows a toast and leaves the session state as it is.
        Message msg = mHandler.obtainMessage(Constants.MESSAGE_TOAST);
        msg.arg1 = TOAST_INIT_API_FAILED;
        mHandler.sendMessage(msg);
    }

    /**
     * arg2 carries the index of the lost endpoint in mConnections.
     */
    private void connectionLost(int connectedDevice) {
        Message msg = mHandler.obtainMessage(Constants.MESSAGE_TOAST);
        msg.arg1 = TOAST_CON_LOST;
        msg.arg2 = connectedDevice;
        mHandler.sendMessage(msg);
        if (mType == Type.Client) {
            // A client removes the server and at once requests a new connection to the same
            // endpoint, which moves it to CONNECTING.
            connect(mConnections.remove(connectedDevice));
        } else {
            // Removal shifts every later connection down one place, so indices used by write(m,
            // id) change; the last lost connection stops the server.
            mConnections.remove(connectedDevice);
            if (mConnections.size() == 0) {
                stop();
            } else {
                Crashlytics.setInt("Connected_device_count", mConnections.size());
            }
        }
    }

    /**
     * Linear search by id that returns -1 when the id is absent.
     */
    private int indexOfEndpoint(ArrayList<Endpoint> endpointList, String endpointId) {
        for (int i = 0; i < endpointList.size(); i++) {
            if (endpointId.equals(endpointList.get(i).id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null on any IOException, for example when the object or a field is not Serializable.
     */
    private byte[] convertToBytes(Object m) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        byte[] bytes = null;
        try {
            ObjectOutput out = new ObjectOutputStream(byteArrayOutputStream);
            out.writeObject(m);
            out.flush();
            bytes = byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            Log.w(TAG, "IOException in convertToBytes", e);
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e1) {
                Log.w(TAG, "convertToBytes error when close stream");
            }
        }
        return bytes;
    }

    private Object convertToObject(byte[] data) {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        Object retVal = null;
        ObjectInput in = null;
        try {
            in = new ObjectInputStream(byteArrayInputStream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Strips leading "[" runs followed by "L" and a trailing ";", so
                    // "[Ljava.lang.String;" is checked as "java.lang.String", while primitive
                    // arrays such as "[I" stay unchanged and are rejected.
                    String name = desc.getName().replaceAll("^\\[+L|;$", "");
                    // java.lang.Number is allowed because reading an Integer also resolves its
                    // serializable superclass Number.
                    if (!name.startsWith("com.evtevex.alkopoliya.") && !MESSAGE_LIBRARY_CLASSES.contains(name)) {
                        throw new InvalidClassException(name, "not part of a game message");
                    }
                    return super.resolveClass(desc);
                }
            };
            // A rejected class raises InvalidClassException, an IOException, so it is logged and
            // null is returned.
            retVal = in.readObject();
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "convertToObject error", e);
        } catch (IOException e) {
            Log.w(TAG, "convertToObject error", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                Log.w(TAG, "convertToObject error when close ObjectInput");
            }
        }
        return retVal;
    }

    private void updateUserInterface() {
        // Logs the change from the previously reported state, then sends the current one as arg1.
        Log.d("Multiplayer", "updateUserInterface() " + mNewState + " -> " + mState);
        mNewState = mState;
        mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, mNewState, -1).sendToTarget();
    }

    /**
     * On connect the role chosen earlier is resumed; with Type.None nothing starts.
     */
    private GoogleApiClient.ConnectionCallbacks mConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(@Nullable Bundle bundle) {
            Log.d(TAG, "ConnectionCallbacks.onConnected");
            if (mType == Type.Server) {
                performAdvertising();
            }
            if (mType == Type.Client) {
                performDiscovering();
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            Log.d(TAG, "ConnectionCallbacks.onConnectionSuspended");
        }
    };

    private GoogleApiClient.OnConnectionFailedListener mOnConnectionFailedListener =
            connectionResult -> initApiFailed();

    private ConnectionLifecycleCallback mConnectionLifecycleCallback =
            new ConnectionLifecycleCallback() {
                @Override
                public void onConnectionInitiated(String endpointId, ConnectionInfo connectionInfo) {
                    Log.d(TAG, "onConnectionInitiated(endpointId = " + endpointId + ", name = "
                            + connectionInfo.getEndpointName() + ")");
                    // Recorded as pending before accepting, so onConnectionResult can move it to
                    // mConnections.
                    Endpoint endpoint = new Endpoint(endpointId, connectionInfo.getEndpointName());
                    mPendingConnections.put(endpointId, endpoint);
                    if (mType == Type.Client) {
                        // A client on an incoming connection moves to CONNECTING without a UI
                        // update; the update comes with the result.
                        mState = STATE_CONNECTING;
                    }

                    // Automatically accept the connection on both sides.
                    Nearby.Connections.acceptConnection(mGoogleApiClient, endpointId, mPayloadCallback).
                            setResultCallback(status -> {
                                // A failed acceptance is only logged here.
                                if (!status.isSuccess()) {
                                    Log.w(TAG, "acceptConnection failed");
                                }
                            });
                }

                @Override
                public void onConnectionResult(String endpointId, ConnectionResolution result) {
                    // Cleared for any outcome so connect can be called again.
                    isConnecting = false;
                    if (!result.getStatus().isSuccess()) {
                        Log.w(TAG, "Connection failed");
                        mPendingConnections.remove(endpointId);
                        // A server keeps the devices it already has
                        if (mConnections.isEmpty()) {
                            connectionFailed();
                        }
                        return;
                    }
                    // Taken from the pending map filled in onConnectionInitiated and appended, so
                    // its player index is the current count minus one.
                    Endpoint endpoint = mPendingConnections.remove(endpointId);
                    mConnections.add(endpoint);
                    mState = STATE_CONNECTED;
                    updateUserInterface();
                    mHandler.obtainMessage(Constants.MESSAGE_DEVICE_CONNECTED).sendToTarget();

                    Crashlytics.setInt("Connected_device_count", mConnections.size());
                }

                @Override
                public void onDisconnected(String endpointId) {
                    // Ids not in mConnections are ignored, so a drop before a successful result
                    // causes no toast.
                    int index = indexOfEndpoint(mConnections, endpointId);
                    if (index >= 0) {
                        connectionLost(index);
                    }
                }
            };

    private PayloadCallback mPayloadCallback = new PayloadCallback() {
        @Override
        public void onPayloadReceived(String endpointId, Payload payload) {
            Log.d(TAG, "onPayloadReceived(endpointId = " + endpointId + ")");
            // Only byte payloads are read; other payload types are ignored.
            if (payload.getType() == Payload.Type.BYTES) {
                Object data = convertToObject(payload.asBytes());  // Incoming transmission
                // The index is -1 when the sender is not in mConnections, and it still goes out as
                // arg1.
                int index = indexOfEndpoint(mConnections, endpointId);
                // Null from a failed read, or any object other than a MyMessage, is discarded.
                if (data instanceof MyMessage) {
                    mHandler.obtainMessage(Constants.MESSAGE_READ, index, 0, data).sendToTarget();
                }
            }
        }

        @Override
        public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update) {
        }
    };

    // write(obj, id) entry point
    private void sendMessage(byte[] message, int index) {
        Payload payload = Payload.fromBytes(message);
        String id;
        // An index outside mConnections, such as one left over after a removal, is logged and the
        // message is dropped.
        try {
            id = mConnections.get(index).id;
        } catch (IndexOutOfBoundsException e) {
            Log.w(TAG, "sendMessage ArrayIndexOutOfBoundsException");
            return;
        }
        Nearby.Connections.sendPayload(mGoogleApiClient, id, payload).setResultCallback(status -> {
            if (!status.isSuccess()) {
                Log.w(TAG, "sendMessage failed");
            }
        });
    }

    private void sendMessage(byte[] message, List<String> endpointIds) {
        // One call delivers the same payload to all listed endpoints; a failed status is only
        // logged.
        Payload payload = Payload.fromBytes(message);
        Nearby.Connections.sendPayload(mGoogleApiClient, endpointIds, payload).setResultCallback(
                status -> {
                    if (!status.isSuccess()) {
                        Log.w(TAG, "sendMessage failed");
                    }
                });
    }

}
