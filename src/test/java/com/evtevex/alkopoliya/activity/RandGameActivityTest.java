/*
 * Drives the random-board game activity under Robolectric. Games are started through the players
 * screen, and the board is awaited while it loads. Dice rolls, chip walks and task buttons are
 * then driven by clicks and by advancing the paused main-looper clock. Static helpers give every
 * inner field the same task, so a test can choose the listener and visual codes, the steps and the
 * button texts, then check positions, the player to move and the button text. The side-window
 * tests import these helpers. Each test sets tasks before the roll that lands on them.
 */
package com.evtevex.alkopoliya.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtevex.alkopoliya.DiceAnimationView;
import com.evtevex.alkopoliya.Draw2D;
import com.evtevex.alkopoliya.R;
import com.evtevex.alkopoliya.TestPrefs;
import com.evtevex.alkopoliya.managers.MySharedPreferences;
import com.evtevex.alkopoliya.structs.FieldRand;
import com.evtevex.alkopoliya.structs.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w731dp-h411dp-land-xhdpi")
public class RandGameActivityTest {
    /**
     * Set by awaitBoard when the loading text ends in " %". It is static and cleared at the start
     * of each wait, so it reflects only the latest wait.
     */
    private static boolean progressShown;

    @Before
    public void setUp() {
        TestPrefs.reload(RuntimeEnvironment.getApplication());
        // Fixes the language setting so texts built from string resources are the same in every
        // test.
        MySharedPreferences.setLanguage(1);
    }

