/*
 * Edits sets of tasks. Every task and every set is loaded from DBHelper once. showSet splits the
 * tasks into the chosen set's list and the rest. Taps move tasks between the two lists only in
 * memory, until Save writes the left list's IDs. New, rename and delete write to the database
 * first, then change the spinner adapter's data and call updateParentAdapter with the hidden set.
 * Each editing action other than New goes through isEditable.
 */
package com.evtevex.alkopoliya.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.evtevex.alkopoliya.DBHelper;
import com.evtevex.alkopoliya.MyContextWrapper;
import com.evtevex.alkopoliya.R;
import com.evtevex.alkopoliya.adapters.SetOfTasksFilterableListAdapter;
import com.evtevex.alkopoliya.adapters.SetOfTasksListAdapter;
import com.evtevex.alkopoliya.adapters.SetOfTasksSpinnerAdapter;
import com.evtevex.alkopoliya.filters.SotFieldDataFilterParam;
import com.evtevex.alkopoliya.managers.MySharedPreferences;
import com.evtevex.alkopoliya.structs.SetOfTasksData;
import com.evtevex.alkopoliya.structs.SetOfTasksFieldData;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Editor of the sets of tasks: the chosen set's tasks on the left, the others (filterable) on the
 * right. User sets are changed by tapping tasks across, default sets are only shown.
 */
public class SetOfTasksEditorActivity extends AppCompatActivity {
    /**
     * The same size is passed to both task lists.
     */
    private static final float TEXT_SIZE = 18;

