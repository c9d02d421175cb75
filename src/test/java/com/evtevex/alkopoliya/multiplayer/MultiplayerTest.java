/*
 * Robolectric tests of multiplayer over Nearby Connections with two NearbyMultService objects in
 * one process. The app's own service is driven through the main menu and game activities. A second
 * service stands for the other device, and its handler stores every message it gets. Each test
 * runs the main looper after each action, then checks service states, the stored device role, and
 * either the commands and game messages the other side received or what the game built from what
 * it sent. Host tests play the server against a scripted client, join tests the client against a
 * scripted server, and tearDown stops both services between tests.
 */
package com.evtevex.alkopoliya.multiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

import com.evtevex.alkopoliya.MyApp;
import com.evtevex.alkopoliya.R;
import com.evtevex.alkopoliya.TestPrefs;
import com.evtevex.alkopoliya.activity.MainMenuActivity;
import com.evtevex.alkopoliya.activity.PlayersActivity;
import com.evtevex.alkopoliya.activity.RandGameActivity;
import com.evtevex.alkopoliya.managers.MySharedPreferences;
import com.evtevex.alkopoliya.multiplayer.messages.CommandMessage;
import com.evtevex.alkopoliya.multiplayer.messages.FieldsDataMessage;
import com.evtevex.alkopoliya.multiplayer.messages.KubikRezMessage;
import com.evtevex.alkopoliya.multiplayer.messages.PlayerNameMessage;
import com.evtevex.alkopoliya.multiplayer.messages.PrimaryDataMessage;
import com.evtevex.alkopoliya.multiplayer.messages.RestoreMultGameMessage;
import com.evtevex.alkopoliya.multiplayer.messages.UpdatePlayerMsgStateMessage;
import com.evtevex.alkopoliya.structs.FieldRand;
import com.evtevex.alkopoliya.structs.MapFieldsData;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w731dp-h411dp-land-xhdpi")
public class MultiplayerTest {
    private MyApp app;
    /**
     * The second device; it shares the application with the app's service but keeps its own state,
     * so the two report different values.
     */
    private NearbyMultService other;
    /** What the other device's service handed to its handler. */
    private final List<Message> otherGot = new ArrayList<>();
    /**
     * Kept so hostThroughTheMenu can take the menu through pause, stop and destroy.
     */
    private ActivityController<MainMenuActivity> menuController;

