/*
 * Exercises the game screen's side windows on games started by the main game test's shared
 * helpers. It covers adding and setting aside players, the settings window and its stored toggles,
 * shake-to-roll through the accelerometer, text-to-speech setup, the pause and report windows, the
 * help guide, and restoring after the activity is recreated. Each test clicks real views and idles
 * the paused main looper. It then reads results from the player list, the views,
 * MySharedPreferences, or Robolectric's shadows for sensors, dialogs, toasts, speech and started
 * intents.
 */
package com.evtevex.alkopoliya.activity;

import static com.evtevex.alkopoliya.activity.RandGameActivityTest.button;
import static com.evtevex.alkopoliya.activity.RandGameActivityTest.face;
import static com.evtevex.alkopoliya.activity.RandGameActivityTest.idle;
import static com.evtevex.alkopoliya.activity.RandGameActivityTest.idleFor;
import static com.evtevex.alkopoliya.activity.RandGameActivityTest.player;
import static com.evtevex.alkopoliya.activity.RandGameActivityTest.roll;
import static com.evtevex.alkopoliya.activity.RandGameActivityTest.setTasks;
import static com.evtevex.alkopoliya.activity.RandGameActivityTest.startedGame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evtevex.alkopoliya.R;
import com.evtevex.alkopoliya.TestPrefs;
import com.evtevex.alkopoliya.managers.MySharedPreferences;
import com.evtevex.alkopoliya.structs.Constants;
import com.evtevex.alkopoliya.structs.Player;
import com.evtevex.helpguide.HelpGuide;
import com.evtevex.helpguide.HelpView;
import com.evtevex.helpguide.HelpViewData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w731dp-h411dp-land-xhdpi")
public class RandGameSideWindowsTest {
    @Before
    public void setUp() {
        TestPrefs.reload(RuntimeEnvironment.getApplication());
        // Preferences are reloaded and the language fixed so every test starts from the same
        // state.
        MySharedPreferences.setLanguage(1);
    }

    @Test
    public void addedPlayerJoinsAfterTheHighestId() throws Exception {
        RandGameActivity game = startedGame();
        game.findViewById(R.id.btn_add).performClick();
        // Confirms the add window with its name field left as it is, so the new player gets the
        // default name with the next number.
        game.findViewById(R.id.btn2_field_add).performClick();
        idle();
        assertEquals(4, game.enablePlayers.size());
        Player added = game.enablePlayers.get(3);
        assertEquals("Player 4", added.name);
        assertEquals(3, added.id);
        assertEquals("_red", added.color);
        // The stored name list gains the added player as soon as the add is confirmed.
        assertArrayEquals(new String[]{"Ann", "Bob", "Cid", "Player 4"}, MySharedPreferences.getPlayersNames());

        // Adds players up to Constants.MaxNumberOfPlayers, typing each name into the add window's
        // field; the count check below shows that maximum to be 24.
        for (int i = 5; i <= Constants.MaxNumberOfPlayers; i++) {
            game.findViewById(R.id.btn_add).performClick();
            ((EditText) game.findViewById(R.id.field_add_Name1)).setText("P" + i);
            game.findViewById(R.id.btn2_field_add).performClick();
            idle();
        }
        assertEquals(24, game.enablePlayers.size());
        // Once the maximum is reached, the add button is hidden.
        assertEquals(View.INVISIBLE, game.findViewById(R.id.btn_add).getVisibility());
    }

    @Test
    public void tappedPlayerIsSetAsideAndBroughtBack() throws Exception {
        RandGameActivity game = startedGame();
        Player bob = player(game, "Bob");
        // Tapping a player's button takes that player out of enablePlayers and gives the button
        // the disabled icon.
        bob.btn.performClick();
        idle();
        assertEquals(2, game.enablePlayers.size());
        assertEquals(R.drawable.player_icon_disable, shadowOf(bob.btn.getBackground()).getCreatedFromResId());
        // At two players nobody more can be set aside.
        game.enablePlayers.get(0).btn.performClick();
        assertEquals(2, game.enablePlayers.size());

        // Tapping again returns Bob to index 1 of the list.
        bob.btn.performClick();
        idle();
        assertEquals(3, game.enablePlayers.size());
        assertEquals("Bob", game.enablePlayers.get(1).name);
    }

