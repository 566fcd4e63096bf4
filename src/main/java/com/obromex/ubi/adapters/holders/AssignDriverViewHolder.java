/*
 * Fills one vehicle row in a driver-assignment list. The constructor looks up each view once, and
 * bind writes the device type, the vehicle name or a setup prompt, the setup state, the driver
 * name, a first-trip or status line and a VIN-candidate marker. A row tap reaches
 * VehicleClickListener only when the role checks in VehicleUtils allow editing; otherwise a toast
 * is shown. Rows are reused, so bind sets every view in both branches to keep values from an
 * earlier vehicle from showing.
 */
package com.obromex.ubi.adapters.holders;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.utils.VehicleUtils;
import com.selective.drive.R;

public class AssignDriverViewHolder extends RecyclerView.ViewHolder {

    private final TextView vehicleNameText, deviceTypeText;
    private final View setupCompleteView;
    private final TextView driverNameText;
    private final TextView subDriverText;
    private final View subDriverImage;
    /**
     * Used for string resources and for the toast, which is raised later from inside the click
     * handler.
     */
    private Context context;
    private View vinCandidateView;

    public AssignDriverViewHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        this.vehicleNameText = itemView.findViewById(R.id.card_assign_driver_vehicle_name);
        this.deviceTypeText = itemView.findViewById(R.id.card_assign_driver_type_device);
        this.setupCompleteView = itemView.findViewById(R.id.setup_complete);
        this.driverNameText = itemView.findViewById(R.id.driver_name);
        this.subDriverText = itemView.findViewById(R.id.sub_driver_text);
        this.subDriverImage = itemView.findViewById(R.id.sub_driver_image);
        this.vinCandidateView = itemView.findViewById(R.id.vinCandidate);
    }

    /**
     * position is printed as given in the fallback driver label, so an unnamed driver at position
     * 3 reads as the driver string followed by " 3".
     */
    public void bind(final Vehicle vehicle, int position, final VehicleClickListener listener) {
        itemView.findViewById(R.id.vehicle_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing is allowed for an owner. For a dispatch user it is allowed only when the
                // vehicle's driver id equals the stored "id" preference (default 0), or when the
                // driver role is "driver" or an empty string. Every other case falls through to
                // the toast.
                if (VehicleUtils.isOwner()
                        || (VehicleUtils.isDispatch() && vehicle.getDriverId() == UBIApplication.getPreferences().getLong("id", 0))
                        || (VehicleUtils.isDispatch() && vehicle.getDriverRole().equals("driver"))
                        || (VehicleUtils.isDispatch() && vehicle.getDriverRole().equals("")))
                    listener.onVehicleClicked(vehicle);
                else
                    Toast.makeText(context, context.getString(R.string.dispatch_edit_vehicle), Toast.LENGTH_SHORT).show();
            }
        });

        // Each known device type picks its own label. The ibeacon, ble and obd formats insert the
        // MEID, and smartphone uses a plain string. Unknown types clear the text so a reused row
        // shows nothing from before.
        switch (vehicle.getDeviceType()) {
            case "ibeacon":
                deviceTypeText.setText(String.format(context.getResources().getString(R.string.beacon_with_colon), vehicle.getMeid()));
                break;
            case "ble":
                deviceTypeText.setText(String.format(context.getResources().getString(R.string.zephyr_ble_with_colon), vehicle.getMeid()));
                break;
            case "smartphone":
                deviceTypeText.setText(context.getResources().getString(R.string.smartphone));
                break;
            case "obd":
                deviceTypeText.setText(String.format(context.getResources().getString(R.string.device_with_column), vehicle.getMeid()));
                break;
            default:
                deviceTypeText.setText("");
        }

        String carName = vehicle.getFullCarName();

        // Spaces are removed before the emptiness test. A name made only of spaces counts as
        // missing, and the row then shows the setup string plus the vehicle's name in gray.
        if (!TextUtils.isEmpty(vehicle.getFullCarName().replace(" ", ""))) {
            vehicleNameText.setText(carName);
            vehicleNameText.setGravity(Gravity.START);
            vehicleNameText.setTextColor(Color.BLACK);
        } else {
            vehicleNameText.setText(context.getResources().getString(R.string.setup) + " " + vehicle.getName());
            vehicleNameText.setGravity(Gravity.START);
            vehicleNameText.setTextColor(Color.GRAY);
        }

        //hide setup complete text if device is not ready
        setupCompleteView.setVisibility(vehicle.isDeviceReady() ? View.VISIBLE : View.GONE);

        // When the first name is null or empty, the row shows the driver string and the position.
        // Otherwise it shows the first and last name joined by a space.
        if (TextUtils.isEmpty(vehicle.getFirstName())
                && TextUtils.isEmpty(vehicle.getFirstName()))
            driverNameText.setText(context.getString(R.string.driver) + " " + position);
        else
            driverNameText.setText(vehicle.getFirstName() + " " + vehicle.getLastName());

        // A non-empty location date shows the first-trip line with its image. Without one, obd
        // devices show their status text and all other types get blank text.
        if (!vehicle.getLocationDate().isEmpty()) {
            subDriverImage.setVisibility(View.VISIBLE);
            subDriverText.setText(context.getResources().getString(R.string.first_trip_taken));
        } else {
            subDriverImage.setVisibility(View.GONE);
            if (vehicle.getDeviceType().equals("obd")) {
                subDriverText.setText(vehicle.getStatusText());
            } else {
                subDriverText.setText("");
            }
        }

        // The VIN-candidate marker is visible only when the vehicle has a non-empty candidate.
        if (TextUtils.isEmpty(vehicle.getVinCandidate())) {
            vinCandidateView.setVisibility(View.GONE);
        } else {
            vinCandidateView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives the bound vehicle, but only for taps that passed the role check in bind.
     */
    public interface VehicleClickListener {
        void onVehicleClicked(Vehicle v);
    }
}
