/*
 * Extracts route legs from a directions-style JSON response. fromJson reads only the first route
 * and that route's first leg, so the returned list holds zero or one Legs, each with a distance, a
 * duration and the leg's steps. Legs also parcels itself, writing distance, duration and steps in
 * a fixed order that the Parcel constructor reads back.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obromex.dd.networking.JsonPayload;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Legs implements Parcelable {

    private Distance distance;
    private Duration duration;
    private ArrayList<Step> steps;

    private Legs(Distance d, Duration duration, ArrayList<Step> steps) {
        this.distance = d;
        this.duration = duration;
        this.steps = steps;
    }

    public ArrayList<Step> getSteps() {
        return steps;
    }

    public Distance getDistance() {
        return distance;
    }

    public Duration getDuration() {
        return duration;
    }

    public static ArrayList<Legs> fromJson(String json) throws JSONException {
        ArrayList<Legs> res = new ArrayList<>();
        final JsonPayload j = new JsonPayload(json);
        if (j.has("routes")) {
            // optJSONObject(0) is null for an empty "routes" or "legs" array, so each result
            // is checked before use.
            final JSONObject r = j.getJSONArray("routes").optJSONObject(0);
            if (r != null && r.has("legs")) {
                final JSONObject l = r.getJSONArray("legs").optJSONObject(0);
                // Inside an existing leg, distance, duration and steps are required; getJSONObject
                // and getJSONArray throw JSONException when any of them is missing, and fromJson
                // passes that on.
                if (l != null) res.add(new Legs(Distance.fromJson(l.getJSONObject("distance")), Duration.fromJson(l.getJSONObject("duration")), Step.fromJsonArray(l.getJSONArray("steps"))));
            }
        }
        return res;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.distance, flags);
        dest.writeParcelable(this.duration, flags);
        // writeList stores the steps untyped, and the reading side supplies Step's class loader to
        // rebuild them into a fresh list.
        dest.writeList(this.steps);
    }

    protected Legs(Parcel in) {
        this.distance = in.readParcelable(Distance.class.getClassLoader());
        this.duration = in.readParcelable(Duration.class.getClassLoader());
        this.steps = new ArrayList<>();
        in.readList(this.steps, Step.class.getClassLoader());
    }

    public static final Parcelable.Creator<Legs> CREATOR = new Parcelable.Creator<Legs>() {
        @Override
        public Legs createFromParcel(Parcel source) {
            return new Legs(source);
        }

        @Override
        public Legs[] newArray(int size) {
            return new Legs[size];
        }
    };
}
