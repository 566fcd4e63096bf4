/*
 * Shows a host dialog's trip categories as swipeable rows, each with a delete button behind it.
 * The host owns the tag list: the adapter reads counts, IDs and rows from it, and a delete removes
 * from it directly. Rows are inflated in generateView, with their child views cached in a holder
 * on the view tag. They are then filled for each position in fillValues.
 */
package com.obromex.ubi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.obromex.dd.networking.model.TripCategory;
import com.obromex.ubi.adapters.holders.TitleBodyIconHolder;
import com.obromex.ubi.dialogs.TripTagListDialog;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.selective.drive.R;

public class TripTagSwipeAdapter extends BaseSwipeAdapter {

    private TripTagListDialog host;


    public TripTagSwipeAdapter(TripTagListDialog host) {
        this.host = host;
    }

    @Override
    public int getCount() {
        return host.getTags().size();
    }

    @Override
    public long getItemId(int position) {
        // Row IDs are the category IDs, not the positions.
        return host.getTags().get(position).getId();
    }

    @Override
    public View generateView(int position, ViewGroup parent) {

        View item = ((LayoutInflater)host.getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.trip_tag_list_item_swipe, parent, false);

        TitleBodyIconHolder holder = new TitleBodyIconHolder();

        holder.titleView = (TextView) item.findViewById(R.id.trip_tag_text);
        holder.bodyView = (TextView) item.findViewById(R.id.btnDelete);
        holder.iconView = (ImageView) item.findViewById(R.id.tick);

        item.setTag(holder);

        return item;
    }

    @Override
    public void fillValues(final int position, View view) {
        TitleBodyIconHolder holder = (TitleBodyIconHolder) view.getTag();

        TripCategory category = host.getTags().get(position);

        holder.titleView.setBackgroundColor(category.getColor());
        holder.titleView.setText(category.getName());
        holder.titleView.setTag(category);

        // The tick marks the category whose ID equals the host's getTripId value.
        if (category.getId() == host.getTripId()) {
            holder.iconView.setVisibility(View.VISIBLE);
        } else {
            holder.iconView.setVisibility(View.GONE);
        }

        // Delete reports the tag's ID through the host's listener, closes any open swipe rows,
        // removes the tag from the host list and refreshes. The position was captured at bind
        // time, and the refresh rebinds every row to its new position.
        holder.bodyView.setOnClickListener(v -> {
                    if (host.getTags().size() > 0) {
                        AnalyticsTracker.trackEvent(host.getActivity(), "Delete button click");

                        host.getListener().onTagSelected(host.getTags().get(position).getId());
                        closeAllItems();
                        host.getTags().remove(position);
                        notifyDataSetChanged();
                    }
                }
        );
    }

    /**
     * Every row uses the same swipe layout ID.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.lSwipe;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

}
