/*
 * Package-private holder for a device row. It caches the name text and the delete button.
 * setDeviceName writes the name, and the delete button's getter is package-private, so only
 * same-package code can wire its clicks.
 */
package com.obromex.ubi.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selective.drive.R;

class DeviceViewHolder extends RecyclerView.ViewHolder {

    private TextView deviceNameText;
    private Button deleteButton;

    Button getDeleteButton() {
        return deleteButton;
    }

    public TextView getDeviceNameText() {
        return deviceNameText;
    }

    DeviceViewHolder(View itemView) {
        super(itemView);

        deviceNameText = itemView.findViewById(R.id.tv_device_name);
        deleteButton = itemView.findViewById(R.id.btnDelete);
    }

    public void setDeviceName(String deviceName) {
        this.deviceNameText.setText(deviceName);

    }
}
