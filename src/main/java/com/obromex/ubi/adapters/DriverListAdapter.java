/*
 * Fills a ListView with one row per driver notification-settings entry, each showing its label.
 * Rows are reused through an OtherDriverHolder kept in the view's tag, and a click on a row
 * reports its position to the listener.
 */
package com.obromex.ubi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obromex.dd.networking.model.Driver;
import com.obromex.ubi.adapters.holders.OtherDriverHolder;
import com.selective.drive.R;

import java.util.ArrayList;

public class DriverListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private ArrayList<Driver.DriverNotificationSettings> drivers;
    private OnDriverClickListener listener;

    public DriverListAdapter(Context context, ArrayList<Driver.DriverNotificationSettings> userGroups, OnDriverClickListener listener) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.drivers = userGroups;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return drivers.size();
    }

    @Override
    public Object getItem(int position) {
        return drivers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers must rely on positions rather than ids.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        OtherDriverHolder driverVH;
        if (convertView == null) {
            // Because the inflate call gets no parent, the layout parameters of the root element
            // in the layout file are ignored.
            convertView = inflater.inflate(R.layout.other_driver_list_item, null);
            driverVH = new OtherDriverHolder(convertView);

            convertView.setTag(driverVH);
        } else {
            // A recycled row already carries its holder in its tag, so no new lookups are needed.
            driverVH = (OtherDriverHolder) convertView.getTag();
        }

        // The click listener on the name's parent is set again on every call. This means a
        // recycled row reports its current position, not the position it was first built for.
        driverVH.nameView.setText(drivers.get(position).getLabel());
        ((ViewGroup)driverVH.nameView.getParent()).setOnClickListener(v -> listener.onDriverClick(position));

        return convertView;
    }

    public interface OnDriverClickListener {
        void onDriverClick(int position);
    }
}