    static void idle() {
        // Runs every task already due on the paused main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Advances the looper's fake clock by the given time and runs delayed tasks as they fall
        // due; the rolls and walks below are timed on this clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts a game from the players screen as the program does, and waits for its board. */
    static RandGameActivity startGame(String... names) throws Exception {
        return startGameController(names).get();
    }

    static ActivityController<RandGameActivity> startGameController(String... names) throws Exception {
        PlayersActivity players = Robolectric.buildActivity(PlayersActivity.class).setup().get();
        LinearLayout fields = players.findViewById(R.id.players_names_ll);
        while (fields.getChildCount() < names.length) players.findViewById(R.id.players_add_btn).performClick();
        for (int i = 0; i < names.length; i++) ((EditText) fields.getChildAt(i)).setText(names[i]);
        players.findViewById(R.id.players_start_btn).performClick();
        // The start button opens the game for a result, so the intent is taken from the players
        // activity's queue of activities started for a result and built into the game by hand.
        Intent intent = shadowOf(players).getNextStartedActivityForResult().intent;
        ActivityController<RandGameActivity> controller =
                Robolectric.buildActivity(RandGameActivity.class, intent).setup();
        // setup() returns before the board exists, so the controller is returned only once
        // awaitBoard has seen the board drawn.
        awaitBoard(controller.get());
        return controller;
    }

    /** Waits until the board of a starting or restoring game is drawn. */
    static void awaitBoard(RandGameActivity game) throws Exception {
        ViewGroup board = game.findViewById(R.id.frameLayout_rightRow);
        progressShown = false;
        // The wait runs on the real clock for up to 60 seconds in 10 ms sleeps; each pass idles
        // the looper so posted progress and board updates run.
        long end = System.currentTimeMillis() + 60000;
        // The board counts as ready once its frame holds two children; the first test checks that
        // the second child is the Draw2D board.
        while (board.getChildCount() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
            TextView loading = game.findViewById(R.id.TextViewGameLoading);
            // The loading view can already be removed, hence the null check.
            if (loading != null && loading.getText().toString().endsWith(" %")) progressShown = true;
        }
        assertEquals(2, board.getChildCount());
    }

    /** A game of Ann, Bob and Cid past its start window, with the dice's 2D animation. */
    static RandGameActivity startedGame() throws Exception {
        return startedGame(false);
    }

    /** As above; dynamic task change stays off unless asked, so set tasks stay in place. */
    static RandGameActivity startedGame(boolean dynamicTasks) throws Exception {
        // The preference is a toggle, so it is flipped only when it differs from the wanted state.
        if (MySharedPreferences.isDynamicChangeTasksEnable() != dynamicTasks) {
            MySharedPreferences.changeDynamicChangeTasksState();
        }
        // Each of these calls flips a stored toggle from its reset value. The dice view animation
        // goes off, so rolls show the faces that roll() reads. The current-player message goes
        // off, so turns pass with no message window. The help overlay is marked as already seen.
        MySharedPreferences.changeKubikAnimationState();
        MySharedPreferences.changeCurPlayerMsgState();
        MySharedPreferences.setIsFirstLaunchGame(false);
        RandGameActivity game = startGame("Ann", "Bob", "Cid");
        // Closes the start window, which enables the dice for the first player.
        button(game).performClick();
        idle();
        return game;
    }

    static Button button(RandGameActivity game) {
        return game.findViewById(R.id.btn_field);
    }

    /** The face the dice shows, read from its drawable. */
    static int face(RandGameActivity game) {
        // The dice button's background records the drawable resource it was made from, and that id
        // is matched against kubik_1 to kubik_6. A result of -1 means the background is none of
        // the six faces, which the animated-view test waits out.
        int resId = shadowOf(game.findViewById(R.id.kubikBtn).getBackground()).getCreatedFromResId();
        for (int n = 1; n <= 6; n++) {
            if (resId == game.getResources().getIdentifier("kubik_" + n, "drawable", game.getPackageName())) return n;
        }
        return -1;
    }

    /** Rolls with the 2D animation, lets the chip walk, and returns the roll the game made. */
    static int roll(RandGameActivity game) {
        game.findViewById(R.id.kubikBtn).performClick();
        // Gives the roll 4 seconds of looper time to settle on a face.
        idleFor(4000);
        int roll = face(game);
        assertTrue(roll >= 1 && roll <= 6);
        // Then waits 340 ms per step for six steps, the highest face, plus 200 ms: 2240 ms, enough
        // for the chip to reach the rolled field.
        idleFor(340L * 6 + 200);
        return roll;
    }

    static void walk() {
        // The same per-step allowance for twelve steps is 4280 ms, used for moves made by a task
        // button after the roll.
        idleFor(340L * 12 + 200);
    }

    /** Puts one task on every inner field. */
    static void setTasks(RandGameActivity game, int listener, int visual, int steps, boolean active,
                         int passMoves, String button1, String button2) {
        // Index 0 and the last index are skipped so start and finish keep their own fields. Each
        // text begins with "i. ", so a test can tell which field a chip landed on.
        for (int i = 1; i < game.fields.length - 1; i++) {
            game.fields[i].setData(0, i + ". Task", listener, visual, steps, active, passMoves,
                    button1, button2, "img_calm", game.getResources());
        }
    }

    static String current(RandGameActivity game) {
        // The player to move is at index 0 of enablePlayers; the tests rely on the list rotating
        // as turns pass.
        return game.enablePlayers.get(0).name;
    }

    static Player player(RandGameActivity game, String name) {
        // Players are found by name because their positions in the list change each turn. Returns
        // null if no player has that name.
        for (Player p : game.enablePlayers) if (p.name.equals(name)) return p;
        return null;
    }

    @Test
    public void loadingThenStartWindowThenFirstRoll() throws Exception {
        // Only the dice animation is switched here, so the help overlay and current-player message
        // keep their reset behaviour.
        MySharedPreferences.changeKubikAnimationState();
        RandGameActivity game = startGame("Ann", "Bob");
        assertTrue(progressShown);
        // The loading text view is removed from the layout once the board is ready.
        assertNull(game.findViewById(R.id.TextViewGameLoading));
        ViewGroup board = game.findViewById(R.id.frameLayout_rightRow);
        assertTrue(board.getChildAt(1) instanceof Draw2D);
        assertEquals(game.getString(R.string.rand_fieldStart_btn), button(game).getText().toString());
        // The dice stays disabled until the start window is dismissed.
        assertFalse(game.findViewById(R.id.kubikBtn).isEnabled());

        button(game).performClick();
        idle();
        // The first game shows the help overlay once, over the activity's content.
        assertTrue(((ViewGroup) game.findViewById(android.R.id.content)).getChildCount() > 1);
        assertFalse(MySharedPreferences.getIsFitstLaunchGame());
        assertTrue(game.findViewById(R.id.kubikBtn).isEnabled());
        assertEquals("Ann", current(game));

        setTasks(game, 0, 0, 0, false, 0, "OK", null);
        int roll = roll(game);
        // From the start field 0, a roll of n lands on field n, whose text was set to begin with
        // "n. ".
        assertEquals(roll, player(game, "Ann").getIndexField());
        assertTrue(((TextView) game.findViewById(R.id.text_field)).getText().toString().startsWith(roll + ". "));

        // With the current-player message on, the next player is named once the turn passes.
        button(game).performClick();
        idle();
        TextView message = game.findViewById(R.id.cur_player_msg_tView);
        assertTrue(message.getText().toString().endsWith("\nBob"));
        // While the message window is up the dice is disabled; dismissing the window removes the
        // view and enables the dice again.
        assertFalse(game.findViewById(R.id.kubikBtn).isEnabled());
        game.findViewById(R.id.cur_player_msg_btn).performClick();
        assertNull(game.findViewById(R.id.cur_player_msg_tView));
        assertTrue(game.findViewById(R.id.kubikBtn).isEnabled());
    }

    @Test
    public void diceAnimationViewRollsWhenTheAnimationIsOn() throws Exception {
        // The dice animation is left at its reset state, so the dice area holds one animated dice
        // view rather than plain faces.
        MySharedPreferences.setIsFirstLaunchGame(false);
        RandGameActivity game = startGame("Ann", "Bob");
        button(game).performClick();
        idle();
        setTasks(game, 0, 0, 0, false, 0, "OK", null);
        ViewGroup diceView = game.findViewById(R.id.ll_dice_animation_view);
        assertEquals(1, diceView.getChildCount());
        game.findViewById(R.id.kubikBtn).performClick();
        long end = System.currentTimeMillis() + 20000;
        // The face appears only once the animated view has finished, so it is polled on the real
        // clock for up to 20 seconds, with the looper idled on each pass.
        while (face(game) < 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        int roll = face(game);
        assertTrue(roll >= 1);
        walk();
        assertEquals(roll, player(game, "Ann").getIndexField());

        // Destroyed in the middle of a roll, the dice view draws nothing more.
        button(game).performClick();
        idle();
        game.findViewById(R.id.cur_player_msg_btn).performClick();
        DiceAnimationView dice = (DiceAnimationView) diceView.getChildAt(0);
        game.findViewById(R.id.kubikBtn).performClick();
        end = System.currentTimeMillis() + 20000;
        // Reads the view's private frame counter by reflection and spins until it is non-negative,
        // meaning the roll animation has begun; this loop does not idle the looper.
        while ((int) ReflectionHelpers.getField(dice, "curFrame") < 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        dice.draw(canvas);
        // The view is drawn once before destroy and once after it, mid-roll, and neither draw may
        // throw.
        dice.destroy();
        dice.draw(canvas);
    }

    /** Robolectric leaves loading from a descriptor to native code (id 0); this loads it as a path. */
    @Implements(SoundPool.class)
    public static class ShadowAssetSoundPool extends ShadowSoundPool {
        /**
         * Sends descriptor loads to the path-based load under the fixed path "asset". The game
         * then gets a positive sound id, and playback can be checked with wasPathPlayed.
         */
        @Implementation
        protected int load(AssetFileDescriptor descriptor, int priority) {
            return load("asset", priority);
        }
    }

    @Test
    @Config(shadows = ShadowAssetSoundPool.class)
    public void diceSoundAndPictureAnimation() throws Exception {
        RandGameActivity game = startedGame();
        game.findViewById(R.id.game_settings_btn).performClick();
        idle();
        // Turns the dice sound on from the settings window; the game then loads the sound through
        // the shadow above.
        game.findViewById(R.id.kubik_sound_chk).performClick();
        game.findViewById(R.id.game_settings_btn_ok).performClick();
        idle();
        // Reads the private sound id by reflection; a positive id shows that the load went through
        // the shadow.
        assertTrue((int) ReflectionHelpers.getField(game, "kubikSound") > 0);
        setTasks(game, 0, 0, 0, false, 0, "OK", null);
        roll(game);
        SoundPool pool = ReflectionHelpers.getField(game, "mSoundPool");
        assertTrue(shadowOf(pool).wasPathPlayed("asset"));
        Drawable picture = game.findViewById(R.id.img_field).getBackground();
        // With the picture animation at its reset state, the landed task's picture is an animation
        // that is already running.
        assertTrue(picture instanceof AnimationDrawable && ((AnimationDrawable) picture).isRunning());

        button(game).performClick();
        idle();
        game.findViewById(R.id.game_settings_btn).performClick();
        idle();
        // Flipping the picture animation off makes the next landed field show its plain img_calm
        // drawable.
        game.findViewById(R.id.memes_animation_rl).performClick();
        game.findViewById(R.id.game_settings_btn_ok).performClick();
        idle();
        roll(game);
        picture = game.findViewById(R.id.img_field).getBackground();
        assertEquals(R.drawable.img_calm, shadowOf(picture).getCreatedFromResId());
    }

    @Test
    public void stepsSkipsAndSecondButton() throws Exception {
        RandGameActivity game = startedGame();
        // Every task moves 2 steps forward with one button, so after the walk Ann stands at her
        // roll plus 2.
        setTasks(game, 0, 0, 2, false, 0, "Go", null);
        int annRoll = roll(game);
        button(game).performClick();
        walk();
        assertEquals(annRoll + 2, player(game, "Ann").getIndexField());
        assertEquals("Bob", current(game));

        // Bob skips his next move; Cid's plain task hands the turn to Ann, then Ann's to Cid.
        setTasks(game, 0, 0, -1, false, 1, "OK", null);
        int bobRoll = roll(game);
        button(game).performClick();
        walk();
        assertEquals(bobRoll - 1, player(game, "Bob").getIndexField());
        assertEquals("Cid", current(game));
        setTasks(game, 0, 0, 0, false, 0, "OK", null);
        roll(game);
        button(game).performClick();
        idle();
        assertEquals("Ann", current(game));
        roll(game);
        button(game).performClick();
        idle();
        assertEquals("Cid", current(game));

        // With a second button, the first only passes the turn and the second moves.
        setTasks(game, 0, 0, -2, false, 0, "Sing", "Back");
        // Cid's expected place is computed before roll() adds to it: his old field plus the new
        // roll.
        int cidPos = player(game, "Cid").getIndexField() + roll(game);
        assertEquals(View.VISIBLE, game.findViewById(R.id.btn2_field).getVisibility());
        button(game).performClick();
        idle();
        // The -2 steps are not applied, so Cid stays on the field he landed on.
        assertEquals(cidPos, player(game, "Cid").getIndexField());
        int annPos = player(game, "Ann").getIndexField() + roll(game);
        game.findViewById(R.id.btn2_field).performClick();
        walk();
        // Ann goes back 2 from her landed field; for example, landing on 7 leaves her on 5.
        assertEquals(annPos - 2, player(game, "Ann").getIndexField());
    }

    @Test
    public void swapAndNamesOnTheButton() throws Exception {
        RandGameActivity game = startedGame();
        setTasks(game, 0, 0, 0, false, 0, "OK", null);
        roll(game);
        button(game).performClick();
        idle();
        int bobRoll = roll(game);
        button(game).performClick();
        idle();

        // Cid swaps places with the player he picks: Bob.
        setTasks(game, 2, 1, 0, false, 0, "Swap", null);
        int cidPos = roll(game);
        // While the pick-a-player choice is open, the main button stays hidden until a player is
        // picked.
        assertEquals(View.INVISIBLE, button(game).getVisibility());
        // Buttons in the choice have ids of 100 plus the player's index in enablePlayers.
        game.findViewById(100 + game.enablePlayers.indexOf(player(game, "Bob"))).performClick();
        assertEquals(View.VISIBLE, button(game).getVisibility());
        button(game).performClick();
        idle();
        // After the swap, Cid sits where Bob had landed and Bob where Cid had landed.
        assertEquals(bobRoll, player(game, "Cid").getIndexField());
        assertEquals(cidPos, player(game, "Bob").getIndexField());

        // The leader's (5) and the last player's (6) names fill the button.
        setTasks(game, 0, 5, 0, false, 0, "%s drinks", null);
        roll(game);
        Player leader = game.enablePlayers.get(0);
        // The leader is the player furthest along the board. On a tie the earlier player in the
        // list is kept, because only a larger index replaces it.
        for (Player p : game.enablePlayers) if (p.getIndexField() > leader.getIndexField()) leader = p;
        assertEquals(leader.name + " drinks", button(game).getText().toString());
        button(game).performClick();
        idle();
        setTasks(game, 0, 6, 0, false, 0, "%s drinks", null);
        roll(game);
        Player last = game.enablePlayers.get(0);
        for (Player p : game.enablePlayers) if (p.getIndexField() < last.getIndexField()) last = p;
        assertEquals(last.name + " drinks", button(game).getText().toString());
    }

    @Test
    public void rollsDecideTheMoves() throws Exception {
        RandGameActivity game = startedGame();
        // Visual 3, listener 3: the window's roll is the number of steps forward.
        setTasks(game, 3, 3, 0, false, 0, "Go %d", null);
        // The landed task hides the button until a second roll, made in the task window, gives the
        // steps.
        int pos = roll(game);
        assertEquals(View.INVISIBLE, button(game).getVisibility());
        int steps = roll(game);
        // The button shows the format filled in with that roll and followed by "!"; for example, a
        // roll of 4 gives "Go 4!".
        assertEquals("Go " + steps + "!", button(game).getText().toString());
        button(game).performClick();
        walk();
        assertEquals(pos + steps, player(game, "Ann").getIndexField());

        // Visual 3, listener 7: back by the roll.
        setTasks(game, 7, 3, 0, false, 0, "Back %d", null);
        pos = roll(game);
        steps = roll(game);
        button(game).performClick();
        walk();
        // The move back stops at the start field 0, so a roll of 5 from field 3 leaves Bob at 0.
        assertEquals(Math.max(0, pos - steps), player(game, "Bob").getIndexField());

        // Visual 4: three throws, a sum of 12 or more goes forward, else back.
        setTasks(game, 3, 4, 3, false, 0, "%1$s %2$d", null);
        pos = roll(game);
        // Three further rolls are summed. For example, 5, 4 and 3 give 12, which moves 3 forward;
        // a sum of 11 or less moves 3 back, 3 being this task's steps.
        int sum = roll(game) + roll(game) + roll(game);
        String way = game.getString(sum >= 12 ? R.string.game_rand_forward : R.string.game_rand_back);
        // The "%1$s %2$d" format gets the direction word and the steps, 3.
        assertTrue(button(game).getText().toString().startsWith(way + " 3"));
        button(game).performClick();
        walk();
        assertEquals(Math.max(0, pos + (sum >= 12 ? 3 : -3)), player(game, "Cid").getIndexField());

        // Visual 2, listener 6: every player rolls; who rolls the field's number goes to start.
        setTasks(game, 6, 2, 4, false, 0, "OK", null);
        // This roll lands on the task. Each of the three players then rolls once in list order,
        // and each position is noted before that player's roll.
        roll(game);
        int[] rolls = new int[3];
        int[] before = new int[3];
        for (int i = 0; i < 3; i++) {
            before[i] = game.enablePlayers.get(i).getIndexField();
            rolls[i] = roll(game);
        }
        assertEquals(View.VISIBLE, button(game).getVisibility());
        // The order is copied before the click, because the click passes the turn and rotates the
        // list.
        Player[] order = game.enablePlayers.toArray(new Player[0]);
        button(game).performClick();
        idle();
        for (int i = 0; i < 3; i++) {
            // Only players who rolled 4, the steps given to this task, go back to 0; everyone else
            // keeps their place.
            assertEquals(rolls[i] == 4 ? 0 : before[i], order[i].getIndexField());
        }
    }

    @Test
    public void everyoneOthersAndBackToStart() throws Exception {
        RandGameActivity game = startedGame();
        // With listener 4 and 2 steps, Ann moves her roll plus 2, and Bob and Cid each move 2 from
        // the start field.
        setTasks(game, 4, 0, 2, false, 0, "Go", null);
        int ann = roll(game);
        button(game).performClick();
        idle();
        assertEquals(ann + 2, player(game, "Ann").getIndexField());
        assertEquals(2, player(game, "Bob").getIndexField());
        assertEquals(2, player(game, "Cid").getIndexField());
        // Chips sharing a field are packed into its first rectangles.
        assertNotEquals(player(game, "Bob").getIndexRect(), player(game, "Cid").getIndexRect());
        assertTrue(player(game, "Bob").getIndexRect() < 2 && player(game, "Cid").getIndexRect() < 2);

        // With listener 5 and 3 steps, Bob moves by his roll alone while Ann and Cid each go 3
        // forward, so Cid goes from 2 to 5 and Ann from ann+2 to ann+5.
        setTasks(game, 5, 0, 3, false, 0, "Go", null);
        int bob = 2 + roll(game);
        button(game).performClick();
        idle();
        assertEquals(bob, player(game, "Bob").getIndexField());
        assertEquals(ann + 5, player(game, "Ann").getIndexField());
        assertEquals(5, player(game, "Cid").getIndexField());

        // Listener 8 sends the player who landed, Cid, back to the start field 0.
        setTasks(game, 8, 0, 0, false, 0, "Start", null);
        roll(game);
        button(game).performClick();
        idle();
        assertEquals(0, player(game, "Cid").getIndexField());
    }

    @Test
    public void finishOpensResultsAndEndsTheGame() throws Exception {
        RandGameActivity game = startedGame();
        // With 60 steps, Ann's move overshoots the board; the assertion below shows she stops on
        // the last field, the finish.
        setTasks(game, 0, 0, 60, true, 0, "Run", null);
        roll(game);
        button(game).performClick();
        // 340 ms per step for 60 steps plus 200 ms gives 20,600 ms, which covers the whole walk.
        idleFor(340L * 60 + 200);
        int finish = game.fields.length - 1;
        assertEquals(finish, player(game, "Ann").getIndexField());
        assertEquals(game.getString(R.string.rand_fieldFinish_btn), button(game).getText().toString());
        button(game).performClick();
        idle();
        LinearLayout results = game.findViewById(R.id.game_result_sv);
        // The results list has one row per player, and its first row names Ann, who reached the
        // finish.
        assertEquals(3, results.getChildCount());
        TextView first = (TextView) ((ViewGroup) results.getChildAt(0)).getChildAt(0);
        assertEquals("Ann", first.getText().toString());

        game.findViewById(R.id.game_result_btn).performClick();
        assertTrue(game.isFinishing());
        // Closing the results finishes the activity and returns the names in the order they were
        // entered, which the players screen uses to refill its fields.
        assertArrayEquals(new String[]{"Ann", "Bob", "Cid"},
                shadowOf(game).getResultIntent().getStringArrayExtra("PlayersNames"));
    }

    @Test
    public void doneTaskIsChangedOnTheBoard() throws Exception {
        // Dynamic task change is on here, so the task on the landed field is replaced once it is
        // done.
        RandGameActivity game = startedGame(true);
        FieldRand start = game.fields[0];
        FieldRand finish = game.fields[game.fields.length - 1];
        for (int i = 1; i < game.fields.length - 1; i++) {
            game.fields[i].setData(0, "Tell a short joke.", 0, 0, 0, false, 0, "Done", null,
                    "img_cheers", game.getResources());
        }
        int roll = roll(game);
        FieldRand done = game.fields[roll];
        button(game).performClick();
        idle();
        // The landed field gets a new object whose text still begins with its number, while start
        // and finish keep the same instances.
        assertNotSame(done, game.fields[roll]);
        assertTrue(game.fields[roll].getText().startsWith(roll + ". "));
        assertSame(start, game.fields[0]);
        assertSame(finish, game.fields[game.fields.length - 1]);
    }
}