    private DBHelper dbHelper;
    /**
     * Loaded once; showSet filters this list and never queries the database again.
     */
    private ArrayList<SetOfTasksFieldData> allTasks;
    private SetOfTasksSpinnerAdapter spAdapter;
    private SetOfTasksListAdapter setAdapter;
    private SetOfTasksFilterableListAdapter otherAdapter;
    private AppCompatSpinner spinner;
    // The hidden default set stays in the adapter's data but out of the spinner.
    private SetOfTasksData hiddenSet;
    /**
     * The set every button acts on. It changes only in showSet.
     */
    private SetOfTasksData curSet;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_of_tasks_editor);
        dbHelper = new DBHelper(this);
        allTasks = dbHelper.getSotFieldsData();

        ArrayList<SetOfTasksData> sets = dbHelper.getSetOfTasksAll();
        // If several sets are invisible, the last one seen is kept.
        for (SetOfTasksData set : sets) {
            if (!set.visible) hiddenSet = set;
        }
        spAdapter = new SetOfTasksSpinnerAdapter(this, R.layout.spinner_item, sets);
        spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // This call is repeated after every change to spAdapter.data below, always with the same
        // hiddenSet.
        spAdapter.updateParentAdapter(hiddenSet);
        spinner = findViewById(R.id.sot_spinner);
        spinner.setAdapter(spAdapter);

        setAdapter = new SetOfTasksListAdapter(this, new ArrayList<>(), TEXT_SIZE);
        otherAdapter = new SetOfTasksFilterableListAdapter(this, TEXT_SIZE);
        ListView setList = findViewById(R.id.sot_set_list);
        ListView otherList = findViewById(R.id.sot_all_list);
        setList.setAdapter(setAdapter);
        otherList.setAdapter(otherAdapter);
        setList.setOnItemClickListener((parent, view, position, id) -> {
            // The removed task is passed straight to the other adapter, so the task moves rather
            // than being copied. Nothing is stored until Save.
            if (isEditable()) otherAdapter.addItem(setAdapter.removeItem(position));
        });
        otherList.setOnItemClickListener((parent, view, position, id) -> {
            if (isEditable()) setAdapter.addItem(otherAdapter.removeItem(position));
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showSet(spAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // A negative position, when the stored table name is not found, is clamped to the first
        // item.
        int curPos = spAdapter.getItemPos(MySharedPreferences.getCurSetOfTasksTableName());
        spinner.setSelection(Math.max(curPos, 0));
        // The set is shown directly instead of waiting for the listener, so both lists are filled
        // before the first layout.
        showSet(spAdapter.getItem(spinner.getSelectedItemPosition()));

        // New is not gated by isEditable, so a copy of a default set can be made and then edited.
        findViewById(R.id.sot_new_btn).setOnClickListener(v -> askName(null, this::addSet));
        findViewById(R.id.sot_rename_btn).setOnClickListener(v -> {
            if (isEditable()) askName(curSet.name, this::renameSet);
        });
        findViewById(R.id.sot_delete_btn).setOnClickListener(v -> {
            if (isEditable()) deleteSet();
        });
        findViewById(R.id.sot_save_btn).setOnClickListener(v -> {
            if (isEditable()) saveSet();
        });
        findViewById(R.id.sot_filter_btn).setOnClickListener(v -> openFilterDialog());
    }

    private boolean isEditable() {
        // Default sets are refused with a toast, and the caller then does nothing.
        if (curSet.isDef) {
            Toast.makeText(this, R.string.sot_default_set, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void showSet(SetOfTasksData set) {
        curSet = set;
        ArrayList<SetOfTasksFieldData> selected = new ArrayList<>();
        for (SetOfTasksFieldData task : allTasks) {
            // The selected list keeps the order of allTasks, not the order of the set's stored
            // IDs.
            if (set.fields_IDs.contains(task.id)) selected.add(task);
        }
        setAdapter.resetData(selected);
        // The right-hand adapter gets every task together with the selected ones, so it can leave
        // out the tasks already in the set.
        otherAdapter.resetData(allTasks, selected);
    }

    private void selectSet(String tableName) {
        // Sets both the spinner position and the shown lists from one table name.
        spinner.setSelection(spAdapter.getItemPos(tableName));
        showSet(spAdapter.getItem(tableName));
    }

    private interface NameListener {
        void onName(String name);
    }

    private void askName(String name, NameListener listener) {
        EditText input = new EditText(this);
        input.setHint(R.string.sot_name_hint);
        input.setText(name);
        new AlertDialog.Builder(this)
                .setTitle(R.string.sot_name_hint)
                .setView(input)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String text = input.getText().toString().trim();
                    // Blank or whitespace-only input is ignored, and the listener gets the name
                    // trimmed.
                    if (!text.isEmpty()) listener.onName(text);
                })
                .setNegativeButton(R.string.report_cancel, null)
                .show();
    }

    /** A new set starts with the tasks of the chosen one. */
    private void addSet(String name) {
        // The left list as it is on screen, unsaved moves included, becomes the new set's content.
        ArrayList<Integer> ids = setAdapter.getFieldsIds();
        String tableName = dbHelper.addNewSetOfTask(name, ids);
        // Added to the adapter's data so the new set appears without reloading the sets from the
        // database.
        spAdapter.data.add(new SetOfTasksData(tableName, false, name, ids));
        spAdapter.updateParentAdapter(hiddenSet);
        selectSet(tableName);
    }

    private void renameSet(String name) {
        // The spinner is renamed only when the database rename succeeded.
        if (dbHelper.renameSetOfTasks(name, curSet.tableName)) {
            spAdapter.changeItemName(curSet.tableName, name);
            spAdapter.updateParentAdapter(hiddenSet);
        }
    }

    private void deleteSet() {
        ArrayList<String> tableNames = new ArrayList<>(Collections.singletonList(curSet.tableName));
        // On a database failure, the spinner and the shown set stay unchanged.
        if (!dbHelper.deleteSetOfTasks(tableNames)) return;
        spAdapter.remove(tableNames);
        spAdapter.updateParentAdapter(hiddenSet);
        // Looked up among all data, hidden set included. If the stored current set was the one
        // just deleted, the stored choice falls back to Def_SOT_Primary.
        if (spAdapter.getItemFromAllData(MySharedPreferences.getCurSetOfTasksTableName()) == null) {
            MySharedPreferences.setCurSetOfTasksTableName("Def_SOT_Primary");
        }
        // Def_SOT_Primary is shown after every successful delete, whether or not the stored choice
        // changed.
        selectSet("Def_SOT_Primary");
    }

    private void saveSet() {
        ArrayList<Integer> ids = setAdapter.getFieldsIds();
        // On failure the empty-set toast is shown and curSet keeps its old IDs.
        if (dbHelper.updateSetOfTasksFieldsIds(curSet.tableName, ids)) {
            // Updated only on success, because showSet reads fields_IDs when this set is shown
            // again.
            curSet.fields_IDs = ids;
            Toast.makeText(this, R.string.sot_saved, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.sot_empty_set, Toast.LENGTH_SHORT).show();
        }
    }

    private void openFilterDialog() {
        SotFieldDataFilterParam p = otherAdapter.getFilterParam();
        // This order must match R.array.sot_filter_names and the indices 0 to 8 read back below.
        boolean[] flags = {p.alco, p.nonalco, p.creative, p.with_choice, p.add_move, p.pass_move,
                p.gender_division, p.joint, p.unclassified};
        new AlertDialog.Builder(this)
                .setTitle(R.string.sot_filter)
                .setMultiChoiceItems(R.array.sot_filter_names, flags,
                        (dialog, which, isChecked) -> flags[which] = isChecked)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    SotFieldDataFilterParam param = new SotFieldDataFilterParam();
                    param.alco = flags[0];
                    param.nonalco = flags[1];
                    param.creative = flags[2];
                    param.with_choice = flags[3];
                    param.add_move = flags[4];
                    param.pass_move = flags[5];
                    param.gender_division = flags[6];
                    param.joint = flags[7];
                    param.unclassified = flags[8];
                    otherAdapter.setFilterParam(param);
                })
                .show();
    }
}
