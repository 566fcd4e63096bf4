/*
 * Bound service that hands out a VehicleBinder for reading and changing the displayed vehicle. The
 * selected id is held in vehicleId and copied to the "displayed_vehicle_id" preference, which is
 * read back while the field is not positive. The Vehicle object is cached and reloaded from the
 * local database when its id stops matching. A RoboSpice SpiceManager runs the save and fetch
 * requests; it is started on the first bind and stopped in onDestroy.
 */
package com.obromex.dd;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.obromex.dd.request.SaveVehicleRequest;
import com.obromex.dd.request.VehicleRequest;
import com.obromex.dd.networking.NetworkingService;
import com.obromex.dd.networking.model.Vehicle;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class DataService extends Service {

    private final SpiceManager spiceManager = new SpiceManager(NetworkingService.class);

    private long vehicleId;
    private Vehicle vehicle;

    @Override
    public IBinder onBind(Intent intent) {
        if (!spiceManager.isStarted()) {
            spiceManager.start(this);
        }
        long vehicleId;
        // An explicit "_id" extra takes precedence over the stored selection. An id of 0 is stored
        // as is and later treated as no selection, so getVehicle returns null.
        if (intent.hasExtra("_id")) {
            vehicleId = intent.getLongExtra("_id", 0);
        } else {
            vehicleId = getActiveVehicleId();
        }
        return new VehicleBinder(vehicleId);
    }

    /**
     * The preference is read only while the field is 0 or negative, so a positive id already in
     * the field is never overwritten from storage.
     */
    private long getActiveVehicleId() {
        if (vehicleId <= 0) {
            vehicleId = UBIApplication.getPreferences().getLong("displayed_vehicle_id", 0);
        }
        return vehicleId;
    }

    @Override
    public void onDestroy() {
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
        super.onDestroy();
    }

    public class VehicleBinder extends Binder {

        public VehicleBinder(long id) {
            selectVehicle(id);
        }

        public Vehicle getVehicle() {
            // Reloads when nothing is cached, when the cache holds another vehicle, or when no id
            // is set. If no positive id is stored either, the result is null.
            if (vehicle == null || vehicleId != vehicle.getVehicleId() || vehicleId <= 0) {
                if (getActiveVehicleId() <= 0) {
                    return null;
                }
                vehicleId = getActiveVehicleId();
                vehicle = UBIApplication.getDatabase().loadVehicle(vehicleId);
            }
            return vehicle;
        }

        public void setVehicle(Vehicle vehicle) {
            if (vehicle != null) {
                DataService.this.vehicle = vehicle;
                selectVehicle(vehicle.getVehicleId());
                // The null listener means the outcome of the save is not observed.
                spiceManager.execute(new SaveVehicleRequest(DataService.this.vehicle), null);
            }
        }
        
        public void selectVehicle(long id){
            vehicleId = id;
            // Every selection is written to preferences at once, so it becomes the fallback id for
            // later binds.
            UBIApplication.getPreferences().edit().putLong("displayed_vehicle_id", id).apply();
            // A network fetch runs only when a different vehicle is already cached; with an empty
            // cache, getVehicle loads from the database instead. A successful fetch replaces the
            // cached vehicle asynchronously.
            if (id != 0L && (vehicle != null && id != vehicle.getVehicleId())) {
                spiceManager.execute(new VehicleRequest(id), new RequestListener() {
                    @Override
                    public void onRequestSuccess(Object o) {
                        storeVehicle((Vehicle) o);
                    }

                    @Override
                    public void onRequestFailure(SpiceException e) {
                        e.printStackTrace();
                        Log.e("DataService", "get vehicle from database failed! " + id);
                    }

                    public void storeVehicle(Vehicle vehicle) {
                        DataService.this.vehicle = vehicle;
                    }
                });
            }
        }

    }

}
