/*
 * Multiplayer menu screen that drives the application-wide NearbyMultService and mirrors its state
 * in the views. Clicks on the start/stop, discover and cancel buttons call into the service, and
 * the service reports back through mHandler. That handler passes state changes to changeState,
 * which updates the views and stores the device role in MySharedPreferences; the handler in turn
 * reads that role to choose toasts and whether to restart advertising. The stopServer flag is
 * shared by the click handlers and the handler so that a stop the user asked for is told apart
 * from the server dropping to STATE_NONE. A discovery dialog lists the found endpoints through an
 * adapter that is refreshed whenever a device is discovered.
 */
package com.evtevex.alkopoliya.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evtevex.alkopoliya.MyApp;
import com.evtevex.alkopoliya.R;
import com.evtevex.alkopoliya.adapters.DiscoveredDevicesAdapter;
import com.evtevex.alkopoliya.managers.MySharedPreferences;
import com.evtevex.alkopoliya.multiplayer.MessageVisitor;
import com.evtevex.alkopoliya.multiplayer.MultEngine;
import com.evtevex.alkopoliya.multiplayer.NearbyMultService;
import com.evtevex.alkopoliya.multiplayer.messages.CommandMessage;
import com.evtevex.alkopoliya.multiplayer.messages.FieldsDataMessage;
import com.evtevex.alkopoliya.multiplayer.messages.KubikRezMessage;
import com.evtevex.alkopoliya.multiplayer.messages.MyMessage;
import com.evtevex.alkopoliya.multiplayer.messages.NewFieldDataMessage;
import com.evtevex.alkopoliya.multiplayer.messages.PlayerNameBtnIDMessage;
import com.evtevex.alkopoliya.multiplayer.messages.PlayerNameMessage;
import com.evtevex.alkopoliya.multiplayer.messages.PrimaryDataMessage;
import com.evtevex.alkopoliya.multiplayer.messages.RestoreMultGameMessage;
import com.evtevex.alkopoliya.multiplayer.messages.TestMessage;
import com.evtevex.alkopoliya.multiplayer.messages.UpdatePlayerMsgStateMessage;
import com.evtevex.alkopoliya.structs.Constants;
import com.evtevex.alkopoliya.structs.OnMainMenuFragmentListener;

public class FragMenuMultiplayer extends Fragment implements View.OnClickListener {
    /**
     * Set from the host activity in onAttach; used to start the game, select a tab, show or hide
     * the view pager and log analytics.
     */
    private OnMainMenuFragmentListener onFragListener;
    private NearbyMultService nearbyService;

