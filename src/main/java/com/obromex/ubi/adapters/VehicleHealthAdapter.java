/*
 * Lists vehicle health categories, with an optional header row at the top when the listener's
 * hasHeader returns true. The adapter binds each item's category title, colors and subtitles
 * itself, then calls onItemBound so the listener can adjust the row. Header binding is left
 * entirely to onHeaderBound. Row taps report the item's category through onCategoryClicked.
 */
package com.obromex.ubi.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obromex.dd.networking.model.VehicleHealthListItem;
import com.obromex.ubi.adapters.holders.EngineTypeHolder;
import com.obromex.ubi.adapters.holders.TitleSubtitleHolder;
import com.obromex.ubi.utils.UbiTextUtils;
import com.selective.drive.R;

import java.util.ArrayList;

public class VehicleHealthAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int headerViewType = 0;
    private final int itemViewType = 1;

    public interface VehicleHealthListener {
        void onHeaderBound(EngineTypeHolder holder, int position);
        void onItemBound(VehicleHealthListItem item, TitleSubtitleHolder holder);
        void onCategoryClicked(VehicleHealthListItem.HealthCategory category);
        /**
         * Queried on every count, type and bind call, so its answer must stay the same between
         * data change notifications.
         */
        boolean hasHeader();
    }

    private ArrayList<VehicleHealthListItem> items;
    private VehicleHealthListener listener;
    private Context context;
    /**
     * Passed to each header holder when that holder is created.
     */
    private View.OnClickListener headerClickListener;

    public VehicleHealthAdapter(ArrayList<VehicleHealthListItem> items, Context context, VehicleHealthListener listener, View.OnClickListener headerClickListener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
        this.headerClickListener = headerClickListener;
    }

    /**
     * The passed list is kept as it is, and all rows are rebound.
     */
    public void setItems(ArrayList<VehicleHealthListItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is fetched from the stored context on each creation.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (viewType == headerViewType) {
            View v = inflater.inflate(R.layout.vehicle_health_list_header, parent, false);
            return new EngineTypeHolder(v, headerClickListener);
        } else {
            View v = inflater.inflate(R.layout.vehicle_health_list_item, parent, false);
            return new TitleSubtitleHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (getItemViewType(position) == headerViewType) {
            listener.onHeaderBound((EngineTypeHolder)viewHolder, position);
        } else {
            bindItem((TitleSubtitleHolder)viewHolder, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be the header, and only while hasHeader returns true.
        if (position == 0 && listener.hasHeader()) {
            return headerViewType;
        }
        return itemViewType;
    }

    @Override
    public int getItemCount() {
        // Example: 3 items give 4 rows with a header and 3 without one.
        return items.size() + (listener.hasHeader() ? 1 : 0);
    }

    private void bindItem(TitleSubtitleHolder holder, int position) {
        // With a header, position 1 maps to items index 0; without one, positions map directly to
        // indexes.
        int offset = listener.hasHeader() ? 1 : 0;
        final VehicleHealthListItem item = items.get(position - offset);
        holder.getTitleView().setText(categoryTitle(item.getCategory()));
        holder.getTitleView().setTextColor(android.support.v4.content.ContextCompat.getColor(context, item.getColorRes()));
        // Missing or empty text hides each subtitle view; both visibility branches are set because
        // holders are reused.
        if (UbiTextUtils.isNullOrEmptyOrNullString(item.getTitle())) {
            holder.getSubtitleView().setVisibility(View.GONE);
        } else {
            holder.getSubtitleView().setVisibility(View.VISIBLE);
            holder.getSubtitleView().setText(item.getTitle());
        }
        if (UbiTextUtils.isNullOrEmptyOrNullString(item.getSubtitle()) ) {
            holder.getSubtitle2View().setVisibility(View.GONE);
        } else {
            holder.getSubtitle2View().setVisibility(View.VISIBLE);
            // The subtitle is split on single spaces and passed to buildNumberFontText, and it
            // takes the item's color, like the title.
            holder.getSubtitle2View().setText(UbiTextUtils.buildNumberFontText(context, item.getSubtitle().split(" "), true));
            holder.getSubtitle2View().setTextColor(android.support.v4.content.ContextCompat.getColor(context, item.getColorRes()));
        }

        // Called after the default binding, so any changes the listener makes override it.
        listener.onItemBound(item, holder);

        holder.itemView.setOnClickListener(v -> {
            listener.onCategoryClicked(item.getCategory());
        });
    }

    /**
     * Maps each of the four known categories to its string; any other value gets the unknown
     * string.
     */
    private String categoryTitle(VehicleHealthListItem.HealthCategory category) {
        switch (category) {
            case VEHICLE_HEALTH:
                return context.getString(R.string.title_vehicle_alerts);

            case SCHEDULED_MAINTENANCE:
                return context.getString(R.string.vehicle_maintenance);

            case FACTORY_RECALLS:
                return context.getString(R.string.VehicleHealthListItem_factory_recalls);

            case VEHICLE_INFORMATION:
                return context.getString(R.string.vehicle_information);

            default:
                return context.getString(R.string._unknown);
        }
    }
}
