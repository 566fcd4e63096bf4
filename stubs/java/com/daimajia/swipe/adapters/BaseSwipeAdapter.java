/*
 * Stand-in for AndroidSwipeLayout's BaseSwipeAdapter (com.daimajia.swipe): a list adapter whose
 * rows are made by generateView, filled by fillValues and hold a SwipeLayout.
 */
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class BaseSwipeAdapter extends BaseAdapter {

    private final SwipeItemTracker tracker = new SwipeItemTracker();

    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : generateView(position, parent);
        tracker.track(row, getSwipeLayoutResourceId(position));
        fillValues(position, row);
        return row;
    }

    public void closeAllItems() {
        tracker.closeAllExcept(null);
    }
}
