/*
 * Hosts the vehicle create/edit form. It fills the content frame with a CreateEditVehicleFragment
 * built from the vehicle it finds. That vehicle comes from the intent extras, where a parcelable
 * under "vehicles" is preferred and a database lookup by "_id" is the fallback. Saved state is
 * read only when the intent carries no extras at all.
 */
package com.obromex.ubi;

import android.os.Bundle;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.Vehicle;

public class CreateEditVehicleActivity extends MainActivity {
    private Vehicle vehicle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(com.selective.drive.R.layout.activity_settings);
        super.onCreate(savedInstanceState);
        setTitleText(getString(com.selective.drive.R.string.vehicle_management));

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            vehicle = bundle.getParcelable("vehicles");
            // Bundle.getLong returns 0 when "_id" is absent, so a missing id becomes a lookup for
            // id 0.
            if (vehicle == null) vehicle = UBIApplication.getDatabase().getVehicle(bundle.getLong("_id"));
        } else if (savedInstanceState != null) {
            vehicle = savedInstanceState.getParcelable("vehicles");
        }

        CreateEditVehicleFragment createEditVehicleFragment = CreateEditVehicleFragment.newInstance(vehicle);
        getSupportFragmentManager().beginTransaction().replace(com.selective.drive.R.id.content_frame, createEditVehicleFragment, CreateEditVehicleFragment.TAG).commit();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same "vehicles" key that onCreate reads from savedInstanceState when the
        // intent has no extras.
        outState.putParcelable("vehicles", vehicle);
        super.onSaveInstanceState(outState);
    }

}
