/*
 * Menu screen for a random game: two seek bars choose a map size and an alcohol percentage, a
 * spinner picks the set of tasks, and a checkbox toggles dynamic task changing. Size and
 * percentage are loaded from MySharedPreferences in onAttach, shown and edited through the seek
 * bar listeners built in onCreateView, and written back in onStop and when the start button is
 * clicked. The hosting activity, cast to OnMainMenuFragmentListener, is told when a seek bar is
 * pressed or released, and is asked to start the players screen or open the task-set editor. The
 * spinner writes the chosen table name straight to preferences, and refreshSpinner reloads its
 * list from DBHelper.
 */
package com.evtevex.alkopoliya.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evtevex.alkopoliya.DBHelper;
import com.evtevex.alkopoliya.R;
import com.evtevex.alkopoliya.adapters.SetOfTasksSpinnerAdapter;
import com.evtevex.alkopoliya.managers.MySharedPreferences;
import com.evtevex.alkopoliya.structs.Constants;
import com.evtevex.alkopoliya.structs.OnMainMenuFragmentListener;
import com.evtevex.alkopoliya.structs.SetOfTasksData;

import java.util.ArrayList;

public class FragMenuRand extends Fragment implements View.OnClickListener {
    private TextView tvSize, tvAlco;
    private SeekBar sbSize, sbAlco;
    private AppCompatSpinner spSetOfTasks;
    private SetOfTasksSpinnerAdapter spAdapter;

    private OnMainMenuFragmentListener onFragListener;

    /**
     * curSize is the map size that is shown and stored; the progress of sbSize is curSize minus
     * minSize.
     */
    private int curSize, percAlco;
    /**
     * Both limits are grid values a*b-2 from the snapping loop (6*4-2 and 16*13-2), so both ends
     * of the bar can be reached.
     */
    private int minSize = 22, maxSize = 206;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Loaded here, before onCreateView, because setListeners uses both values to set the first
        // bar positions and labels.
        percAlco=MySharedPreferences.getRandAlcoPerc();
        curSize = MySharedPreferences.getRandMapSize();

        try {
            onFragListener = (OnMainMenuFragmentListener) getActivity();

        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_menu_rand,
                container, false);
        initializeInterface(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Looked up through the activity rather than a stored field; the null check skips the
        // update when the box is not in the activity's view hierarchy.
        AppCompatCheckBox chkDynamicChangeTasks = getActivity().findViewById(R.id.dynamic_change_tasks_chk);

        if(chkDynamicChangeTasks!=null){
            chkDynamicChangeTasks.setChecked(MySharedPreferences.isDynamicChangeTasksEnable());
        }
    }

    private void initializeInterface(View v) {
        tvSize = v.findViewById(R.id.rand_set_size_tv);
        tvAlco = v.findViewById(R.id.rand_set_alco_tv);
        sbSize = v.findViewById(R.id.rand_set_size_seekBar);
        sbAlco = v.findViewById(R.id.rand_set_alco_seekBar);

        AppCompatCheckBox chkDynamicChangeTasks = v.findViewById(R.id.dynamic_change_tasks_chk);
        chkDynamicChangeTasks.setOnClickListener(this);
        chkDynamicChangeTasks.setChecked(MySharedPreferences.isDynamicChangeTasksEnable());

        v.findViewById(R.id.rand_set_start_btn).setOnClickListener(this);
        v.findViewById(R.id.rand_set_of_tasks_btn).setOnClickListener(this);
        v.findViewById(R.id.dynamic_change_tasks_hint_btn).setOnClickListener(this);

        initSpinner(v);
        setListeners();
    }

