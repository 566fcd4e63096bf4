/*
 * Represents one route step made of a distance, a duration and a polyline, built in bulk from a
 * JSON array or rebuilt from a Parcel. Only the polyline has a getter.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Step implements Parcelable {
	private Distance distance;
	private Duration duration;
	private Polyline polyline;

	public Step() {
	}

	private Step(Distance distance, Duration duration, Polyline polyline) {
		this.distance = distance;
		this.duration = duration;
		this.polyline = polyline;
	}

	public Polyline getPolyline() {
		return polyline;
	}

	/**
	 * Every element must be an object holding "distance", "duration" and "polyline" objects.
	 * getJSONObject throws JSONException at the first one that is missing, and the partly built
	 * list is discarded. Results keep the array's order.
	 */
	public static ArrayList<Step> fromJsonArray(JSONArray jsonArray) throws JSONException {
		ArrayList<Step> list = new ArrayList<>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject object = jsonArray.getJSONObject(i);
			Distance distance = Distance.fromJson(object.getJSONObject("distance"));
			Duration duration = Duration.fromJson(object.getJSONObject("duration"));
			Polyline polyline = Polyline.fromJson(object.getJSONObject("polyline"));
			list.add(new Step(distance, duration, polyline));
		}
		return list;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The three parcelables are written in the order the Parcel constructor reads them, and
		// each is read back with its own class loader.
		dest.writeParcelable(this.distance, flags);
		dest.writeParcelable(this.duration, flags);
		dest.writeParcelable(this.polyline, flags);
	}

	protected Step(Parcel in) {
		this.distance = in.readParcelable(Distance.class.getClassLoader());
		this.duration = in.readParcelable(Duration.class.getClassLoader());
		this.polyline = in.readParcelable(Polyline.class.getClassLoader());
	}

	public static final Parcelable.Creator<Step> CREATOR = new Parcelable.Creator<Step>() {
		@Override
		public Step createFromParcel(Parcel source) {
			return new Step(source);
		}

		@Override
		public Step[] newArray(int size) {
			return new Step[size];
		}
	};
}