    /**
     * discDialog and mDiscAdapter are non-null only while the discovery dialog is open; they are
     * set together in openDiscoverDialog and cleared together.
     */
    private AlertDialog discDialog = null;
    private DiscoveredDevicesAdapter mDiscAdapter;
    /**
     * True from an intended server stop until the next STATE_NONE reaches the server branch of the
     * handler, which then resets it instead of restarting advertising.
     */
    private boolean stopServer = false;

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to this fragment's request.
     */
    private static final int REQUEST_CODE_REQUIRED_PERMISSIONS = 1;
    /**
     * Checked as a group: if any one is missing, the whole list is requested again.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("myLogs", "FragMenuMultiplayer.onAttach");

        // The service lives in the application, so it outlives this fragment; the handler
        // registered here receives its state changes while the fragment is added.
        nearbyService = ((MyApp) context.getApplicationContext()).getNearbyMultiplayer();
        // mHandler is a field initializer, so it already exists when the fragment attaches and
        // hands it to the service.
        nearbyService.setMenuHandler(mHandler);

        try {
            // If the activity does not implement the listener, the stack trace is printed and
            // onFragListener stays null.
            onFragListener = (OnMainMenuFragmentListener) getActivity();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("myLogs", "FragMenuMultiplayer.onCreate");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("myLogs", "FragMenuMultiplayer.onCreateView");

        View view = inflater.inflate(R.layout.frag_menu_multiplayer, container, false);
        initializeButtons(view);
        // Setting a listener makes the wait panel clickable, so it takes taps on itself; onClick
        // has no case for its id, so those taps do nothing.
        view.findViewById(R.id.mult_client_wait_start_game_ll).setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("myLogs", "FragMenuMultiplayer.onActivityCreated");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("myLogs", "FragMenuMultiplayer.onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("myLogs", "FragMenuMultiplayer.onResume");
        // Brings the views in line with the service's current state on every resume, e.g. showing
        // the stop button when the server was already listening before the fragment came back.
        changeState(nearbyService.getState());
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("myLogs", "FragMenuMultiplayer.onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("myLogs", "FragMenuMultiplayer.onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("myLogs", "FragMenuMultiplayer.onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("myLogs", "FragMenuMultiplayer.onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("myLogs", "FragMenuMultiplayer.onDetach");
    }

    private void initializeButtons(View view) {
        view.findViewById(R.id.mult_start_stop_server_btn).setOnClickListener(this);
        view.findViewById(R.id.mult_discover).setOnClickListener(this);
        // All three buttons are routed to onClick, which tells them apart by view id.
        view.findViewById(R.id.mult_client_wait_game_start_btnCancel).setOnClickListener(this);
    }

    /**
     * Gets the service's messages; with MESSAGE_STATE_CHANGE, arg1 is the new state.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        // Runs on the thread whose looper the Handler was created on; msg.what picks the kind of
        // event and msg.arg1 carries its detail.
        @Override
        public void handleMessage(Message msg) {
            // The service outlives this fragment and keeps this handler: once detached, the
            // fragment drops what still comes.
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case Constants.MESSAGE_STATE_CHANGE:
                    // The client role is set in changeState; a client reaching STATE_CONNECTED has
                    // connected.
                    if (MySharedPreferences.getMultDeviceRole() == Constants.MULT_DEVICE_ROLE_CLIENT
                            && msg.arg1 == NearbyMultService.STATE_CONNECTED) {
                        // Client side only; a server reaching STATE_CONNECTED gets its own toast
                        // in the switch below.
                        Toast.makeText(FragMenuMultiplayer.this.getContext(), R.string.mult_toast_connection_success, Toast.LENGTH_LONG).show();
                    }
                    // The server role is set for the server side in changeState.
                    if (MySharedPreferences.getMultDeviceRole() == Constants.MULT_DEVICE_ROLE_SERVER) {
                        switch (msg.arg1) {
                            case NearbyMultService.STATE_NONE:
                                // STATE_NONE on the server means the service stopped; unless the user
                                // asked to stop, advertising restarts automatically.
                                if (!stopServer) {
                                    nearbyService.startAdvertising();
                                } else {
                                    // Consumes the stop request so the next drop to STATE_NONE
                                    // restarts advertising again.
                                    stopServer = false;
                                }
                                break;
                            case NearbyMultService.STATE_CONNECTED:
                                // The server toast appends the menu heading text to the success
                                // message, on a second line.
                                Toast.makeText(FragMenuMultiplayer.this.getContext(), getContext().getString(R.string.mult_toast_connection_success) + '\n' + getContext().getString(R.string.menu_head), Toast.LENGTH_LONG).show();
                                break;
                        }
                    }

                    // Runs after the role checks above, so they see the role stored for the
                    // previous state: a server dropping to STATE_NONE still has the server role
                    // here, triggers the restart check, and only then changeState(STATE_NONE)
                    // resets the role to none.
                    changeState(msg.arg1);

                    break;
                case Constants.MESSAGE_READ:
                    ((MyMessage) msg.obj).accept(new MessageVisitor() {
                        @Override
                        public void visit(PrimaryDataMessage message, int recipientID) {
                        }

                        @Override
                        public void visit(FieldsDataMessage message, int recipientID) {
                        }

                        @Override
                        public void visit(PlayerNameBtnIDMessage message, int recipientID) {
                        }

                        @Override
                        public void visit(PlayerNameMessage message, int recipientID) {
                        }

                        @Override
                        public void visit(KubikRezMessage message, int recipientID) {
                        }

                        @Override
                        public void visit(UpdatePlayerMsgStateMessage message, int recipientID) {
                        }

                        @Override
                        public void visit(NewFieldDataMessage message, int recipientID) {
                        }

                        @Override
                        public void visit(CommandMessage message, int recipientID) {
                            // Other command codes are ignored here; only the launch command moves
                            // the client into the game.
                            if (message.getData() == MultEngine.COMMAND_LAUNCH_CLIENT_GAME) {
                                onFragListener.onStartGame();
                            }
                        }

                        @Override
                        public void visit(RestoreMultGameMessage message, int recipientID) {
                            // A restore message starts the game with no further check of its
                            // contents.
                            onFragListener.onStartGame();
                        }

                        @Override
                        public void visit(TestMessage message, int recipientID) {
                        }
                    }, msg.arg1);

                    break;
                case Constants.MESSAGE_DEVICE_DISCOVERED:
                    // Replaces the open dialog's rows with the service's full current endpoint
                    // list rather than adding just the new device.
                    mDiscAdapter.setItems(nearbyService.getDiscoveredEndpoints());
                    break;
                case Constants.MESSAGE_TOAST:
                    switch (msg.arg1) {
                        case NearbyMultService.TOAST_CON_LOST:
                            Toast.makeText(FragMenuMultiplayer.this.getContext(), R.string.mult_toast_connection_lost, Toast.LENGTH_LONG).show();
                            // A server re-reads the service state to redraw its player count and
                            // buttons; a client only logs an analytics event, leaving its views to
                            // later state changes.
                            if (nearbyService.getType() == NearbyMultService.Type.Server) {
                                changeState(nearbyService.getState());
                            } else {
                                // The event is logged with no extra parameters.
                                onFragListener.getAnalyticsInstance().logEvent("custom_Connection_lost", null);
                            }
                            break;
                        case NearbyMultService.TOAST_CON_FAILED:
                            Toast.makeText(FragMenuMultiplayer.this.getContext(), R.string.mult_toast_connection_failed, Toast.LENGTH_LONG).show();
                            break;
                        case NearbyMultService.TOAST_INIT_API_FAILED:
                            // Marks the stop as intended so STATE_NONE does not restart advertising,
                            // then offers a Google Play services update.
                            stopServer = true;
                            // Stopping here also goes through the STATE_NONE path, where the flag
                            // set just above keeps advertising from restarting.
                            nearbyService.stop();
                            closeDiscoverDialog();
                            openInitApiFailedDialog();
                            break;
                    }
                    break;
                case Constants.MESSAGE_STOP_SERVER:
                    // Set before stop so the resulting STATE_NONE is not treated as a drop needing a
                    // restart.
                    stopServer = true;
                    nearbyService.stop();
                    break;
                case Constants.MESSAGE_DEVICE_CONNECTED:
                    // Uses the service's current state rather than anything in the message, so the
                    // connected count shown is whatever the service holds now.
                    changeState(nearbyService.getState());
                    break;
            }
        }
    };

    /**
     * Maps a service state to the views and stores the device role.
     */
    private void changeState(int state) {
        // Views are found through the activity rather than the fragment's own view. If any lookup
        // or call fails, for example when the activity is gone or a view is missing, the exception
        // is logged and the views may be left partly updated. onHideViewPager gets true exactly in
        // the states that show the wait panel.
        Log.d("Multiplayer", "changeState(" + state + ")");

        try {
            // для устройств сервера, клиента - название меню и строки состояния сервера
            TextView tvMenuHead = getActivity().findViewById(R.id.mult_menu_head_tv);
            TextView tvServerStateRow = getActivity().findViewById(R.id.mult_server_state_tv);
            TextView tvServerStateRow2 = getActivity().findViewById(R.id.mult_server_state_tv2);
            TextView tvServerStateRow3 = getActivity().findViewById(R.id.mult_server_state_tv3);
            // для устройств клиента
            TextView tvGameLoading = getActivity().findViewById(R.id.TextViewGameLoading);
            // для устройств сервера, клиента - кнопки вкл/откл сервера, список подключенных, отключение
            Button btnStartStop = getActivity().findViewById(R.id.mult_start_stop_server_btn);
            Button btnConnected = getActivity().findViewById(R.id.mult_discover);
            Button btnDisconn = getActivity().findViewById(R.id.mult_client_wait_game_start_btnCancel);
            // панель ожидания
            LinearLayout llWaitGameStart = getActivity().findViewById(R.id.mult_client_wait_start_game_ll);

            // States other than the five handled here change neither the views nor the stored
            // role.
            switch (state) {
                case NearbyMultService.STATE_NONE:
                    // сервер выключен
                    MySharedPreferences.setMultDeviceRole(Constants.MULT_DEVICE_ROLE_NONE);
                    tvMenuHead.setVisibility(View.VISIBLE);
                    tvServerStateRow.setVisibility(View.GONE);
                    tvServerStateRow2.setVisibility(View.GONE);
                    tvServerStateRow3.setVisibility(View.GONE);
                    btnStartStop.setText(R.string.mult_on);
                    btnStartStop.setBackgroundResource(R.drawable.button_blue_bkg);
                    btnConnected.setText(R.string.mult_connect);
                    btnConnected.clearAnimation();
                    btnConnected.setBackgroundResource(R.drawable.button_blue_bkg);
                    btnConnected.setEnabled(true);
                    llWaitGameStart.setVisibility(View.GONE);
                    onFragListener.onHideViewPager(false);
                    // Returning to idle also closes a discovery dialog that is still open;
                    // closeDiscoverDialog does nothing if none is.
                    closeDiscoverDialog();
                    break;
                case NearbyMultService.STATE_STARTING_SERVER:
                    // запуск сервера
                    MySharedPreferences.setMultDeviceRole(Constants.MULT_DEVICE_ROLE_SERVER);
                    tvMenuHead.setVisibility(View.VISIBLE);
                    tvServerStateRow.setVisibility(View.GONE);
                    tvServerStateRow2.setVisibility(View.GONE);
                    tvServerStateRow3.setVisibility(View.GONE);
                    btnStartStop.setText(R.string.mult_on);
                    btnStartStop.setBackgroundResource(R.drawable.button_blue_bkg);
                    btnConnected.setText(R.string.mult_connect);
                    btnConnected.clearAnimation();
                    btnConnected.setBackgroundResource(R.drawable.button_blue_bkg);
                    btnConnected.setEnabled(true);
                    llWaitGameStart.setVisibility(View.VISIBLE);
                    tvGameLoading.setText(R.string.mult_starting_server);
                    btnDisconn.setVisibility(View.VISIBLE);
                    btnDisconn.setText(R.string.report_cancel);
                    // Cancel on the wait panel goes to onClick, which stops the service and marks
                    // the stop as intended for the server.
                    onFragListener.onHideViewPager(true);
                    break;
                case NearbyMultService.STATE_LISTEN:
                    // A client in STATE_LISTEN only gets its role stored; apart from the shared
                    // lines after this branch its views stay as they were.
                    if (nearbyService.getType() == NearbyMultService.Type.Server) {
                        MySharedPreferences.setMultDeviceRole(Constants.MULT_DEVICE_ROLE_SERVER);
                        // сервер включен
                        tvServerStateRow.setText(getString(R.string.mult_server_on) + ' ' + nearbyService.getConnectedDeviceAmount());
                        tvServerStateRow.setVisibility(View.VISIBLE);
                        tvServerStateRow2.setVisibility(View.GONE);
                        tvServerStateRow3.setVisibility(View.GONE);
                        btnStartStop.setText(R.string.mult_off);
                        btnStartStop.setBackgroundResource(R.drawable.button_red_bkg);
                        btnConnected.setText(R.string.mult_connect);
                        btnConnected.clearAnimation();
                        btnConnected.setBackgroundResource(R.drawable.button_blue_bkg);
                        // Disabled while a server listens with nobody connected; it is re-enabled
                        // as map selection once someone connects.
                        btnConnected.setEnabled(false);
                    } else {
                        MySharedPreferences.setMultDeviceRole(Constants.MULT_DEVICE_ROLE_CLIENT);
                    }

                    llWaitGameStart.setVisibility(View.GONE);
                    tvMenuHead.setVisibility(View.GONE);
                    onFragListener.onHideViewPager(false);
                    break;
                case NearbyMultService.STATE_CONNECTING:
                    // A server that is accepting a connection only hides the heading; its buttons
                    // keep their listening look.
                    if (nearbyService.getType() == NearbyMultService.Type.Server) {
                        MySharedPreferences.setMultDeviceRole(Constants.MULT_DEVICE_ROLE_SERVER);
                        tvMenuHead.setVisibility(View.GONE);
                        onFragListener.onHideViewPager(false);
                    } else {
                        MySharedPreferences.setMultDeviceRole(Constants.MULT_DEVICE_ROLE_CLIENT);
                        // клиент подключается
                        tvMenuHead.setVisibility(View.VISIBLE);
                        tvServerStateRow.setVisibility(View.GONE);
                        tvServerStateRow2.setVisibility(View.GONE);
                        tvServerStateRow3.setVisibility(View.GONE);
                        btnStartStop.setText(R.string.mult_on);
                        btnStartStop.setBackgroundResource(R.drawable.button_blue_bkg);
                        btnConnected.setText(R.string.mult_connect);
                        btnConnected.clearAnimation();
                        btnConnected.setBackgroundResource(R.drawable.button_blue_bkg);
                        btnConnected.setEnabled(true);
                        llWaitGameStart.setVisibility(View.VISIBLE);
                        tvGameLoading.setText(R.string.mult_connecting);
                        btnDisconn.setVisibility(View.VISIBLE);
                        btnDisconn.setText(R.string.report_cancel);
                        onFragListener.onHideViewPager(true);
                    }
                    break;
                case NearbyMultService.STATE_CONNECTED:
                    if (nearbyService.getType() == NearbyMultService.Type.Server) {
                        MySharedPreferences.setMultDeviceRole(Constants.MULT_DEVICE_ROLE_SERVER);
                        // сервер включен, есть подключенные игроки
                        tvMenuHead.setVisibility(View.GONE);
                        tvServerStateRow.setText(getString(R.string.mult_server_on) + ' ' + nearbyService.getConnectedDeviceAmount());
                        tvServerStateRow.setVisibility(View.VISIBLE);
                        tvServerStateRow2.setVisibility(View.VISIBLE);
                        // The third status row appears from four connected devices on, e.g. hidden
                        // with 3, shown with 4.
                        if (nearbyService.getConnectedDeviceAmount() >= 4) {
                            tvServerStateRow3.setVisibility(View.VISIBLE);
                        } else {
                            tvServerStateRow3.setVisibility(View.GONE);
                        }
                        btnStartStop.setText(R.string.mult_off);
                        btnStartStop.setBackgroundResource(R.drawable.button_red_bkg);

                        // The animation is reloaded and started on each connected update; the
                        // other branches call clearAnimation so it stops once the state changes.
                        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.btn_mult_anim);
                        btnConnected.setText(R.string.mult_select_map);
                        btnConnected.setBackgroundResource(R.drawable.button_green_bkg);
                        btnConnected.setEnabled(true);
                        // When connected, the server's discover button becomes the map selection
                        // button, matching the branch in onClick.
                        btnConnected.startAnimation(animation);

                        onFragListener.onHideViewPager(false);
                    } else {
                        MySharedPreferences.setMultDeviceRole(Constants.MULT_DEVICE_ROLE_CLIENT);
                        // клиент подключен, ожидание старта игры
                        tvMenuHead.setVisibility(View.VISIBLE);
                        tvServerStateRow.setVisibility(View.GONE);
                        tvServerStateRow2.setVisibility(View.GONE);
                        btnStartStop.setText(R.string.mult_on);
                        btnStartStop.setBackgroundResource(R.drawable.button_blue_bkg);
                        btnConnected.setText(R.string.mult_connect);
                        btnConnected.clearAnimation();
                        btnConnected.setBackgroundResource(R.drawable.button_blue_bkg);
                        btnConnected.setEnabled(false);
                        llWaitGameStart.setVisibility(View.VISIBLE);
                        tvGameLoading.setText(R.string.mult_wait_start_game);
                        btnDisconn.setVisibility(View.VISIBLE);
                        btnDisconn.setText(R.string.mult_disconnect);
                        onFragListener.onHideViewPager(true);
                    }
                    break;
            }

        } catch (Exception e) {
            Log.w("Multiplayer", "FragMenuMultiplayer error: ", e);
        }
    }

    private boolean checkPermission() {
        // Below Android M, permissions are granted at install, so the check passes at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean allowed = true;

            for (String permission : REQUIRED_PERMISSIONS) {
                // Once one permission is denied, && short-circuits and the remaining ones are not
                // queried.
                allowed = allowed && getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }

            if (!allowed) {
                // Returns false so the caller's action does not run; the answer arrives in
                // onRequestPermissionsResult, and the user has to tap the button again after
                // granting.
                requestPermissions(REQUIRED_PERMISSIONS, REQUEST_CODE_REQUIRED_PERMISSIONS);
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_REQUIRED_PERMISSIONS:
                // Opens the info dialog once for each result that is not granted, so two denials
                // open two dialogs.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        openInfoDialog();
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mult_discover:
                // For a connected server this button acts as map selection and switches to tab 1,
                // matching the label and animation set in changeState.
                if (nearbyService.getType() == NearbyMultService.Type.Server && nearbyService.getState() == NearbyMultService.STATE_CONNECTED) {
                    onFragListener.onSelectTab(1);
                } else if (checkPermission()) {
                    // Discovery starts before the dialog opens, so the dialog begins with whatever
                    // endpoints are already known and is refilled by MESSAGE_DEVICE_DISCOVERED.
                    nearbyService.startDiscovering();
                    openDiscoverDialog();
                }
                break;
            case R.id.mult_start_stop_server_btn:
                if (checkPermission()) {
                    // The start button toggles: from STATE_NONE it starts advertising, otherwise it
                    // stops with stopServer set so the server is not restarted.
                    if (nearbyService.getState() == NearbyMultService.STATE_NONE) {
                        nearbyService.startAdvertising();
                    } else {
                        stopServer = true;
                        nearbyService.stop();
                    }
                }
                break;
            case R.id.mult_client_wait_game_start_btnCancel:
                // Only a server marks the stop as intended; for a client the restart check in the
                // handler is skipped anyway, because it runs only for the server role.
                if (nearbyService.getType() == NearbyMultService.Type.Server) {
                    stopServer = true;
                }
                nearbyService.stop();
                break;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    //  D I A L O G
    ////////////////////////////////////////////////////////////////////////////////////
    private void openDiscoverDialog() {
        // A previous dialog is dismissed directly rather than through closeDiscoverDialog, so
        // discovery keeps running.
        if (discDialog != null) {
            discDialog.dismiss();
            discDialog = null;
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
        mDiscAdapter = new DiscoveredDevicesAdapter(getContext(), nearbyService.getDiscoveredEndpoints());

        DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
            // which is the tapped row index; a null item leaves the dialog open.
            NearbyMultService.Endpoint endpoint = mDiscAdapter.getItem(which);
            if (endpoint != null) {
                // Discovery is stopped before connecting, and the fields are cleared so a later
                // closeDiscoverDialog, e.g. on STATE_NONE, finds no dialog and does not call stop
                // on the new connection.
                nearbyService.stopDiscovering();
                nearbyService.connect(endpoint);
                mDiscAdapter.destroy();
                mDiscAdapter = null;
                dialog.dismiss();
                discDialog = null;
            }
        };

        adb.setTitle(R.string.mult_title_available_devices);
        adb.setAdapter(mDiscAdapter, onClickListener);

        // Fills the adapter again with the service's list just before the dialog is shown.
        mDiscAdapter.setItems(nearbyService.getDiscoveredEndpoints());
        // Not cancelable, so the dialog closes only through a row tap or the cancel button, both
        // of which clean up the adapter and fields.
        adb.setCancelable(false);
        adb.setNegativeButton(R.string.report_cancel, (dialog, which) -> closeDiscoverDialog());

        discDialog = adb.show();
    }

    private void closeDiscoverDialog() {
        if (discDialog != null) {
            // Stops the whole service, not just discovery, so cancelling the dialog returns the
            // service to its stopped state.
            nearbyService.stop();
            mDiscAdapter.destroy();
            mDiscAdapter = null;
            discDialog.dismiss();
            discDialog = null;
        }
    }

    // окно с информацией о запросах разрешений, если они не выданы
    private void openInfoDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());

        adb.setTitle(R.string.requestPermissionsTitle);

        TextView textView = new TextView(getContext());
        textView.setText(R.string.requestPermissionsInfo);
        textView.setPadding(2, 2, 2, 2);
        textView.setBackgroundResource(R.drawable.rand_pushwindow_bkg);
        adb.setView(textView);

        adb.setOnCancelListener(dialog -> {

        });

        // Allow runs checkPermission again, which asks the system for all the required permissions
        // once more; deny and cancel do nothing.
        adb.setPositiveButton(R.string.requestPermissionsAllow, (dialog, which) -> checkPermission());

        adb.setNegativeButton(R.string.requestPermissionsDeny, (dialog, which) -> {
        });

        adb.show();
    }

    private void openInitApiFailedDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
        adb.setTitle(R.string.mult_init_api_failed);
        adb.setMessage(R.string.mult_update_google_play_services);
        adb.setPositiveButton(R.string.menu_quit_dialog_yes, (dialog, which) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Opens the store listing for Google Play services through the market URI scheme.
            intent.setData(Uri.parse("market://details?id=com.google.android.gms"));
            startActivity(intent);
            dialog.dismiss();
        });
        adb.setNegativeButton(R.string.menu_quit_dialog_no, (dialog, which) -> dialog.dismiss());
        adb.show();
    }
}
