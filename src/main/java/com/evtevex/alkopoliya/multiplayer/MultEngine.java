/*
 * Connects the multiplayer service to the game screen on both server and client devices. Service
 * events arrive on mHandler, and each incoming message is dispatched through a MessageVisitor
 * together with the index of the sending device. Results are forwarded to the game's handler as
 * Message codes, and isServer() decides whether a received command is passed on to the other
 * devices. The server tracks each device as a Client whose stateLoading goes from None through
 * Started_Activity, Loading_PD, Loaded_PD, Loading_FD and Drawing to Successful, or through
 * Restoring back to Successful when a game instance is resent. Map fields are sent in packs of
 * packSize, and the client acknowledges each pack before the next one is sent.
 */
package com.evtevex.alkopoliya.multiplayer;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evtevex.alkopoliya.MyApp;
import com.evtevex.alkopoliya.managers.MySharedPreferences;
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
import com.evtevex.alkopoliya.structs.FieldRand;
import com.evtevex.alkopoliya.structs.MapFieldsData;
import com.evtevex.alkopoliya.structs.NewMapFieldsData;
import com.evtevex.alkopoliya.structs.Player;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class MultEngine {
    /**
     * Read once from preferences in the constructor, so a role changed later in preferences does
     * not affect this engine.
     */
    private final int deviceRole;
    private NearbyMultService multService;
    private MessageVisitor mMesVis;
    /**
     * Set in the constructor from the service state, set on each new connection, and cleared only
     * when the last client is removed after a lost connection.
     */
    public boolean isConnected;

    /**
     * Used on the client side to drive the progress bar. It is reset to 0 when SET_FIELDS_DATA
     * ends a transfer.
     */
    private int receivedPack;
    private int amtPack;
    /**
     * Maximum number of fields per FieldsDataMessage. It is used both to split the map on the
     * server and to compute amtPack on the client, so both sides must use the same value.
     */
    private final int packSize = 20;

    /**
     * Both flags are set from outside. fieldsDataIsGenerated gates sendFieldsData, and
     * serverGameLoaded gates startClientGame.
     */
    public boolean fieldsDataIsGenerated = false;
    public boolean serverGameLoaded = false;

    /**
     * Command codes travel as one byte in a CommandMessage, and both sides switch on them, so
     * every value must stay distinct and identical on server and client.
     */
    public static final byte COMMAND_LAUNCH_CLIENT_GAME = 0;
    public final byte COMMAND_END_CLIENT_GAME = 1;
    public final byte COMMAND_CLIENT_GAME_LOADED = 3;
    public final byte COMMAND_GAME_PAUSED = 4;
    public final byte COMMAND_GAME_RESUMED = 5;
    public final byte COMMAND_SET_FIELDS_DATA = 6;
    public final byte COMMAND_GET_PRIMARY_DATA = 7;
    public final byte COMMAND_GET_FIELDS_DATA = 8;
    public final byte COMMAND_FIELDS_DATA_PACK_RECEIVED = 9;
    public final byte COMMAND_CLICK_FIELD_BTN_1 = 10;
    public final byte COMMAND_CLICK_FIELD_BTN_2 = 11;
    public final byte COMMAND_CLIENT_CLICK_KUBIK_BTN = 12;
    public final byte COMMAND_CLOSE_CUR_PLAYER_MSG = 13;
    public final byte COMMAND_GET_GAME_INSTANCE = 14;
    public final byte COMMAND_GAME_INSTANCE_RESTORED = 15;
    public final byte COMMAND_STOP_CLIENT_GAME = 16;

    /**
     * Collects received packs on the client side. It is null between transfers and is created when
     * the first pack arrives.
     */
    private ArrayList<MapFieldsData> fieldsData = null;
    /**
     * Position i is the device index passed to multService.write(msg, i) and received in arg1 of
     * MESSAGE_READ, so the list order must stay aligned with the service's numbering of devices.
     */
    private ArrayList<Client> clients;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the
     * engine. The service posts its events to this handler through setGameHandler.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what)
            {
                case Constants.MESSAGE_READ: // incoming message
                    // arg1 holds the index of the device that sent the message, so visit methods
                    // can update clients.get(index).
                    MyMessage mm = (MyMessage) msg.obj;
                    mm.accept(mMesVis,msg.arg1);
                    break;
                case Constants.MESSAGE_DEVICE_CONNECTED: // new client connected
                    // Devices that are already connected are told to stop their game before the
                    // new one is registered. The new device then gets the launch command at its
                    // own index, size()-1.
                    sendCommand(COMMAND_STOP_CLIENT_GAME);
                    clients.add(new Client());
                    sendCommand(COMMAND_LAUNCH_CLIENT_GAME,clients.size()-1);
                    isConnected = true;
                    // Asks the game for its full instance so that all devices can be brought back
                    // in sync.
                    gameHandler.get().obtainMessage(Constants.GAME_MULT_MESSAGE_GET_FULL_GAME_INSTANCE).sendToTarget();
                    gameHandler.get().obtainMessage(Constants.MESSAGE_DEVICE_CONNECTED).sendToTarget();
                    break;
                case Constants.MESSAGE_TOAST: // client with index arg2 lost
                    if (msg.arg1 == NearbyMultService.TOAST_CON_LOST){
                        try {
                            // remove(int) removes by position. An index that is already gone
                            // throws IndexOutOfBoundsException, which is caught so that the loss
                            // is still reported.
                            clients.remove(msg.arg2);
                        } catch (IndexOutOfBoundsException ignored){
                            Log.d("Multiplayer","Client already remove!");
                        }
                        if (clients.size() == 0)
                        {
                            isConnected = false;
                            // Only the server starts advertising again, so that a new device can
                            // join once no clients are left.
                            if (isServer()) multService.startAdvertising();
                        }
                        sendCommand(COMMAND_GAME_INSTANCE_RESTORED);
                        gameHandler.get().obtainMessage(Constants.GAME_MULT_MESSAGE_CONNECTION_LOST).sendToTarget();
                    }
                    break;
                case Constants.MESSAGE_EOFException:
                    gameHandler.get().obtainMessage(Constants.MESSAGE_EOFException).sendToTarget();
                    // After an EOF, this side asks the other side to resend the game instance.
                    sendCommand(COMMAND_GET_GAME_INSTANCE);
                    break;
            }
        }
    };

    private final WeakReference<Handler> gameHandler;
    public MultEngine(MyApp myApp, Handler myHandler)
    {
        deviceRole = MySharedPreferences.getMultDeviceRole();
        multService = myApp.getNearbyMultiplayer();
        multService.setGameHandler(mHandler);
        gameHandler = new WeakReference<>(myHandler);
        mMesVis = new MessageVisitor() {
            @Override
            public void visit(PrimaryDataMessage pdMsg, int clientIndex) {
                PrimaryData pd = pdMsg.getData();
                MySharedPreferences.setCurGameReqCode(pd.getGameReqCode());
                MySharedPreferences.setPlayersNames(pd.getPlayersNames());
                // Map size and the dynamic task setting are copied only for a random map. Other
                // codes keep the local values for these.
                if (pd.getGameReqCode() == Constants.RandAlcoReqCode)
                {
                    MySharedPreferences.setRandMapSize(pd.getAmtFields());
                    // changeDynamicChangeTasksState flips the stored setting, so it is called only
                    // when the local and received values differ.
                    if (MySharedPreferences.isDynamicChangeTasksEnable() != pd.getDynamicChangeTasksState())
                        MySharedPreferences.changeDynamicChangeTasksState();
                }
                if (MySharedPreferences.getCurPlayerMsgState() != pd.getPlayerMsgState())
                    MySharedPreferences.changeCurPlayerMsgState();
                // Example: with amtFields 40, (40+2)/20 is 2.1, so amtPack is 3. The value only
                // scales the progress bar.
                amtPack = (int) Math.ceil(((double)pd.getAmtFields()+2) / packSize);
                gameHandler.get().obtainMessage(Constants.GAME_MULT_MESSAGE_PRIMARY_DATA_IS_SET).sendToTarget();

            }

            @Override
            public void visit(CommandMessage msg, int clientIndex) {
                switch (msg.getData())
                {
                    case COMMAND_CLIENT_GAME_LOADED:
                        // Starting the game needs serverGameLoaded and every client in the
                        // Successful state, so the last client to finish loading triggers the
                        // instance request.
                        Client client = clients.get(clientIndex);
                        client.stateLoading = Client.State_Loading.Successful;
                        if(startClientGame())
                            gameHandler.get().obtainMessage(Constants.GAME_MULT_MESSAGE_GET_GAME_INSTANCE).sendToTarget();
                        break;
                    case COMMAND_END_CLIENT_GAME:
                        gameHandler.get().obtainMessage(Constants.GAME_MULT_MESSAGE_END_GAME).sendToTarget();
                        break;
                    case COMMAND_GAME_PAUSED:
                        gameHandler.get().obtainMessage(Constants.GAME_MULT_MESSAGE_GAME_PAUSED).sendToTarget();
                        // The server passes the pause on with the write call that takes no index.
                        // A client only reports it to its game.
                        if(isServer()) sendCommand(COMMAND_GAME_PAUSED);
                        break;
                    case COMMAND_GAME_RESUMED:
                        gameHandler.get().obtainMessage(Constants.GAME_MULT_MESSAGE_GAME_RESUMED).sendToTarget();
                        if(isServer()) sendCommand(COMMAND_GAME_RESUMED);
                        break;
                    case COMMAND_GET_PRIMARY_DATA:
                        // sendPrimaryData writes only to clients in Started_Activity, so this step
                        // must come first.
                        clients.get(clientIndex).stateLoading = Client.State_Loading.Started_Activity;
                        gameHandler.get().obtainMessage(Constants.GAME_MULT_MESSAGE_GET_PRIMARY_DATA).sendToTarget();
                        break;
                    case COMMAND_SET_FIELDS_DATA:
                        // The collected list goes to the game as obj, and the reference is then
                        // dropped, so the next transfer starts with a new list.
                        gameHandler.get().obtainMessage(Constants.GAME_MULT_MESSAGE_FIELDS_DATA_IS_SET,fieldsData).sendToTarget();
                        fieldsData=null;
                        receivedPack = 0;
                        break;
                    case COMMAND_GET_FIELDS_DATA:
                        // sendFieldsData serves only clients in Loaded_PD, which this step sets.
                        clients.get(clientIndex).stateLoading = Client.State_Loading.Loaded_PD;
                        gameHandler.get().obtainMessage(Constants.GAME_MULT_MESSAGE_GET_FIELDS_DATA).sendToTarget();
                        break;
                    case COMMAND_FIELDS_DATA_PACK_RECEIVED:
                        // Each acknowledgement is answered with the client's next pack from
                        // getFieldsDataMessage. A null result ends the transfer with
                        // SET_FIELDS_DATA and moves the client to Drawing.
                        FieldsDataMessage fieldsDataMessage = clients.get(clientIndex).getFieldsDataMessage();
                        if(fieldsDataMessage != null)
                        {
                            Log.d("Multiplayer","Send pack");
                            multService.write(fieldsDataMessage, clientIndex);
                        }
                        else {
                            CommandMessage cm = new CommandMessage(COMMAND_SET_FIELDS_DATA);
                            multService.write(cm, clientIndex);
                            clients.get(clientIndex).stateLoading = Client.State_Loading.Drawing;
                        }
                        break;
                    case COMMAND_CLICK_FIELD_BTN_1:
                        gameHandler.get().obtainMessage(Constants.GAME_MULT_MESSAGE_CLICK_FIELD_BTN, 1, 0).sendToTarget();
                        break;
                    case COMMAND_CLICK_FIELD_BTN_2:
                        gameHandler.get().obtainMessage(Constants.GAME_MULT_MESSAGE_CLICK_FIELD_BTN, 2, 0).sendToTarget();
                        break;
                    case COMMAND_CLIENT_CLICK_KUBIK_BTN:
                        gameHandler.get().obtainMessage(Constants.GAME_MULT_MESSAGE_CLICK_KUBIK_BTN).sendToTarget();
                        break;
                    case COMMAND_CLOSE_CUR_PLAYER_MSG:
                        gameHandler.get().obtainMessage(Constants.GAME_MULT_MESSAGE_CLOSE_CUR_PLAYER_MSG).sendToTarget();
                        break;
                    case COMMAND_GET_GAME_INSTANCE:
                        sendCommand(COMMAND_STOP_CLIENT_GAME);
                        gameHandler.get().obtainMessage(Constants.GAME_MULT_MESSAGE_GET_GAME_INSTANCE).sendToTarget();
                        break;
                    case COMMAND_GAME_INSTANCE_RESTORED:
                        // Every client confirms the restore. Only when all of them are Successful
                        // is the game told, and the server then passes the confirmation on to all
                        // devices.
                        clients.get(clientIndex).stateLoading = Client.State_Loading.Successful;
                        if (isClientsLoadedSuccess())
                        {
                            gameHandler.get().obtainMessage(Constants.GAME_MULT_MESSAGE_GAME_INSTANCE_RESTORED).sendToTarget();
                            if (isServer()) sendCommand(COMMAND_GAME_INSTANCE_RESTORED);
                        }
                        break;
                    case COMMAND_STOP_CLIENT_GAME:
                        // A stop command is reported to the game with the same code as a lost
                        // stream.
                        gameHandler.get().obtainMessage(Constants.MESSAGE_EOFException).sendToTarget();
                        break;
                }
            }

            @Override
            public void visit(TestMessage msg, int clientIndex) {
            }

            @Override
            public void visit(FieldsDataMessage fieldsDataMessage, int clientIndex) {
                if(fieldsData == null)
                    fieldsData = new ArrayList<>();

                // Packs are added in arrival order. Order is kept because the server sends the
                // next pack only after this device acknowledges the previous one.
                fieldsData.addAll(Arrays.asList(fieldsDataMessage.getData()));
                Log.d("Multiplayer","Receive pack number: " + fieldsData.size());
                receivedPack++;
                Message msg = new Message();
                msg.what = Constants.GAME_MESSAGE_UPDATE_LOADING_PROGRESS_BAR;
                // The division is done in float before multiplying. Example: with amtPack 3 and
                // receivedPack 2, arg1 is two thirds of GenDataPercPart, truncated to an int.
                msg.arg1 = (int) ((float) Constants.GenDataPercPart / amtPack * receivedPack);
                gameHandler.get().sendMessage(msg);

                CommandMessage cm = new CommandMessage(COMMAND_FIELDS_DATA_PACK_RECEIVED);
                // The acknowledgement uses the write call without an index and tells the server to
                // send the next pack.
                multService.write(cm);
            }


            @Override
            public void visit(NewFieldDataMessage newFieldDataMessage, int clientIndex) {
                NewMapFieldsData newMapFieldsData = newFieldDataMessage.getData();
                // A null payload is dropped and not forwarded.
                if(newMapFieldsData != null)
                    gameHandler.get().obtainMessage(Constants.GAME_MULT_MESSAGE_CHANGE_FIELD_DATA, newMapFieldsData).sendToTarget();
            }

            @Override
            public void visit(KubikRezMessage kubikRezMessage, int clientIndex) {
                Message msg = new Message();
                msg.what = Constants.GAME_MULT_MESSAGE_CLICK_KUBIK_BTN;
                msg.arg1 = kubikRezMessage.getData();
                gameHandler.get().sendMessage(msg);
            }

            @Override
            public void visit(PlayerNameMessage playerNameMessage, int clientIndex) {
                // The server first sends the name on to the connected devices and then adds it to
                // its own game.
                if (isServer())
                    sendAddedPlayerName(playerNameMessage.getData());

                Message msg = new Message();
                msg.what = Constants.GAME_MULT_MESSAGE_ADD_PLAYER;
                msg.obj = playerNameMessage.getData();
                gameHandler.get().sendMessage(msg);
            }

            @Override
            public void visit(PlayerNameBtnIDMessage pnBtnIDMsg, int clientIndex) {
                Message msg = new Message();
                msg.what = Constants.GAME_MULT_MESSAGE_CLICK_PLAYER_NAME_BTN;
                msg.arg1 = pnBtnIDMsg.getData();
                gameHandler.get().sendMessage(msg);

                // Only the server passes the button id on, so it reaches the other devices.
                if (isServer())
                    multService.write(pnBtnIDMsg);
            }

            @Override
            public void visit(RestoreMultGameMessage gameInstanceRestoreMsg, int clientIndex) {
                Log.d("Multiplayer","Receive RestoreMultGameMessage");
                Message msg = new Message();
                msg.what = Constants.GAME_MULT_MESSAGE_SET_GAME_INSTANCE;
                msg.obj = gameInstanceRestoreMsg.getData();
                gameHandler.get().sendMessage(msg);
            }

            @Override
            public void visit(UpdatePlayerMsgStateMessage updatePlayerMsgStateMessage, int clientIndex) {
                boolean msgState = updatePlayerMsgStateMessage.getData();
                // Same flip pattern as for primary data: the stored state is changed only on a
                // mismatch.
                if (msgState != MySharedPreferences.getCurPlayerMsgState())
                    MySharedPreferences.changeCurPlayerMsgState();
                gameHandler.get().obtainMessage(Constants.GAME_MULT_MESSAGE_UPDATE_PLAYER_MSG_STATE).sendToTarget();
            }
        };
        // The visitor reads clients only when messages arrive, so creating the list after the
        // visitor is enough.
        clients = new ArrayList<>();
        // Devices already connected: register a client for each
        if (multService.getState() == NearbyMultService.STATE_CONNECTED)
        {
            isConnected = true;
            for (int i = 0; i < multService.getConnectedDeviceAmount(); i++)
                clients.add(new Client());
        }
        else
            isConnected = false;
    }

    /**
     * The service and the game handler are released here, and messages still queued are dropped.
     * Any later call that uses multService will throw NullPointerException.
     */
    public void destroy()
    {
        // Queued service events are dropped first, so none of them run after multService and the
        // game handler have been released.
        mHandler.removeCallbacksAndMessages(null);
        multService.backMenuHandler();
        multService = null;
        gameHandler.clear();
        clients.clear();
    }

    /**
     * The role comes from preferences; every relay step in the visitor depends on it.
     */
    public boolean isServer(){
        return deviceRole == Constants.MULT_DEVICE_ROLE_SERVER;
    }

    /**
     * Uses the write call that takes no device index, unlike the private overload below.
     */
    public void sendCommand(byte cmd){
        CommandMessage cm = new CommandMessage(cmd);
        multService.write(cm);
    }

    /**
     * deviceId is the position in clients, as used by the service.
     */
    private void sendCommand(byte cmd, int deviceId){
        CommandMessage cm = new CommandMessage(cmd);
        multService.write(cm, deviceId);
    }

    /**
     * Only clients still in None are launched, so devices that are already loading are not
     * restarted.
     */
    public void sendCommandLaunchClientGame()
    {
        CommandMessage cm = new CommandMessage(COMMAND_LAUNCH_CLIENT_GAME);
        for (int i = 0; i < clients.size(); i++)
            if (clients.get(i).stateLoading == Client.State_Loading.None)
                multService.write(cm, i);
    }

    /**
     * Bundles the local message and task settings with the game setup. Only clients in
     * Started_Activity receive it, and moving them to Loading_PD keeps a second call from sending
     * it to them again.
     */
    public void sendPrimaryData(int gameReqCode, String[] playersNames, int amtFields)
    {
        boolean curPlayerMsgState = MySharedPreferences.getCurPlayerMsgState();
        boolean dynamicChangeTasksState = MySharedPreferences.isDynamicChangeTasksEnable();
        PrimaryData pd = new PrimaryData(playersNames, gameReqCode, amtFields, curPlayerMsgState, dynamicChangeTasksState);
        PrimaryDataMessage pdm = new PrimaryDataMessage(pd);
        for (int i = 0; i < clients.size(); i++)
            if (clients.get(i).stateLoading == Client.State_Loading.Started_Activity)
            {
                clients.get(i).stateLoading = Client.State_Loading.Loading_PD;
                multService.write(pdm,i);
            }
    }

    /**
     * The lock and the fieldsDataIsGenerated check make a call return without sending anything
     * until the fields exist.
     */
    public void sendFieldsData(FieldRand[] fields)
    {
        synchronized (this)
        {
            if (!fieldsDataIsGenerated)
                return;

            ArrayList<FieldsDataMessage> dataMessages = new ArrayList<>();
            Log.d("Multiplayer","fields2.length: " + fields.length);

            // The first pack is sized to the smaller of fields.length and packSize.
            MapFieldsData[] fieldsDatas = (fields.length < packSize)? new MapFieldsData[fields.length] : new MapFieldsData[packSize];
            int j = 0;
            for (int i = 0; i < fields.length; i++)
            {
                // When a pack is full it is queued, and the next array is sized to the fields that
                // remain. Example: 45 fields give packs of 20, 20 and 5.
                if (j == packSize) {
                    dataMessages.add(new FieldsDataMessage(fieldsDatas));
                    // Remaining fields
                    int n = fields.length - i;
                    if (n < packSize)
                        fieldsDatas = new MapFieldsData[n];
                    else
                        fieldsDatas = new MapFieldsData[packSize];
                    j = 0;
                }
                fieldsDatas[j] = new MapFieldsData(fields[i]);
                j++;
                // The last field closes the final pack. With 40 fields this gives exactly two
                // packs of 20, and with an empty array the loop never runs, so no pack is built.
                if (i == fields.length-1)
                    dataMessages.add(new FieldsDataMessage(fieldsDatas));
            }

            // Every client in Loaded_PD gets the same list of packs and is sent the first one now.
            // The rest follow one per acknowledgement.
            for (int i = 0; i < clients.size(); i++)
                if (clients.get(i).stateLoading == Client.State_Loading.Loaded_PD)
                {
                    Log.d("Multiplayer","Sending FD to Client " + i);
                    clients.get(i).stateLoading = Client.State_Loading.Loading_FD;
                    clients.get(i).setFieldsDataMsgs(dataMessages);
                    multService.write(clients.get(i).getFieldsDataMessage(),i);
                }
        }
    }

    /**
     * With no clients, isClientsLoadedSuccess returns true, so the result then depends only on
     * serverGameLoaded.
     */
    public boolean startClientGame()
    {
        return serverGameLoaded && isClientsLoadedSuccess();
    }

    private boolean isClientsLoadedSuccess()
    {
        for(Client client : clients)
            if(client.stateLoading != Client.State_Loading.Successful)
                return false;
        return true;
    }

    public void sendKubikRez(int rand)
    {
        KubikRezMessage krm = new KubikRezMessage(rand);
        multService.write(krm);
    }

    public void sendAddedPlayerName(String name)
    {
        PlayerNameMessage pnm = new PlayerNameMessage(name);
        multService.write(pnm);
    }

    public void sendChangedPlayerID(int id)
    {
        PlayerNameBtnIDMessage pnBtnIDM = new PlayerNameBtnIDMessage(id);
        multService.write(pnBtnIDM);
    }

    public void sendGameInstanceMult(ArrayList<Player> enablePlayers, ArrayList<Player> disablePlayers,
                                     ArrayList<Integer> playerScore, int kubRez, int pushWindowCode,
                                     boolean isBtnEnable)
    {
        // All clients are set to Restoring before the instance is sent, and each
        // GAME_INSTANCE_RESTORED acknowledgement moves one of them back to Successful.
        for (Client client : clients)
            client.stateLoading = Client.State_Loading.Restoring;
        GameInstanceMult giMult = new GameInstanceMult(enablePlayers,disablePlayers,playerScore,kubRez,pushWindowCode,isBtnEnable);
        RestoreMultGameMessage grmm = new RestoreMultGameMessage(giMult);
        multService.write(grmm);
    }

    public void sendNewFieldData(NewMapFieldsData data){
        NewFieldDataMessage newFieldDataMessage = new NewFieldDataMessage(data);
        multService.write(newFieldDataMessage);
    }

    public void sendNewCurPlayerMsgState(boolean state)
    {
        UpdatePlayerMsgStateMessage uPMSMessage = new UpdatePlayerMsgStateMessage(state);
        multService.write(uPMSMessage);
    }

    /**
     * Stops the service but leaves clients and the handlers in place. destroy() is what releases
     * them.
     */
    public void disconnect(){
        multService.stop();
    }

    public int getClientsCount()
    {
        return clients.size();
    }

}