    @Test
    public void settingsToggleAndStoreEachOption() throws Exception {
        RandGameActivity game = startedGame();
        game.findViewById(R.id.game_settings_btn).performClick();
        idle();
        // Each option is read before its click and checked to be flipped afterwards, so the test
        // holds whatever the reset values are.
        boolean camera = MySharedPreferences.getCamMoveMod();
        game.findViewById(R.id.dynamic_camera_state_rl).performClick();
        assertEquals(!camera, MySharedPreferences.getCamMoveMod());
        boolean sound = MySharedPreferences.isKubikSoundEnable();
        game.findViewById(R.id.kubik_sound_chk).performClick();
        assertEquals(!sound, MySharedPreferences.isKubikSoundEnable());
        game.findViewById(R.id.kubik_animation_rl).performClick();
        // startedGame switched the dice animation off, so this click turns it on and the dice area
        // holds one view.
        assertTrue(MySharedPreferences.isKubikAnimationEnable());
        assertEquals(1, ((ViewGroup) game.findViewById(R.id.ll_dice_animation_view)).getChildCount());
        boolean memes = MySharedPreferences.isMemesAnimationEnable();
        game.findViewById(R.id.memes_animation_rl).performClick();
        assertEquals(!memes, MySharedPreferences.isMemesAnimationEnable());
        game.findViewById(R.id.cur_player_msg_state_rl).performClick();
        // The current-player message, also switched off by startedGame, is now on.
        assertTrue(MySharedPreferences.getCurPlayerMsgState());
        game.findViewById(R.id.kubik_shake_state_chk).performClick();
        // Shake detection starts on, so one click turns it off and unticks the box.
        assertFalse(MySharedPreferences.isKubikShakeEnable());
        assertFalse(((CheckBox) game.findViewById(R.id.kubik_shake_state_chk)).isChecked());

        ((SeekBar) game.findViewById(R.id.kubik_shake_sensitivity_sb)).setProgress(10);
        // The seek bar stores its progress straight away, as a sensitivity value.
        assertEquals(4.5f, MySharedPreferences.getKubikShakeSensitivity(), 0.001f);

        game.findViewById(R.id.game_settings_btn_ok).performClick();
        idle();
        // OK removes the settings window, and the dice is enabled afterwards.
        assertNull(game.findViewById(R.id.game_settings_btn_ok));
        assertTrue(game.findViewById(R.id.kubikBtn).isEnabled());
    }

    private static void shake(SensorManager sensors, float g) {
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Builds one accelerometer reading with g times standard gravity on the x axis and 0 on
        // the other two axes.
        SensorEvent event = SensorEventBuilder.newBuilder()
                .setSensor(accelerometer)
                .setValues(new float[]{g * SensorManager.GRAVITY_EARTH, 0, 0})
                .build();
        // Delivers the reading straight to the listeners the game registered with its sensor
        // manager.
        shadowOf(sensors).sendSensorEventToListeners(event);
    }

    /** Past the detector's 500 ms slop, on the fake clock and the real one. */
    private static void pause() throws InterruptedException {
        idleFor(600);
        // Each wait is 600 ms, 100 ms beyond the slop.
        Thread.sleep(600);
    }

