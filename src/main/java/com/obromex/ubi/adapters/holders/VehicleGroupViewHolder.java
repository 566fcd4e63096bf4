/*
 * Row for a vehicle group in a selectable fleet list. The constructor wires the row and checkbox
 * handlers once; both read the vehicleGroupItem field that bind sets, so they act on whichever
 * group was bound last. A row tap goes to onItemClick, and a checkbox tap asks onItemToggle to
 * flip the group's all-selected state.
 */
package com.obromex.ubi.adapters.holders;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obromex.dd.networking.model.VehicleGroup;
import com.obromex.ubi.adapters.fleetitems.VehicleGroupItem;
import com.obromex.ubi.adapters.ItemListener;
import com.selective.drive.R;

public class VehicleGroupViewHolder extends RecyclerView.ViewHolder {
    private final ImageView icon;
    private final TextView titleText;
    private final CheckBox checkBox;
    private final View topDivider, bottomDivider;
    private VehicleGroupItem vehicleGroupItem;

    public VehicleGroupViewHolder(View itemView, ItemListener<VehicleGroupItem> listener) {
        super(itemView);
        itemView.setOnClickListener(v -> listener.onItemClick(vehicleGroupItem));

        this.icon = itemView.findViewById(R.id.ivIcon);
        this.titleText = itemView.findViewById(R.id.tvTitle);
        this.checkBox = itemView.findViewById(R.id.cbChecked);
        // A group with no child items cannot be checked. The checkbox, already toggled by the
        // click, is forced back to unchecked and the listener is not told. Otherwise the requested
        // state is the inverse of areAllChildrenSelected, so a partly selected group asks for all
        // children to be selected.
        this.checkBox.setOnClickListener(v -> {
            if (vehicleGroupItem.getItems().isEmpty()) {
                checkBox.setChecked(false);
            } else {
                listener.onItemToggle(vehicleGroupItem, !vehicleGroupItem.areAllChildrenSelected());
            }
        });
        this.topDivider = itemView.findViewById(R.id.vwTopDivider);
        this.bottomDivider = itemView.findViewById(R.id.vwBottomDivider);
    }

    public void bind(VehicleGroupItem vehicleGroupItem, boolean hasTopDivider, boolean hasBottomDivider) {
        this.vehicleGroupItem = vehicleGroupItem;
        VehicleGroup vehicleGroup = vehicleGroupItem.getGroup();
        icon.setImageDrawable(new ColorDrawable(vehicleGroup.getColorInt()));
        titleText.setText(vehicleGroup.getName());
        // Checked only when every child is selected, so a partly selected group shows unchecked.
        checkBox.setChecked(vehicleGroupItem.areAllChildrenSelected());
        topDivider.setVisibility(hasTopDivider ? View.VISIBLE : View.INVISIBLE);
        bottomDivider.setVisibility(hasBottomDivider ? View.VISIBLE : View.INVISIBLE);
    }
}
