/*
 * Runs one board-game session on a snake-shaped map of task fields. It sizes and lays out the
 * fields, fills them with generated or restored data, draws the board, and moves players with dice
 * throws through a turn loop. Startup is a message chain on mHandler: field data first, then
 * background bitmaps, then Draw2D, then either a fresh start or a restored snapshot. Every
 * landing, pause, settings or result screen is a push window inside fl_PushWindow.
 * currentFieldNumber holds either the index of the field whose task is shown or a negative window
 * code, and most input checks it. In multiplayer the server picks each dice value and runs each
 * action, while a client sends its clicks and replays what the server echoes back.
 */
package com.evtevex.alkopoliya.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evtevex.alkopoliya.BitmapGameBkgGen;
import com.evtevex.alkopoliya.DiceActiveAnimation;
import com.evtevex.alkopoliya.DiceAnimationView;
import com.evtevex.alkopoliya.Draw2D;
import com.evtevex.alkopoliya.Draw2D_Background;
import com.evtevex.alkopoliya.DynamicTasksChanger;
import com.evtevex.alkopoliya.MyApp;
import com.evtevex.alkopoliya.MyContextWrapper;
import com.evtevex.alkopoliya.R;
import com.evtevex.alkopoliya.RandFieldsDataGen;
import com.evtevex.alkopoliya.listeners.ShakeDetector;
import com.evtevex.alkopoliya.listeners.TaskWindowOnLayoutChangeListener;
import com.evtevex.alkopoliya.managers.MySharedPreferences;
import com.evtevex.alkopoliya.managers.TtsManager;
import com.evtevex.alkopoliya.multiplayer.GameInstanceMult;
import com.evtevex.alkopoliya.multiplayer.MultEngine;
import com.evtevex.alkopoliya.multiplayer.messages.FieldsDataMessage;
import com.evtevex.alkopoliya.structs.Constants;
import com.evtevex.alkopoliya.structs.FieldRand;
import com.evtevex.alkopoliya.structs.MapFieldsData;
import com.evtevex.alkopoliya.structs.NewMapFieldsData;
import com.evtevex.alkopoliya.structs.Player;
import com.evtevex.alkopoliya.structs.PlayerLight;
import com.evtevex.helpguide.HelpGuide;
import com.evtevex.helpguide.HelpView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Handles taps on the dice, the side buttons and the player-list buttons itself. Buttons inside
 * task windows get one of the clickListener entries instead.
 */
public class RandGameActivity extends AppCompatActivity implements View.OnClickListener {

    private FirebaseAnalytics mFirebaseAnalytics;
    private Context context;
    private int displayHeight;
    private int displayWidthRight;
    /**
     * When true, each turn change in refreshPlayersList opens a window naming the next player.
     * That window blocks the dice until onCurPlayerMsgClick closes it. Only the server may change
     * it during a multiplayer game.
     */
    private boolean cur_player_msg_state;
    /**
     * When true, createPushWindow reads each landed task's text aloud. The TTS init callback turns
     * it off when no engine is available.
     */
    private boolean autoSpeak;
    private TtsManager tts;
    /**
     * Set only by the TTS callbacks. While it is false, speak does nothing, and ticking auto-speak
     * starts a TTS data check instead of toggling.
     */
    private boolean ttsIsAvailable = false;
    /**
     * Names in join order. Its length is the player count compared with MaxNumberOfPlayers.
     * addNewPlayer replaces the array with a longer copy, and exitToMenu returns it to the caller.
     */
    private String[] playersNames;
    /**
     * Length of fields: the task fields plus the start field at index 0 and the finish field at
     * the last index. Walks use amtFields - 1 as their end, and several task moves pass amtFields
     * - 2.
     */
    private int amtFields;
    /**
     * Grid size chosen by createFields. It is passed to the background generator and to the task
     * changer, so it must be set before either exists.
     */
    private int mapNumCols;
    private int mapNumRows;
    private int percAlco;
    /**
     * Board cells in walking order. A player whose getIndexField() is i stands on fields[i].
     * Consecutive indices are adjacent cells on the snake path built by createFields.
     */
    public FieldRand[] fields;
    /**
     * Turn order. Index 0 is the player whose turn it is, and refreshPlayersList rotates the list
     * after each turn. Button ids follow list positions, so any change to this list must be
     * followed by updatePlayersBtnId.
     */
    public ArrayList<Player> enablePlayers;
    /**
     * Players taken out through changePlayerState. They appear in the side list and the results
     * window but take no turns, and their field slot is freed.
     */
    public ArrayList<Player> disablePlayers;
    private View kubikShadowView;
    private Button pauseBtn;
    private Button addBtn;
    private Button helpBtn;
    private Button settingsBtn;
    private Button syncBtn;
    private Button kubikBtn;
    /**
     * Last dice value. The caller sets it before the throw animation starts, and kubikSetResult
     * and the task listeners read it after the animation ends. A snapshot carries it so a client
     * shows the same face.
     */
    private int kubikRez;
    /**
     * Field index (0 or more) whose task window is open, or one of the negative PUSH_WIN_CODE
     * values. PUSH_WIN_CODE_NONE means no window is open, and only then may createPushWindow open
     * one. Every close path sets it back to NONE.
     */
    private int currentFieldNumber;
    private LinearLayout ll_AllRow;
    /**
     * Holds every push window. destroyPushWindow removes all of its children except the first one.
     */
    private FrameLayout fl_PushWindow;
    private LinearLayout ll_dis_rightRow;
    private LinearLayout ll_PlayersList;
    private ScrollView sv_PlayersList;
    private Draw2D draw2D;
    private BitmapGameBkgGen genBkg;
    private RandFieldsDataGen genFieldsData;
    /**
     * Set only while an animated task image plays. destroyPushWindow stops it and clears it.
     */
    private AnimationDrawable task_mem_animation = null;
    private AnimationDrawable kubik_2D_animation = null;
    /**
     * Exists only on random maps with dynamic task change turned on. While it is null, both
     * changeTask overloads return without doing anything.
     */
    private DynamicTasksChanger tasksChanger;
    private DiceActiveAnimation kubik_active_animation;
    private DiceAnimationView diceAnimationView;
    private boolean isKubikAnimEnable;
    private boolean isMemesAnimEnable;
    private ShakeDetector mShakeDetector;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    /**
     * Null in single-device play. Nearly every multiplayer branch tests for null first, and many
     * then test isServer() to decide whether to act or only to send.
     */
    private MultEngine multEngine;
    /**
     * Nine task-button listeners, indexed by a field's getId_Listener() value. createPushWindow
     * indexes into this array, so it is filled in onCreate before any window can open.
     */
    private View.OnClickListener[] clickListener;
    //For Primary Push Windows
    private final int PUSH_WIN_CODE_NONE = -100;
    /**
     * All window codes are negative, so they never collide with a field index, which is 0 or more.
     * The many currentFieldNumber < 0 and >= 0 tests depend on this.
     */
    private final int PUSH_WIN_CODE_PAUSE = -1;
    private final int PUSH_WIN_CODE_ADD_PLAYER = -2;
    private final int PUSH_WIN_CODE_REPORT = -3;
    private final int PUSH_WIN_CODE_GAME_RESULT = -4;
    private final int PUSH_WIN_CODE_GAME_SETTINGS = -5;

    /**
     * Bundle keys used by onSaveInstanceState and read back by loadingInstanceState.
     */
    private final String KeyMapFieldsData = "KeyMapFieldsData";
    private final String KeyGameInstance = "KeyGameInstance";

    private ArrayList<TextView> field_1_names_tv_list;
    /**
     * Index into enablePlayers of the player picked in a swap window. It starts at 0, the current
     * player, until a name is tapped.
     */
    private int field_1_selected_tv;
    /**
     * Score boxes of the open dice-scoring window. Box n receives roll number n.
     */
    private ArrayList<TextView> playerScoreView;
    /**
     * Rolls collected in a dice-scoring window: one per player for visual 2, or three throws for
     * visual 4. createPushWindow resets it to null, so a null or empty list means no scoring
     * window is active.
     */
    private ArrayList<Integer> playerScore;
    /**
     * Mirrors the visibility of ll_pushWindow2. While it is true the back key is ignored.
     */
    private boolean primaryPushWinVis = false;
    /**
     * Snapshot waiting to be applied once the board finishes building. When it is set,
     * BITMAP_GEN_SUCCESS restores it instead of starting a new game, and restoreGameInstance
     * clears it.
     */
    private GameInstanceMult mGameInstance = null;
    /**
     * Sound id returned by loadSound. Values of 0 or -1 mean nothing is loaded, and playDiceSound
     * then stays silent.
     */
    private int kubikSound = 0;
    private AdView mAdView;
    private SoundPool mSoundPool;
    /**
     * Stream of the current dice sound, kept so the 2D-animation timer, onPause and the settings
     * toggle can stop a looping play.
     */
    private int streamID;
    /**
     * Set on a client just before it replays a click received from the server. The listener then
     * runs the action locally without sending the click back, and resets the flag after every
     * call.
     */
    private boolean startOnClickList = false;

