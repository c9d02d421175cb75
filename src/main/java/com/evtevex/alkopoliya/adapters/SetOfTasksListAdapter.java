/*
 * Plain list of the task fields currently chosen, drawn in the same row style as the filterable
 * list. Items are added at the front, removed by position, or replaced all at once by resetData,
 * and each change notifies the view. getFieldsIds returns the chosen ids in ascending order.
 */
package com.evtevex.alkopoliya.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evtevex.alkopoliya.R;
import com.evtevex.alkopoliya.structs.SetOfTasksFieldData;

import java.util.ArrayList;
import java.util.Collections;

public class SetOfTasksListAdapter extends BaseAdapter {

    private Context context;
    private float textSize = 0;

    private ArrayList<SetOfTasksFieldData> allFieldsData;
    private int textColor;
    private int bkgResId;

    public SetOfTasksListAdapter(Context context,
                                 ArrayList<SetOfTasksFieldData> data,
                                 float textSize) {
        this.context = context;
        this.allFieldsData = new ArrayList<>(data);
        this.textColor = this.context.getResources().getColor(R.color.dirt_white);
        // getDimension returns pixels, and dividing by scaledDensity turns the offset into sp
        // before it is subtracted. For example, an offset of 6 px at scaledDensity 3 removes 2 sp.
        this.textSize = textSize - this.context.getResources().
                getDimension(R.dimen.sot_listTasks_font_size_offset) /
                this.context.getResources().getDisplayMetrics().scaledDensity;
        this.bkgResId = R.drawable.button_choice_map;
    }

    @Override
    public int getCount() {
        return allFieldsData != null ? allFieldsData.size() : 0;
    }

    @Override
    public SetOfTasksFieldData getItem(int i) {
        return allFieldsData != null ? allFieldsData.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return allFieldsData.get(i).id;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if(view == null)
            view = View.inflate(this.context, android.R.layout.simple_list_item_1, null);

        TextView tv = view.findViewById(android.R.id.text1);
        view.setBackgroundResource(bkgResId);
        tv.setTextColor(textColor);
        tv.setTextSize(textSize);
        tv.setText(allFieldsData.get(i).text);

        return view;
    }

    public void addItem(SetOfTasksFieldData e) {
        allFieldsData.add(0, e);
        notifyDataSetChanged();
    }

    public ArrayList<SetOfTasksFieldData> getAllFieldsData() {
        // This is the live list, so a caller that changes it alters the rows without notifying the
        // view.
        return allFieldsData;
    }

    public SetOfTasksFieldData removeItem(int pos) {
        // The object returned is a new SetOfTasksFieldData built from the entry before that entry
        // leaves the list.
        SetOfTasksFieldData data = new SetOfTasksFieldData(allFieldsData.get(pos));
        allFieldsData.remove(pos);
        notifyDataSetChanged();
        return data;
    }

    public void resetData(ArrayList<SetOfTasksFieldData> data) {
        allFieldsData = new ArrayList<>(data);
        notifyDataSetChanged();
    }

    public ArrayList<Integer> getFieldsIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        for(SetOfTasksFieldData f : allFieldsData) ids.add(f.id);
        // Ids are sorted numerically whatever the display order: rows with ids 7, 2, 5 give [2, 5,
        // 7].
        Collections.sort(ids);
        return ids;
    }

    public void destroy() {
        // Entries are destroyed as well as removed. Afterwards the list and the context are null,
        // so the adapter cannot be used again.
        for(SetOfTasksFieldData e : allFieldsData) e.destroy();
        allFieldsData.clear();
        allFieldsData = null;
        context = null;
    }

}
