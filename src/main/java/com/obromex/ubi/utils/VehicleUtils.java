/*
 * Answers account-role and vehicle questions from stored preferences and the app database. Role
 * checks compare the stored 'role' string, which defaults to empty and then matches no role. The
 * list helpers count vehicles by whether their device is ready or whether they carry a VIN
 * candidate.
 */
package com.obromex.ubi.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.Vehicle;

import java.util.List;

public class VehicleUtils {

    public static boolean hasDeviceType() {
        SharedPreferences preferences = UBIApplication.getPreferences();
        // True only when a non-empty deviceType has been stored.
        return !TextUtils.isEmpty(preferences.getString("deviceType", ""));
    }

    public static boolean isDispatchOrOwner() {
        SharedPreferences preferences = UBIApplication.getPreferences();
        String role = preferences.getString("role", "");
        return role.equals("dispatch") || role.equals("owner");
    }

    public static boolean isOwner() {
        SharedPreferences preferences = UBIApplication.getPreferences();
        String role = preferences.getString("role", "");
        return role.equals("owner");
    }

    public static boolean isDispatch() {
        SharedPreferences preferences = UBIApplication.getPreferences();
        String role = preferences.getString("role", "");
        return role.equals("dispatch");
    }

    public static boolean hasTrackingVehicle() {
        // Loads every vehicle from the database and reports whether any has a ready device.
        List<Vehicle> vehicleList = UBIApplication.getDatabase().getVehicles();
        return anyVehicleTracked(vehicleList);
    }

    public static boolean hasNoVehicles() {
        List<Vehicle> vehicleList = UBIApplication.getDatabase().getVehicles();
        return vehicleList.size() == 0;
    }

    /**
     * Stops at the first ready vehicle; an empty list gives false.
     */
    public static boolean anyVehicleTracked(List<Vehicle> vehicleList) {
        for (Vehicle vehicle : vehicleList) {
            if (vehicle.isDeviceReady())
                return true;
        }
        return false;
    }

    public static boolean hasUntrackedVehicle(List<Vehicle> vehicleList) {
        return countUntrackedVehicles(vehicleList) != 0;
    }

    public static int countUntrackedVehicles(List<Vehicle> vehicleList) {
        int count = 0;
        // A null list counts as zero untracked vehicles, so hasUntrackedVehicle(null) is false.
        if (vehicleList != null) {
            for (Vehicle vehicle : vehicleList) {
                if (!vehicle.isDeviceReady())
                    count++;
            }
        }
        return count;
    }

    public static int countNamedVehicles(List<Vehicle> vehicleList) {
        int res = 0;
        for (Vehicle vehicle : vehicleList) {
            // A vehicle counts when its VIN candidate is neither null nor empty.
            if (!TextUtils.isEmpty(vehicle.getVinCandidate()))
                res++;
        }
        return res;
    }
}
