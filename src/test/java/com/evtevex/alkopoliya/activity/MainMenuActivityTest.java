/*
 * Robolectric tests of the launcher. They check the starting tab, switching tabs and locking them,
 * hiding the tab bar, choosing each of five languages through the spinner with recreation and
 * localized texts (the editor's filter dialog included), and the first start under a German system
 * locale. Preferences are reloaded before each test.
 */
package com.evtevex.alkopoliya.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.evtevex.alkopoliya.R;
import com.evtevex.alkopoliya.TestPrefs;
import com.evtevex.alkopoliya.managers.MySharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {
    @Before
    public void setUp() {
        TestPrefs.reload(RuntimeEnvironment.getApplication());
    }

    /**
     * A view counts as shown only if it and every ancestor up to the root are VISIBLE. Views
     * inside a hidden fragment therefore count as not shown, and a missing view gives false.
     */
    private static boolean shown(MainMenuActivity activity, int viewId) {
        View v = activity.findViewById(viewId);
        while (v != null && v.getVisibility() == View.VISIBLE) {
            if (!(v.getParent() instanceof View)) return true;
            v = (View) v.getParent();
        }
        return false;
    }

    @Test
    public void menuStartsOnTheRandomTabAndSwitchesTabs() {
        MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // Fragment transactions are committed asynchronously, so the main looper is drained before
        // any check.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shown(activity, R.id.rand_set_start_btn));
        assertFalse(shown(activity, R.id.mult_start_stop_server_btn));
        Spinner sets = activity.findViewById(R.id.rand_set_of_tasks_spinner);
        // Six visible sets, the same count TaskDataTest finds in the database.
        assertEquals(6, sets.getAdapter().getCount());
        assertEquals("Primary", ((TextView) sets.getSelectedView()).getText().toString());
        assertEquals("52", ((TextView) activity.findViewById(R.id.rand_set_size_tv)).getText().toString());
        assertEquals("25%", ((TextView) activity.findViewById(R.id.rand_set_alco_tv)).getText().toString());

        activity.findViewById(R.id.menu_tab_mult).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity, R.id.mult_start_stop_server_btn));
        assertFalse(shown(activity, R.id.rand_set_start_btn));

        // While a seek bar is held the tabs stay; "select map" then reaches the random tab.
        activity.onRandSeekBarsTouch(false);
        activity.onSelectTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity, R.id.mult_start_stop_server_btn));
        activity.onRandSeekBarsTouch(true);
        activity.onSelectTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity, R.id.rand_set_start_btn));

        activity.onHideViewPager(true);
        assertFalse(shown(activity, R.id.menu_tab_rand));
    }

    @Test
    public void eachChosenLanguageIsStoredAndShown() {
        ActivityController<MainMenuActivity> controller =
                Robolectric.buildActivity(MainMenuActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Under the test's default locale, the first start stores English, which is 1.
        assertEquals(1, MySharedPreferences.getLanguage());
        // Each array is indexed by language number: 0 DE, 1 EN, 2 BE, 3 RU, 4 UK.
        String[] prefixes = {"DE", "EN", "BE", "RU", "UK"};
        String[] tabs = {"Zufallskarte", "Random map", "Выпадковая карта", "Случайная карта", "Випадкова мапа"};
        String[] startButtons = {"Los geht's!", "Let's go!", "Паехалі!", "Поехали!", "Поїхали!"};
        String[] primarySets = {"Grundset", "Primary", "Асноўны", "Основной", "Основний"};
        String[] filters = {"Alkohol", "Alcohol", "Алкаголь", "Алкоголь", "Алкоголь"};
        // Every language is visited once. Each choice differs from the one stored before it, so
        // the spinner's guard never skips a change.
        for (int lang : new int[]{3, 0, 2, 4, 1}) {
            // Fetched from the controller on each pass, because recreation replaces the activity.
            Spinner languages = controller.get().findViewById(R.id.menu_lang_spinner);
            languages.setSelection(lang);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(lang, MySharedPreferences.getLanguage());

            // The controller recreates the activity, and the new instance is read with the newly
            // stored language.
            MainMenuActivity menu = controller.recreate().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(prefixes[lang], menu.getString(R.string.lang_prefix));
            assertEquals(tabs[lang], ((TextView) menu.findViewById(R.id.menu_tab_rand)).getText().toString());
            assertEquals(startButtons[lang], menu.getString(R.string.rand_fieldStart_btn));
            Spinner sets = menu.findViewById(R.id.rand_set_of_tasks_spinner);
            assertEquals(primarySets[lang], ((TextView) sets.getSelectedView()).getText().toString());

            // A fresh editor is built for each language, and its filter dialog's first item must
            // be localized too.
            SetOfTasksEditorActivity editor = Robolectric.buildActivity(SetOfTasksEditorActivity.class).setup().get();
            editor.findViewById(R.id.sot_filter_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals(filters[lang], dialog.getListView().getAdapter().getItem(0).toString());
            dialog.dismiss();
        }
    }

    @Test
    @Config(qualifiers = "de")
    public void firstStartTakesTheSystemLanguage() {
        MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        assertEquals(0, MySharedPreferences.getLanguage());
        assertEquals("DE", activity.getString(R.string.lang_prefix));
    }
}
