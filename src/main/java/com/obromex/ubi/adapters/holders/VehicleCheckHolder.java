/*
 * Shows a vehicle with its photo, its name and a notification checkbox. Row taps and checkbox taps
 * both go to an ItemListener together with the VehicleNotificationItem from the last bind.
 */
package com.obromex.ubi.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.adapters.ItemListener;
import com.obromex.ubi.adapters.fleetitems.VehicleNotificationItem;
import com.obromex.ubi.utils.MapIconUtils;
import com.selective.drive.R;

public class VehicleCheckHolder extends RecyclerView.ViewHolder {

    private final ImageView iconView;
    private final TextView nameView;
    private final CheckBox checkBox;
    private final View bottomDivider;
    private VehicleNotificationItem item;

    public VehicleCheckHolder(View v, ItemListener<VehicleNotificationItem> listener) {
        super(v);

        v.setOnClickListener(view -> {
            listener.onItemClick(item);
        });

        iconView = (ImageView) v.findViewById(R.id.ivIcon);
        nameView = (TextView) v.findViewById(R.id.tvTitle);
        checkBox = (CheckBox) v.findViewById(R.id.cbChecked);
        // The toggle asks for the opposite of the item's stored enabled state, not the checkbox's
        // new state; the box shows the stored state again on the next bind.
        checkBox.setOnClickListener(view -> {
            listener.onItemToggle(item, !item.isEnabled());
        });
        bottomDivider = v.findViewById(R.id.vwBottomDivider);
    }

    public void bindVehicle(VehicleNotificationItem item, boolean showBottomDivider){
        this.item = item;

        Vehicle vehicle = item.getVehicle();
        String imgUrl = vehicle.getPhoto();
        MapIconUtils.loadImageInto(iconView, imgUrl);

        nameView.setText(vehicle.getDisplayName());

        checkBox.setChecked(this.item.isEnabled());

        // INVISIBLE rather than GONE keeps the divider's space, so rows keep one height.
        bottomDivider.setVisibility(showBottomDivider ? View.VISIBLE : View.INVISIBLE);
    }

}