    @Test
    public void shakingTwiceRollsTheDice() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.SENSOR_SERVICE);
        // The accelerometer is added before the game starts, so the game can find it when it
        // registers its listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        RandGameActivity game = startedGame();
        SensorManager gameSensors = (SensorManager) game.getSystemService(android.content.Context.SENSOR_SERVICE);
        setTasks(game, 0, 0, 0, false, 0, "OK", null);
        // Below the threshold (2.75 g by default), nothing happens.
        assertTrue(shadowOf(gameSensors).getListeners().size() > 0);
        shake(gameSensors, 2f);
        pause();
        shake(gameSensors, 2f);
        assertTrue(game.findViewById(R.id.kubikBtn).isEnabled());
        // Two 3 g shakes with a pause between them roll the dice. The first shake alone leaves the
        // dice enabled; the second disables it as the roll starts.
        shake(gameSensors, 3f);
        pause();
        assertTrue(game.findViewById(R.id.kubikBtn).isEnabled());
        shake(gameSensors, 3f);
        assertFalse(game.findViewById(R.id.kubikBtn).isEnabled());
        idleFor(4000);
        // From here the roll plays out as in roll(): 4 s for the face, then 2240 ms for the walk.
        int roll = face(game);
        idleFor(340L * 6 + 200);
        assertEquals(roll, player(game, "Ann").getIndexField());
    }

    @Test
    public void autoSpeakNeedsTheEngineThenSpeaksTasks() throws Exception {
        RandGameActivity game = startedGame();
        while (shadowOf(game).getNextStartedActivity() != null) ;
        game.findViewById(R.id.game_settings_btn).performClick();
        idle();
        game.findViewById(R.id.autospeak_state_chk).performClick();
        // With earlier started intents drained first, the next intent started for a result is the
        // speech-data check that turning auto-speak on sends.
        Intent check = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());

        // The engine has no data: the install dialog's "no" leaves auto-speak off.
        shadowOf(game).receiveResult(check, 0, new Intent());
        // Result code 0 is not CHECK_VOICE_DATA_PASS, so the game offers a dialog to install the
        // data.
        AlertDialog install = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        install.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(((CheckBox) game.findViewById(R.id.autospeak_state_chk)).isChecked());
        assertFalse(MySharedPreferences.getAutoSpeakMod());

        // The engine answers and starts: landed tasks are read aloud.
        game.findViewById(R.id.autospeak_state_chk).performClick();
        check = shadowOf(game).getNextStartedActivityForResult().intent;
        shadowOf(game).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        // A pass makes the game create a TextToSpeech engine. The shadow keeps the latest engine,
        // so its init listener can be called by hand.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // English is made available to the shadow engine before init reports success.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en"));
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(MySharedPreferences.getAutoSpeakMod());
        assertTrue(((CheckBox) game.findViewById(R.id.autospeak_state_chk)).isChecked());
        game.findViewById(R.id.game_settings_btn_ok).performClick();
        idle();
        setTasks(game, 0, 0, 0, false, 0, "OK", null);
        int roll = roll(game);
        // Landing speaks the field's text, which for a roll of n is "n. Task".
        assertEquals(roll + ". Task", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void pauseResumesReportsAndExits() throws Exception {
        RandGameActivity game = startedGame();
        while (shadowOf(game).getNextStartedActivity() != null) ;
        game.findViewById(R.id.btn_pause).performClick();
        idle();
        assertNotNull(game.findViewById(R.id.btn_exit_field_pause));
        // Back closes the open pause window; a second back opens it again.
        game.onBackPressed();
        assertNull(game.findViewById(R.id.btn_exit_field_pause));
        game.onBackPressed();
        ViewGroup pause = (ViewGroup) game.findViewById(R.id.btn_exit_field_pause).getParent();
        // The pause window's first child resumes play, closing the window and enabling the dice.
        pause.getChildAt(0).performClick();
        assertNull(game.findViewById(R.id.btn_exit_field_pause));
        assertTrue(game.findViewById(R.id.kubikBtn).isEnabled());

        game.findViewById(R.id.btn_pause).performClick();
        game.findViewById(R.id.btn_report_field_pause).performClick();
        // Sending an empty report only shows a hint toast and starts nothing.
        game.findViewById(R.id.btn_send).performClick();
        assertEquals(game.getString(R.string.report_hint), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game).getNextStartedActivity());
        ((EditText) game.findViewById(R.id.edit_text_report)).setText("The dice froze");
        game.findViewById(R.id.btn_send).performClick();
        Intent chooser = shadowOf(game).getNextStartedActivity();
        // Sending starts a chooser that wraps the mail intent, whose text begins with the typed
        // report and then adds device information.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.startsWith("The dice froze"));
        assertTrue(body.contains(game.getString(R.string.report_device_info)));
        assertTrue(body.contains(game.getString(R.string.report_size) + " 52"));
        assertNull(game.findViewById(R.id.edit_text_report));

        game.findViewById(R.id.btn_pause).performClick();
        game.findViewById(R.id.btn_report_field_pause).performClick();
        ViewGroup report = (ViewGroup) game.findViewById(R.id.btn_send).getParent();
        // The report window's last child closes it without sending.
        report.getChildAt(report.getChildCount() - 1).performClick();
        assertNull(game.findViewById(R.id.edit_text_report));

        game.findViewById(R.id.btn_pause).performClick();
        game.findViewById(R.id.btn_exit_field_pause).performClick();
        assertTrue(game.isFinishing());
        // Exit finishes with RESULT_OK and the names, the same result the players screen reads in
        // its own test.
        assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
        assertArrayEquals(new String[]{"Ann", "Bob", "Cid"},
                shadowOf(game).getResultIntent().getStringArrayExtra("PlayersNames"));
    }

    /**
     * Finds the help overlay among the content view's children, or returns null once it has been
     * removed.
     */
    private static HelpView helpView(RandGameActivity game) {
        ViewGroup content = game.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof HelpView) return (HelpView) content.getChildAt(i);
        }
        return null;
    }

    @Test
    public void helpHighlightsThreeAreasOneTapEach() throws Exception {
        RandGameActivity game = startedGame();
        game.findViewById(R.id.help_btn).performClick();
        idle();
        HelpView help = helpView(game);
        assertNotNull(help);
        List<HelpViewData> data = new ArrayList<>(HelpGuide.getInstance().getData());
        assertEquals(3, data.size());
        assertEquals(game.getString(R.string.field_help_txt1), data.get(0).text);
        assertEquals(game.getString(R.string.field_help_txt2), data.get(1).text);
        assertEquals(game.getString(R.string.field_help_txt3), data.get(2).text);
        // Each tap is a down and an up at (5, 5). After three taps the overlay is gone, and no
        // fragment is left in the content area.
        for (int i = 0; i < 3; i++) {
            assertNotNull(helpView(game));
            long t = SystemClock.uptimeMillis();
            help.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            help.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
            idle();
        }
        assertNull(helpView(game));
        assertNull(game.getFragmentManager().findFragmentById(android.R.id.content));
    }

    @Test
    public void helpRestoredWithoutItsGuideLeavesTheGameFree() throws Exception {
        ActivityController<RandGameActivity> controller =
                RandGameActivityTest.startGameController("Ann", "Bob");
        controller.get().findViewById(R.id.help_btn).performClick();
        idle();
        assertNotNull(helpView(controller.get()));
        // As when the app comes back after the system ended it: the guide is gone, its overlay is
        // restored.
        ((HelpGuide) HelpGuide.getInstance()).destroy();
        // recreate() saves the activity's state and builds a new instance from it; the board is
        // loaded again before the overlay is checked.
        RandGameActivity restored = controller.recreate().get();
        RandGameActivityTest.awaitBoard(restored);
        idle();
        assertNull(helpView(restored));
    }

    @Test
    public void recreateRestoresTheGame() throws Exception {
        // Sets the same toggles as startedGame, with dynamic task change flipped from its reset
        // value, but keeps the controller so the activity can be recreated.
        MySharedPreferences.changeDynamicChangeTasksState();
        MySharedPreferences.changeKubikAnimationState();
        MySharedPreferences.changeCurPlayerMsgState();
        MySharedPreferences.setIsFirstLaunchGame(false);
        ActivityController<RandGameActivity> controller =
                RandGameActivityTest.startGameController("Ann", "Bob", "Cid");
        RandGameActivity game = controller.get();
        button(game).performClick();
        idle();
        setTasks(game, 0, 0, 0, false, 0, "OK", null);
        // Two turns are played, so a second player has moved and the task window for the latest
        // roll is open.
        roll(game);
        button(game).performClick();
        idle();
        int roll = roll(game);
        String[] texts = new String[game.fields.length];
        // Records every field text, the window text, and each player's name and place in list
        // order, to compare after the restore.
        for (int i = 0; i < texts.length; i++) texts[i] = game.fields[i].getText();
        String window = ((TextView) game.findViewById(R.id.text_field)).getText().toString();
        int[] places = new int[3];
        String[] order = new String[3];
        for (int i = 0; i < 3; i++) {
            order[i] = game.enablePlayers.get(i).name;
            places[i] = game.enablePlayers.get(i).getIndexField();
        }

        RandGameActivity restored = controller.recreate().get();
        RandGameActivityTest.awaitBoard(restored);
        idle();
        for (int i = 0; i < texts.length; i++) assertEquals(texts[i], restored.fields[i].getText());
        for (int i = 0; i < 3; i++) {
            assertEquals(order[i], restored.enablePlayers.get(i).name);
            assertEquals(places[i], restored.enablePlayers.get(i).getIndexField());
        }
        // The restored dice shows the same face, and the task window is still open with its button
        // shown.
        assertEquals(roll, face(restored));
        assertEquals(window, ((TextView) restored.findViewById(R.id.text_field)).getText().toString());
        assertTrue(button(restored).isShown());
    }
}