    @Before
    public void setUp() {
        app = (MyApp) RuntimeEnvironment.getApplication();
        TestPrefs.reload(app);
        MySharedPreferences.setLanguage(1);
        // Granted to the app before either service is made.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        other = new NearbyMultService(app);
        other.setMenuHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a message once handleMessage returns, so a copy is stored
                // rather than msg itself.
                otherGot.add(Message.obtain(msg));
            }
        });
    }

    @After
    public void tearDown() {
        // Both services are stopped and the looper drained so no connection or queued message
        // carries into the next test.
        other.stop();
        app.getNearbyMultiplayer().stop();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game messages the other device received, of one type. */
    private <T> List<T> received(Class<T> type) {
        List<T> list = new ArrayList<>();
        // Keeps, in arrival order, the messages whose what is 2 and whose obj is of the given
        // type; anything else the handler got is skipped.
        for (Message m : otherGot) if (m.what == 2 && type.isInstance(m.obj)) list.add(type.cast(m.obj));
        return list;
    }

    /**
     * The command bytes the other device received, in order, so tests can check both which were
     * sent and their sequence.
     */
    private List<Byte> commands() {
        List<Byte> list = new ArrayList<>();
        for (CommandMessage c : received(CommandMessage.class)) list.add(c.getData());
        return list;
    }

    private MainMenuActivity multiplayerMenu() {
        // Builds and shows the main menu, then opens its multiplayer tab; the controller is kept
        // for the later lifecycle calls.
        menuController = Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity menu = menuController.get();
        idle();
        menu.findViewById(R.id.menu_tab_mult).performClick();
        idle();
        return menu;
    }

    @Test
    public void hostThroughTheMenu() {
        MainMenuActivity menu = multiplayerMenu();
        NearbyMultService server = app.getNearbyMultiplayer();
        // The state is 1 right after the click and 2 only once the looper has run, with the device
        // role then set to 1.
        menu.findViewById(R.id.mult_start_stop_server_btn).performClick();
        assertEquals(1, server.getState());
        idle();
        assertEquals(2, server.getState());
        assertEquals(1, MySharedPreferences.getMultDeviceRole());

        // The other service discovers the one endpoint and connects; both then report 4, and the
        // discover button reads as select map.
        other.startDiscovering();
        idle();
        assertEquals(1, other.getDiscoveredEndpoints().size());
        other.connect(other.getDiscoveredEndpoints().get(0));
        idle();
        assertEquals(4, server.getState());
        assertEquals(4, other.getState());
        Button selectMap = menu.findViewById(R.id.mult_discover);
        assertEquals(menu.getString(R.string.mult_select_map), selectMap.getText().toString());

        // A failed attempt of another device leaves the connected one and the server as they are.
        ConnectionLifecycleCallback radio = ReflectionHelpers.getField(server, "mConnectionLifecycleCallback");
        // A failure result for an endpoint id that never connected, 9999, is fed straight into the
        // server's callback, read from its private field by reflection.
        radio.onConnectionResult("9999", ReflectionHelpers.callConstructor(ConnectionResolution.class,
                ReflectionHelpers.ClassParameter.from(Status.class, Status.FAILURE)));
        idle();
        assertEquals(4, server.getState());
        assertEquals(1, server.getConnectedDeviceAmount());
        assertEquals(4, other.getState());
        // The button that now reads select map opens the map setup, whose start button is shown.
        selectMap.performClick();
        idle();
        assertTrue(menu.findViewById(R.id.rand_set_start_btn).isShown());

        // A lost client makes the server advertise again; stopping it leaves it off.
        other.stop();
        idle();
        assertEquals(0, other.getState());
        assertEquals(2, server.getState());
        menu.findViewById(R.id.mult_start_stop_server_btn).performClick();
        idle();
        assertEquals(0, server.getState());

        // Leaving the app stops the server for good: the menu is gone and cannot restart it.
        menu.findViewById(R.id.mult_start_stop_server_btn).performClick();
        idle();
        assertEquals(2, server.getState());
        // The restart to 2 gives the finish and destroy below a running server; they take it to 0.
        menu.finish();
        menuController.pause().stop().destroy();
        idle();
        assertEquals(0, server.getState());
    }

    @Test
    public void joinThroughTheMenuAndStartWhenTheServerSays() {
        // The other service advertises first, so the menu's discover dialog lists exactly one
        // device.
        other.startAdvertising();
        idle();
        assertEquals(2, other.getState());
        MainMenuActivity menu = multiplayerMenu();
        NearbyMultService client = app.getNearbyMultiplayer();
        menu.findViewById(R.id.mult_discover).performClick();
        idle();
        AlertDialog devices = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(1, devices.getListView().getAdapter().getCount());
        // Tapping it connects: both reach 4, the role becomes 2, and the menu hides its tabs and
        // shows the wait-for-start text.
        devices.getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(4, client.getState());
        assertEquals(4, other.getState());
        assertEquals(2, MySharedPreferences.getMultDeviceRole());
        assertEquals(menu.getString(R.string.mult_wait_start_game),
                ((TextView) menu.findViewById(R.id.TextViewGameLoading)).getText().toString());
        assertFalse(menu.findViewById(R.id.menu_tabs).isShown());

        // The server drops the link but still advertises: the client joins again, once.
        Nearby.Connections.stopAllEndpoints((GoogleApiClient) ReflectionHelpers.getField(other, "mGoogleApiClient"));
        // One looper run lets both the drop and the rejoin happen, so state 4 and a count of 1 are
        // checked after both.
        idle();
        assertEquals(4, client.getState());
        assertEquals(1, client.getConnectedDeviceAmount());

        // What is not a game message is not read.
        other.write(new java.util.Date());
        idle();
        // The launch command after the Date still starts RandGameActivity, so the unread object
        // did not block later messages.
        other.write(new CommandMessage(MultEngine.COMMAND_LAUNCH_CLIENT_GAME));
        idle();
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(RandGameActivity.class.getName(), started.getComponent().getClassName());

        // Cancelling the wait stops the client, to state 0, and clears the role to 0.
        menu.findViewById(R.id.mult_client_wait_game_start_btnCancel).performClick();
        idle();
        assertEquals(0, client.getState());
        assertEquals(0, MySharedPreferences.getMultDeviceRole());
    }

    /**
     * Polls every 10 ms for up to 60 s, running the main looper each turn, and fails the test if
     * the condition still does not hold at the end.
     */
    private void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void serverGameFeedsItsClient() throws Exception {
        MainMenuActivity menu = multiplayerMenu();
        menu.findViewById(R.id.mult_start_stop_server_btn).performClick();
        idle();
        other.startDiscovering();
        idle();
        other.connect(other.getDiscoveredEndpoints().get(0));
        idle();
        MySharedPreferences.setIsFirstLaunchGame(false);
        MySharedPreferences.setIsFirstLaunchGameMult(false);
        MySharedPreferences.changeKubikAnimationState();

        // The server starts a random game from its players screen.
        PlayersActivity players = Robolectric.buildActivity(PlayersActivity.class).setup().get();
        players.findViewById(R.id.players_start_btn).performClick();
        // Robolectric records the start request without launching anything, so the game is built
        // by hand from the recorded intent.
        Intent intent = shadowOf(players).getNextStartedActivityForResult().intent;
        RandGameActivity game = Robolectric.buildActivity(RandGameActivity.class, intent).setup().get();
        idle();
        // Starting the game sends exactly one command to the client, the launch command.
        assertEquals(Arrays.asList(MultEngine.COMMAND_LAUNCH_CLIENT_GAME), commands());

        // The other device, as a client would: primary data, then the fields in packs of 20.
        other.write(new CommandMessage((byte) 7));
        idle();
        // Command 7 is answered with the primary data: the names Player 1 and Player 2 and 52
        // fields.
        PrimaryData primary = received(PrimaryDataMessage.class).get(0).getData();
        assertEquals(Arrays.asList("Player 1", "Player 2"), Arrays.asList(primary.getPlayersNames()));
        assertEquals(52, primary.getAmtFields());
        // Command 8 brings the first pack of fields; the await waits for it before the loop below
        // asks for more.
        other.write(new CommandMessage((byte) 8));
        await(() -> received(FieldsDataMessage.class).size() == 1);
        // Asks with command 9 after each pack until command 6 has arrived.
        while (!commands().contains((byte) 6)) {
            other.write(new CommandMessage((byte) 9));
            idle();
        }
        // The packs are joined in order; 52 fields split as 20 + 20 + 12, hence the 3 packs.
        List<MapFieldsData> fields = new ArrayList<>();
        for (FieldsDataMessage pack : received(FieldsDataMessage.class)) {
            assertTrue(pack.getData().length <= 20);
            fields.addAll(Arrays.asList(pack.getData()));
        }
        assertEquals(game.fields.length, fields.size());
        assertEquals(3, received(FieldsDataMessage.class).size());
        for (int i = 0; i < fields.size(); i++) {
            // Each received field is applied to a copy of the server's field, and the text it
            // yields must equal the server's own.
            FieldRand copy = new FieldRand(game.fields[i]);
            copy.setData(fields.get(i), game.getResources());
            assertEquals(game.fields[i].getText(), copy.getText());
        }

        // Loaded: the server sends its game state, and its rolls cross to the client.
        other.write(new CommandMessage((byte) 3));
        // After command 3, the test waits until the game's btn_field view exists before pressing
        // it.
        await(() -> game.findViewById(R.id.btn_field) != null);
        idle();
        assertEquals(1, received(RestoreMultGameMessage.class).size());
        // Pressing btn_field sends command 10 to the client; the kubikBtn press then sends the
        // roll as a KubikRezMessage.
        game.findViewById(R.id.btn_field).performClick();
        idle();
        assertTrue(commands().contains((byte) 10));
        game.findViewById(R.id.kubikBtn).performClick();
        idle();
        int roll = received(KubikRezMessage.class).get(0).getData();
        // Runs 4000 + 340 × 6 + 200 = 6240 ms of main-looper time, the client test's form with 6
        // in place of the roll, after which the first player's field index equals the roll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000 + 340 * 6 + 200));
        assertEquals(roll, game.enablePlayers.get(0).getIndexField());

        // The sync button resends the game state; a lost client leaves the server's game running.
        game.findViewById(R.id.sync_btn).performClick();
        idle();
        // Sync sends command 16 and a second RestoreMultGameMessage.
        assertTrue(commands().contains((byte) 16));
        assertEquals(2, received(RestoreMultGameMessage.class).size());
        other.stop();
        idle();
        assertFalse(game.isFinishing());
    }

    @Test
    public void clientGameIsFedByItsServer() throws Exception {
        // The other service advertises and the menu joins it, as in the join test.
        other.startAdvertising();
        idle();
        MainMenuActivity menu = multiplayerMenu();
        menu.findViewById(R.id.mult_discover).performClick();
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        MySharedPreferences.setIsFirstLaunchGame(false);
        MySharedPreferences.setIsFirstLaunchGameMult(false);
        MySharedPreferences.changeKubikAnimationState();
        // The launch command makes the menu start RandGameActivity, built here from the recorded
        // intent; on start the client sends command 7 and nothing else.
        other.write(new CommandMessage(MultEngine.COMMAND_LAUNCH_CLIENT_GAME));
        idle();
        Intent started = shadowOf(menu).getNextStartedActivity();
        RandGameActivity game = Robolectric.buildActivity(RandGameActivity.class, started).setup().get();
        idle();
        assertEquals(Arrays.asList((byte) 7), commands());

        // The other device, as a server would: its players and size, then its board in packs.
        other.write(new PrimaryDataMessage(new PrimaryData(new String[]{"Ann", "Bob"}, 5, 22, false, false)));
        idle();
        // The primary data, with 22 as its third argument, gives a board of 24 fields, and the
        // client replies with 8.
        assertEquals(Arrays.asList((byte) 7, (byte) 8), commands());
        assertEquals(24, game.fields.length);
        List<MapFieldsData> board = new ArrayList<>();
        // Builds 24 fields with known texts, field 0 with image rand_start_1 and the rest
        // img_calm, each copied from the game's own field so only the set data differs.
        for (int i = 0; i < 24; i++) {
            FieldRand field = new FieldRand(game.fields[i]);
            field.setData(0, i + ". Server task", 0, 0, 0, false, 0, "OK", null,
                    i == 0 ? "rand_start_1" : "img_calm", game.getResources());
            board.add(new MapFieldsData(field));
        }
        // Sent as a pack of 20 and a pack of 4; the client asks for more with 9 after the first,
        // and once command 6 arrives it sends 3.
        other.write(new FieldsDataMessage(board.subList(0, 20).toArray(new MapFieldsData[0])));
        idle();
        assertEquals((byte) 9, (byte) commands().get(2));
        other.write(new FieldsDataMessage(board.subList(20, 24).toArray(new MapFieldsData[0])));
        idle();
        other.write(new CommandMessage((byte) 6));
        await(() -> commands().contains((byte) 3));
        for (int i = 0; i < 24; i++) assertEquals(i + ". Server task", game.fields[i].getText());
        assertEquals("Ann", game.enablePlayers.get(0).name);

        // The server's state and then its roll: the client's chip makes the same move.
        other.write(new RestoreMultGameMessage(new GameInstanceMult(game.enablePlayers,
                game.disablePlayers, null, 1, -100, false)));
        // Applying the server's state sends command 15 back.
        idle();
        assertTrue(commands().contains((byte) 15));
        // A roll of 4 moves the first player to field 4 within 4000 + 340 × 4 + 200 = 5560 ms, and
        // the field view then appears.
        other.write(new KubikRezMessage(4));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000 + 340 * 4 + 200));
        assertEquals(4, game.enablePlayers.get(0).getIndexField());
        assertNotNull(game.findViewById(R.id.btn_field));

        // The server turns the turn message on and passes the turn; its pause then opens over that
        // message, and its resume closes both.
        other.write(new UpdatePlayerMsgStateMessage(true));
        // Command 10 after the message-state update shows cur_player_msg_tView; command 4 then
        // opens the pause, and command 5 removes both views.
        other.write(new CommandMessage((byte) 10));
        idle();
        assertNotNull(game.findViewById(R.id.cur_player_msg_tView));
        other.write(new CommandMessage((byte) 4));
        idle();
        assertNotNull(game.findViewById(R.id.btn_exit_field_pause));
        other.write(new CommandMessage((byte) 5));
        idle();
        assertNull(game.findViewById(R.id.cur_player_msg_tView));
        assertNull(game.findViewById(R.id.btn_exit_field_pause));

        // Players the server adds join here too, past the ninth.
        for (int i = 3; i <= 10; i++) other.write(new PlayerNameMessage("P" + i));
        idle();
        assertEquals(10, game.enablePlayers.size());

        // A lost connection ends the client's game.
        other.stop();
        // Stopping the other side finishes the client's game, unlike the server test, where the
        // game keeps running.
        idle();
        assertTrue(game.isFinishing());
    }
}
