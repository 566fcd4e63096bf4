/*
 * Holds five float figures keyed by road type: highway, major, residential, local and minor. They
 * are filled from a JSON object, a Parcel or the setters, and read through the getters or as a
 * single map. fromJson and the Parcel path are separate ways in, and only the Parcel path depends
 * on a fixed field order.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class RoadStats implements Parcelable {
	private float highway;
	private float major;
	private float residential;
	private float local;
	private float minor;

	public float getHighway() {
		return highway;
	}

	public void setHighway(float highway) {
		this.highway = highway;
	}

	public float getMajor() {
		return major;
	}

	public void setMajor(float major) {
		this.major = major;
	}

	public float getResidential() {
		return residential;
	}

	public void setResidential(float residential) {
		this.residential = residential;
	}

	public float getLocal() {
		return local;
	}

	public void setLocal(float local) {
		this.local = local;
	}

	public float getMinor() {
		return minor;
	}

	public void setMinor(float minor) {
		this.minor = minor;
	}

	/**
	 * A TreeMap orders its keys alphabetically, so iteration gives highway, local, major, minor,
	 * residential rather than the field order. The values are boxed at call time, so later setter
	 * calls do not change a map that has already been returned.
	 */
	public Map<String, Float> asMap() {
		Map<String, Float> map = new TreeMap<>();
		map.put("highway", getHighway());
		map.put("major", getMajor());
		map.put("residential", getResidential());
		map.put("local", getLocal());
		map.put("minor", getMinor());
		return map;
	}

	public static RoadStats fromJson(JSONObject object) {
		RoadStats stats = new RoadStats();
		// A null object leaves all five fields at 0. A present object with a missing or
		// non-numeric key yields NaN for that field, because optDouble returns NaN by default.
		if (object != null) {
			stats.setHighway((float) object.optDouble("highway"));
			stats.setMajor((float) object.optDouble("major"));
			stats.setResidential((float) object.optDouble("residential"));
			stats.setLocal((float) object.optDouble("local"));
			stats.setMinor((float) object.optDouble("minor"));
		}
		return stats;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The five floats are written in a fixed order that the Parcel constructor reads back one
		// for one. Reordering either side alone would shift every value.
		dest.writeFloat(this.highway);
		dest.writeFloat(this.major);
		dest.writeFloat(this.residential);
		dest.writeFloat(this.local);
		dest.writeFloat(this.minor);
	}

	public RoadStats() {
	}

	protected RoadStats(Parcel in) {
		this.highway = in.readFloat();
		this.major = in.readFloat();
		this.residential = in.readFloat();
		this.local = in.readFloat();
		this.minor = in.readFloat();
	}

	public static final Parcelable.Creator<RoadStats> CREATOR = new Parcelable.Creator<RoadStats>() {
		@Override
		public RoadStats createFromParcel(Parcel source) {
			return new RoadStats(source);
		}

		@Override
		public RoadStats[] newArray(int size) {
			return new RoadStats[size];
		}
	};
}
