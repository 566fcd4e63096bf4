/*
 * Shows a vehicle group with a color swatch, its name and a checkbox that covers all of its
 * vehicles. Row taps and checkbox toggles go to an ItemListener together with the
 * VehicleGroupNotifications from the last bind.
 */
package com.obromex.ubi.adapters.holders;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obromex.dd.networking.model.VehicleGroup;
import com.obromex.ubi.adapters.ItemListener;
import com.obromex.ubi.adapters.fleetitems.VehicleGroupNotifications;
import com.selective.drive.R;

public class VehicleGroupHolder extends RecyclerView.ViewHolder {

    private final ImageView iconView;
    private final TextView titleView;
    private final CheckBox checkBox;
    private final View topDivider;
    private final View bottomDivider;
    private VehicleGroupNotifications item;

    public VehicleGroupHolder(View v, ItemListener<VehicleGroupNotifications> listener) {
        super(v);

        v.setOnClickListener(view -> {
            listener.onItemClick(item);
        });

        iconView = (ImageView) v.findViewById(R.id.ivIcon);
        titleView = (TextView) v.findViewById(R.id.tvTitle);
        checkBox = (CheckBox) v.findViewById(R.id.cbChecked);
        // For a group with no vehicles the box is forced back to unchecked and the listener is not
        // called. Otherwise it asks for the opposite of isAllEnabled; for example, a group with
        // every vehicle enabled asks to disable them.
        checkBox.setOnClickListener(view -> {
            if (item.getItems().isEmpty()){
                checkBox.setChecked(false);
            } else {
                listener.onItemToggle(item, !item.isAllEnabled());
            }
        });
        topDivider = v.findViewById(R.id.vwTopDivider);
        bottomDivider = v.findViewById(R.id.vwBottomDivider);
    }

    public void bindGroup(VehicleGroupNotifications group, boolean showTopDivider, boolean showBottomDivider){
        item = group;

        VehicleGroup vehicleGroup = item.getGroup();
        // The group's color int fills the icon as a flat color drawable.
        ColorDrawable colorDrawable = new ColorDrawable(vehicleGroup.getColorInt());

        iconView.setImageDrawable(colorDrawable);

        titleView.setText(vehicleGroup.getName());

        checkBox.setChecked(this.item.isAllEnabled());

        // INVISIBLE rather than GONE keeps the space of both dividers.
        topDivider.setVisibility(showTopDivider ? View.VISIBLE : View.INVISIBLE);
        bottomDivider.setVisibility(showBottomDivider ? View.VISIBLE : View.INVISIBLE);
    }

}
