/*
 * Robolectric tests of DBHelper and RandFieldsDataGen on the bundled data. They cover a fresh
 * install's tasks and sets, texts by locale, a language with no task texts, filling a 54-field
 * board from two sets, a map row with an empty image name, and upgrades from versions 3, 8 and 10
 * to 11.
 */
package com.evtevex.alkopoliya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evtevex.alkopoliya.managers.MySharedPreferences;
import com.evtevex.alkopoliya.structs.FieldRand;
import com.evtevex.alkopoliya.structs.RandFieldsData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskDataTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Each test reloads the static preferences from its own application.
        TestPrefs.reload(context);
    }

    @Test
    public void newInstallBuildsTasksAndDefaultSets() {
        DBHelper db = new DBHelper(context);
        ArrayList<RandFieldsData> tasks = db.getFieldsData();
        assertEquals(24, tasks.size());
        // The task IDs run densely from 0 to 23, in order.
        for (int i = 0; i < tasks.size(); i++) assertEquals(i, tasks.get(i).id);
        assertEquals("Tell a short joke.", tasks.get(0).text);
        assertEquals(6, db.getVisibleSetOfTasksNames().size());
        // Index 1 of the visible sets is the primary set.
        assertEquals("Primary", db.getVisibleSetOfTasksNames().get(1).name);
    }

    @Test
    public void aLanguageWithoutTaskTextsIsRebuiltOnceAndGivesNoTasks() {
        Resources res = context.getResources();
        // Only the language prefix is changed, to "XX", so the helper looks for task texts that do
        // not exist. Every other string resolves normally.
        Resources noTexts = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.lang_prefix ? "XX" : super.getString(id);
            }
        };
        DBHelper db = new DBHelper(new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return noTexts;
            }
        });
        assertTrue(db.getFieldsData().isEmpty());
        // A normal helper created afterwards still finds all 24 tasks.
        assertEquals(24, new DBHelper(context).getFieldsData().size());
    }

    @Test
    @Config(qualifiers = "ru")
    public void tasksFollowTheLocale() {
        DBHelper db = new DBHelper(context);
        assertEquals("Расскажи короткий анекдот.", db.getFieldsData().get(0).text);
        assertEquals("Основной", db.getVisibleSetOfTasksNames().get(1).name);
    }

    /** Runs the board's data generator over the fields; true once it reported them done. */
    private boolean generate(FieldRand[] fields) throws InterruptedException {
        List<Integer> messages = new ArrayList<>();
        // Construction alone starts the generator. The test waits for a message with what == 1,
        // which it treats as the fields being done.
        new RandFieldsDataGen(fields, context, 50, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        });
        // Gives up after 20 seconds, in which case generate returns false. It polls every 10 ms
        // and drains the main looper, so messages posted to the handler are delivered.
        long end = System.currentTimeMillis() + 20000;
        while (!messages.contains(1) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return messages.contains(1);
    }

    @Test
    public void randomBoardIsFilledForPrimaryAndAllSets() throws Exception {
        for (String set : new String[]{"Def_SOT_Primary", "Def_SOT_All"}) {
            MySharedPreferences.setCurSetOfTasksTableName(set);
            List<Integer> allowed = new DBHelper(context).getFieldsIdsFromSOTbyTableName(set);
            // Field 0 is the start, field 53 the finish, and fields 1 to 52 hold tasks.
            FieldRand[] fields = new FieldRand[54];
            for (int i = 0; i < fields.length; i++) fields[i] = new FieldRand(800, 480, i, 0, 10, 10);
            assertTrue(set, generate(fields));
            assertEquals("rand_start_1", fields[0].getImageName());
            assertEquals("rand_finish_1", fields[53].getImageName());
            for (int i = 1; i < 53; i++) {
                FieldRand f = fields[i];
                // Each task text starts with its field index, for example "7. ", and no text keeps
                // a "%".
                assertTrue(f.getText(), f.getText().startsWith(i + ". "));
                assertFalse(f.getText(), f.getText().contains("%"));
                assertTrue(allowed.contains(f.getId()));
                // getIdentifier returns 0 when no drawable has that name, so each task image must
                // exist.
                assertNotEquals(0, context.getResources().getIdentifier(f.getImageName(), "drawable",
                        context.getPackageName()));
                if (f.getId_Listener() == 0) {
                    // Fields without a listener must not move a player off the board. For example,
                    // field 50 with 3 steps would reach 53 and fail.
                    int target = i + f.getNumSteps();
                    assertTrue(set + " field " + i, target >= 0 && target <= 52);
                }
            }
        }
    }

    @Test
    public void aMapRowWithoutAnImageNameGivesAFieldWithoutAnImage() throws Exception {
        // Inserts a single task row with an empty Img_Name, together with its English text row.
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("_id", 1);
        v.put("Num_Steps", 0f);
        v.put("Img_Name", "");
        db.insert("SmallMapTasks", null, v);
        v.clear();
        v.put("_id", 1);
        v.put("Txt", "Dance");
        v.put("Text_Button_1", "OK");
        db.insert("SmallMapTasksEN", null, v);
        MySharedPreferences.setCurGameReqCode(1);
        // Three fields: the start, one task and the finish.
        FieldRand[] fields = new FieldRand[3];
        for (int i = 0; i < fields.length; i++) fields[i] = new FieldRand(800, 480, i, 0, 10, 10);
        generate(fields);
        assertEquals("1. Dance", fields[1].getText());
        // The empty image name yields a null image name, not an empty string.
        assertNull(fields[1].getImageName());
        assertEquals("rand_finish_1", fields[2].getImageName());
    }

    /**
     * Reads the first column of the first row, which holds the single value of a COUNT or SUM
     * query.
     */
    private static int count(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void upgradeKeepsWhatEachVersionPromises() {
        DBHelper helper = new DBHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        // From version 3: the Images table is rebuilt from the assets.
        db.execSQL("DELETE FROM Images");
        // With Images emptied, upgrading from 3 refills it with 4 rows.
        helper.onUpgrade(db, 3, 11);
        assertEquals(4, count(db, "SELECT COUNT(*) FROM Images"));

        // From version 8: user sets of the old SetOfTasks table move into UserSetOfTasks.
        db.execSQL("CREATE TABLE SetOfTasks (Table_Name text, Name text, Tag text, IsDef int)");
        ContentValues v = new ContentValues();
        v.put("Table_Name", "Old");
        v.put("Name", "Mine");
        v.put("Tag", "2;5;7;");
        v.put("IsDef", 0);
        db.insert("SetOfTasks", null, v);
        // v still holds the first row's values. Overwriting two of them adds a default row, which
        // must not be migrated.
        v.put("Name", "Default");
        v.put("IsDef", 1);
        db.insert("SetOfTasks", null, v);
        helper.onUpgrade(db, 8, 11);
        Cursor c = db.rawQuery("SELECT Table_Name, Name FROM UserSetOfTasks", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        String table = c.getString(0);
        assertEquals("Mine", c.getString(1));
        c.close();
        // The migrated set holds IDs 2, 5 and 7: 3 rows, summing to 14.
        assertEquals(3, count(db, "SELECT COUNT(*) FROM " + table));
        assertEquals(14, count(db, "SELECT SUM(id_field) FROM " + table));

        // From version 10: user sets stay as they are, default sets are rebuilt.
        db.execSQL("DELETE FROM Def_SOT_Primary");
        // From version 10, the user set keeps its 3 rows and the emptied Def_SOT_Primary is
        // refilled with 18.
        helper.onUpgrade(db, 10, 11);
        assertEquals(1, count(db, "SELECT COUNT(*) FROM UserSetOfTasks"));
        assertEquals(3, count(db, "SELECT COUNT(*) FROM " + table));
        assertEquals(18, count(db, "SELECT COUNT(*) FROM Def_SOT_Primary"));
        db.close();
    }
}
