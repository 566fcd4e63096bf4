/*
 * Binds a vehicle row in a driver assignment list. A vehicle with a driver id shows the driver's
 * name and either a green check when selected or the vehicle photo. A vehicle without one shows a
 * numbered gray placeholder, a chevron, and an optional or required note that depends on the
 * device type. Tapping the row reports the vehicle id and the driver to the DriverClickListener.
 */
package com.obromex.ubi.adapters.holders;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obromex.dd.networking.model.User;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.utils.MapIconUtils;
import com.selective.drive.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class VehicleDriverHolder extends RecyclerView.ViewHolder {
    private final Context context;
    private final View chevronView;
    private final TextView commentView;
    private final TextView nameView;
    private final CircleImageView driverImage;

    public VehicleDriverHolder(Context context, View itemView) {
        super(itemView);

        this.context = context;
        driverImage = (CircleImageView) itemView.findViewById(R.id.card_assign_driver_image);
        nameView = (TextView) itemView.findViewById(R.id.card_assign_driver_name);
        commentView = (TextView) itemView.findViewById(R.id.card_assign_driver_comment);
        chevronView = itemView.findViewById(R.id.chevron);
    }

    public void bind(Vehicle vehicle, User driver, boolean selected, DriverClickListener listener, int index) {
        // The row stays clickable in every state, and driver may be null when passed on; listener
        // is called with no null check, so it must be non-null.
        itemView.setOnClickListener(
                view -> listener.onDriverSelected(vehicle.getVehicleId(), driver)
        );

        // A driver id above zero counts as assigned; if the driver object is null then, the views
        // keep whatever a recycled row showed before.
        if (vehicle.getDriverId() > 0) {

            if (driver != null) {

                driverImage.setVisibility(View.VISIBLE);
                chevronView.setVisibility(View.GONE);
                if (selected) {
                    driverImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check_green));
                } else {
                    // The picture comes from the vehicle's photo, not from the driver.
                    MapIconUtils.loadImageInto(driverImage, vehicle.getPhoto());
                }

                nameView.setText(driver.getFirstName() + " " + driver.getLastName());
                nameView.setTextColor(Color.BLACK);
                commentView.setVisibility(View.GONE);
            }
        } else {
            driverImage.setVisibility(View.GONE);
            chevronView.setVisibility(View.VISIBLE);

            // The placeholder adds the caller's index to the setup text, so index 2 reads as the
            // setup-driver string followed by " 2".
            nameView.setText(context.getResources().getString(R.string.setup_driver) + " " + index);
            nameView.setTextColor(Color.GRAY);

            // equals is called on getDeviceType, so it must be non-null; "obd" devices mark the
            // driver as optional in green, and every other type marks it as required in red.
            if (vehicle.getDeviceType().equals("obd")) {
                commentView.setText(R.string.optional);
                commentView.setTextColor(ContextCompat.getColor(context, R.color.green));
            } else {
                commentView.setText(R.string.required);
                commentView.setTextColor(ContextCompat.getColor(context, R.color.red));
            }

            commentView.setVisibility(View.VISIBLE);
        }
    }

    public interface DriverClickListener {
        void onDriverSelected(long vehicleId, User user);
    }
}
