/*
 * Follows the players screen between the main menu and the random-board game. The menu's button
 * opens the screen for a result, the fields and add button collect names, and the start button
 * stores the names and opens the game. The game's returned name list then refills the fields. Each
 * step checks the intent or stored preference that the next step reads, so the test follows the
 * app's own data path.
 */
package com.evtevex.alkopoliya.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evtevex.alkopoliya.R;
import com.evtevex.alkopoliya.TestPrefs;
import com.evtevex.alkopoliya.managers.MySharedPreferences;
import com.evtevex.alkopoliya.structs.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PlayersActivityTest {
    @Before
    public void setUp() {
        // Runs before each test so every test starts from freshly reloaded preferences.
        TestPrefs.reload(RuntimeEnvironment.getApplication());
    }

    @Test
    public void namesGoIntoTheGameAndComeBack() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        menu.findViewById(R.id.rand_set_start_btn).performClick();
        ShadowActivity.IntentForResult toPlayers = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(PlayersActivity.class.getName(), toPlayers.intent.getComponent().getClassName());
        // The request code given here is the one the start button later stores as the current
        // game's code.
        assertEquals(5, toPlayers.requestCode);

        PlayersActivity players = Robolectric.buildActivity(PlayersActivity.class, toPlayers.intent).setup().get();
        LinearLayout fields = players.findViewById(R.id.players_names_ll);
        // The screen opens with two name fields. One add click makes three, and the third is left
        // empty, so it is saved under the default name Player 3.
        assertEquals(2, fields.getChildCount());
        players.findViewById(R.id.players_add_btn).performClick();
        ((EditText) fields.getChildAt(0)).setText("Ann");
        ((EditText) fields.getChildAt(1)).setText("Bob");
        players.findViewById(R.id.players_start_btn).performClick();

        String[] names = {"Ann", "Bob", "Player 3"};
        assertArrayEquals(names, MySharedPreferences.getPlayersNames());
        assertEquals(5, MySharedPreferences.getCurGameReqCode());
        ShadowActivity.IntentForResult toGame = shadowOf(players).getNextStartedActivityForResult();
        assertEquals(RandGameActivity.class.getName(), toGame.intent.getComponent().getClassName());

        RandGameActivity game = Robolectric.buildActivity(RandGameActivity.class, toGame.intent).setup().get();
        assertEquals(3, game.enablePlayers.size());
        for (int i = 0; i < names.length; i++) {
            Player player = game.enablePlayers.get(i);
            assertEquals(names[i], player.name);
        }

        Intent result = new Intent().putExtra("PlayersNames", new String[]{"Ann", "Bob", "Player 3", "Cid"});
        // Delivers the game's result to the players screen; the fourth name in the returned list
        // makes a fourth field that holds it.
        shadowOf(players).receiveResult(toGame.intent, Activity.RESULT_OK, result);
        assertEquals(4, fields.getChildCount());
        assertEquals("Cid", ((EditText) fields.getChildAt(3)).getText().toString());
    }
}
