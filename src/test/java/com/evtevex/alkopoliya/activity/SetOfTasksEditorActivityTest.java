/*
 * Robolectric tests of the set-of-tasks editor and of a game run on a user set, each checked
 * against the database and preferences. One test drives the editor's buttons, list taps and name
 * dialogs from creating a user set to deleting it. Another narrows the other-tasks list through
 * the filter dialog. A third starts a random game on a three-task set and checks its board. The
 * helpers run the main looper after each action so that posted work and dialogs settle before the
 * next assertion.
 */
package com.evtevex.alkopoliya.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evtevex.alkopoliya.DBHelper;
import com.evtevex.alkopoliya.R;
import com.evtevex.alkopoliya.TestPrefs;
import com.evtevex.alkopoliya.managers.MySharedPreferences;
import com.evtevex.alkopoliya.structs.SetOfTasksData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetOfTasksEditorActivityTest {
    /**
     * Reads the same database the activities write, so the tests check stored results directly.
     */
    private DBHelper db;

    @Before
    public void setUp() {
        TestPrefs.reload(RuntimeEnvironment.getApplication());
        db = new DBHelper(RuntimeEnvironment.getApplication());
    }

    /**
     * Returns the first set whose isDef is false, or null when only default sets exist; each test
     * holds at most one user set at a time, so this finds that set.
     */
    private SetOfTasksData userSet() {
        for (SetOfTasksData set : db.getSetOfTasksAll()) if (!set.isDef) return set;
        return null;
    }

    /**
     * Runs every task queued on the main looper; clicks that post work need this before their
     * effects are checked.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fills the latest dialog's EditText with the name and presses its positive button; the cast
     * takes the dialog's view to be the EditText itself.
     */
    private static void answer(String name) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Clicks the row at position with its adapter id, as a tap would, then lets the resulting work
     * run.
     */
    private static void tap(ListView list, int position) {
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        idle();
    }

    /** The text size of a list's first row, in sp. */
    private static float rowTextSp(ListView list) {
        // Divides the row's pixel size by the pixels in one sp; at xhdpi and the default font
        // scale one sp is 2 px, so a 32 px row gives 32 / 2 = 16 sp.
        TextView row = list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1);
        return row.getTextSize() / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
                list.getResources().getDisplayMetrics());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void userSetIsCreatedEditedRenamedAndDeleted() {
        SetOfTasksEditorActivity editor =
                Robolectric.buildActivity(SetOfTasksEditorActivity.class).setup().get();
        idle();
        ListView inSet = editor.findViewById(R.id.sot_set_list);
        ListView others = editor.findViewById(R.id.sot_all_list);
        Spinner spinner = editor.findViewById(R.id.sot_spinner);
        // Counts from the stock data: 6 sets in the spinner, 18 tasks in the current set and 6
        // outside it.
        assertEquals(6, spinner.getAdapter().getCount());
        assertEquals(18, inSet.getAdapter().getCount());
        assertEquals(6, others.getAdapter().getCount());
        // Rows are 2 sp smaller than the editor's 18 sp, whatever the screen's density.
        assertEquals(16, rowTextSp(inSet), 0.01f);
        assertEquals(16, rowTextSp(others), 0.01f);

        // A default set is shown but not changed.
        tap(others, 0);
        assertEquals(18, inSet.getAdapter().getCount());

        // The new set starts with the shown set's 18 tasks and adds one spinner entry, 6 to 7.
        editor.findViewById(R.id.sot_new_btn).performClick();
        answer("Mine");
        SetOfTasksData mine = userSet();
        assertEquals("Mine", mine.name);
        assertEquals(18, mine.fields_IDs.size());
        assertEquals(7, spinner.getAdapter().getCount());

        // Each id is read before its tap, since a tap moves the task to the other list and changes
        // what that position holds; adding one and removing one keeps the saved set at 18 + 1 - 1
        // = 18.
        int added = (int) others.getAdapter().getItemId(0);
        tap(others, 0);
        int removed = (int) inSet.getAdapter().getItemId(1);
        tap(inSet, 1);
        editor.findViewById(R.id.sot_save_btn).performClick();
        List<Integer> ids = userSet().fields_IDs;
        assertEquals(18, ids.size());
        assertTrue(ids.contains(added));
        assertFalse(ids.contains(removed));

        while (inSet.getAdapter().getCount() > 0) tap(inSet, 0);
        editor.findViewById(R.id.sot_save_btn).performClick();
        assertEquals(editor.getString(R.string.sot_empty_set), ShadowToast.getTextOfLatestToast());
        assertEquals(18, userSet().fields_IDs.size());

        editor.findViewById(R.id.sot_rename_btn).performClick();
        answer("Ours");
        assertEquals("Ours", userSet().name);

        // The user set is made current first, so deleting it has to move the current set back to
        // Def_SOT_Primary.
        MySharedPreferences.setCurSetOfTasksTableName(mine.tableName);
        editor.findViewById(R.id.sot_delete_btn).performClick();
        idle();
        assertNull(userSet());
        // Deletion drops the set's own table too, not only its entry among the sets.
        assertFalse(db.isUserSotTableExists(mine.tableName));
        assertEquals("Def_SOT_Primary", MySharedPreferences.getCurSetOfTasksTableName());
        assertEquals(6, spinner.getAdapter().getCount());
    }

    @Test
    public void filterDialogNarrowsTheOtherTasks() {
        // With the NewYear set current, 19 tasks lie outside it, and 9 of them stay once alcohol
        // is off.
        MySharedPreferences.setCurSetOfTasksTableName("Def_SOT_NewYear");
        SetOfTasksEditorActivity editor =
                Robolectric.buildActivity(SetOfTasksEditorActivity.class).setup().get();
        idle();
        ListView others = editor.findViewById(R.id.sot_all_list);
        assertEquals(19, others.getAdapter().getCount());
        editor.findViewById(R.id.sot_filter_btn).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Alcohol off: only the non-alcohol tasks of any kind stay.
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(9, others.getAdapter().getCount());
    }

    @Test
    public void gameWithAUserSetHoldsOnlyItsTasks() throws Exception {
        // Ids 4, 9 and 14 become a user set, made current, for a game with a map size of 22 and
        // two players.
        ArrayList<Integer> ids = new ArrayList<>(Arrays.asList(4, 9, 14));
        MySharedPreferences.setCurSetOfTasksTableName(db.addNewSetOfTask("Three", ids));
        MySharedPreferences.setRandMapSize(22);
        MySharedPreferences.setPlayersNames(new String[]{"Ann", "Bob"});
        RandGameActivity game = Robolectric.buildActivity(RandGameActivity.class).setup().get();
        // Polls for up to 20 s, sleeping 10 ms and running the main looper each turn, until field
        // 23 has an image name; on timeout the loop just ends and the asserts below decide.
        long end = System.currentTimeMillis() + 20000;
        while (game.fields[23].getImageName() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        // Only the 22 fields between 0 and 23 are checked, and each must hold one of the three
        // ids.
        for (int i = 1; i < 23; i++) assertTrue(ids.contains(game.fields[i].getId()));
    }
}
