/*
 * Row for a single vehicle in the fleet list. Handlers wired once in the constructor read the
 * vehicleItem field that bind sets, so they act on the vehicle bound last. A row tap goes to
 * onItemClick; a checkbox tap asks onItemToggle for the opposite of the item's current selection.
 */
package com.obromex.ubi.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.adapters.fleetitems.VehicleItem;
import com.obromex.ubi.adapters.ItemListener;
import com.obromex.ubi.utils.MapIconUtils;
import com.selective.drive.R;

public class VehicleViewHolder extends RecyclerView.ViewHolder {
    private final ImageView icon;
    private final TextView titleText;
    private final CheckBox checkBox;
    private final View bottomDivider;
    private VehicleItem vehicleItem;

    public VehicleViewHolder(View itemView, ItemListener<VehicleItem> listener) {
        super(itemView);
        itemView.setOnClickListener(v -> listener.onItemClick(vehicleItem));

        this.icon = itemView.findViewById(R.id.ivIcon);
        this.titleText = itemView.findViewById(R.id.tvTitle);
        this.checkBox = itemView.findViewById(R.id.cbChecked);
        // The requested state comes from the item, not from the checkbox, and the checked mark is
        // set again from the item on the next bind.
        this.checkBox.setOnClickListener(v -> listener.onItemToggle(vehicleItem, !vehicleItem.isSelected()));
        this.bottomDivider = itemView.findViewById(R.id.vwBottomDivider);
    }

    public void bind(VehicleItem vehicleItem, boolean hasBottomDivider) {
        this.vehicleItem = vehicleItem;
        Vehicle vehicle = vehicleItem.getVehicle();
        MapIconUtils.loadImageInto(icon, vehicle.getPhoto());
        titleText.setText(vehicle.getName());
        checkBox.setChecked(this.vehicleItem.isSelected());
        // INVISIBLE rather than GONE keeps the divider's space in the layout when it is hidden.
        bottomDivider.setVisibility(hasBottomDivider ? View.VISIBLE : View.INVISIBLE);
    }
}
