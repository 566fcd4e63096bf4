/*
 * Describes a named, colored group of vehicle ids, built from JSON, from a comma-separated id
 * string, or from a Parcel. parseList reads a JSON array of group objects, and fromJson reads one
 * group under a "vehicles_group" key. Both pass "updated_at" through DateUtils.formatDate before
 * storing it. Groups sort case-insensitively by name through compareTo, and getColorInt turns the
 * stored color text into an Android color int, with a gray fallback.
 */
package com.obromex.dd.networking.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.obromex.ubi.utils.DateUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleGroup implements Parcelable, Comparable {
    private final long id;
    private final String name;
    private final String color;
    private final String updatedAt;
    /**
     * Not final, because parseVehicleIds replaces the list after construction.
     */
    private ArrayList<Long> vehicleIds;

    public VehicleGroup(long id, String name, String color, String updatedAt, ArrayList<Long> vehicleIds) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.updatedAt = updatedAt;
        this.vehicleIds = vehicleIds;
    }

    /**
     * Fills vehicleIds through parseVehicleIds, so the list is never null afterward, even for a
     * null or empty string.
     */
    public VehicleGroup(long id, String name, String color, String updatedAt, String vehicleIds) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.updatedAt = updatedAt;
        parseVehicleIds(vehicleIds);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Color.parseColor throws IllegalArgumentException for text it cannot read, such as
     * "blue-ish"; the value of "#555555" is returned instead.
     */
    public int getColorInt() {
        int colorInt;
        try {
            colorInt = Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            colorInt = Color.parseColor("#555555");
        }
        return colorInt;
    }

    public ArrayList<Long> getVehicleIds() {
        return vehicleIds;
    }

    /**
     * A null array yields an empty list. "id", "name", "color" and "updated_at" are required, and
     * one missing field throws JSONException for the whole call. A missing "vehicle_ids" only
     * gives that group an empty id list.
     */
    public static ArrayList<VehicleGroup> parseList(JSONArray jsonArray) throws JSONException {
        ArrayList<VehicleGroup> list = new ArrayList<>();

        if (jsonArray != null)
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                long id = json.getLong("id");
                String name = json.getString("name");
                String color = json.getString("color");
                String updatedAt = DateUtils.formatDate(json.getString("updated_at"));
                JSONArray vehicleIdsArray = json.optJSONArray("vehicle_ids");
                ArrayList<Long> vehicleIds = new ArrayList<>();
                if (vehicleIdsArray != null)
                    for (int j = 0; j < vehicleIdsArray.length(); j++) {
                        vehicleIds.add(vehicleIdsArray.getLong(j));
                    }

                VehicleGroup vehicle = new VehicleGroup(id, name, color, updatedAt, vehicleIds);
                list.add(vehicle);
            }

        return list;
    }

    public static VehicleGroup fromJson(JSONObject json) throws JSONException {
        // Returns null when the "vehicles_group" key is absent, so callers must check for null.
        // Unlike parseList, a missing "vehicle_ids" array throws JSONException here.
        if (json.has("vehicles_group")) {
            JSONObject jsonObject = json.getJSONObject("vehicles_group");
            long id = jsonObject.getLong("id");
            String name = jsonObject.getString("name");
            String color = jsonObject.getString("color");
            String updatedAt = DateUtils.formatDate(jsonObject.getString("updated_at"));

            JSONArray vehicles = jsonObject.getJSONArray("vehicle_ids");
            ArrayList<Long> vehicleIds = new ArrayList<>();
            for (int i = 0; i < vehicles.length(); i++) {
                vehicleIds.add(vehicles.getLong(i));
            }

            return new VehicleGroup(id, name, color, updatedAt, vehicleIds);
        }

        return null;
    }


    @Override
    public int compareTo(Object another) {
        return compareByName((VehicleGroup) another);
    }

    /**
     * Lowercases both names before comparing, so "alpha" sorts before "Beta"; a null name on
     * either side throws NullPointerException.
     */
    public int compareByName(VehicleGroup otherGroup) {
        return name.toLowerCase().compareTo(otherGroup.getName().toLowerCase());
    }

    @Override
    public String toString() {
        return getName();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.color);
        dest.writeString(this.updatedAt);
        // The ids are written with writeList; the Parcel constructor reads them into a fresh list
        // using the Long class loader.
        dest.writeList(this.vehicleIds);
    }

    protected VehicleGroup(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.color = in.readString();
        this.updatedAt = in.readString();
        this.vehicleIds = new ArrayList<>();
        in.readList(this.vehicleIds, Long.class.getClassLoader());
    }

    public static final Parcelable.Creator<VehicleGroup> CREATOR = new Parcelable.Creator<VehicleGroup>() {
        @Override
        public VehicleGroup createFromParcel(Parcel source) {
            return new VehicleGroup(source);
        }

        @Override
        public VehicleGroup[] newArray(int size) {
            return new VehicleGroup[size];
        }
    };


    /**
     * Always starts from a new empty list. Empty pieces are skipped, and pieces that are not plain
     * longs are logged and dropped. Example: "3,,7,x" yields [3, 7], and " 5" is dropped because
     * parseLong does not trim spaces.
     */
    public void parseVehicleIds(String vehicleIds) {
        this.vehicleIds = new ArrayList<>();
        if (!TextUtils.isEmpty(vehicleIds)) {
            String[] vehicleIdArray = vehicleIds.split(",");
            for (String vehicleIdStr : vehicleIdArray) {
                try {
                    if(!TextUtils.isEmpty(vehicleIdStr)) {
                        this.vehicleIds.add(Long.parseLong(vehicleIdStr));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
