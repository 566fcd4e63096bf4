/*
 * Describes one unmatched stretch of a route as a style string plus start and stop indices, read
 * from JSON or a Parcel.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class RouteNotMatched implements Parcelable {
	private String style;
	private int startIndex;
	private int stopIndex;

	public RouteNotMatched() {
	}

	public RouteNotMatched(String style, int startIndex, int stopIndex) {
		this.style = style;
		this.startIndex = startIndex;
		this.stopIndex = stopIndex;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getStopIndex() {
		return stopIndex;
	}

	public void setStopIndex(int stopIndex) {
		this.stopIndex = stopIndex;
	}

	/**
	 * jsonObject must be non-null. A missing "style" gives an empty string, and a missing or
	 * non-numeric index gives 0, so a result of 0 cannot tell a real index 0 from an absent key.
	 */
	public static RouteNotMatched fromJson(JSONObject jsonObject) {
		String style = jsonObject.optString("style");
		int startIndex = jsonObject.optInt("start_index");
		int stopIndex = jsonObject.optInt("stop_index");
		return new RouteNotMatched(style, startIndex, stopIndex);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Style, start and stop are written in this order, and the Parcel constructor reads them
		// back in the same order.
		dest.writeString(this.style);
		dest.writeInt(this.startIndex);
		dest.writeInt(this.stopIndex);
	}

	protected RouteNotMatched(Parcel in) {
		this.style = in.readString();
		this.startIndex = in.readInt();
		this.stopIndex = in.readInt();
	}

	public static final Parcelable.Creator<RouteNotMatched> CREATOR = new Parcelable.Creator<RouteNotMatched>() {
		@Override
		public RouteNotMatched createFromParcel(Parcel source) {
			return new RouteNotMatched(source);
		}

		@Override
		public RouteNotMatched[] newArray(int size) {
			return new RouteNotMatched[size];
		}
	};
}
