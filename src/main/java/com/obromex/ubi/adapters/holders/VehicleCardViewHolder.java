/*
 * Plain holder for a vehicle card. The constructor finds the driver alert, main view, circular
 * vehicle image, alert mark, name, description, and the location-group switch icon and text. They
 * are exposed as public final fields so the adapter can fill them directly without another lookup
 * when the holder is reused.
 */
package com.obromex.ubi.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selective.drive.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class VehicleCardViewHolder extends RecyclerView.ViewHolder {

    /**
     * Final fields, each set once from itemView, so they always point to this card's own views.
     */
    public final View driverAlertView, cardMainView;
    public final CircleImageView vehicleImage;
    public final ImageView alertMarkIcon, locSwitchIcon;
    public final TextView nameText, descriptionText, locSwitchText;

    public VehicleCardViewHolder(View itemView) {
        super(itemView);
        this.driverAlertView = itemView.findViewById(R.id.driver_alert);
        this.cardMainView = itemView.findViewById(R.id.card_vehicle_main_view);
        this.vehicleImage = itemView.findViewById(R.id.card_vehicle_image);
        this.alertMarkIcon = itemView.findViewById(R.id.alert_exclamation_mark);
        this.nameText = itemView.findViewById(R.id.card_vehicle_name);
        this.descriptionText = itemView.findViewById(R.id.card_vehicle_description);
        this.locSwitchIcon = itemView.findViewById(R.id.card_vehicle_loc_group_switch_icon);
        this.locSwitchText = itemView.findViewById(R.id.card_vehicle_loc_group_switch_text);
    }
}
