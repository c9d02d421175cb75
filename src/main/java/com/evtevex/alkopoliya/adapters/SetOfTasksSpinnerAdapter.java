/*
 * Spinner adapter over sets of tasks that keeps two lists. data is the caller's full list, held by
 * reference. parentData is a copy of it that the spinner shows and that may leave one entry out.
 * Most mutators first rebuild parentData from data and then act by position. Lookups by table name
 * search either the shown list or the full list. getItem and getCount are overridden to read
 * parentData, while the superclass's own storage is filled once here and cleared in destroy.
 */
package com.evtevex.alkopoliya.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evtevex.alkopoliya.R;
import com.evtevex.alkopoliya.structs.SetOfTasksData;

import java.util.ArrayList;

public class SetOfTasksSpinnerAdapter extends ArrayAdapter<SetOfTasksData> {

    public ArrayList<SetOfTasksData> parentData;
    public ArrayList<SetOfTasksData> data;

    public SetOfTasksSpinnerAdapter(Context context, int resource, ArrayList<SetOfTasksData> data) {
        super(context, resource);
        // data is not copied, so renames and removals made through this adapter also change the
        // caller's list.
        this.data = data;
        parentData = new ArrayList<>(data);
        super.addAll(parentData);
    }

    @Override
    public SetOfTasksData getItem(int position) {
        return parentData.get(position);
    }

    @Override
    public int getCount() {
        return parentData.size();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null)
            convertView = super.getView(position, null, parent);
        TextView tv = convertView.findViewById(R.id.text1);
        tv.setText(parentData.get(position).name);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null)
            convertView = super.getDropDownView(position, null, parent);
        TextView tv = convertView.findViewById(android.R.id.text1);
        tv.setText(parentData.get(position).name);
        return convertView;
    }

    public void setData(ArrayList<SetOfTasksData> data) {
        this.data = data;
        parentData = new ArrayList<>(data);
        super.notifyDataSetChanged();
    }

    public void updateParentAdapter() {
        parentData = new ArrayList<>(data);
        super.notifyDataSetChanged();
    }

    public void updateParentAdapter(SetOfTasksData itemToRemove) {
        // The shown list becomes data minus this one item; calling updateParentAdapter() with no
        // argument brings the item back.
        parentData = new ArrayList<>(data);
        parentData.remove(itemToRemove);
        super.notifyDataSetChanged();
    }


    public void remove(ArrayList<String> tableNames) {
        // parentData is a fresh copy, so a position from getItemPos points to the same entry in
        // data and the two lists stay aligned. Each name is looked up again after earlier removals
        // have shifted the positions.
        parentData = new ArrayList<>(data);
        int pos;
        for (String tableName : tableNames) {
            pos = getItemPos(tableName);
            if(pos > -1) {
                data.remove(pos);
                parentData.remove(pos);
            }
        }
        super.notifyDataSetChanged();
    }

    public String getTableName(int position) {
        return parentData.get(position).tableName;
    }

    public SetOfTasksData getItem(String tableName) {
        int pos = getItemPos(tableName);
        if(pos > -1) return parentData.get(pos);
        return null;
    }

    public SetOfTasksData getItemFromAllData(String tableName) {
        int pos = getItemPosInAllData(tableName);
        if(pos > -1) return data.get(pos);
        return null;
    }

    public int getItemPos(String tableName) {
        for(int i = 0; i < parentData.size(); i++)
            if(parentData.get(i).tableName.equals(tableName)) return i;
        return -1;
    }

    public int getItemPosInAllData(String tableName) {
        for(int i = 0; i < data.size(); i++)
            if(data.get(i).tableName.equals(tableName)) return i;
        return -1;
    }

    public void changeItemName(String tableName, String name) {
        // The copy is shallow, so both lists hold the same objects and one assignment would rename
        // the entry in both. An unknown table name changes nothing and sends no notification.
        parentData = new ArrayList<>(data);
        int pos = getItemPos(tableName);
        if(pos > -1) {
            data.get(pos).name = name;
            parentData.get(pos).name = name;
            super.notifyDataSetChanged();
        }
    }

    public void destroy() {
        super.clear();
        for(SetOfTasksData d : data) d.destroy();
        data.clear();
        data = null;
    }
}
