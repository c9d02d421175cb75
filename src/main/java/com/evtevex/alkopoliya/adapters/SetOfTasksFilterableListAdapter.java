/*
 * Filterable list of task fields built on three lists. allFieldsData holds every known field.
 * available holds the fields not yet selected. current holds the entries of available that pass
 * the filter, and it is what the list shows. resetData and addItem change available,
 * setFilterParam changes the filter, and each then rebuilds current through doFilter. removeItem
 * takes a shown row out of both current and available.
 */
package com.evtevex.alkopoliya.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evtevex.alkopoliya.R;
import com.evtevex.alkopoliya.filters.SotFieldDataFilter;
import com.evtevex.alkopoliya.filters.SotFieldDataFilterParam;
import com.evtevex.alkopoliya.structs.SetOfTasksFieldData;

import java.util.ArrayList;

public class SetOfTasksFilterableListAdapter extends BaseAdapter {

    private Context context;
    private float textSize = 0;

    private SotFieldDataFilter filter;
    private ArrayList<SetOfTasksFieldData> allFieldsData;
    private ArrayList<SetOfTasksFieldData> available;
    /**
     * doFilter rebuilds this list each time it runs, so the list view always reads a filtered
     * snapshot of available.
     */
    private ArrayList<SetOfTasksFieldData> current;
    private int textColor;
    private int bkgResId;

    public SetOfTasksFilterableListAdapter(Context context, float textSize) {
        this.context = context;
        allFieldsData = new ArrayList<>();
        available = new ArrayList<>();
        current = new ArrayList<>();
        textColor = this.context.getResources().getColor(R.color.dirt_white);
        // The row font is the caller's size in sp minus a fixed dimension offset, taken in sp too,
        // for example 20 minus 2 gives 18.
        this.textSize = textSize - this.context.getResources().
                getDimension(R.dimen.sot_listTasks_font_size_offset) /
                this.context.getResources().getDisplayMetrics().scaledDensity;
        bkgResId = R.drawable.button_choice_map;
        filter = new SotFieldDataFilter();
    }

    @Override
    public int getCount() {
        return current != null ? current.size() : 0;
    }

    @Override
    public SetOfTasksFieldData getItem(int i) {
        return current != null ? current.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return current.get(i).id;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if(view == null)
            view = View.inflate(this.context, android.R.layout.simple_list_item_1, null);

        TextView tv = view.findViewById(android.R.id.text1);
        view.setBackgroundResource(bkgResId);
        tv.setTextColor(textColor);
        tv.setTextSize(textSize);
        tv.setText(current.get(i).text);

        return view;
    }

    public void addItem(SetOfTasksFieldData e) {
        // Only fields from the last resetData set are taken back; any other field is ignored.
        // Inserting at index 0 puts a returned field at the top, provided it passes the filter.
        if(allFieldsData.contains(e)) {
            available.add(0, e);
            doFilter();
        }
    }

    public SetOfTasksFieldData removeItem(int pos) {
        // The item is also removed from available so the next doFilter does not bring it back; no
        // re-filtering happens here.
        SetOfTasksFieldData d = current.remove(pos);
        available.remove(d);
        notifyDataSetChanged();
        return d;
    }

    public void resetData(ArrayList<SetOfTasksFieldData> data,
                             ArrayList<SetOfTasksFieldData> selectedItems) {
        allFieldsData = new ArrayList<>(data);
        // available starts as every field minus the selected ones. For example, fields A, B, C
        // with B selected leave A and C.
        available = new ArrayList<>(data);
        available.removeAll(selectedItems);
        doFilter();
    }

    public void destroy() {
        // The same objects can sit in all three lists. Once this runs, every list and the context
        // are null, so the adapter cannot be used again.
        for(SetOfTasksFieldData e : allFieldsData) e.destroy();
        allFieldsData.clear();
        allFieldsData = null;
        for(SetOfTasksFieldData e : available) e.destroy();
        available.clear();
        available = null;
        for(SetOfTasksFieldData e : current) e.destroy();
        current.clear();
        current = null;
        context = null;
    }


    public void setFilterParam(SotFieldDataFilterParam p) {
        filter.setFilterParam(p);
        doFilter();
    }

    public SotFieldDataFilterParam getFilterParam() {
        return filter.getFilterParam();
    }

    private boolean isFiltering() {
        return filter != null && filter.isFiltering();
    }

    private void doFilter() {
        current.clear();
        // With no active filter, current becomes a full copy of available. Otherwise only the
        // matches are kept, in available's order.
        if(isFiltering()) {
            for (SetOfTasksFieldData datum : available) {
                if (filter.isMatch(datum))
                    this.current.add(datum);
            }
        }
        else current = new ArrayList<>(available);
        notifyDataSetChanged();
    }
}
