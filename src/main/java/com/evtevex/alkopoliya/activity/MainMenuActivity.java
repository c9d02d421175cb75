/*
 * Runs the launcher. On first start it stores a language, then wraps the base context. It keeps
 * the multiplayer and random-map fragments in one container and shows one at a time by hiding the
 * other. The shown tab survives recreation through the saved bundle. The fragments call back
 * through OnMainMenuFragmentListener to open the players or set-of-tasks screens, start a game,
 * lock tab switching and hide the tab bar. The language spinner stores its position and recreates
 * the activity so the new language takes effect.
 */
package com.evtevex.alkopoliya.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.evtevex.alkopoliya.MyApp;
import com.evtevex.alkopoliya.MyContextWrapper;
import com.evtevex.alkopoliya.R;
import com.evtevex.alkopoliya.adapters.LangSpinnerAdapter;
import com.evtevex.alkopoliya.fragments.FragMenuMultiplayer;
import com.evtevex.alkopoliya.fragments.FragMenuRand;
import com.evtevex.alkopoliya.managers.MySharedPreferences;
import com.evtevex.alkopoliya.structs.Constants;
import com.evtevex.alkopoliya.structs.OnMainMenuFragmentListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;

/**
 * Launcher: the multiplayer tab (0) and the random-map tab (1), and the language choice.
 */
public class MainMenuActivity extends AppCompatActivity implements OnMainMenuFragmentListener {
    /**
     * Used as the request code when the editor is opened; onActivityResult matches it to refresh
     * the random tab's set spinner.
     */
    private static final int REQ_SET_OF_TASKS_EDITOR = 100;
    /**
     * The index in this array is the same as the index in tabs, so after recreation each restored
     * fragment is found by the tag of its slot.
     */
    private static final String[] TAGS = {"tab_mult", "tab_rand"};
    private static final String KEY_TAB = "KeyTab";

