/*
 * Presents discovered Nearby endpoints as a list of names in one-line rows. It keeps its own copy
 * of the caller's list. setItems swaps that copy for a fresh one, and destroy empties it and drops
 * the context.
 */
package com.evtevex.alkopoliya.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evtevex.alkopoliya.multiplayer.NearbyMultService;

import java.util.ArrayList;

public class DiscoveredDevicesAdapter extends BaseAdapter {

    private ArrayList<NearbyMultService.Endpoint> endpoints;
    private Context context;

    public DiscoveredDevicesAdapter(Context context, ArrayList<NearbyMultService.Endpoint> discovered) {
        // Because the list is copied, later changes to the caller's list do not show until
        // setItems is called.
        endpoints = new ArrayList<>(discovered);
        this.context = context;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return endpoints.size();
    }

    @Override
    public NearbyMultService.Endpoint getItem(int i) {
        // A position outside the list gives null instead of throwing.
        if(i < endpoints.size() && i >= 0)
            return endpoints.get(i);
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row is reused when one is passed in; only otherwise is the platform's
        // one-line layout inflated.
        if(view == null) view = View.inflate(context, android.R.layout.simple_list_item_1, null);

        TextView tv = view.findViewById(android.R.id.text1);
        tv.setText(endpoints.get(i).getName());

        return view;
    }

    public void setItems(ArrayList<NearbyMultService.Endpoint> list) {
        endpoints.clear();
        endpoints = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    public void destroy() {
        endpoints.clear();
        context = null;
    }
}
