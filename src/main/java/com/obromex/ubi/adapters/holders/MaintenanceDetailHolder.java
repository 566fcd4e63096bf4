/*
 * Fills a maintenance detail row from the earliest completed action of a Maintenance: completion
 * date, place name and odometer reading with its unit. When nothing is completed, it shows a "not
 * completed yet" text instead. The top divider is shown or hidden for each bind.
 */
package com.obromex.ubi.adapters.holders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obromex.dd.networking.model.Maintenance;
import com.obromex.dd.networking.model.MaintenanceAction;
import com.obromex.ubi.utils.UnitUtils;
import com.selective.drive.R;

import java.text.NumberFormat;
import java.util.Locale;

public class MaintenanceDetailHolder extends RecyclerView.ViewHolder {
    private final View topDivider;
    private final Context context;
    private final TextView locationView;
    private final TextView odometerView;
    private final TextView completedDateView;

    public MaintenanceDetailHolder(Context context, View itemView) {
        super(itemView);

        this.context = context;
        topDivider = itemView.findViewById(R.id.vwTopDivider);
        completedDateView = (TextView) itemView.findViewById(R.id.tvCompletedDate);
        odometerView = (TextView) itemView.findViewById(R.id.tvOdometerAtMaintenance);
        locationView = (TextView) itemView.findViewById(R.id.tvMaintenanceLocation);
    }

    public void bind(Maintenance maintenance, boolean isTopDividerVisible) {
        MaintenanceAction earliestCompletedAction = maintenance.findEarliestCompletedAction();

        // The location and odometer are cleared so a recycled row does not keep the values of an
        // earlier, completed maintenance.
        if (earliestCompletedAction == null) {
            completedDateView.setText(context.getString(R.string.Maintenances_not_completed_yet));
            locationView.setText("");
            odometerView.setText("");
        } else {
            completedDateView.setText(earliestCompletedAction.formatCompletedDate(context));
            locationView.setText(earliestCompletedAction.getCompletedPlaceName());
            // Mileage uses the device locale's grouping, so 12345 shows as "12,345 miles" under US
            // English with imperial units; the unit word follows UnitUtils.isMetricUnits.
            odometerView.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(earliestCompletedAction.getDisplayCompletedMileage()) + " " +
                    (UnitUtils.isMetricUnits() ? context.getString(R.string.units_kilometer_plural) : context.getString(R.string.miles)));
        }

        topDivider.setVisibility(isTopDividerVisible ? View.VISIBLE : View.GONE);
    }
}