    private FirebaseAnalytics mFirebaseAnalytics;
    private Fragment[] tabs;
    /**
     * Starts at 1, so a fresh launch shows the random-map tab; this is what the test
     * menuStartsOnTheRandomTabAndSwitchesTabs expects.
     */
    private int curTab = 1;
    // While a seek bar of the random tab is held, the tabs do not switch.
    private boolean tabsLocked = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // On the first start the system's language is taken when it is one of ours, else English.
        if (MySharedPreferences.getLanguage() == Constants.LanguageNon) {
            // The position of the system language in R.array.locales becomes the stored language
            // number. That array's order must therefore match the numbering the spinner and
            // Constants use. With a German system locale, the test expects 0.
            String[] locales = newBase.getResources().getStringArray(R.array.locales);
            String system = newBase.getResources().getConfiguration().locale.getLanguage();
            int lang = Arrays.asList(locales).indexOf(system);
            // indexOf gives -1 when the system language is not in the array, and that case falls
            // back to English.
            MySharedPreferences.setLanguage(lang >= 0 ? lang : Constants.LanguageEn);
        }
        // The language is stored before wrap is called, so even the very first context is wrapped
        // after a language exists.
        super.attachBaseContext(MyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_menu);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A null bundle means a fresh start. Otherwise the fragment manager has already restored
        // both fragments, and adding them again would put duplicates in the container, so they are
        // looked up by tag instead.
        if (savedInstanceState == null) {
            // The start event is logged only on a fresh start, not when the activity is recreated
            // after a language change or a rotation.
            mFirebaseAnalytics.logEvent("custom_Start_app", null);
            tabs = new Fragment[]{new FragMenuMultiplayer(), new FragMenuRand()};
            // Both fragments are added; showTab then hides whichever one is not current.
            fragmentManager.beginTransaction()
                    .add(R.id.menu_container, tabs[0], TAGS[0])
                    .add(R.id.menu_container, tabs[1], TAGS[1])
                    .commit();
        } else {
            tabs = new Fragment[]{fragmentManager.findFragmentByTag(TAGS[0]),
                    fragmentManager.findFragmentByTag(TAGS[1])};
            curTab = savedInstanceState.getInt(KEY_TAB, curTab);
        }
        findViewById(R.id.menu_tab_mult).setOnClickListener(v -> onSelectTab(0));
        findViewById(R.id.menu_tab_rand).setOnClickListener(v -> onSelectTab(1));
        // This must run after tabs is filled, because showTab indexes both entries.
        showTab(curTab);
        initLangSpinner();
    }

    private void initLangSpinner() {
        Spinner spinner = findViewById(R.id.menu_lang_spinner);
        LangSpinnerAdapter adapter = new LangSpinnerAdapter(this, R.layout.lang_spinner_item,
                getResources().getStringArray(R.array.languages),
                getResources().getStringArray(R.array.language_flags));
        adapter.setDropDownViewResource(R.layout.lang_spinner_item);
        spinner.setAdapter(adapter);
        // Spinner positions are language numbers. Passing false sets the selection without
        // animation, before the listener exists.
        spinner.setSelection(MySharedPreferences.getLanguage(), false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner can still report the current selection. Without this check, that
                // report would call recreate again on every start, in an endless loop.
                if (position != MySharedPreferences.getLanguage()) {
                    MySharedPreferences.setLanguage(position);
                    // Recreating runs attachBaseContext again, which wraps the context with the
                    // newly stored language.
                    recreate();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * position is 0 or 1, and 1 - position is the other tab. For example, showTab(0) hides
     * tabs[1], shows tabs[0] and paints the multiplayer button green. The commit runs later on the
     * main looper, not at once.
     */
    private void showTab(int position) {
        curTab = position;
        getSupportFragmentManager().beginTransaction()
                .hide(tabs[1 - position])
                .show(tabs[position])
                .commit();
        findViewById(R.id.menu_tab_mult).setBackgroundResource(
                position == 0 ? R.drawable.button_green_bkg : R.drawable.button_blue_bkg);
        findViewById(R.id.menu_tab_rand).setBackgroundResource(
                position == 1 ? R.drawable.button_green_bkg : R.drawable.button_blue_bkg);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This is read back in onCreate, so after recreation the same tab is shown.
        outState.putInt(KEY_TAB, curTab);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The spinner is refreshed whatever the result code is, because the editor can change sets
        // without returning a result.
        if (requestCode == REQ_SET_OF_TASKS_EDITOR) {
            ((FragMenuRand) tabs[1]).refreshSpinner(this);
        }
    }

    @Override
    protected void onDestroy() {
        // isFinishing is false when the activity is recreated, for example for a language change,
        // so the nearby session survives that. It is torn down only on a real exit.
        if (isFinishing()) {
            ((MyApp) getApplicationContext()).getNearbyMultiplayer().destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onRandSeekBarsTouch(boolean touch) {
        // The argument is inverted: false locks the tabs and true unlocks them. The test calls it
        // with false to lock and true to unlock.
        tabsLocked = !touch;
    }

    @Override
    public void onOpenSetOfTasksEditor() {
        // The editor's return comes back to onActivityResult through REQ_SET_OF_TASKS_EDITOR.
        startActivityForResult(new Intent(this, SetOfTasksEditorActivity.class), REQ_SET_OF_TASKS_EDITOR);
    }

    @Override
    public void onStartGame() {
        startActivity(new Intent(this, RandGameActivity.class));
    }

    @Override
    public void onStartPlayersActivity(int reqCode) {
        // The same code is given to PlayersActivity as an extra and used as the request code, so
        // the players screen knows which game to start.
        Intent intent = new Intent(this, PlayersActivity.class);
        intent.putExtra(PlayersActivity.EXTRA_REQ_CODE, reqCode);
        startActivityForResult(intent, reqCode);
    }

    @Override
    public void onHideViewPager(boolean hide) {
        // This hides the whole tab bar, both tab buttons included, not just one tab.
        findViewById(R.id.menu_tabs).setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onSelectTab(int position) {
        // A request that arrives while the tabs are locked is dropped, not queued; the caller has
        // to ask again after unlocking.
        if (!tabsLocked) {
            showTab(position);
        }
    }

    @Override
    public FirebaseAnalytics getAnalyticsInstance() {
        // The fragments log through this shared instance instead of creating their own.
        return mFirebaseAnalytics;
    }
}
