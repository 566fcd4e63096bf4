/*
 * Holds the views of a swipeable user row: image, name, role, has-vehicle marker, delete button,
 * content layout and the SwipeLayout. They are found once in the constructor and exposed through
 * getters, so the adapter fills them and wires the delete and swipe behavior. setVehicleId stores
 * a vehicle id on the holder.
 */
package com.obromex.ubi.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.selective.drive.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class UserViewHolder extends RecyclerView.ViewHolder {

    private final TextView nameText, roleText;
    private final CircleImageView userImage;
    private final Button deleteButton;
    private final RelativeLayout contentLayout;

    /**
     * The SwipeLayout wraps the content layout and the delete button. The adapter gets it through
     * its getter to open, close or listen to the swipe.
     */
    private final SwipeLayout swipeLayout;
    private final View hasVehicleView;
    /**
     * Holds whatever the adapter last passed to setVehicleId. It starts at 0 for a new holder.
     */
    private long vehicleId;

    public UserViewHolder(View itemView) {
        super(itemView);
        this.userImage = itemView.findViewById(R.id.ivUserImage);
        this.nameText = itemView.findViewById(R.id.tvUserName);
        this.roleText = itemView.findViewById(R.id.tvUserRole);
        this.hasVehicleView = itemView.findViewById(R.id.tvHasVehicle);
        this.deleteButton = itemView.findViewById(R.id.btnDelete);
        this.contentLayout = itemView.findViewById(R.id.content);
        this.swipeLayout = itemView.findViewById(R.id.lSwipe);
    }

    public View getHasVehicleView() {
        return hasVehicleView;
    }

    public RelativeLayout getContentLayout() {
        return contentLayout;
    }

    public SwipeLayout getSwipeLayout() {
        return swipeLayout;
    }

    public CircleImageView getUserImage() {
        return userImage;
    }

    public TextView getNameText() {
        return nameText;
    }

    public TextView getRoleText() {
        return roleText;
    }

    public Button getDeleteButton() {
        return deleteButton;
    }

    public void setVehicleId(long vehicleId) {
        this.vehicleId = vehicleId;
    }
}
