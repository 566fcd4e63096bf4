/*
 * Stand-in for AndroidSwipeLayout's RecyclerSwipeAdapter (com.daimajia.swipe): a RecyclerView
 * adapter whose rows hold a SwipeLayout; one row stays open at a time.
 */
package com.daimajia.swipe.adapters;

import android.support.v7.widget.RecyclerView;

public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final SwipeItemTracker tracker = new SwipeItemTracker();

    public abstract int getSwipeLayoutResourceId(int position);

    @Override
    public void onViewAttachedToWindow(VH holder) {
        super.onViewAttachedToWindow(holder);
        tracker.track(holder.itemView, getSwipeLayoutResourceId(holder.getAdapterPosition()));
    }

    public void closeAllItems() {
        tracker.closeAllExcept(null);
    }
}