    private void initSpinner(View v){
        spSetOfTasks = v.findViewById(R.id.rand_set_of_tasks_spinner);
        //text – имя таблицы   toShow – имя, которое будет отображено в спинере
        ArrayList<SetOfTasksData> spNames = new DBHelper(getContext()).getVisibleSetOfTasksNames();

        spAdapter = new SetOfTasksSpinnerAdapter(getContext(), R.layout.spinner_item, spNames);
        spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSetOfTasks.setAdapter(spAdapter);

        // getItemPos maps the stored table name to its adapter position, so the spinner opens on
        // the last chosen set.
        spSetOfTasks.setSelection(spAdapter.getItemPos(MySharedPreferences.getCurSetOfTasksTableName()));

        spSetOfTasks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection is saved at once, with no confirm step.
                MySharedPreferences.setCurSetOfTasksTableName(spAdapter.getTableName(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onStop() {
        // Saved on every stop, so the values persist even when no game was started.
        MySharedPreferences.setRandMapSize(curSize);
        MySharedPreferences.setRandAlcoPerc(percAlco);
        super.onStop();
    }

    private void setListeners() {
        // Shared by both seek bars: ACTION_DOWN reports false and ACTION_UP reports true to the
        // host, the same values the change listeners send when tracking starts and stops. The
        // catch also covers a null onFragListener.
        View.OnTouchListener touchListener =  (v, me) -> {
            v.performClick();
            try {
                int eventAction = me.getAction();

                switch (eventAction) {
                    case MotionEvent.ACTION_DOWN:
                        this.onFragListener.onRandSeekBarsTouch(false);
                        break;
                    case MotionEvent.ACTION_UP:
                        this.onFragListener.onRandSeekBarsTouch(true);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returning false leaves the event unconsumed, so the SeekBar still handles the drag.
            return false;
        };

        // The bar works in offsets from minSize: a range of 0..184 maps to sizes 22..206.
        sbSize.setMax(this.maxSize - this.minSize);

        tvSize.setText(curSize + "");

        sbSize.setOnTouchListener(touchListener);

        sbSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar s) {
                FragMenuRand.this.onFragListener.onRandSeekBarsTouch(true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
                FragMenuRand.this.onFragListener.onRandSeekBarsTouch(false);
            }

            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                // Only user drags are snapped; the setProgress call below reports fromUser as
                // false, so it does not enter this branch again.
                if (fromUser) {

                    // snap the size to the nearest a * b - 2 grid value
                    int a = 6, b = 4;
                    curSize = s.getProgress() + minSize;

                    // The loop grows a and b in turn (a++ when a is two larger than b, else b++),
                    // which gives sizes 22, 26, 33, 38, 46, 52, and so on. It stops at the first
                    // with a*b at least curSize+2, so it rounds up. Example: progress 10 gives 32;
                    // 28 < 34, then 35 >= 34, so a=7, b=5 and curSize becomes 33.
                    while (a * b < curSize + 2) {
                        if (a - b == 2) a++;
                        else b++;
                    }
                    curSize = a * b - 2;

                    tvSize.setText("" + curSize);
                    // The animated setProgress overload exists only from API 24 (N).
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        s.setProgress(curSize - minSize, true);
                    } else {
                        s.setProgress(curSize - minSize);
                    }
                }
            }
        });

        // Set after the listener is attached; fromUser is false, so the stored size is used as it
        // is.
        sbSize.setProgress(curSize - this.minSize);

        // Progress is the percentage itself, 0..100.
        sbAlco.setMax(100);
        sbAlco.setProgress(percAlco);
        tvAlco.setText(percAlco + "%");

        sbAlco.setOnTouchListener(touchListener);

        sbAlco.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar s) {
                FragMenuRand.this.onFragListener.onRandSeekBarsTouch(true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
                FragMenuRand.this.onFragListener.onRandSeekBarsTouch(false);
            }

            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                // Unlike the size bar, this updates on any progress change, from the user or from
                // code.
                FragMenuRand.this.percAlco = s.getProgress();
                FragMenuRand.this.tvAlco.setText(percAlco + "%");
            }
        });
    }

    /**
     * Reloads the visible task sets into the spinner, or builds the whole interface if the spinner
     * has not been set up yet.
     */
    public void refreshSpinner(Context context) {
        DBHelper dbHelper;
        try {
            dbHelper = new DBHelper(this.getContext());
        } catch (NullPointerException e) {
            // Used when building the helper with this fragment's context throws
            // NullPointerException; super.onAttach is then called with the passed context.
            dbHelper = new DBHelper(context);
            super.onAttach(context);
        }

        ArrayList<SetOfTasksData> spNames = dbHelper.getVisibleSetOfTasksNames();//text – имя таблицы   toShow – имя, которое будет отображено в спинере

        // When the adapter does not exist yet, an existing view is set up fully, which loads the
        // spinner by itself, so spNames is not used on this path.
        if (spAdapter == null) {
            View view = this.getView();
            if (view != null) {
                initializeInterface(view);
            } else {
                try {
                    // With neither an adapter nor a view, onDestroy is called and any
                    // NullPointerException from it is only printed.
                    this.onDestroy();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        } else {
            spAdapter.setData(spNames);
            // After the data is replaced, the selection is restored from the stored table name,
            // because positions may have moved.
            spSetOfTasks.setSelection(spAdapter.getItemPos(MySharedPreferences.getCurSetOfTasksTableName()));
        }
    }

    /**
     * Shows a dialog with the dynamic-change hint and a single button that closes it.
     */
    public void openDynamicChangeTasksHint() {
        AlertDialog.Builder dialogB = new AlertDialog.Builder(getContext());

        dialogB.setMessage(R.string.rand_dynamic_change_tasks_hints2);

        dialogB.setPositiveButton("Ok!", (dialog, whichButton) -> {
            dialog.dismiss();
        });

        dialogB.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case (R.id.rand_set_start_btn):
                // Saved here as well as in onStop, so the stored values are current before the
                // players screen is started with RandAlcoReqCode.
                MySharedPreferences.setRandMapSize(curSize);
                MySharedPreferences.setRandAlcoPerc(percAlco);

                this.onFragListener.onStartPlayersActivity(Constants.RandAlcoReqCode);
                break;
            case (R.id.rand_set_of_tasks_btn):
                this.onFragListener.onOpenSetOfTasksEditor();
                break;
            case (R.id.dynamic_change_tasks_chk):
                // Flips the stored flag instead of reading the box, so the box and the preference
                // must already agree; initializeInterface and onResume set the box from the
                // preference for this.
                MySharedPreferences.changeDynamicChangeTasksState();
                break;
            case (R.id.dynamic_change_tasks_hint_btn):
                openDynamicChangeTasksHint();
                break;
        }
    }
}