    //Listener for the game settings window
    private View.OnClickListener onFieldGameSettingsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each _rl row forwards to its checkbox with performClick, so tapping the label acts
            // like tapping the box. Each checkbox case flips the stored preference and the
            // in-memory copy once per tap, which is what keeps the two in step.
            switch (v.getId()) {
                case R.id.autospeak_state_chk:
                    // Enabling auto-speak without TTS data starts the TTS data check instead of
                    // toggling. The result returns in onActivityResult with TTS_DATA_CHECK_CODE.
                    if (((AppCompatCheckBox) v).isChecked() && !ttsIsAvailable) {
                        tts.startTtsDataCheck(RandGameActivity.this);
                        break;
                    }
                    // Reached when turning auto-speak off, or when turning it on while TTS is
                    // already available.
                    autoSpeak = !autoSpeak;
                    MySharedPreferences.changeAutoSpeakMod();
                    break;
                case R.id.autospeak_state_rl:
                    findViewById(R.id.autospeak_state_chk).performClick();
                    break;
                case R.id.cur_player_msg_state_chk:
                    MySharedPreferences.changeCurPlayerMsgState();
                    cur_player_msg_state = !cur_player_msg_state;
                    // Only the server sends this setting to clients, because a client's row is
                    // disabled in the settings window.
                    if (multEngine != null && multEngine.isServer()) {
                        multEngine.sendNewCurPlayerMsgState(cur_player_msg_state);
                    }
                    break;
                case R.id.cur_player_msg_state_rl:
                    findViewById(R.id.cur_player_msg_state_chk).performClick();
                    break;
                case R.id.dynamic_camera_state_chk:
                    // Toggles the live camera mode and the stored preference, one flip each.
                    draw2D.changeCamMoveMod();
                    MySharedPreferences.changeCamMoveMod();
                    break;
                case R.id.dynamic_camera_state_rl:
                    findViewById(R.id.dynamic_camera_state_chk).performClick();
                    break;
                case R.id.game_settings_btn_ok:
                    // Closing settings resumes the game on all devices. currentFieldNumber must
                    // return to NONE before any other window can open.
                    destroyPushWindow();
                    currentFieldNumber = PUSH_WIN_CODE_NONE;
                    if (multEngine != null) {
                        multEngine.sendCommand(multEngine.COMMAND_GAME_RESUMED);
                    }
                    setKubikBtnEnable(true);
                    setButtonsEnable(true);
                    break;
                case R.id.kubik_animation_chk:
                    MySharedPreferences.changeKubikAnimationState();
                    isKubikAnimEnable = !isKubikAnimEnable;
                    if (isKubikAnimEnable) {
                        createDiceAnimationView();
                        break;
                    }
                    // The view is destroyed, not hidden, and turning the option back on builds a
                    // new one. While it is null, throwKubik falls back to the 2D drawable
                    // animation.
                    if (diceAnimationView != null) {
                        diceAnimationView.destroy();
                        diceAnimationView.destroyDrawingCache();
                        diceAnimationView = null;
                    }
                    break;
                case R.id.kubik_animation_rl:
                    findViewById(R.id.kubik_animation_chk).performClick();
                    break;
                case R.id.kubik_shake_state_chk:
                    MySharedPreferences.changeKubikShakeState();
                    // Uses the box's new checked state rather than the stored flag to register or
                    // unregister the shake sensor.
                    if (((AppCompatCheckBox) v).isChecked()) {
                        mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
                    } else {
                        mSensorManager.unregisterListener(mShakeDetector);
                    }
                    break;
                case R.id.kubik_shake_state_rl:
                    findViewById(R.id.kubik_shake_state_chk).performClick();
                    break;
                case R.id.kubik_sound_chk:
                    MySharedPreferences.changeKubikSoundState();
                    // The preference was toggled on the line above, so this reads the new state.
                    // Turning sound on builds and loads a pool at once; turning it off stops the
                    // stream and frees the pool.
                    if (MySharedPreferences.isKubikSoundEnable()) {
                        createSoundPool();
                        break;
                    }
                    if (mSoundPool != null) {
                        mSoundPool.stop(streamID);
                        mSoundPool.release();
                        mSoundPool = null;
                    }
                    break;
                case R.id.kubik_sound_rl:
                    findViewById(R.id.kubik_sound_chk).performClick();
                    break;
                case R.id.memes_animation_chk:
                    MySharedPreferences.changeMemesAnimationState();
                    isMemesAnimEnable = !isMemesAnimEnable;
                    break;
                case R.id.memes_animation_rl:
                    findViewById(R.id.memes_animation_chk).performClick();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Wraps the base context before anything is inflated, so every later resource lookup and
     * layout inflation goes through MyContextWrapper.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getSupportActionBar().hide();
        context = this;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.small_game);
        //Init display size
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // The board, push windows and ad banner are sized from this share of the screen width, not
        // from the full width. For example, 1080 px gives 860 px after the int cast.
        displayWidthRight = (int) (metrics.widthPixels * 0.7964);
        displayHeight = metrics.heightPixels;
        // initAdView takes the width in dp, which is pixels divided by density. For example, 860
        // px at density 2.0 gives 430 dp.
        initAdView((int) (displayWidthRight / metrics.density));
        //Init onClickListeners
        createOnClickListener();
        //Init TextToSpeech
        initTTS();
        // Built before any swap window needs it. createPushWindow replaces it with a new list for
        // each visual-1 window.
        field_1_names_tv_list = new ArrayList<>();
        //Init display elements
        findViewById(R.id.ll_pushWindow2).setOnClickListener(this);
        // The push-window container is looked up before anything can call destroyPushWindow or
        // createPushWindow, which both use it without a null check.
        fl_PushWindow = findViewById(R.id.fl_pushWindow);
        kubikShadowView = findViewById(R.id.kubik_shadow_view);
        ll_AllRow = findViewById(R.id.linearLayout_allRow);
        ll_dis_rightRow = findViewById(R.id.linearLayout_disable_rightRow);
        ll_dis_rightRow.setOnClickListener(this);
        // Read before create() so the first turn change already knows whether to show the
        // next-player window.
        cur_player_msg_state = MySharedPreferences.getCurPlayerMsgState();
        this.isKubikAnimEnable = MySharedPreferences.isKubikAnimationEnable();
        this.isMemesAnimEnable = MySharedPreferences.isMemesAnimationEnable();
        // Set up here, not with the dice, because a multiplayer client builds its dice only after the
        // server's data arrives, while onResume and onPause use the sensor from the start.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // May return null on devices without an accelerometer. The shake listener is then
        // registered with a null sensor.
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mShakeDetector = new ShakeDetector();
        // A count above 1 ignores a single jolt. The throw only happens while the dice button
        // exists and is enabled, so shaking during a walk, animation or window does nothing.
        mShakeDetector.setOnShakeListener(count -> {
            if (count > 1 && kubikBtn != null && kubikBtn.isEnabled()) {
                kubikBtn.performClick();
            }
        });
        //Init push window
        LinearLayout loading_ll = (LinearLayout) View.inflate(this, R.layout.game_loading, null);
        // The loading view stays until startGame or restoreGameInstance calls destroyPushWindow.
        // GAME_MESSAGE_UPDATE_LOADING_PROGRESS_BAR writes the percentage into its text.
        fl_PushWindow.addView(loading_ll);
        fl_PushWindow.setVisibility(View.VISIBLE);
        //Init start data
        currentFieldNumber = PUSH_WIN_CODE_NONE;
        // Role none is single-device play. A server starts its clients and builds the map right away.
        // A client asks for primary data first and builds only after
        // GAME_MULT_MESSAGE_PRIMARY_DATA_IS_SET.
        if (MySharedPreferences.getMultDeviceRole() != Constants.MULT_DEVICE_ROLE_NONE) {
            // The engine gets mHandler, so all network events arrive as messages in the switch
            // below.
            multEngine = new MultEngine((MyApp) getApplicationContext(), mHandler);
            //Sync main data between Server-Client
            if (multEngine.isServer()) {
                // The server tells clients to launch and logs the device count before building its
                // own board.
                multEngine.sendCommandLaunchClientGame();
                sendStartMultGameAnalyticsEvent();
                create();
                createMap(savedInstanceState);
            } else {
                multEngine.sendCommand(multEngine.COMMAND_GET_PRIMARY_DATA);
            }
        } else {
            create();
            createMap(savedInstanceState);
        }
        // The board is not ready yet at this point; it appears only when the handler chain reaches
        // BITMAP_GEN_SUCCESS.
        Crashlytics.log("RandGameActivity created");
    }

    /**
     * Pairs with onPause. The sound pool and the shake listener are created here and released
     * there, so neither stays active while the activity is paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
        // Keeps the screen awake for the whole session.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        createSoundPool();
        // Reads the stored preference, because the settings toggle may have changed it since
        // onPause unregistered the listener.
        if (MySharedPreferences.isKubikShakeEnable()) {
            mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        if (mSoundPool != null) {
            mSoundPool.stop(streamID);
            mSoundPool.release();
            mSoundPool = null;
        }
        mSensorManager.unregisterListener(mShakeDetector);
        super.onPause();
    }

    /**
     * Tears down in this order: push-window resources, then the dice, players, views and
     * generators, then fields, TTS and the engine. Each release is null-checked because a client
     * can be destroyed before create() has run.
     */
    @Override
    protected void onDestroy() {
        Crashlytics.log("RandGameActivity.onDestroy() started");
        destroyPushWindow();
        if (kubik_active_animation != null) {
            kubik_active_animation.destroy();
            kubik_active_animation = null;
        }
        if (kubikBtn != null) {
            kubikBtn.destroyDrawingCache();
            kubikBtn.clearAnimation();
            kubikBtn = null;
        }
        if (mAdView != null) {
            mAdView.destroy();
        }

        //Destroy Player List
        if (ll_PlayersList != null) {
            // Clears cached bitmaps of each player button before the list is emptied.
            for (int i = 0; i < ll_PlayersList.getChildCount(); i++) {
                ll_PlayersList.getChildAt(i).destroyDrawingCache();
            }
            ll_PlayersList.removeAllViews();
            ll_PlayersList = null;
        }
        if (enablePlayers != null) {
            for (int i = 0; i < enablePlayers.size(); i++) {
                enablePlayers.get(i).destroy();
            }
            enablePlayers.clear();
            enablePlayers = null;
        }
        if (disablePlayers != null) {
            for (int i = 0; i < disablePlayers.size(); i++) {
                disablePlayers.get(i).destroy();
            }
            disablePlayers.clear();
            disablePlayers = null;
        }

        fields = null;
        if (pauseBtn != null) {
            pauseBtn.destroyDrawingCache();
            pauseBtn = null;
        }
        if (addBtn != null) {
            addBtn.destroyDrawingCache();
            addBtn = null;
        }
        if (helpBtn != null) {
            helpBtn.destroyDrawingCache();
            helpBtn = null;
        }
        if (settingsBtn != null) {
            settingsBtn.destroyDrawingCache();
            settingsBtn = null;
        }
        if (syncBtn != null) {
            syncBtn.destroyDrawingCache();
            syncBtn = null;
        }
        if (tasksChanger != null) {
            tasksChanger.destroy();
            tasksChanger = null;
        }

        if (draw2D != null) {
            draw2D.destroy();
            draw2D.destroyDrawingCache();
            draw2D = null;
        }
        if (diceAnimationView != null) {
            diceAnimationView.destroy();
            diceAnimationView.destroyDrawingCache();
            diceAnimationView = null;
        }
        if (genBkg != null) {
            genBkg.destroy();
            genBkg = null;
        }
        if (genFieldsData != null) {
            genFieldsData.destroy();
            genFieldsData = null;
        }
        ll_AllRow = null;
        ll_dis_rightRow = null;
        kubikShadowView = null;
        fl_PushWindow = null;
        playersNames = null;
        playerScore = null;
        playerScoreView = null;
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        if (multEngine != null) {
            multEngine.destroy();
            multEngine = null;
        }
        if (kubik_2D_animation != null) {
            kubik_2D_animation.stop();
            kubik_2D_animation = null;
        }
        Crashlytics.log("RandGameActivity.onDestroy() finished");
        super.onDestroy();
    }

    /**
     * Builds board state from the stored settings in a fixed order. Fields come first, since
     * Player objects and Draw2D need them. Then come the dice, the player list and the side
     * buttons, which setButtonsEnable expects to exist. On a client it runs only after primary
     * data arrives, so the stored settings are the server's.
     */
    private void create() {
        Crashlytics.log("RandGameActivity.create()");
        playersNames = MySharedPreferences.getPlayersNames();
        int curGameReqCode = MySharedPreferences.getCurGameReqCode();
        switch (curGameReqCode) {
            case Constants.SmallAlcoReqCode:
                // Example: a map size of 24 task fields gives amtFields 26, with indices 0 to 25.
                amtFields = Constants.SmallMapSize + 2;
                break;
            case Constants.AvgAlcoReqCode:
                amtFields = Constants.AvgMapSize + 2;
                break;
            case Constants.BigAlcoReqCode:
            case Constants.NewYearAlcoReqCode:
                amtFields = Constants.BigMapSize + 2;
                break;
            default:
                // Like the fixed sizes, the stored random size counts only the task fields. Two are
                // added for the start field (index 0) and the finish field (the last index), which
                // changeTask also never replaces.
                amtFields = MySharedPreferences.getRandMapSize() + 2;
                break;
        }
        // Read before createFields, which passes it to the task changer.
        percAlco = MySharedPreferences.getRandAlcoPerc();
        // fields is allocated here and filled cell by cell in createFields. Until then every entry
        // is null.
        fields = new FieldRand[amtFields];
        createFields();
        createKubik();
        createPlayerList();
        initializeButtons();
        // Player and side buttons stay disabled through loading. startGame or restoreGameInstance
        // enables them.
        setButtonsEnable(false);
        // A client on a random map needs the server's generated fields, so it asks for
        // them. Fixed maps are generated locally.
        if (multEngine != null && !multEngine.isServer()) {
            // A client on a random map needs the server's generated fields and asks for them.
            if (curGameReqCode == Constants.RandAlcoReqCode) {
                multEngine.sendCommand(multEngine.COMMAND_GET_FIELDS_DATA);
            } else {
                // Fixed maps are built locally on the client through the same createMap path the
                // server uses.
                createMap(null);
            }
        }
    }

    /**
     * Both branches end in the same handler message. With no saved state, RandFieldsDataGen fills
     * fields and posts its result to mHandler. With saved state, the fields are loaded from the
     * bundle and the success message is posted directly.
     */
    private void createMap(Bundle savedInstanceState) {
        Crashlytics.log("RandGameActivity.createMap()");
        if (savedInstanceState == null) {
            //Create Map Fields Data
            if (tasksChanger != null) {
                // The changer is passed only when createFields has built one.
                genFieldsData = new RandFieldsDataGen(fields, this, percAlco, mHandler, tasksChanger);
            } else {
                genFieldsData = new RandFieldsDataGen(fields, this, percAlco, mHandler);
            }
        } else {
            //Load Bitmap From Game Instance
            loadingInstanceState(savedInstanceState);
        }
    }

    /**
     * Enables input, then opens field 0's window, which disables whatever its field type needs.
     * The first action of a new game is therefore the start field's task, not a dice throw.
     */
    private void startGame() {
        Crashlytics.log("RandGameActivity.startGame()");
        destroyPushWindow();
        setButtonsEnable(true);
        setKubikBtnEnable(true);
        createPushWindow(0);
    }

    /**
     * Logs the number of connected devices as the game starts.
     */
    private void sendStartMultGameAnalyticsEvent() {
        Bundle bundle = new Bundle();
        bundle.putLong("Connected_device_count", multEngine.getClientsCount());
        mFirebaseAnalytics.logEvent("custom_Start_game_mult", bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved until fields exist, so a client still waiting for primary data saves
        // only the default state.
        if (fields != null) {
            MapFieldsData[] data = new MapFieldsData[fields.length];
            for (int i = 0; i < fields.length; i++) {
                data[i] = new MapFieldsData(fields[i]);
            }
            FieldsDataMessage message = new FieldsDataMessage(data);
            boolean isBtnEnable = false;
            // isBtnEnable records whether a field window's result button was showing. This lets a
            // restored dice task show its rolled result again.
            if (currentFieldNumber >= 0) {
                Button btn = findViewById(R.id.btn_field);
                if (btn != null && btn.getVisibility() == View.VISIBLE) {
                    isBtnEnable = true;
                }
            }
            GameInstanceMult instance = new GameInstanceMult(enablePlayers, disablePlayers,
                    playerScore, kubikRez, currentFieldNumber, isBtnEnable);
            outState.putSerializable(KeyMapFieldsData, message);
            outState.putSerializable(KeyGameInstance, instance);
            super.onSaveInstanceState(outState);
        } else {
            super.onSaveInstanceState(outState);
        }
    }

    private void loadingInstanceState(Bundle savedInstanceState) {
        Crashlytics.log("RandGameActivity.loadingInstanceState()");
        try {
            // Field data is applied only when the saved array has the same length as the freshly
            // built fields. Otherwise the fields keep their new, empty state.
            if (savedInstanceState.getSerializable(KeyMapFieldsData) != null) {
                FieldsDataMessage fieldsDataMessage = (FieldsDataMessage) savedInstanceState.getSerializable(KeyMapFieldsData);
                MapFieldsData[] data = fieldsDataMessage.getData();
                if (data.length == fields.length) {
                    for (int i = 0; i < fields.length; i++) {
                        if (data[i] != null) {
                            fields[i].setData(data[i], getResources());
                        }
                    }
                }
            }
        } catch (ClassCastException ex) {
            // An unexpected value under the key makes the cast fail. The map is then generated
            // fresh, as if nothing had been saved.
            createMap(null);
            return;
        }
        // Stored so that BITMAP_GEN_SUCCESS restores this snapshot instead of calling startGame.
        mGameInstance = new GameInstanceMult((GameInstanceMult) savedInstanceState
                .getSerializable(KeyGameInstance));
        // Skips data generation and joins the normal startup chain where generation would have
        // finished.
        mHandler.obtainMessage(Constants.GAME_MESSAGE_DATA_GEN_SUCCESS).sendToTarget();
    }

    /**
     * Receives local generation results, dice-animation events and all MultEngine messages on the
     * main thread. Payloads arrive in msg.obj and small values in arg1.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages whose names start with GAME_MULT are sent only through multEngine. Several
            // cases use multEngine without a null check, so those messages must not reach a
            // single-device game.
            switch (msg.what) {
                // Startup runs as a chain. Data generation posts GAME_MESSAGE_DATA_GEN_SUCCESS,
                // background bitmaps post GAME_MESSAGE_BITMAP_GEN_SUCCESS, which then builds the
                // board and starts or restores the game.
                case Constants.GAME_MESSAGE_DATA_GEN_SUCCESS: //Fields data generated
                    Crashlytics.log("RandGameActivity. Data Gen Success");
                    if (multEngine != null) {
                        // The server shares its generated fields with clients as soon as they
                        // exist.
                        multEngine.fieldsDataIsGenerated = true;
                        multEngine.sendFieldsData(fields);
                    }
                    // Creating the generator starts the bitmap phase. Its result returns as
                    // GAME_MESSAGE_BITMAP_GEN_SUCCESS, with the bitmaps list in msg.obj.
                    genBkg = new BitmapGameBkgGen(context, mHandler, fields, mapNumCols, mapNumRows);
                    break;
                case Constants.GAME_MESSAGE_BITMAP_GEN_SUCCESS: { //Background bitmaps generated
                    Crashlytics.log("RandGameActivity. Bitmap Gen Success");
                    FrameLayout fl_rightRow = findViewById(R.id.frameLayout_rightRow);
                    // The background view is added before draw2D, so draw2D is drawn on top of it.
                    Draw2D_Background background = new Draw2D_Background(context,
                            (ArrayList) msg.obj);
                    draw2D = new Draw2D(context, fields, enablePlayers, background);
                    Crashlytics.log("RandGameActivity.draw2D initialized");
                    fl_rightRow.addView(background);
                    fl_rightRow.addView(draw2D);
                    // Single device: start a new game, or restore a bundle snapshot when one was
                    // loaded.
                    if (multEngine == null) {
                        if (mGameInstance == null) {
                            startGame();
                        } else {
                            restoreGameInstance(mGameInstance);
                        }
                    } else {
                        if (multEngine.isServer()) {
                            // Tells later connection events that the server's board exists.
                            // CONNECTION_LOST only resumes play on the server once this is set.
                            multEngine.serverGameLoaded = true;
                            if (mGameInstance == null) {
                                startGame();
                            } else {
                                restoreGameInstance(mGameInstance);
                            }
                            if (multEngine.isConnected) {
                                // When clients are already connected, the server posts itself
                                // GET_GAME_INSTANCE so they receive its state. If startClientGame
                                // returns false, the blocking overlay is shown instead.
                                if (multEngine.startClientGame()) {
                                    mHandler.obtainMessage(Constants.GAME_MULT_MESSAGE_GET_GAME_INSTANCE).sendToTarget();
                                } else {
                                    changePrimaryPushWindowState(true);
                                }
                            }
                        } else {
                            // A client only reports that it has loaded. The server answers with a
                            // game snapshot, which arrives as SET_GAME_INSTANCE.
                            multEngine.sendCommand(multEngine.COMMAND_CLIENT_GAME_LOADED);
                        }
                    }
                    break;
                }
                case Constants.GAME_MESSAGE_UPDATE_LOADING_PROGRESS_BAR: { //Generation progress
                    TextView loading_txt = findViewById(R.id.TextViewGameLoading);
                    if (loading_txt != null) {
                        loading_txt.setText(msg.arg1 + " %");
                    }
                    break;
                }
                // Sent by DiceAnimationView when its animation ends. The 2D fallback in throwKubik
                // reaches kubikSetResult through its own timer instead.
                case Constants.GAME_MESSAGE_DICE_ANIMATION_FINISHED: //Dice animation finished
                    setKubikBtnEnable(true);
                    kubikSetResult();
                    break;
                // A broken stream leaves the blocking overlay up until a later message hides it.
                case Constants.MESSAGE_EOFException:
                    changePrimaryPushWindowState(true);
                    break;
                case Constants.MESSAGE_DEVICE_CONNECTED: //Device connected
                    mFirebaseAnalytics.logEvent("custom_Device_connected", null);
                    break;
                case Constants.GAME_MULT_MESSAGE_END_GAME:
                    exitToMenu();
                    break;
                // Server side: answers a client's request with the game type, the player names and
                // the random map size.
                case Constants.GAME_MULT_MESSAGE_GET_PRIMARY_DATA: //Primary data request
                    if (multEngine != null) {
                        int curGameReqCode = MySharedPreferences.getCurGameReqCode();
                        multEngine.sendPrimaryData(curGameReqCode, playersNames,
                                MySharedPreferences.getRandMapSize());
                    }
                    break;
                case Constants.GAME_MULT_MESSAGE_PRIMARY_DATA_IS_SET: //Primary data received
                    // The preference may have been replaced by the server's value, so it is read
                    // again before create().
                    cur_player_msg_state = MySharedPreferences.getCurPlayerMsgState();
                    create();
                    break;
                case Constants.GAME_MULT_MESSAGE_GET_FIELDS_DATA: //Fields data request
                    // Server side: sends the current fields again when a client asks.
                    multEngine.sendFieldsData(fields);
                    break;
                case Constants.GAME_MULT_MESSAGE_FIELDS_DATA_IS_SET: { //Fields data received
                    ArrayList<MapFieldsData> fieldsData = (ArrayList<MapFieldsData>) msg.obj;
                    Log.d("Multiplayer", "fieldsData: " + fieldsData.size()
                            + "; fields: " + fields.length);
                    // A size mismatch means the data does not match this board. The client then
                    // asks again instead of building from it.
                    if (fieldsData.size() == fields.length) {
                        for (int i = 0; i < fields.length; i++) {
                            if (fieldsData.get(i) != null) {
                                fields[i].setData(fieldsData.get(i), getResources());
                            }
                        }
                        genBkg = new BitmapGameBkgGen(context, mHandler, fields, mapNumCols, mapNumRows);
                    } else {
                        multEngine.sendCommand(multEngine.COMMAND_GET_FIELDS_DATA);
                    }
                    break;
                }
                case Constants.GAME_MULT_MESSAGE_CLICK_FIELD_BTN: //Task window button click
                    // Acts only while a field window is open. An arg1 of 1 selects the first task
                    // button; any other value selects the second.
                    if (currentFieldNumber >= 0) {
                        Button btn;
                        if (msg.arg1 == 1) {
                            btn = fl_PushWindow.findViewById(R.id.btn_field);
                        } else {
                            btn = fl_PushWindow.findViewById(R.id.btn2_field);
                        }
                        // The button must also be live on this device. A click for a button not
                        // yet shown, such as a dice task before its roll, is dropped.
                        if (btn != null && btn.isEnabled() && btn.getVisibility() == View.VISIBLE) {
                            // A client must not send the replayed click back, so the flag makes
                            // the listener run locally only.
                            if (!multEngine.isServer()) {
                                startOnClickList = true;
                            }
                            btn.performClick();
                        }
                    }
                    break;
                case Constants.GAME_MULT_MESSAGE_CLICK_KUBIK_BTN: //Dice click
                    // On the server the remote click goes through onClick, which draws a value and
                    // broadcasts it. A client throws with the server's value from arg1, so every
                    // device shows the same roll.
                    if (kubikBtn.isEnabled()) {
                        if (multEngine.isServer()) {
                            kubikBtn.performClick();
                        } else {
                            kubikRez = msg.arg1;
                            throwKubik();
                        }
                    }
                    break;
                case Constants.GAME_MULT_MESSAGE_GAME_PAUSED:
                    // Opened directly. If another window is already open, createPushWindow returns
                    // without doing anything.
                    createPushWindow(PUSH_WIN_CODE_PAUSE);
                    break;
                case Constants.GAME_MULT_MESSAGE_GAME_RESUMED:
                    // Resume only acts when a window is visible. It closes whatever window is open
                    // and releases the window claim.
                    if (fl_PushWindow.getVisibility() == View.VISIBLE) {
                        destroyPushWindow();
                        setKubikBtnEnable(true);
                        setButtonsEnable(true);
                        currentFieldNumber = PUSH_WIN_CODE_NONE;
                    }
                    break;
                case Constants.GAME_MULT_MESSAGE_ADD_PLAYER: //Player added
                    // Caps players added by remote message, as the local add button does.
                    if (playersNames.length < Constants.MaxNumberOfPlayers) {
                        String playerName = (String) msg.obj;
                        addNewPlayer(playerName);
                    }
                    break;
                case Constants.GAME_MULT_MESSAGE_CLICK_PLAYER_NAME_BTN: { //Player button click
                    int playerBtnID = msg.arg1;
                    // With no window open, the id is a side-list button id for changePlayerState.
                    // With a window open, it is a view inside the window, such as a swap-window
                    // name with id 100 plus its index.
                    if (currentFieldNumber == PUSH_WIN_CODE_NONE) {
                        changePlayerState(playerBtnID);
                    } else {
                        View v = fl_PushWindow.findViewById(playerBtnID);
                        if (v != null) {
                            if (!multEngine.isServer()) {
                                startOnClickList = true;
                            }
                            v.performClick();
                        }
                    }
                    break;
                }
                case Constants.GAME_MULT_MESSAGE_CLOSE_CUR_PLAYER_MSG: { //Current player message click
                    // The button exists only while the next-player window is shown. The server
                    // replays the tap so it is broadcast, and a client just closes the window.
                    Button button = findViewById(R.id.cur_player_msg_btn);
                    if (button != null) {
                        if (multEngine.isServer()) {
                            button.performClick();
                        } else {
                            closeCurPlayerMsg();
                        }
                    }
                    break;
                }
                case Constants.GAME_MULT_MESSAGE_CONNECTION_LOST: //Connection lost
                    Toast.makeText(context, R.string.mult_toast_connection_lost, Toast.LENGTH_LONG).show();
                    // The server keeps playing alone. It hides the overlay and runs the back-key
                    // handling, which closes an open menu window or, when none is open, opens the
                    // pause window. It then starts the game if the loading view is still present.
                    // A client cannot continue without the server, so it leaves.
                    if (multEngine.isServer()) {
                        if (multEngine.serverGameLoaded) {
                            if (primaryPushWinVis) {
                                changePrimaryPushWindowState(false);
                            }
                            onBackPressed();
                            if (fl_PushWindow.findViewById(R.id.TextViewGameLoading) != null) {
                                startGame();
                            }
                        }
                    } else {
                        mFirebaseAnalytics.logEvent("custom_Connection_lost", null);
                        exitToMenu();
                    }
                    break;
                case Constants.GAME_MULT_MESSAGE_GET_GAME_INSTANCE: { //Send game state to clients
                    // Shows the overlay and sends players, scores, dice value and window code. The
                    // overlay stays up until a client reports GAME_INSTANCE_RESTORED.
                    changePrimaryPushWindowState(true);
                    boolean isBtnEnable = false;
                    if (currentFieldNumber >= 0) {
                        Button btn = findViewById(R.id.btn_field);
                        if (btn != null && btn.getVisibility() == View.VISIBLE) {
                            isBtnEnable = true;
                        }
                    }
                    multEngine.sendGameInstanceMult(enablePlayers, disablePlayers,
                            playerScore, kubikRez, currentFieldNumber, isBtnEnable);
                    break;
                }
                case Constants.GAME_MULT_MESSAGE_SET_GAME_INSTANCE: { //Game state received
                    GameInstanceMult data = (GameInstanceMult) msg.obj;
                    // After applying the snapshot, the client confirms so the server can hide its
                    // overlay.
                    restoreGameInstance(data);
                    multEngine.sendCommand(multEngine.COMMAND_GAME_INSTANCE_RESTORED);
                    break;
                }
                case Constants.GAME_MULT_MESSAGE_GAME_INSTANCE_RESTORED:
                    changePrimaryPushWindowState(false);
                    break;
                case Constants.GAME_MULT_MESSAGE_GET_FULL_GAME_INSTANCE:
                    changePrimaryPushWindowState(true);
                    Toast.makeText(context, R.string.mult_toast_connection_success, Toast.LENGTH_LONG).show();
                    break;
                case Constants.GAME_MULT_MESSAGE_CHANGE_FIELD_DATA: //Task changed
                    // Client side of a task change made by the server's changeTask().
                    changeTask((NewMapFieldsData) msg.obj);
                    break;
                case Constants.GAME_MULT_MESSAGE_UPDATE_PLAYER_MSG_STATE:
                    // Picks up the value the server sent, which has already been written to the
                    // preferences.
                    cur_player_msg_state = MySharedPreferences.getCurPlayerMsgState();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Starts from a 6x4 grid and grows it until it holds amtFields cells. Columns grow when there
     * are exactly two more columns than rows; otherwise rows grow. Example for 26 fields: 6x4 = 24
     * is too small and 6 - 4 = 2, so 7x4 = 28 is used. For 30 fields: 7x4 = 28 is still too small
     * and 7 - 4 = 3, so rows grow to 7x5 = 35.
     */
    private void createFields() {
        mapNumCols = 6; //Кол-во столбцов
        mapNumRows = 4; //Кол-во строк
        //Находим кол-во строк и столбцов для поля заданной ширины и высоты
        while (mapNumCols * mapNumRows < amtFields) {
            if ((mapNumCols - mapNumRows) == 2) {
                mapNumCols++;
            } else {
                mapNumRows++;
            }
        }
        //Width и height для одного FieldRand
        double fRandWidth = Constants.RandMapCoord_Size.x / mapNumCols;
        // Each cell gets an equal share of the map area. For example, a map width split over 7
        // columns gives each cell one seventh of it.
        double fRandHeight = Constants.RandMapCoord_Size.y / mapNumRows;
        double startX = Constants.RandMapCoord_BottomRight.x; //Начало координат
        double startY = Constants.RandMapCoord_BottomRight.y; //Начало координат
        int fieldCounter = 0;
        // direction starts at -1, so row 0 is laid out from the bottom-right x leftward, one cell
        // width per field. After each row, direction flips and startX moves one extra cell back.
        // The next row's first cell then lands in the column of the previous row's last cell, so
        // the path snakes from row to row. startY drops by one cell height per row.
        int direction = -1;
        for (int y = 0; y < mapNumRows; y++) {
            startY -= fRandHeight;
            for (int x = 0; x < mapNumCols; x++) {
                startX += direction * fRandWidth;
                fields[fieldCounter] = new FieldRand(displayWidthRight, displayHeight,
                        startX, startY, fRandWidth, fRandHeight);
                fieldCounter++;
                // The last row may be partial, and the loops stop as soon as amtFields cells
                // exist. For example, 26 fields on 7x4 fill three rows of 7 and leave two cells of
                // the last row empty.
                if (fieldCounter == amtFields) {
                    break;
                }
            }
            if (fieldCounter == amtFields) {
                break;
            }
            // Reverses the walking direction for the next row. Together with the line below, this
            // keeps the path continuous.
            direction = direction * (-1);
            startX -= direction * fRandWidth;
        }
        // The task changer exists only for random maps with dynamic change turned on. It needs the
        // grid size chosen above.
        if (MySharedPreferences.getCurGameReqCode() == Constants.RandAlcoReqCode) {
            if (MySharedPreferences.isDynamicChangeTasksEnable()) {
                tasksChanger = new DynamicTasksChanger(percAlco, mapNumCols, mapNumRows);
            }
        }
    }

    /**
     * kubikRez starts at 1, a valid face for the kubik_ drawables looked up by restoreGameInstance
     * and kubikSetResult.
     */
    private void createKubik() {
        kubikRez = 1;
        kubikBtn = findViewById(R.id.kubikBtn);
        kubikBtn.setOnClickListener(this);
        kubik_active_animation = new DiceActiveAnimation(this, kubikBtn);
        if (isKubikAnimEnable) {
            createDiceAnimationView();
        }
    }

    /**
     * Adds the animation view to its container. A view created again after the setting is toggled
     * is added the same way.
     */
    private void createDiceAnimationView() {
        diceAnimationView = new DiceAnimationView(this, mHandler);
        LinearLayout kubik_background_shaking_ll = findViewById(R.id.ll_dice_animation_view);
        kubik_background_shaking_ll.addView(diceAnimationView);
    }

    /**
     * Player i gets button id i, matching the scheme in updatePlayersBtnId. Row height is a fixed
     * share of screen height; for example, 1000 px × 0.77 / 7.5 gives 102 px.
     */
    private void createPlayerList() {
        LinearLayout.LayoutParams lParams;
        enablePlayers = new ArrayList<>();
        disablePlayers = new ArrayList<>();
        //Заполняем масив игроков
        ll_PlayersList = findViewById(R.id.linearLayout_PlayerList);
        sv_PlayersList = findViewById(R.id.scrollView_PlayersList);
        lParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (displayHeight * 0.77 / 7.5));
        for (int i = 0; i < playersNames.length; i++) {
            enablePlayers.add(new Player(playersNames[i], getResources(), fields, this));
            enablePlayers.get(i).btn.setLayoutParams(lParams);
            enablePlayers.get(i).btn.setId(i);
            enablePlayers.get(i).btn.setOnClickListener(this);
            ll_PlayersList.addView(enablePlayers.get(i).btn);
        }
    }

    private void initializeButtons() {
        LinearLayout.LayoutParams lParams;
        // Square side buttons sized from the screen height. For example, 1000 px × 0.75 / 7 gives
        // 107 px.
        int btnWH = (int) (displayHeight * 0.75 / 7);

        // All these buttons share one LayoutParams object. Each later setMargins call therefore
        // changes the margins of every button already given it.
        lParams = new LinearLayout.LayoutParams(btnWH, btnWH);
        lParams.setMargins(0, 5, 5, 0);
        helpBtn = findViewById(R.id.help_btn);
        helpBtn.setLayoutParams(lParams);
        helpBtn.setOnClickListener(this);

        settingsBtn = findViewById(R.id.game_settings_btn);
        lParams.setMargins(5, 5, 5, 5);
        settingsBtn.setLayoutParams(lParams);
        settingsBtn.setOnClickListener(this);

        syncBtn = findViewById(R.id.sync_btn);
        // The sync button is shown only in multiplayer. setButtonsEnable still toggles it in
        // single-device play, where it stays hidden.
        if (multEngine != null) {
            syncBtn.setBackgroundResource(R.drawable.sync_bkg);
            syncBtn.setVisibility(View.VISIBLE);
            lParams.setMargins(0, 5, 5, 0);
            syncBtn.setLayoutParams(lParams);
            syncBtn.setOnClickListener(this);
        }

        addBtn = findViewById(R.id.btn_add);
        addBtn.setLayoutParams(lParams);
        addBtn.setOnClickListener(this);
        // The add button is hidden, not disabled, once the player limit is reached, so
        // setButtonsEnable cannot bring it back.
        if (playersNames.length >= Constants.MaxNumberOfPlayers) {
            addBtn.setVisibility(View.INVISIBLE);
        }

        pauseBtn = findViewById(R.id.btn_pause);
        pauseBtn.setLayoutParams(lParams);
        pauseBtn.setOnClickListener(this);
    }

    private void initTTS() {
        autoSpeak = MySharedPreferences.getAutoSpeakMod();
        tts = TtsManager.getInstance();
        // The callback may come later. When TTS turns out to be unavailable, it switches off a
        // stored auto-speak setting, so later task windows do not try to speak.
        tts.initTTS(this, isAvailable -> {
            ttsIsAvailable = isAvailable;
            if (autoSpeak) {
                autoSpeak = isAvailable;
                MySharedPreferences.setAutoSpeakMod(isAvailable);
            }
        });
    }

    /**
     * Does nothing until a TTS callback has reported that an engine is available.
     */
    private void speak(String text) {
        if (ttsIsAvailable) {
            tts.speak(text);
        }
    }

    /**
     * Moves the current player forward one field per step on a timer. Steps are posted 340 ms
     * apart, and the closing action 150 ms after the last step. For 3 steps, moves run at 340, 680
     * and 1020 ms and the closing action at 1170 ms. With freeSkip, the closing action opens the
     * landing field's window; without it, the turn passes to the next player. Input stays disabled
     * during the walk.
     */
    private void walkPlayer(int steps, boolean freeSkip) {
        setKubikBtnEnable(false);
        setButtonsEnable(false);
        int delayMillis = 0;
        Handler handler = new Handler();
        Runnable myRunnable = () -> {//Runnable for Animation
            // The finish index amtFields - 1 is passed as the end. When setNewPosition returns
            // true, the field just left is repacked.
            if (enablePlayers.get(0).setNewPosition(enablePlayers.get(0).getIndexField() + 1, amtFields - 1)) {
                packPlayersInField(enablePlayers.get(0).getIndexField() - 1);
            }
            // draw2D can already be gone if the activity was destroyed during the walk. The
            // exception is logged and the delayed task finishes.
            try {
                draw2D.invalidateWithCamMove();
            } catch (NullPointerException e) {
                Crashlytics.logException(e);
            }
        };
        Runnable myRunnable_1 = () -> {//Runnable Action
            setKubikBtnEnable(true);
            setButtonsEnable(true);
            createPushWindow(enablePlayers.get(0).getIndexField());
        };
        Runnable myRunnable_2 = () -> {//Runnable no Action
            setKubikBtnEnable(true);
            setButtonsEnable(true);
            refreshPlayersList();
            updatePlayersBtnId();
        };
        // Each step is a separate delayed post, so the walk cannot be cancelled once it has
        // started.
        for (int i = 0; i < steps; i++) {
            delayMillis += 340;
            handler.postDelayed(myRunnable, delayMillis);
        }
        delayMillis += 150;
        if (freeSkip) {
            handler.postDelayed(myRunnable_1, delayMillis);
        } else {
            handler.postDelayed(myRunnable_2, delayMillis);
        }
    }

    /**
     * Mirror of walkPlayer, moving one field back per step, but with no extra pause. The closing
     * action uses the same delay as the last step and is queued after it; 2 steps run at 340 and
     * 680 ms, and the closing action also at 680 ms. freeSkip has the same meaning as in
     * walkPlayer, but the two branches are written in the opposite order.
     */
    private void walkBackPlayer(int steps, boolean freeSkip) {
        setKubikBtnEnable(false);
        setButtonsEnable(false);
        int delayMillis = 0;
        Handler handler = new Handler();
        Runnable myRunnable = () -> {
            // Going back, the field just left is the one with the next higher index.
            if (enablePlayers.get(0).setNewPosition(enablePlayers.get(0).getIndexField() - 1, amtFields - 1)) {
                packPlayersInField(enablePlayers.get(0).getIndexField() + 1);
            }
            draw2D.invalidateWithCamMove();
        };
        Runnable myRunnable_1 = () -> {
            setKubikBtnEnable(true);
            setButtonsEnable(true);
            refreshPlayersList();
            updatePlayersBtnId();
        };
        Runnable myRunnable_2 = () -> {
            setKubikBtnEnable(true);
            setButtonsEnable(true);
            createPushWindow(enablePlayers.get(0).getIndexField());
        };
        for (int i = 0; i < steps; i++) {
            delayMillis += 340;
            handler.postDelayed(myRunnable, delayMillis);
        }
        if (!freeSkip) {
            handler.postDelayed(myRunnable_1, delayMillis);
        } else {
            handler.postDelayed(myRunnable_2, delayMillis);
        }
    }

    /**
     * Collects the enabled players standing on indexField, sorts them with Player.SortedByRect and
     * lets the field lay them out. Disabled players are left out, and an empty field is left as it
     * is.
     */
    private void packPlayersInField(int indexField) {
        ArrayList<Player> playersArray = new ArrayList<>();
        for (int i = 0; i < enablePlayers.size(); i++) {
            if (enablePlayers.get(i).getIndexField() == indexField) {
                playersArray.add(enablePlayers.get(i));
            }
        }
        if (playersArray.isEmpty()) {
            return;
        }
        Collections.sort(playersArray, Player.SortedByRect);
        fields[indexField].packPlayers(playersArray);
    }

    /**
     * Moves the front player to the back until the new front player has no pending skip. A
     * doubleSkip at the front becomes a plain skip and the player is passed over; a plain skip is
     * cleared and the player is passed over. doubleSkip therefore costs two turns and skip one.
     * Example: order A, B, C with B on skip gives C, A, B. The loop ends because every pass clears
     * a flag or breaks.
     */
    private void refreshPlayersList() {
        do {
            enablePlayers.add(enablePlayers.remove(0));
            if (enablePlayers.get(0).doubleSkip) {
                enablePlayers.get(0).doubleSkip = false;
                enablePlayers.get(0).skip = true;
            } else {
                if (enablePlayers.get(0).skip) {
                    enablePlayers.get(0).skip = false;
                } else {
                    break;
                }
            }
        } while (true);
        repaintPlayersList();
        createCurPlayerMsg();
        // The new current player is now at the top of the list, so the view scrolls there.
        sv_PlayersList.fullScroll(ScrollView.FOCUS_UP);
    }

    /**
     * Unlike repaintPlayersList, this also sets each button's height and checks the add-button
     * limit. Buttons of newly added or restored players get their row height here.
     */
    private void repaintPlayersListFull() {
        ll_PlayersList.removeAllViewsInLayout();
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (displayHeight * 0.77 / 7.5));
        for (int i = 0; i < enablePlayers.size(); i++) {
            enablePlayers.get(i).btn.setLayoutParams(lParams);
            ll_PlayersList.addView(enablePlayers.get(i).btn);
        }
        for (int i = 0; i < disablePlayers.size(); i++) {
            disablePlayers.get(i).btn.setLayoutParams(lParams);
            ll_PlayersList.addView(disablePlayers.get(i).btn);
        }
        // Hides the add button after an addNewPlayer that reaches the limit.
        if (playersNames.length >= Constants.MaxNumberOfPlayers) {
            addBtn.setVisibility(View.INVISIBLE);
        }
        draw2D.invalidateWithCamMove();
    }

    /**
     * Re-adds buttons in list order, enabled players first. This is the order their ids follow
     * after updatePlayersBtnId.
     */
    private void repaintPlayersList() {
        ll_PlayersList.removeAllViewsInLayout();
        for (int i = 0; i < enablePlayers.size(); i++) {
            ll_PlayersList.addView(enablePlayers.get(i).btn);
        }
        for (int i = 0; i < disablePlayers.size(); i++) {
            ll_PlayersList.addView(disablePlayers.get(i).btn);
        }
        draw2D.invalidateWithCamMove();
    }

    private void updatePlayersBtnId() {
        for (int i = 0; i < enablePlayers.size(); i++) {
            enablePlayers.get(i).btn.setId(i);
        }
        // Called after every change to either list, so onClick's id decoding always sees current
        // positions.
        for (int i = 0; i < disablePlayers.size(); i++) {
            // Button ids carry each player's list position. Enabled players use 0..size-1 and
            // disabled players use MaxNumberOfPlayers plus their index. changePlayerState and
            // onClick decode these ranges, so the offset must stay above the largest possible
            // enabled count.
            disablePlayers.get(i).btn.setId(i + Constants.MaxNumberOfPlayers);
        }
    }

    /**
     * Shows or hides the blocking overlay used while clients sync. onBackPressed reads the flag to
     * ignore the back key during that time.
     */
    private void changePrimaryPushWindowState(boolean isVisible) {
        if (isVisible) {
            findViewById(R.id.ll_pushWindow2).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_pushWindow2).setVisibility(View.GONE);
        }
        primaryPushWinVis = isVisible;
    }

    /**
     * Rebuilds turn order from a snapshot by matching Player.id. The current players are pooled
     * and every field's slots freed. Each PlayerLight then claims the player with its id, in the
     * snapshot's order, and restores its state. Players with no match stay out of both lists.
     * Disabled players then free their slot, so only enabled players hold slots.
     */
    private void restoreGameInstance(GameInstanceMult data) {
        Crashlytics.log("RandGameActivity.restoreGameInstance() started");
        Log.d("myLogs", "Start restoreGameInstance()");
        destroyPushWindow();
        currentFieldNumber = PUSH_WIN_CODE_NONE;
        // A client can receive a snapshot before its board exists. It then builds the board and
        // leaves this snapshot unused.
        if (enablePlayers == null) {
            create();
            return;
        }
        ArrayList<Player> playerList = new ArrayList<>(enablePlayers);
        playerList.addAll(disablePlayers);
        enablePlayers.clear();
        disablePlayers.clear();
        for (FieldRand field : fields) {
            field.toFreeAllRects();
        }
        ArrayList<PlayerLight> playerLightList = new ArrayList<>(data.enablePlayers);
        for (int i = 0; i < playerLightList.size(); i++) {
            for (int j = 0; j < playerList.size(); j++) {
                if (playerList.get(j).id == playerLightList.get(i).id) {
                    // get(i) addresses the player just added only while every earlier entry has
                    // matched, so the list index equals i.
                    enablePlayers.add(playerList.remove(j));
                    enablePlayers.get(i).restoreState(playerLightList.get(i));
                    break;
                }
            }
        }
        playerLightList = new ArrayList<>(data.disablePlayers);
        for (int i = 0; i < playerLightList.size(); i++) {
            for (int j = 0; j < playerList.size(); j++) {
                if (playerList.get(j).id == playerLightList.get(i).id) {
                    disablePlayers.add(playerList.remove(j));
                    disablePlayers.get(i).restoreState(playerLightList.get(i));
                    disablePlayers.get(i).btn.setBackgroundResource(R.drawable.player_icon_disable);
                    // Frees the slot restoreState set for this disabled player.
                    fields[disablePlayers.get(i).getIndexField()]
                            .toFreeRect(disablePlayers.get(i).getIndexRect());
                    break;
                }
            }
        }
        repaintPlayersListFull();
        updatePlayersBtnId();

        // Copies the score list so later rolls do not change the snapshot's list.
        if (data.playerScore != null) {
            playerScore = new ArrayList<>(data.playerScore);
        } else {
            playerScore = null;
        }
        kubikRez = data.kubRez;
        // Shows the saved dice face, so every device displays the same last roll.
        kubikBtn.setBackgroundResource(getResources().getIdentifier("kubik_" +
                kubikRez, "drawable", "com.evtevex.alkopoliya"));
        int pwCode = data.pushWindowCode;
        // NONE re-enables input. A field index reopens that field's window. Other negative codes
        // open nothing, so pause or settings windows are not carried over.
        switch (pwCode) {
            case PUSH_WIN_CODE_NONE:
                currentFieldNumber = pwCode;
                setButtonsEnable(true);
                break;
            default:
                if (pwCode >= 0) {
                    createPushWindow(pwCode);
                    // For a dice task whose roll had already been shown, the button's format
                    // string gets the saved kubikRez plus "!" and the button is shown again.
                    if (fields[currentFieldNumber].getId_Visual() == 3) {
                        if (data.isBtnEnable) {
                            Button btn = findViewById(R.id.btn_field);
                            String btn_txt = (String) btn.getText();
                            btn_txt = String.format(btn_txt, kubikRez) + "!";
                            btn.setText(btn_txt);
                            btn.setVisibility(View.VISIBLE);
                            setKubikBtnEnable(false);
                        }
                    }
                    // The score rows are filled only when playerScore still holds values after
                    // createPushWindow has run.
                    if (playerScore != null && playerScore.size() > 0) {
                        switch (fields[currentFieldNumber].getId_Visual()) {
                            case 2:
                                for (int i = 0; i < playerScore.size(); i++) {
                                    playerScoreView.get(i).setBackgroundResource(getResources()
                                            .getIdentifier("kub_anim_39_" + playerScore.get(i),
                                                    "drawable", "com.evtevex.alkopoliya"));
                                }
                                if (playerScore.size() == enablePlayers.size()) {
                                    findViewById(R.id.btn_field).setVisibility(View.VISIBLE);
                                    setKubikBtnEnable(false);
                                }
                                break;
                            case 4:
                                for (int i = 0; i < playerScore.size(); i++) {
                                    playerScoreView.get(i).setBackgroundResource(getResources()
                                            .getIdentifier("kub_anim_39_" + playerScore.get(i),
                                                    "drawable", "com.evtevex.alkopoliya"));
                                }
                                // Three saved throws mean the sum is shown and the button text
                                // built the same way as in kubikSetResult.
                                if (playerScore.size() == 3) {
                                    Button btn = findViewById(R.id.btn_field);
                                    btn.setVisibility(View.VISIBLE);
                                    int sumRez = playerScore.get(0) + playerScore.get(1) + playerScore.get(2);
                                    playerScoreView.get(3).setText("" + sumRez);
                                    String btn_txt = (String) btn.getText();
                                    int fieldID = fields[currentFieldNumber].getNumSteps();
                                    if (sumRez >= 12) {
                                        btn_txt = String.format(btn_txt, getString(R.string.game_rand_forward), fieldID) + "!";
                                    } else {
                                        btn_txt = String.format(btn_txt, getString(R.string.game_rand_back), fieldID);
                                        btn_txt += " :(";
                                    }
                                    btn.setText(btn_txt);
                                    setKubikBtnEnable(false);
                                }
                                break;
                        }
                    }
                }
                break;
        }
        // Clears the pending snapshot so a later bitmap message cannot apply it twice.
        mGameInstance = null;
        Crashlytics.log("RandGameActivity.restoreGameInstance() finished");
    }

    /**
     * After a task on currentFieldNumber is resolved, the changer may put a new task on that
     * field. The start field and the finish field are never replaced, and a client never changes
     * tasks itself. A non-null result is sent to clients, stored and redrawn. Callers must run
     * this before resetting currentFieldNumber.
     */
    private void changeTask() {
        if (tasksChanger == null) {
            return;
        }
        if (currentFieldNumber <= 0 || currentFieldNumber >= fields.length - 1) {
            return;
        }
        if (multEngine != null && !multEngine.isServer()) {
            return;
        }
        // Loads the task lists on first use.
        if (!tasksChanger.isArrayListsNonNull()) {
            tasksChanger.setDataFromDB(this);
        }
        // The changer also gets the background bitmaps, so it can redraw the changed cell.
        FieldRand newField = tasksChanger.changeTask(getResources(), fields[currentFieldNumber],
                currentFieldNumber, draw2D.getBkgBitmaps());
        if (newField == null) {
            return;
        }
        // Sent before the local swap. Clients apply it through changeTask(NewMapFieldsData) with
        // the same field index.
        if (multEngine != null) {
            multEngine.sendNewFieldData(new NewMapFieldsData(newField, currentFieldNumber));
        }
        fields[currentFieldNumber] = newField;
        draw2D.invalidateBkg();
    }

    /**
     * Client side of a task change. It copies the existing field, applies the received data and
     * regenerates that cell's background, using the same index bounds as the local version.
     */
    private void changeTask(NewMapFieldsData newMapFieldsData) {
        if (tasksChanger == null) {
            return;
        }
        int numOfField = newMapFieldsData.getNumField();
        if (numOfField <= 0 || numOfField >= fields.length - 1) {
            return;
        }
        // The copy keeps the cell's position and size; only its task data is replaced.
        FieldRand newField = new FieldRand(fields[numOfField]);
        newField.setData(newMapFieldsData, getResources());
        tasksChanger.getNewBkg(getResources(), draw2D.getBkgBitmaps(), newField, numOfField);
        fields[numOfField] = newField;
        draw2D.invalidateBkg();
    }

    /**
     * Stops speech and any task animation, then removes the windows. currentFieldNumber is not
     * reset here, so callers set it to PUSH_WIN_CODE_NONE themselves before another window can
     * open.
     */
    private void destroyPushWindow() {
        tts.stop();
        if (task_mem_animation != null) {
            task_mem_animation.stop();
            task_mem_animation = null;
        }
        // Index 0 is skipped so the first child of fl_PushWindow is never removed. Children are
        // removed from the last one down, so every window above index 0 goes.
        for (int i = fl_PushWindow.getChildCount() - 1; i >= 1; i--) {
            fl_PushWindow.getChildAt(i).destroyDrawingCache();
            fl_PushWindow.removeViewAt(i);
        }
        // Hiding ll_AllRow along with the container clears the whole overlay area.
        fl_PushWindow.destroyDrawingCache();
        fl_PushWindow.setVisibility(View.GONE);
        ll_AllRow.setVisibility(View.GONE);
    }

    /**
     * Opens one window at a time. It returns at once unless currentFieldNumber is NONE, then
     * claims it with the field index or window code. For a field, the layout and which buttons
     * start hidden depend on the field's visual id, and the task button gets listener
     * getId_Listener(). Negative codes build menu windows. playerScore is reset to null, and
     * dice-scoring windows create a fresh list.
     */
    private void createPushWindow(int field) {
        if (currentFieldNumber != PUSH_WIN_CODE_NONE) {
            return;
        }
        Button btn2 = null;
        LinearLayout pushWin = null;
        setButtonsEnable(false);
        currentFieldNumber = field;
        playerScore = null;
        if (currentFieldNumber >= 0) {
            final int visualID = fields[field].getId_Visual();
            int fieldBtnID = fields[field].getId_Listener();
            // The task image is scaled to the window height and then capped by width, keeping its
            // ratio. Example: 400x300 with maxHeight 600 scales by ratio 0.5 to 800x600. With
            // maxWidth 700, ratio 800/700 gives 700x525.
            int maxWidth = (int) (displayWidthRight * 0.7f);
            int maxHeight = (int) (displayHeight / 1.75);
            int marginImage;
            int width = fields[field].getImgWidth();
            int height = fields[field].getImgHeight();
            if (height != maxHeight) {
                float ratio = height / (float) maxHeight;
                width = (int) (width / ratio);
                height = (int) (height / ratio);
            }
            if (width > maxWidth) {
                float ratio = width / (float) maxWidth;
                width = (int) (width / ratio);
                height = (int) (height / ratio);
            }
            marginImage = 0;
            TextView textField = new TextView(this);
            View imgField = new View(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            params.gravity = Gravity.CENTER;
            Button btnField = new Button(this);
            switch (visualID) {
                // Visuals 0, 5 and 6 have a button usable at once, so the dice is disabled. A
                // second button appears only when the field has second-button text. Both buttons
                // share the field's listener, which tells them apart by view id.
                case 6:
                case 5:
                case 0:
                    pushWin = (LinearLayout) View.inflate(this, R.layout.rand_field_0, null);
                    fl_PushWindow.addView(pushWin);
                    fl_PushWindow.setVisibility(View.VISIBLE);
                    textField = findViewById(R.id.text_field);
                    imgField = findViewById(R.id.img_field);
                    btnField = findViewById(R.id.btn_field);
                    btnField.setOnClickListener(clickListener[fieldBtnID]);
                    if (fields[currentFieldNumber].getTextButton2() != null) {
                        btn2 = findViewById(R.id.btn2_field);
                        btn2.setVisibility(View.VISIBLE);
                        btn2.setOnClickListener(clickListener[fieldBtnID]);
                    }
                    setKubikBtnEnable(false);
                    View txt_img_ll = findViewById(R.id.txt_img_ll);
                    txt_img_ll.addOnLayoutChangeListener(new TaskWindowOnLayoutChangeListener(displayHeight));
                    break;
                // Visual 3 hides its button until the dice is thrown. kubikSetResult then writes
                // the roll into the button text and shows it.
                case 3:
                    pushWin = (LinearLayout) View.inflate(this, R.layout.rand_field_0, null);
                    fl_PushWindow.addView(pushWin);
                    fl_PushWindow.setVisibility(View.VISIBLE);
                    textField = findViewById(R.id.text_field);
                    imgField = findViewById(R.id.img_field);
                    btnField = findViewById(R.id.btn_field);
                    btnField.setOnClickListener(clickListener[fieldBtnID]);
                    btnField.setVisibility(View.INVISIBLE);
                    txt_img_ll = findViewById(R.id.txt_img_ll);
                    txt_img_ll.addOnLayoutChangeListener(new TaskWindowOnLayoutChangeListener(displayHeight));
                    break;
                // Visual 1 lists the other players for a swap, starting at index 1 to skip the
                // current player. Visual 2 lists every player with an unknown-score box for each
                // player's roll.
                case 1:
                case 2:
                    pushWin = (LinearLayout) View.inflate(this, R.layout.rand_field_1, null);
                    fl_PushWindow.addView(pushWin);
                    fl_PushWindow.setVisibility(View.VISIBLE);
                    textField = findViewById(R.id.text_field);
                    imgField = findViewById(R.id.img_field);
                    marginImage = -getResources().getDimensionPixelSize(R.dimen.rand_pushwindow_padding);
                    imgField.setPadding(marginImage, 0, marginImage, 0);
                    btnField = findViewById(R.id.btn_field);
                    btnField.setOnClickListener(clickListener[fieldBtnID]);
                    btnField.setVisibility(View.INVISIBLE);
                    ScrollView sv_PlayersList = findViewById(R.id.sv_field_1_playersList);
                    sv_PlayersList.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            (int) (displayHeight / 1.45)));
                    int first_id = 0;
                    if (visualID == 1) {
                        field_1_names_tv_list = new ArrayList<>();
                        field_1_selected_tv = 0;
                        first_id = 1;
                    }
                    playerScoreView = new ArrayList<>();
                    LinearLayout ll_fields_1_PlayerList = findViewById(R.id.ll_Field_1_PlayerList);
                    // Row height is a share of screen height. For example, 1000 px × 0.75 / 8
                    // gives 93 px, and the name column takes the row width minus that square score
                    // box.
                    int playerBtnSize = (int) (displayHeight * 0.75 / 8);
                    int textLayoutWidth = (int) (maxWidth / 2.25);
                    LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(textLayoutWidth, playerBtnSize);
                    btnParams.setMargins(0, 1, 0, 1);
                    for (int i = first_id; i < enablePlayers.size(); i++) {
                        TextView btnPlayer = new TextView(this);
                        btnPlayer.setText(enablePlayers.get(i).name);
                        btnPlayer.setPadding(0, 0, 0, 0);
                        btnPlayer.setLayoutParams(new LinearLayout.LayoutParams(
                                textLayoutWidth - playerBtnSize - 1, ViewGroup.LayoutParams.MATCH_PARENT));
                        btnPlayer.setBackgroundResource(getResources().getIdentifier("player_icon" +
                                        enablePlayers.get(i).color,
                                "drawable", "com.evtevex.alkopoliya"));
                        btnPlayer.setGravity(Gravity.CENTER);
                        btnPlayer.setSingleLine(true);
                        btnPlayer.setEllipsize(TextUtils.TruncateAt.END);
                        TextView btnField_text = new TextView(this);
                        if (visualID == 1) {
                            btnField_text.setText(": " + enablePlayers.get(i).getIndexField());
                            btnField_text.setGravity(Gravity.CENTER);
                            // Ids start at 101 because first_id is 1. Listener 2 accepts ids above
                            // 100 and below 100 + size, and maps id - 100 back to the
                            // enablePlayers index.
                            btnPlayer.setId(i + 100);
                            btnPlayer.setOnClickListener(clickListener[fieldBtnID]);
                            field_1_names_tv_list.add(btnPlayer);
                        } else {
                            btnField_text.setBackgroundResource(R.drawable.unknow_btn);
                        }
                        btnField_text.setLayoutParams(new LinearLayout.LayoutParams(
                                playerBtnSize, ViewGroup.LayoutParams.MATCH_PARENT));
                        playerScoreView.add(btnField_text);
                        LinearLayout ll_btnField = new LinearLayout(this);
                        ll_btnField.setLayoutParams(btnParams);
                        ll_btnField.setPadding(0, 0, 0, 0);
                        ll_btnField.setOrientation(LinearLayout.HORIZONTAL);
                        ll_btnField.setGravity(Gravity.CENTER);
                        ll_btnField.addView(btnPlayer);
                        ll_btnField.addView(btnField_text);
                        ll_fields_1_PlayerList.addView(ll_btnField);
                    }
                    // A swap needs no dice. The score task needs one roll per enabled player,
                    // collected in the new playerScore.
                    if (visualID == 1) {
                        setKubikBtnEnable(false);
                    } else {
                        playerScore = new ArrayList<>();
                    }
                    break;
                // Visual 4 gives the current player three throw rows and a result row.
                // kubikSetResult fills one row per roll and sums them after three. Example: 4 + 5
                // + 3 = 12 moves forward; 3 + 3 + 5 = 11 moves back.
                case 4:
                    pushWin = (LinearLayout) View.inflate(this, R.layout.rand_field_1, null);
                    fl_PushWindow.addView(pushWin);
                    fl_PushWindow.setVisibility(View.VISIBLE);

                    textField = findViewById(R.id.text_field);
                    imgField = findViewById(R.id.img_field);
                    btnField = findViewById(R.id.btn_field);
                    btnField.setOnClickListener(clickListener[fieldBtnID]);
                    btnField.setVisibility(View.INVISIBLE);

                    playerScoreView = new ArrayList<>();
                    LinearLayout ll_fields_4_PlayerList = findViewById(R.id.ll_Field_1_PlayerList);
                    int btnField_4_H = (int) (displayHeight * 0.7 / 8);
                    int ll_btnField_4_W = (int) (maxWidth / 2.25);
                    LinearLayout.LayoutParams btnParams_4 = new LinearLayout.LayoutParams(ll_btnField_4_W, btnField_4_H);
                    btnParams_4.setMargins(0, 1, 0, 1);
                    int pad1 = getResources().getDimensionPixelSize(R.dimen.btn_vertical_padding);
                    // Rows 1 to 3 get unknown-score boxes. Row 4's box holds the sum, which is
                    // written only after the third throw.
                    for (int i = 1; i < 5; i++) {
                        TextView btnPlayer = new TextView(this);
                        if (i < 4) {
                            btnPlayer.setText(getString(R.string.game_rand_throw) + " " + i);
                        } else {
                            btnPlayer.setText(getString(R.string.game_rand_result) + " ");
                        }
                        btnPlayer.setPadding(pad1, 0, 0, 0);
                        btnPlayer.setLayoutParams(new LinearLayout.LayoutParams(
                                ll_btnField_4_W - btnField_4_H - 1,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                        btnPlayer.setBackgroundResource(getResources().getIdentifier("player_icon" +
                                        enablePlayers.get(0).color,
                                "drawable", "com.evtevex.alkopoliya"));

                        LinearLayout ll_btnField = new LinearLayout(this);
                        ll_btnField.setLayoutParams(btnParams_4);
                        ll_btnField.setOrientation(LinearLayout.HORIZONTAL);
                        ll_btnField.addView(btnPlayer);

                        TextView btnField_if_txt = new TextView(this);
                        btnField_if_txt.setLayoutParams(new LinearLayout.LayoutParams(
                                btnField_4_H, ViewGroup.LayoutParams.MATCH_PARENT));
                        if (i < 4) {
                            btnField_if_txt.setBackgroundResource(R.drawable.unknow_btn);
                        } else {
                            btnField_if_txt.setGravity(Gravity.CENTER);
                        }
                        playerScoreView.add(btnField_if_txt);
                        ll_btnField.addView(btnField_if_txt);
                        ll_fields_4_PlayerList.addView(ll_btnField);
                    }
                    playerScore = new ArrayList<>();
                    break;
            }
            textField.setText(fields[field].getText());
            imgField.setLayoutParams(params);
            // Tries an animated drawable named after the image with _anim appended. getIdentifier
            // returns 0 when no such drawable exists, and the still image is used instead.
            if (isMemesAnimEnable) {
                int imageID = getResources().getIdentifier(
                        fields[field].getImageName() + "_anim",
                        "drawable", "com.evtevex.alkopoliya");
                if (imageID != 0) {
                    imgField.setBackgroundResource(imageID);
                    // The cast holds only if the _anim drawable is an animation-list. The
                    // animation is restarted so each window plays from its first frame.
                    task_mem_animation = (AnimationDrawable) imgField.getBackground();
                    task_mem_animation.setOneShot(false);
                    task_mem_animation.stop();
                    task_mem_animation.start();
                } else {
                    imageID = getResources().getIdentifier(
                            fields[field].getImageName(),
                            "drawable", "com.evtevex.alkopoliya");
                    imgField.setBackgroundResource(imageID);
                }
            } else {
                int imageID = getResources().getIdentifier(
                        fields[field].getImageName(),
                        "drawable", "com.evtevex.alkopoliya");
                imgField.setBackgroundResource(imageID);
            }
            btnField.setText(fields[field].getTextButton1());
            if (btn2 != null) {
                btn2.setText(fields[field].getTextButton2());
            }
            // Puts the name of the player furthest along into the button's format string. The
            // strict > keeps the earlier player in turn order on a tie.
            if (visualID == 5) {
                int maxFieldID = enablePlayers.get(0).getIndexField();
                String maxFieldPlayerName = enablePlayers.get(0).name;
                for (int i = 1; i < enablePlayers.size(); i++) {
                    if (maxFieldID < enablePlayers.get(i).getIndexField()) {
                        maxFieldID = enablePlayers.get(i).getIndexField();
                        maxFieldPlayerName = enablePlayers.get(i).name;
                    }
                }
                String text = btnField.getText().toString();
                text = String.format(text, maxFieldPlayerName);
                btnField.setText(text);
            }
            // Same for the player furthest behind, using the smallest field index.
            if (visualID == 6) {
                int maxFieldID = enablePlayers.get(0).getIndexField();
                String maxFieldPlayerName = enablePlayers.get(0).name;
                for (int i = 1; i < enablePlayers.size(); i++) {
                    if (maxFieldID > enablePlayers.get(i).getIndexField()) {
                        maxFieldID = enablePlayers.get(i).getIndexField();
                        maxFieldPlayerName = enablePlayers.get(i).name;
                    }
                }
                String text = btnField.getText().toString();
                text = String.format(text, maxFieldPlayerName);
                btnField.setText(text);
            }
            // The start field is never read aloud, including the first window of a new game.
            if (field != 0 && autoSpeak) {
                speak(fields[field].getText());
            }
        } else {
            // The dice stays disabled for every menu window.
            setKubikBtnEnable(false);
            LinearLayout.LayoutParams params;
            switch (currentFieldNumber) {
                case PUSH_WIN_CODE_GAME_SETTINGS:
                    //Create custom field
                    pushWin = (LinearLayout) View.inflate(this, R.layout.field_settings, null);
                    //Init view
                    AppCompatCheckBox cameraStateCheckBox = pushWin.findViewById(R.id.dynamic_camera_state_chk);
                    // Each checkbox starts from the stored preference, not from the activity's
                    // in-memory flags.
                    cameraStateCheckBox.setChecked(MySharedPreferences.getCamMoveMod());
                    cameraStateCheckBox.setOnClickListener(onFieldGameSettingsClick);
                    AppCompatCheckBox autoSpeakStateCheckBox = pushWin.findViewById(R.id.autospeak_state_chk);
                    autoSpeakStateCheckBox.setChecked(MySharedPreferences.getAutoSpeakMod());
                    autoSpeakStateCheckBox.setOnClickListener(onFieldGameSettingsClick);
                    AppCompatCheckBox kubikSoundSateCheckBox = pushWin.findViewById(R.id.kubik_sound_chk);
                    kubikSoundSateCheckBox.setChecked(MySharedPreferences.isKubikSoundEnable());
                    kubikSoundSateCheckBox.setOnClickListener(onFieldGameSettingsClick);
                    AppCompatCheckBox kubikAnimationSateCheckBox = pushWin.findViewById(R.id.kubik_animation_chk);
                    kubikAnimationSateCheckBox.setChecked(MySharedPreferences.isKubikAnimationEnable());
                    kubikAnimationSateCheckBox.setOnClickListener(onFieldGameSettingsClick);
                    //Init memes animation state
                    AppCompatCheckBox memesAnimationSateCheckBox = pushWin.findViewById(R.id.memes_animation_chk);
                    memesAnimationSateCheckBox.setChecked(MySharedPreferences.isMemesAnimationEnable());
                    memesAnimationSateCheckBox.setOnClickListener(onFieldGameSettingsClick);
                    //Init player current hint state
                    AppCompatCheckBox curPlayerMsgState = pushWin.findViewById(R.id.cur_player_msg_state_chk);
                    curPlayerMsgState.setChecked(MySharedPreferences.getCurPlayerMsgState());
                    curPlayerMsgState.setOnClickListener(onFieldGameSettingsClick);
                    //Init kubik shake state
                    AppCompatCheckBox kubikShakeSateCheckBox = pushWin.findViewById(R.id.kubik_shake_state_chk);
                    kubikShakeSateCheckBox.setChecked(MySharedPreferences.isKubikShakeEnable());
                    kubikShakeSateCheckBox.setOnClickListener(onFieldGameSettingsClick);
                    // A client cannot change the next-player setting, which the server shares. The
                    // whole row, label included, is disabled.
                    if (multEngine != null) {
                        if (!multEngine.isServer()) {
                            setEnableViewGroup(false, pushWin.findViewById(R.id.cur_player_msg_state_rl));
                        }
                    }
                    pushWin.findViewById(R.id.dynamic_camera_state_rl).setOnClickListener(onFieldGameSettingsClick);
                    pushWin.findViewById(R.id.autospeak_state_rl).setOnClickListener(onFieldGameSettingsClick);
                    pushWin.findViewById(R.id.kubik_sound_rl).setOnClickListener(onFieldGameSettingsClick);
                    pushWin.findViewById(R.id.kubik_animation_rl).setOnClickListener(onFieldGameSettingsClick);
                    pushWin.findViewById(R.id.memes_animation_rl).setOnClickListener(onFieldGameSettingsClick);
                    pushWin.findViewById(R.id.cur_player_msg_state_rl).setOnClickListener(onFieldGameSettingsClick);
                    pushWin.findViewById(R.id.kubik_shake_state_rl).setOnClickListener(onFieldGameSettingsClick);
                    pushWin.findViewById(R.id.game_settings_btn_ok).setOnClickListener(onFieldGameSettingsClick);
                    //Init kubik shake sensitivity
                    int mShakeProgress = (int) ((Constants.KUBIK_SHAKE_SENSITIVITY_MAX_VAL
                            - MySharedPreferences.getKubikShakeSensitivity()) / Constants.KUBIK_SHAKE_SENSITIVITY_STEP);
                    // The bar counts STEP units down from the maximum. Progress 0 stands for a
                    // multiplier of KUBIK_SHAKE_SENSITIVITY_MAX_VAL, and a full bar for MIN_VAL,
                    // so a higher bar means a lower shake threshold.
                    SeekBar mSeekBar = pushWin.findViewById(R.id.kubik_shake_sensitivity_sb);
                    mSeekBar.setMax((int) ((Constants.KUBIK_SHAKE_SENSITIVITY_MAX_VAL
                            - Constants.KUBIK_SHAKE_SENSITIVITY_MIN_VAL) / Constants.KUBIK_SHAKE_SENSITIVITY_STEP));
                    mSeekBar.setProgress(mShakeProgress);
                    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Inverse of the progress formula above. The value is saved and
                            // applied to the detector on every change, not only when dragging
                            // ends.
                            float multiplier = Constants.KUBIK_SHAKE_SENSITIVITY_MAX_VAL
                                    - (progress * Constants.KUBIK_SHAKE_SENSITIVITY_STEP);
                            MySharedPreferences.setKubikShakeSensitivity(multiplier);
                            mShakeDetector.setShakeThresholdGravity(multiplier);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                    //Add view to root widget
                    fl_PushWindow.addView(pushWin);
                    fl_PushWindow.setVisibility(View.VISIBLE);
                    break;
                case PUSH_WIN_CODE_GAME_RESULT:
                    //Create custom field
                    int game_res_width = (int) (displayWidthRight * 0.8f);
                    // Results list all players, enabled and disabled, sorted by
                    // Player.SortedByField, each with their field index.
                    pushWin = (LinearLayout) View.inflate(this, R.layout.field_game_results, null);
                    //Init view
                    fl_PushWindow.addView(pushWin);
                    fl_PushWindow.setVisibility(View.VISIBLE);
                    LinearLayout game_results_center_ll = findViewById(R.id.game_results_center_ll);
                    ViewGroup.LayoutParams game_results_ll_params = game_results_center_ll.getLayoutParams();
                    // The centre block takes 80% of the board width and the full height.
                    game_results_ll_params.width = game_res_width;
                    game_results_ll_params.height = displayHeight;
                    game_results_center_ll.setLayoutParams(game_results_ll_params);
                    ArrayList<Player> playerList = new ArrayList<>(enablePlayers);
                    playerList.addAll(disablePlayers);
                    Collections.sort(playerList, Player.SortedByField);
                    int nameWidth = (int) (game_res_width * 0.75);
                    LinearLayout game_result_sv = findViewById(R.id.game_result_sv);
                    int game_res_player_h = (int) (displayHeight * 0.75 / 6);
                    params = new LinearLayout.LayoutParams(nameWidth, game_res_player_h);
                    params.setMargins(0, 1, 0, 1);
                    for (int i = 0; i < playerList.size(); i++) {
                        TextView game_result_player_nameTV = new TextView(this);
                        game_result_player_nameTV.setText(playerList.get(i).name);
                        game_result_player_nameTV.setPadding(10, 0, 0, 0);
                        game_result_player_nameTV.setGravity(Gravity.CENTER_VERTICAL);
                        game_result_player_nameTV.setLayoutParams(new LinearLayout.LayoutParams(
                                nameWidth - game_res_player_h * 2,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        ));
                        TextView game_result_player_placeTV = new TextView(this);
                        game_result_player_placeTV.setText(playerList.get(i).getIndexField() + "");
                        game_result_player_placeTV.setGravity(Gravity.CENTER_VERTICAL);
                        game_result_player_placeTV.setLayoutParams(new LinearLayout.LayoutParams(
                                game_res_player_h * 2,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        ));
                        LinearLayout game_result_player_ll = new LinearLayout(this);
                        game_result_player_ll.setBackgroundResource(getResources().getIdentifier("player_icon" +
                                        playerList.get(i).color,
                                "drawable", "com.evtevex.alkopoliya"));
                        game_result_player_ll.setLayoutParams(params);
                        game_result_player_ll.setOrientation(LinearLayout.HORIZONTAL);
                        game_result_player_ll.addView(game_result_player_nameTV);
                        game_result_player_ll.addView(game_result_player_placeTV);

                        game_result_sv.addView(game_result_player_ll);
                    }
                    break;
                case PUSH_WIN_CODE_PAUSE:
                    //Create custom field
                    pushWin = (LinearLayout) View.inflate(this, R.layout.field_pause, null);
                    //Init view
                    fl_PushWindow.addView(pushWin);
                    fl_PushWindow.setVisibility(View.VISIBLE);
                    break;
                // Opens the add-player form; the game is paused on other devices by the caller.
                case PUSH_WIN_CODE_ADD_PLAYER:
                    //Create custom field
                    pushWin = (LinearLayout) View.inflate(this, R.layout.field_add_player, null);
                    //Init view
                    fl_PushWindow.addView(pushWin);
                    EditText field_add_Name1 = findViewById(R.id.field_add_Name1);
                    // With 3 players the hint ends in 4, the same default name onFieldAddClick
                    // uses when the field is left empty.
                    field_add_Name1.setHint(getResources().getText(R.string.menu_name_hint) + " " +
                            (playersNames.length + 1));
                    fl_PushWindow.setVisibility(View.VISIBLE);
                    break;
                case PUSH_WIN_CODE_REPORT:
                    //Create custom field
                    pushWin = (LinearLayout) View.inflate(this, R.layout.field_report, null);
                    //Init view
                    fl_PushWindow.addView(pushWin);
                    fl_PushWindow.setVisibility(View.VISIBLE);
                    break;
            }
            // Hides the results window's button on a client, so only the server can end the game
            // from there.
            if (multEngine != null) {
                if (!multEngine.isServer()) {
                    Button gameOverBtn = findViewById(R.id.game_result_btn);
                    if (gameOverBtn != null) {
                        gameOverBtn.setVisibility(View.GONE);
                    }
                }
            }
        }
        // The open animation runs only for windows built in this call.
        ll_AllRow.setVisibility(View.VISIBLE);
        if (pushWin != null) {
            Animation openPW = AnimationUtils.loadAnimation(this, R.anim.push_window_open_anim);
            pushWin.startAnimation(openPW);
        }
    }

    /**
     * Overlay naming the new front player after a turn change. It does not claim
     * currentFieldNumber, and it disables all input until closeCurPlayerMsg runs.
     */
    private void createCurPlayerMsg() {
        if (cur_player_msg_state) {
            LinearLayout pushWin;
            double width = displayWidthRight;
            double height = displayHeight;
            pushWin = (LinearLayout) View.inflate(this, R.layout.cur_player_msg, null);
            TextView textView = pushWin.findViewById(R.id.cur_player_msg_tView);
            textView.setWidth((int) (width / 1.5));
            textView.setHeight((int) (height / 1.5));
            // Adds the player's name on a new line after the layout's own text.
            textView.setText(textView.getText() + "\n" + enablePlayers.get(0).name);
            fl_PushWindow.addView(pushWin);
            fl_PushWindow.setVisibility(View.VISIBLE);
            setKubikBtnEnable(false);
            setButtonsEnable(false);
            Animation openPW = AnimationUtils.loadAnimation(this, R.anim.push_window_open_anim);
            pushWin.startAnimation(openPW);
        }
    }

    /**
     * Returns the name list, possibly extended by added players, to the caller with RESULT_OK. The
     * server first tells clients to end their games.
     */
    private void exitToMenu() {
        Crashlytics.log("RandGameActivity.exitToMenu()");
        if (multEngine != null && multEngine.isServer()) {
            multEngine.sendCommand(multEngine.COMMAND_END_CLIENT_GAME);
        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra("PlayersNames", playersNames);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    private void initAdView(int width) {
        LinearLayout banner_lin = findViewById(R.id.banner_ll);
        FrameLayout.LayoutParams lPar = new FrameLayout.LayoutParams(displayWidthRight, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
        banner_lin.setLayoutParams(lPar);

        // width is in dp. For example, 500 dp picks adView2 and 400 dp picks adView.
        if (width > 728) {
            mAdView = findViewById(R.id.adView3);
        } else if (width > 468) {
            mAdView = findViewById(R.id.adView2);
        } else {
            mAdView = findViewById(R.id.adView);
        }

        mAdView.setVisibility(View.VISIBLE);

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Requires create() to have run, because every side button and both player lists are used
     * without null checks.
     */
    private void setButtonsEnable(boolean state) {
        for (int i = 0; i < enablePlayers.size(); i++) {
            enablePlayers.get(i).btn.setEnabled(state);
        }
        for (int i = 0; i < disablePlayers.size(); i++) {
            disablePlayers.get(i).btn.setEnabled(state);
        }
        addBtn.setEnabled(state);
        pauseBtn.setEnabled(state);
        helpBtn.setEnabled(state);
        settingsBtn.setEnabled(state);
        syncBtn.setEnabled(state);
    }

    /**
     * Shows the shadow view while the dice is disabled and starts the active animation while it is
     * usable.
     */
    private void setKubikBtnEnable(boolean state) {
        if (state) {
            kubik_active_animation.startAnimation();
            kubikShadowView.setVisibility(View.INVISIBLE);
        } else {
            kubik_active_animation.stopAnimation();
            kubikShadowView.setVisibility(View.VISIBLE);
        }
        kubikBtn.setEnabled(state);
    }

    /**
     * Walks nested groups so a whole settings row, label and checkbox, changes together.
     */
    private void setEnableViewGroup(boolean state, ViewGroup viewGroup) {
        viewGroup.setEnabled(state);
        int size = viewGroup.getChildCount();
        for (int i = 0; i < size; i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                setEnableViewGroup(state, (ViewGroup) child);
            } else {
                child.setEnabled(state);
            }
        }
    }

    /**
     * Builds a pool only when dice sound is on, and loads the sound at once. It is called from
     * onResume and the settings toggle, and onPause releases the pool.
     */
    private void createSoundPool() {
        if (MySharedPreferences.isKubikSoundEnable()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                createOldSoundPool();
            } else {
                createNewSoundPool();
            }
            kubikSound = loadSound();
        }
    }

    @TargetApi(21)
    private void createNewSoundPool() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        mSoundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .build();
    }

    @SuppressWarnings("deprecation")
    private void createOldSoundPool() {
        // Allows one stream at a time on the music stream.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * With the dice animation preference on, the sound plays once. With it off, the sound loops
     * (-1) until throwKubik's 4-second timer stops the stream. If the pool is missing, it is built
     * instead and this throw stays silent.
     */
    private void playDiceSound(int kubikSound) {
        if (kubikSound > 0) {
            if (mSoundPool != null) {
                if (MySharedPreferences.isKubikAnimationEnable()) {
                    streamID = mSoundPool.play(kubikSound, 1, 1, 1, 0, 1);
                } else {
                    streamID = mSoundPool.play(kubikSound, 1, 1, 1, -1, 1);
                }
            } else {
                createSoundPool();
            }
        }
    }

    /**
     * Returns -1 when the asset cannot be opened, which playDiceSound treats as no sound. The
     * descriptor is closed once load has been called.
     */
    private int loadSound() {
        AssetManager mAssetManager = getAssets();
        AssetFileDescriptor descriptor;
        try {
            descriptor = mAssetManager.openFd("dice_sound.mp3");
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        int soundId = mSoundPool.load(descriptor, 1);
        try {
            descriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return soundId;
    }

    /**
     * Plays the roll already stored in kubikRez by the caller. With the animation view, its end
     * message continues the turn. Otherwise a looping 2D drawable runs for 4000 ms and the timer
     * continues the turn. Both paths re-enable the dice and then call kubikSetResult.
     */
    private void throwKubik() {
        setKubikBtnEnable(false);
        setButtonsEnable(false);
        if (isKubikAnimEnable && diceAnimationView != null) {
            // Clears the button face while the animation view plays.
            kubikBtn.setBackgroundColor(0);
            diceAnimationView.startAnimation(kubikRez);
        } else {
            kubikBtn.setBackgroundResource(R.drawable.animation_kubik);
            kubik_2D_animation = (AnimationDrawable) kubikBtn.getBackground();
            kubik_2D_animation.setOneShot(false);
            kubik_2D_animation.stop();
            kubik_2D_animation.start();
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                try {
                    kubik_2D_animation.stop();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } finally {
                    // Cleared in finally, so onDestroy never stops an animation the timer has
                    // already handled.
                    kubik_2D_animation = null;
                }
                if (mSoundPool != null) {
                    mSoundPool.stop(streamID);
                }
                setKubikBtnEnable(true);
                kubikSetResult();
            }, 4000);
        }
        playDiceSound(kubikSound);
    }

    /**
     * Uses the roll according to currentFieldNumber. With no window open, the current player walks
     * kubikRez fields and then sees the landing field. With a menu window open, nothing moves and
     * the dice is disabled. With a field window open, the roll feeds that task.
     */
    private void kubikSetResult() {
        kubikBtn.setBackgroundResource(getResources().getIdentifier("kubik_" +
                kubikRez, "drawable", "com.evtevex.alkopoliya"));
        if (currentFieldNumber == PUSH_WIN_CODE_NONE) {
            walkPlayer(kubikRez, true);
        } else if (currentFieldNumber < 0) {
            setKubikBtnEnable(false);
        } else {
            switch (fields[currentFieldNumber].getId_Visual()) {
                case 2:
                    // playerScore.size() is the count before this roll is added, so roll n fills
                    // score box n.
                    playerScoreView.get(playerScore.size()).setBackgroundResource(getResources()
                            .getIdentifier("kub_anim_39_" + kubikRez, "drawable", "com.evtevex.alkopoliya"));
                    if (playerScore.size() >= 3) {
                        // From the third roll on, the list scrolls down by one row height times
                        // (size - 2). For example, with 3 rolls already stored it scrolls by the
                        // bottom of the first box.
                        ScrollView scrollView = findViewById(R.id.sv_field_1_playersList);
                        int scroll_to_dp = playerScoreView.get(playerScore.size() - 3).getBottom();
                        int scroll_to = scroll_to_dp * (playerScore.size() - 2);
                        scrollView.post(() -> scrollView.smoothScrollTo(0, scroll_to));
                    }
                    playerScore.add(kubikRez);
                    // The result button appears once every enabled player has a score, and the
                    // dice is locked until it is used.
                    if (playerScore.size() == enablePlayers.size()) {
                        findViewById(R.id.btn_field).setVisibility(View.VISIBLE);
                        setKubikBtnEnable(false);
                    }
                    break;
                case 3:
                    // Fills the button's format string with the roll and a "!" and shows the
                    // button.
                    Button btn = findViewById(R.id.btn_field);
                    String btn_txt = (String) btn.getText();
                    btn_txt = String.format(btn_txt, kubikRez) + "!";
                    btn.setText(btn_txt);
                    btn.setVisibility(View.VISIBLE);
                    setKubikBtnEnable(false);
                    break;
                case 4:
                    playerScoreView.get(playerScore.size()).setBackgroundResource(getResources()
                            .getIdentifier("kub_anim_39_" + kubikRez, "drawable", "com.evtevex.alkopoliya"));
                    playerScore.add(kubikRez);
                    // After the third throw, the sum appears in the result row and decides the
                    // direction shown on the button.
                    if (playerScore.size() == 3) {
                        Button btn1 = findViewById(R.id.btn_field);
                        btn1.setVisibility(View.VISIBLE);
                        int sumRez = playerScore.get(0) + playerScore.get(1) + playerScore.get(2);
                        playerScoreView.get(3).setText(sumRez + "");
                        String btn_txt1 = (String) btn1.getText();
                        int fieldID = fields[currentFieldNumber].getNumSteps();
                        if (sumRez >= 12) {
                            btn_txt1 = String.format(btn_txt1, getString(R.string.game_rand_forward), fieldID) + "!";
                        } else {
                            btn_txt1 = String.format(btn_txt1, getString(R.string.game_rand_back), fieldID);
                            btn_txt1 += " :(";
                        }
                        btn1.setText(btn_txt1);
                        setKubikBtnEnable(false);
                    }
                    break;
            }
        }
    }

    /**
     * On the first game ever, builds a guided tour of the dice, the player list and the camera
     * buttons. On the first multiplayer game, the sync button is added. isSecondLaunch forces
     * both. Each first-launch flag is cleared as soon as its steps are added, so the automatic
     * tour shows only once, and help_btn passes true to replay it.
     */
    private void openHelp(boolean isSecondLaunch) {
        HelpGuide helpGuide = null;
        if (MySharedPreferences.getIsFitstLaunchGame() || isSecondLaunch) {
            helpGuide = new HelpGuide(this, findViewById(R.id.kubikBtn));
            helpGuide.setText(getString(R.string.field_help_txt1));
            helpGuide.setTxtPos(HelpView.TextPosCenterTop);
            helpGuide.addView(findViewById(R.id.linearLayout_PlayerList));
            helpGuide.setText(getString(R.string.field_help_txt2));
            helpGuide.setTxtPos(HelpView.TextPosCenterTop);
            helpGuide.addView(findViewById(R.id.ll_help_dynCam_btns));
            helpGuide.setText(getString(R.string.field_help_txt3));
            helpGuide.setTxtPos(HelpView.TextPosCenterTop);
            MySharedPreferences.setIsFirstLaunchGame(false);
        }
        if (MySharedPreferences.getIsFitstLaunchGameMult() || isSecondLaunch) {
            if (multEngine != null) {
                if (helpGuide == null) {
                    helpGuide = new HelpGuide(this, findViewById(R.id.sync_btn));
                } else {
                    helpGuide.addView(findViewById(R.id.sync_btn));
                }
                helpGuide.setText(getString(R.string.field_help_txt4));
                helpGuide.setTxtPos(HelpView.TextPosCenterCenter);
                MySharedPreferences.setIsFirstLaunchGameMult(false);
            }
        }
        if (helpGuide != null) {
            helpGuide.show();
        }
    }

    /**
     * Each entry wraps one execOnClickListener. A local tap first sends the click to the other
     * devices; the server then runs it, while a client waits for the server's echo. A replayed
     * click arrives with startOnClickList set and runs locally only. The flag is reset after every
     * call.
     */
    @SuppressLint("ResourceType")
    public void createOnClickListener() {
        clickListener = new View.OnClickListener[9];
        clickListener[0] = view -> {
            if (multEngine != null && !startOnClickList) {
                // Listener 0 is the only one that reports which of the two task buttons was
                // pressed, since only its fields can have a second button.
                if (view.getId() == R.id.btn2_field) {
                    multEngine.sendCommand(multEngine.COMMAND_CLICK_FIELD_BTN_2);
                } else {
                    multEngine.sendCommand(multEngine.COMMAND_CLICK_FIELD_BTN_1);
                }
                if (multEngine.isServer()) {
                    execOnClickListener0(view);
                }
            } else {
                execOnClickListener0(view);
            }
            startOnClickList = false;
        };
        clickListener[1] = view -> {
            if (multEngine != null && !startOnClickList) {
                multEngine.sendCommand(multEngine.COMMAND_CLICK_FIELD_BTN_1);
                if (multEngine.isServer()) {
                    execOnClickListener1();
                }
            } else {
                execOnClickListener1();
            }
            startOnClickList = false;
        };
        clickListener[2] = view -> {
            if (multEngine != null && !startOnClickList) {
                if (view.getId() == R.id.btn_field) {
                    multEngine.sendCommand(multEngine.COMMAND_CLICK_FIELD_BTN_1);
                } else if (view.getId() > 100 && view.getId() < enablePlayers.size() + 100) {
                    multEngine.sendChangedPlayerID(view.getId());
                }
                if (multEngine.isServer()) {
                    execOnClickListener2(view);
                }
            } else {
                execOnClickListener2(view);
            }
            startOnClickList = false;
        };
        clickListener[3] = view -> {
            if (multEngine != null && !startOnClickList) {
                multEngine.sendCommand(multEngine.COMMAND_CLICK_FIELD_BTN_1);
                if (multEngine.isServer()) {
                    execOnClickListener3();
                }
            } else {
                execOnClickListener3();
            }
            startOnClickList = false;
        };
        clickListener[4] = view -> {
            if (multEngine != null && !startOnClickList) {
                multEngine.sendCommand(multEngine.COMMAND_CLICK_FIELD_BTN_1);
                if (multEngine.isServer()) {
                    execOnClickListener4();
                }
            } else {
                execOnClickListener4();
            }
            startOnClickList = false;
        };
        clickListener[5] = view -> {
            if (multEngine != null && !startOnClickList) {
                multEngine.sendCommand(multEngine.COMMAND_CLICK_FIELD_BTN_1);
                if (multEngine.isServer()) {
                    execOnClickListener5();
                }
            } else {
                execOnClickListener5();
            }
            startOnClickList = false;
        };
        clickListener[6] = view -> {
            if (multEngine != null && !startOnClickList) {
                multEngine.sendCommand(multEngine.COMMAND_CLICK_FIELD_BTN_1);
                if (multEngine.isServer()) {
                    execOnClickListener6();
                }
            } else {
                execOnClickListener6();
            }
            startOnClickList = false;
        };
        clickListener[7] = view -> {
            if (multEngine != null && !startOnClickList) {
                multEngine.sendCommand(multEngine.COMMAND_CLICK_FIELD_BTN_1);
                if (multEngine.isServer()) {
                    execOnClickListener7();
                }
            } else {
                execOnClickListener7();
            }
            startOnClickList = false;
        };
        clickListener[8] = view -> {
            if (multEngine != null && !startOnClickList) {
                multEngine.sendCommand(multEngine.COMMAND_CLICK_FIELD_BTN_1);
                if (multEngine.isServer()) {
                    execOnClickListener8();
                }
            } else {
                execOnClickListener8();
            }
            startOnClickList = false;
        };
    }

    /**
     * Applies the field's pass count and walks numSteps forward or back. getActiveMove decides
     * whether the landing field's task opens. With a second button, only the second button applies
     * these effects, and the first just passes the turn. With no steps the turn passes at once,
     * except on the start field at index 0, where the same player keeps the turn.
     */
    private void execOnClickListener0(View v) {
        destroyPushWindow();
        int numSteps = fields[currentFieldNumber].getNumSteps();
        int npm = fields[currentFieldNumber].getNumPassMove();
        boolean asm = fields[currentFieldNumber].getActiveMove();
        if (fields[currentFieldNumber].getTextButton2() == null) {
            // A pass count of 1 sets skip. A count of 2 or more also sets doubleSkip, which
            // refreshPlayersList turns into two lost turns.
            if (npm != 0) {
                enablePlayers.get(0).skip = true;
                if (npm > 1) {
                    enablePlayers.get(0).doubleSkip = true;
                }
            }
            if (numSteps != 0) {
                if (numSteps > 0) {
                    walkPlayer(numSteps, asm);
                } else {
                    walkBackPlayer(Math.abs(numSteps), asm);
                }
            } else {
                setKubikBtnEnable(true);
                setButtonsEnable(true);
                if (currentFieldNumber != 0) {
                    refreshPlayersList();
                    updatePlayersBtnId();
                }
            }
        } else {
            if (v.getId() == R.id.btn2_field) {
                if (npm != 0) {
                    enablePlayers.get(0).skip = true;
                    if (npm > 1) {
                        enablePlayers.get(0).doubleSkip = true;
                    }
                }
                if (numSteps != 0) {
                    if (numSteps > 0) {
                        walkPlayer(numSteps, asm);
                    } else {
                        walkBackPlayer(Math.abs(numSteps), asm);
                    }
                } else {
                    setKubikBtnEnable(true);
                    setButtonsEnable(true);
                    if (currentFieldNumber != 0) {
                        refreshPlayersList();
                        updatePlayersBtnId();
                    }
                }
            } else {
                setKubikBtnEnable(true);
                setButtonsEnable(true);
                refreshPlayersList();
                updatePlayersBtnId();
            }
        }
        // The task changer runs before currentFieldNumber is reset, because it reads that index.
        changeTask();
        currentFieldNumber = PUSH_WIN_CODE_NONE;
        // Runs after every listener-0 task, but openHelp does nothing once its first-launch flags
        // are cleared. In a new game it therefore appears right after the start field's task.
        openHelp(false);
    }

    /**
     * Ends the game by opening the results window, which is allowed because currentFieldNumber is
     * set to NONE first.
     */
    private void execOnClickListener1() {
        destroyPushWindow();
        currentFieldNumber = PUSH_WIN_CODE_NONE;
        setKubikBtnEnable(true);
        setButtonsEnable(true);
        createPushWindow(PUSH_WIN_CODE_GAME_RESULT);
    }

    @SuppressLint("ResourceType")
    private void execOnClickListener2(View v) {
        // Confirm swaps the current player with the one picked. The current player moves to the
        // picked player's field and the picked player to this field, each move repacking the field
        // left behind. amtFields - 2 is passed as the limit.
        if (v.getId() == R.id.btn_field) {
            destroyPushWindow();
            int newFieldID = amtFields - 2;
            if (enablePlayers.get(0).setNewPosition(enablePlayers.get(field_1_selected_tv).getIndexField(), newFieldID)) {
                packPlayersInField(currentFieldNumber);
            }
            if (enablePlayers.get(field_1_selected_tv).setNewPosition(currentFieldNumber, newFieldID)) {
                packPlayersInField(enablePlayers.get(0).getIndexField());
            }
            field_1_names_tv_list = null;
            playerScoreView = null;
            setKubikBtnEnable(true);
            setButtonsEnable(true);
            refreshPlayersList();
            updatePlayersBtnId();
            changeTask();
            currentFieldNumber = PUSH_WIN_CODE_NONE;
        } else {
            // The picked name is marked with the disabled icon and every other name gets its own
            // colour back. List entry i belongs to enablePlayers index i + 1.
            if (v.getId() > 100 && v.getId() < enablePlayers.size() + 100) {
                field_1_selected_tv = v.getId() - 100;
                for (int i = 0; i < field_1_names_tv_list.size(); i++) {
                    if (field_1_names_tv_list.get(i).getId() != v.getId()) {
                        field_1_names_tv_list.get(i).setBackgroundResource(getResources().getIdentifier(
                                "player_icon" + enablePlayers.get(i + 1).color,
                                "drawable", "com.evtevex.alkopoliya"));
                    } else {
                        field_1_names_tv_list.get(i).setBackgroundResource(R.drawable.player_icon_disable);
                    }
                }
                findViewById(R.id.btn_field).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With no scores, this is a dice task and the player walks kubikRez fields. With scores, it is
     * the three-throw task: a sum of 12 or more walks getNumSteps forward, otherwise the same
     * number back. getActiveMove decides whether the landing window opens.
     */
    private void execOnClickListener3() {
        destroyPushWindow();
        boolean asm1 = fields[currentFieldNumber].getActiveMove();
        if (playerScore == null || playerScore.isEmpty()) {
            walkPlayer(kubikRez, asm1);
        } else {
            int sumRez = playerScore.get(0) + playerScore.get(1) + playerScore.get(2);
            int fieldID = fields[currentFieldNumber].getNumSteps();
            if (sumRez >= 12) {
                walkPlayer(fieldID, asm1);
            } else {
                walkBackPlayer(fieldID, asm1);
            }
            playerScore = null;
        }
        changeTask();
        currentFieldNumber = PUSH_WIN_CODE_NONE;
    }

    /**
     * Moves every enabled player, the current one included, by the field's step count, with
     * amtFields - 2 as the limit, then passes the turn. Positions change at once, without the step
     * animation.
     */
    private void execOnClickListener4() {
        destroyPushWindow();
        int numSteps = fields[currentFieldNumber].getNumSteps();
        int curPos;
        for (int i = 0; i < enablePlayers.size(); i++) {
            curPos = enablePlayers.get(i).getIndexField();
            if (enablePlayers.get(i).setNewPosition(curPos + numSteps, amtFields - 2)) {
                packPlayersInField(curPos);
            }
        }
        setKubikBtnEnable(true);
        setButtonsEnable(true);
        refreshPlayersList();
        updatePlayersBtnId();
        changeTask();
        currentFieldNumber = PUSH_WIN_CODE_NONE;
    }

    /**
     * Same as listener 4, but the loop starts at index 1, so everyone except the current player
     * moves.
     */
    private void execOnClickListener5() {
        destroyPushWindow();
        int numSteps = fields[currentFieldNumber].getNumSteps();
        int curPos;
        for (int i = 1; i < enablePlayers.size(); i++) {
            curPos = enablePlayers.get(i).getIndexField();
            if (enablePlayers.get(i).setNewPosition(curPos + numSteps, amtFields - 2)) {
                packPlayersInField(curPos);
            }
        }
        setKubikBtnEnable(true);
        setButtonsEnable(true);
        refreshPlayersList();
        updatePlayersBtnId();
        changeTask();
        currentFieldNumber = PUSH_WIN_CODE_NONE;
    }

    /**
     * Every player whose roll equals the field's step count goes back to the start field 0.
     * playerScore index i lines up with enablePlayers index i because visual 2 collects rolls in
     * list order. Example: step count 6 and rolls 3, 6, 6 send players 1 and 2 back.
     */
    private void execOnClickListener6() {
        destroyPushWindow();
        int numSteps = fields[currentFieldNumber].getNumSteps();
        int oldFieldID;
        for (int i = 0; i < playerScore.size(); i++) {
            if (playerScore.get(i) == numSteps) {
                oldFieldID = enablePlayers.get(i).getIndexField();
                if (enablePlayers.get(i).setNewPosition(0, amtFields - 1)) {
                    packPlayersInField(oldFieldID);
                }
            }
        }
        setKubikBtnEnable(true);
        setButtonsEnable(true);
        playerScore = null;
        playerScoreView = null;
        refreshPlayersList();
        updatePlayersBtnId();
        changeTask();
        currentFieldNumber = PUSH_WIN_CODE_NONE;
    }

    /**
     * Walks the current player back by kubikRez, the last roll.
     */
    private void execOnClickListener7() {
        destroyPushWindow();
        boolean asm = fields[currentFieldNumber].getActiveMove();
        walkBackPlayer(kubikRez, asm);
        changeTask();
        currentFieldNumber = PUSH_WIN_CODE_NONE;
    }

    /**
     * Sends the current player straight to the start field 0, without animation, and passes the
     * turn.
     */
    private void execOnClickListener8() {
        destroyPushWindow();
        int oldFieldID = enablePlayers.get(0).getIndexField();
        if (enablePlayers.get(0).setNewPosition(0, amtFields - 1)) {
            packPlayersInField(oldFieldID);
        }
        setKubikBtnEnable(true);
        setButtonsEnable(true);
        refreshPlayersList();
        updatePlayersBtnId();
        changeTask();
        currentFieldNumber = PUSH_WIN_CODE_NONE;
    }

    /**
     * Report replaces the pause window with the report form. Exit makes a client disconnect first.
     * Any other button resumes the game. currentFieldNumber is reset before the switch so the
     * report window can open.
     */
    public void onFieldPauseClick(View v) {
        destroyPushWindow();
        currentFieldNumber = PUSH_WIN_CODE_NONE;
        switch (v.getId()) {
            case R.id.btn_report_field_pause:
                createPushWindow(PUSH_WIN_CODE_REPORT);
                break;
            case R.id.btn_exit_field_pause:
                if (multEngine != null && !multEngine.isServer()) {
                    multEngine.disconnect();
                }
                exitToMenu();
                break;
            default:
                if (multEngine != null) {
                    multEngine.sendCommand(multEngine.COMMAND_GAME_RESUMED);
                }
                setKubikBtnEnable(true);
                setButtonsEnable(true);
                break;
        }
    }

    /**
     * Resolves the name first. An empty field becomes the hint plus the next number; with 3
     * players that number is 4. The window is then closed and play resumed whichever button was
     * pressed.
     */
    public void onFieldAddClick(View v) {
        if (playersNames.length < Constants.MaxNumberOfPlayers) {
            EditText field_add_Name1 = findViewById(R.id.field_add_Name1);
            String playerName;
            if (!field_add_Name1.getText().toString().isEmpty()) {
                playerName = field_add_Name1.getText().toString();
            } else {
                playerName = getString(R.string.menu_name_hint) + " " + (playersNames.length + 1);
            }
            // Only btn2_field_add adds a player. In multiplayer the name is sent, and a client
            // waits for the server's ADD_PLAYER echo before adding it.
            if (v.getId() == R.id.btn2_field_add) {
                if (multEngine != null) {
                    multEngine.sendAddedPlayerName(playerName);
                    if (multEngine.isServer()) {
                        addNewPlayer(playerName);
                    }
                } else {
                    addNewPlayer(playerName);
                }
            }
        }
        if (multEngine != null) {
            multEngine.sendCommand(multEngine.COMMAND_GAME_RESUMED);
        }
        destroyPushWindow();
        setKubikBtnEnable(true);
        setButtonsEnable(true);
        currentFieldNumber = PUSH_WIN_CODE_NONE;
    }

    /**
     * Inserts the new player right after the enabled player with the largest id. Example: turn
     * order with ids 2, 0, 1 has the maximum at position 0, so the new player goes to position 1
     * and plays after player 2. The name array and the stored names grow by one first.
     */
    private void addNewPlayer(String name) {
        String[] tmpNames = new String[playersNames.length + 1];
        System.arraycopy(playersNames, 0, tmpNames, 0, playersNames.length);
        tmpNames[playersNames.length] = name;
        playersNames = tmpNames;
        MySharedPreferences.setPlayersNames(playersNames);
        int position = 0;
        int maxID = 0;
        for (int i = 0; i < enablePlayers.size(); i++) {
            if (enablePlayers.get(i).id > maxID) {
                maxID = enablePlayers.get(i).id;
                position = i;
            }
        }
        // The button gets its click listener here and its id and height from the two calls below.
        enablePlayers.add(position + 1, new Player(name, getResources(), fields, this, playersNames.length - 1));
        enablePlayers.get(position + 1).btn.setOnClickListener(this);
        updatePlayersBtnId();
        repaintPlayersListFull();
    }

    /**
     * Send needs non-empty text. It builds a mail with the user's text, device data and game
     * settings, including the ids of all task fields except the start and finish fields, and hands
     * it to a chooser. Empty text only shows a hint and keeps the window open. Any other button
     * closes the window and resumes.
     */
    public void onFieldReportClick(View v) {
        EditText field_report_ed_txt = findViewById(R.id.edit_text_report);
        if (v.getId() == R.id.btn_send) {
            if (!field_report_ed_txt.getText().toString().isEmpty()) {
                String subject = getString(R.string.report_subject);
                //Getting fields ID
                String fieldsID = "";
                for (int i = 1; i < fields.length - 1; i++) {
                    fieldsID += fields[i].getId() + ", ";
                }
                Display display = getWindowManager().getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                String deviceInfo;
                //Device information
                deviceInfo = getString(R.string.report_place) + " " + MySharedPreferences.getCurGameReqCode() + "\n";
                deviceInfo += getString(R.string.report_verApp) + " " + MySharedPreferences.getOldVerCode() + "\n";
                deviceInfo += getString(R.string.report_verOS) + " " + Build.VERSION.SDK_INT + "\n";
                deviceInfo += getString(R.string.report_device) + " " + Build.DEVICE + "\n";
                deviceInfo += getString(R.string.report_product) + " " + Build.PRODUCT + "\n";
                deviceInfo += getString(R.string.report_manufacturer) + " " + Build.MANUFACTURER + "\n";
                deviceInfo += getString(R.string.report_brand) + " " + Build.BRAND + "\n";
                deviceInfo += getString(R.string.report_model) + " " + Build.MODEL + "\n";
                deviceInfo += getString(R.string.report_hardware) + " " + Build.HARDWARE + "\n";
                deviceInfo += getString(R.string.report_resolution) + " " + metrics.widthPixels + "x" + metrics.heightPixels;
                //Multiplayer information
                String multInfo = getString(R.string.report_mult_mode) + " ";
                switch (MySharedPreferences.getMultDeviceRole()) {
                    case Constants.MULT_DEVICE_ROLE_SERVER:
                        multInfo += "Server" + "\n";
                        break;
                    case Constants.MULT_DEVICE_ROLE_CLIENT:
                        multInfo += "Client" + "\n";
                        break;
                    default:
                        multInfo += "None" + "\n";
                        break;
                }
                multInfo += getString(R.string.report_connections_count) + " ";
                if (multEngine == null) {
                    multInfo += "0";
                } else {
                    multInfo += multEngine.getClientsCount();
                }
                //Game information
                String gameInfo = getString(R.string.report_alco) + " " + percAlco + "\n";
                // amtFields - 2 reports the task-field count, without the start and finish fields.
                gameInfo += getString(R.string.report_size) + " " + (amtFields - 2) + "\n";
                gameInfo += getString(R.string.report_dyn_cam) + " " + MySharedPreferences.getCamMoveMod() + "\n";
                gameInfo += getString(R.string.report_player_hint) + " " + cur_player_msg_state + "\n";
                gameInfo += getString(R.string.report_save_name) + " " + MySharedPreferences.getSavePlayersNames() + "\n";
                gameInfo += getString(R.string.report_hq_graphics) + " " + MySharedPreferences.getGameBkgHqState() + "\n";
                gameInfo += getString(R.string.report_kubik_animation) + " " + MySharedPreferences.isKubikAnimationEnable() + "\n";
                gameInfo += getString(R.string.report_fields_ids) + " " + fieldsID + "\n" + multInfo;
                //Send information to Email
                String body = field_report_ed_txt.getText().toString() +
                        "\n\n\n----------------------------------" +
                        getString(R.string.report_device_info) +
                        "\n" + deviceInfo + "\n\n----------------------------------" +
                        getString(R.string.report_game_settings) +
                        "\n" + gameInfo;
                Intent sendMail = new Intent(Intent.ACTION_SEND);
                sendMail.putExtra(Intent.EXTRA_EMAIL, Constants.ReportEmail);
                sendMail.putExtra(Intent.EXTRA_SUBJECT, subject);
                sendMail.putExtra(Intent.EXTRA_TEXT, body);
                sendMail.setType("message/rfc822");
                startActivity(Intent.createChooser(sendMail, getString(R.string.report_send_hint)));

                destroyPushWindow();
                setKubikBtnEnable(true);
                setButtonsEnable(true);
                currentFieldNumber = PUSH_WIN_CODE_NONE;
                if (multEngine != null) {
                    multEngine.sendCommand(multEngine.COMMAND_GAME_RESUMED);
                }
            } else {
                Toast.makeText(this, getString(R.string.report_hint), Toast.LENGTH_SHORT).show();
            }
        } else {
            destroyPushWindow();
            setKubikBtnEnable(true);
            setButtonsEnable(true);
            currentFieldNumber = PUSH_WIN_CODE_NONE;
            if (multEngine != null) {
                multEngine.sendCommand(multEngine.COMMAND_GAME_RESUMED);
            }
        }
    }

    /**
     * A client only sends the close request. The server closes the window and its replay closes it
     * on the clients.
     */
    public void onCurPlayerMsgClick(View v) {
        if (multEngine == null) {
            closeCurPlayerMsg();
        } else {
            multEngine.sendCommand(multEngine.COMMAND_CLOSE_CUR_PLAYER_MSG);
            if (multEngine.isServer()) {
                closeCurPlayerMsg();
            }
        }
    }

    /**
     * exitToMenu calls finish(), but that only schedules the close, so the resume command and the
     * client disconnect still run in this call.
     */
    public void onFieldGameResultClick(View v) {
        mFirebaseAnalytics.logEvent("custom_Finish_game", null);
        destroyPushWindow();
        currentFieldNumber = PUSH_WIN_CODE_NONE;
        exitToMenu();
        if (multEngine != null) {
            multEngine.sendCommand(multEngine.COMMAND_GAME_RESUMED);
            if (!multEngine.isServer()) {
                multEngine.disconnect();
            }
        }
    }

    /**
     * A result code of 1 initialises TTS again and sets auto-speak from the outcome. Any other
     * code turns auto-speak off. When TTS is still unavailable, the install dialog opens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        switch (requestCode) {
            case Constants.TTS_DATA_CHECK_CODE:
                if (resultCode == 1) {
                    tts.initTTS(this, isAvailable -> {
                        setAutoSpeakMode(isAvailable);
                        if (!isAvailable) {
                            tts.openInstallTtsDialog(this);
                        }
                    });
                } else {
                    setAutoSpeakMode(false);
                    tts.openInstallTtsDialog(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the checkbox, the preference and both flags in step. Availability and auto-speak get
     * the same value.
     */
    private void setAutoSpeakMode(boolean isAutoSpeakEnable) {
        ((AppCompatCheckBox) findViewById(R.id.autospeak_state_chk)).setChecked(isAutoSpeakEnable);
        MySharedPreferences.setAutoSpeakMod(isAutoSpeakEnable);
        ttsIsAvailable = isAutoSpeakEnable;
        autoSpeak = isAutoSpeakEnable;
    }

    /**
     * Also used for the next-player window, which never claimed currentFieldNumber. Resetting it
     * here is harmless in that case.
     */
    private void closeCurPlayerMsg() {
        destroyPushWindow();
        setKubikBtnEnable(true);
        setButtonsEnable(true);
        currentFieldNumber = PUSH_WIN_CODE_NONE;
    }

    /**
     * A client with no engine, or one whose engine reports zero connections, leaves at once. The
     * overlay and the results window ignore back. An open menu window (code below 0) is closed and
     * the game resumed, while a task window stays open. With no window open, back opens the pause
     * window if pausing is allowed.
     */
    @Override
    public void onBackPressed() {
        if (MySharedPreferences.getMultDeviceRole() == Constants.MULT_DEVICE_ROLE_CLIENT) {
            if (multEngine == null || multEngine.getClientsCount() == 0) {
                exitToMenu();
                return;
            }
        }
        if (primaryPushWinVis || currentFieldNumber == PUSH_WIN_CODE_GAME_RESULT) {
            return;
        }
        if (fl_PushWindow.getVisibility() == View.VISIBLE) {
            if (currentFieldNumber < 0) {
                destroyPushWindow();
                setKubikBtnEnable(true);
                setButtonsEnable(true);
                currentFieldNumber = PUSH_WIN_CODE_NONE;
                if (multEngine != null) {
                    multEngine.sendCommand(multEngine.COMMAND_GAME_RESUMED);
                }
            }
        } else {
            if (pauseBtn.isEnabled()) {
                createPushWindow(PUSH_WIN_CODE_PAUSE);
                if (multEngine != null) {
                    multEngine.sendCommand(multEngine.COMMAND_GAME_PAUSED);
                }
            }
        }
    }

    /**
     * Pause on a client only sends the request, and the window opens when the server's GAME_PAUSED
     * message comes back. Add and settings open locally and pause the other devices.
     */
    @Override
    public synchronized void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pause:
                if (pauseBtn.isEnabled()) {
                    if (multEngine != null) {
                        multEngine.sendCommand(multEngine.COMMAND_GAME_PAUSED);
                        if (!multEngine.isServer()) {
                            break;
                        }
                    }
                    createPushWindow(PUSH_WIN_CODE_PAUSE);
                }
                break;
            case R.id.btn_add:
                if (addBtn.isEnabled()) {
                    createPushWindow(PUSH_WIN_CODE_ADD_PLAYER);
                    if (multEngine != null) {
                        multEngine.sendCommand(multEngine.COMMAND_GAME_PAUSED);
                    }
                }
                break;
            case R.id.help_btn:
                openHelp(true);
                break;
            case R.id.game_settings_btn:
                if (settingsBtn.isEnabled()) {
                    if (multEngine != null) {
                        multEngine.sendCommand(multEngine.COMMAND_GAME_PAUSED);
                    }
                    createPushWindow(PUSH_WIN_CODE_GAME_SETTINGS);
                }
                break;
            case R.id.sync_btn:
                if (multEngine != null) {
                    // The server stops the client games and then sends a fresh snapshot. A client
                    // asks the server for one.
                    if (multEngine.isServer()) {
                        if (multEngine.isConnected) {
                            multEngine.sendCommand(multEngine.COMMAND_STOP_CLIENT_GAME);
                            mHandler.obtainMessage(Constants.GAME_MULT_MESSAGE_GET_GAME_INSTANCE).sendToTarget();
                        }
                    } else {
                        multEngine.sendCommand(multEngine.COMMAND_GET_GAME_INSTANCE);
                    }
                }
                break;
            case R.id.kubikBtn:
                if (kubikBtn.isEnabled()) {
                    // In multiplayer only the server draws the value and sends it, so all devices
                    // throw the same number. A client just asks the server to throw.
                    kubikRez = MySharedPreferences.getKubikRandRez();
                    if (multEngine == null) {
                        throwKubik();
                    } else {
                        if (multEngine.isServer()) {
                            multEngine.sendKubikRez(kubikRez);
                            throwKubik();
                        } else {
                            multEngine.sendCommand(multEngine.COMMAND_CLIENT_CLICK_KUBIK_BTN);
                        }
                    }
                }
                break;
            // Any other id is a side-list player button. In multiplayer it is sent first, and a
            // client waits for the echo before changing state.
            default:
                if (multEngine != null) {
                    multEngine.sendChangedPlayerID(v.getId());
                    if (multEngine.isServer()) {
                        changePlayerState(v.getId());
                    }
                } else {
                    changePlayerState(v.getId());
                }
                break;
        }
    }

    /**
     * Decodes a side-list id. Ids 0 to size - 1 disable that enabled player, but only while more
     * than two are enabled, so at least two keep playing. Id MaxNumberOfPlayers + i re-enables
     * disabled player i. All other ids are ignored.
     */
    private void changePlayerState(int playerID) {
        if (enablePlayers == null) {
            return;
        }
        if (playerID >= 0 && playerID < enablePlayers.size()) {
            if (enablePlayers.size() > 2) {
                int curFieldID = enablePlayers.get(playerID).getIndexField();
                int indexRect = enablePlayers.get(playerID).getIndexRect();
                enablePlayers.get(playerID).btn.setBackgroundResource(R.drawable.player_icon_disable);
                // Disabling index 0 makes the next player current at once, without going through
                // refreshPlayersList.
                disablePlayers.add(enablePlayers.remove(playerID));
                if (fields[curFieldID].toFreeRect(indexRect)) {
                    packPlayersInField(curFieldID);
                }
                updatePlayersBtnId();
                repaintPlayersList();
            }
        } else if (playerID >= Constants.MaxNumberOfPlayers
                && playerID < disablePlayers.size() + Constants.MaxNumberOfPlayers) {
            playerID -= Constants.MaxNumberOfPlayers;
            int disPlayerID = disablePlayers.get(playerID).id;
            // Finds the enabled player whose id is closest to the returning one, starting from a
            // delta of 9. Example: enabled ids 0, 1, 4 and returning id 3 give deltas 3, 2, -1.
            // Player 4 wins with -1, so the returning player is inserted before it, giving 0, 1,
            // 3, 4.
            int minDeltaID = 9;
            int indexPlayerID = 0;
            for (int i = 0; i < enablePlayers.size(); i++) {
                if (Math.abs(disPlayerID - enablePlayers.get(i).id) < Math.abs(minDeltaID)) {
                    minDeltaID = disPlayerID - enablePlayers.get(i).id;
                    indexPlayerID = i;
                }
            }
            // Takes a slot on the player's current field again before rejoining the turn order.
            disablePlayers.get(playerID).updateIndexRect();
            disablePlayers.get(playerID).btn.setBackgroundResource(getResources().getIdentifier(
                    "player_icon" + disablePlayers.get(playerID).color,
                    "drawable", "com.evtevex.alkopoliya"));
            if (minDeltaID < 0) {
                enablePlayers.add(indexPlayerID, disablePlayers.remove(playerID));
            } else {
                enablePlayers.add(indexPlayerID + 1, disablePlayers.remove(playerID));
            }
            updatePlayersBtnId();
            repaintPlayersList();
        }
    }

}
