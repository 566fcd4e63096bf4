/*
 * Turns the two buttons under a maintenance section into calls on a MaintenanceActionListener,
 * each logged to analytics first. bind stores the section being shown and toggles the bottom
 * divider; setActionListener can be called at any time. Clicks read the stored section, so bind
 * must come before any tap.
 */
package com.obromex.ubi.adapters.holders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obromex.dd.networking.model.Maintenance;
import com.obromex.ubi.adapters.fleetitems.MaintenanceHeader;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.selective.drive.R;

public class MaintenanceFooterHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final View bottomDivider;
    private MaintenanceActionListener actionListener;
    private MaintenanceHeader item;
    private Context context;

    public MaintenanceFooterHolder(Context context, View itemView) {
        super(itemView);

        this.context = context;
        itemView.findViewById(R.id.vwSelectAll).setOnClickListener(this);
        itemView.findViewById(R.id.vwCompleteChecked).setOnClickListener(this);
        bottomDivider = itemView.findViewById(R.id.vwBottomDivider);
    }

    public void setActionListener(MaintenanceActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void bind(MaintenanceHeader maintenanceHeader, boolean isBottomDividerVisible) {
        item = maintenanceHeader;

        bottomDivider.setVisibility(isBottomDividerVisible? View.VISIBLE : View.GONE);

    }

    @Override
    public void onClick(View view) {
        // With no listener set, taps do nothing, and the analytics event is not sent either.
        if (actionListener != null) {
            switch (view.getId()) {
                case R.id.vwSelectAll:
                    AnalyticsTracker.trackEvent(context, "Log Single Service button click");

                    // Log is requested before complete, so the listener sees the two calls in that
                    // order for the same maintenance.
                    actionListener.onLogRequested(item.getMaintenance());
                    actionListener.onCompleteRequested(item.getMaintenance());
                    break;
                case R.id.vwCompleteChecked:
                    AnalyticsTracker.trackEvent(context, "Mark All Completed button click");

                    actionListener.onCompleteRequested(item.getMaintenance());
                    break;
            }
        }
    }

    public interface MaintenanceActionListener {
        void onLogRequested(Maintenance maintenance);
        void onCompleteRequested(Maintenance maintenance);
    }
}
