/*
 * Describes a style entry with an id, a name, a trim text and an optional Submodel. It is read
 * from JSON or a Parcel, and setters can change any field afterwards.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Style implements Parcelable  {
	private long id;
	private String name;
	private Submodel submodel;
	private String trim;

	public Style() {
	}

	public Style(long id, String name, Submodel submodel, String trim) {
		this.id = id;
		this.name = name;
		this.submodel = submodel;
		this.trim = trim;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Submodel getSubmodel() {
		return submodel;
	}

	public void setSubmodel(Submodel submodel) {
		this.submodel = submodel;
	}

	public String getTrim() {
		return trim;
	}

	public void setTrim(String trim) {
		this.trim = trim;
	}

	public static Style fromJson(JSONObject jsonObject) {
		// Missing keys give id 0 and empty strings for name and trim, and no submodel.
		long id = jsonObject.optLong("id");
		String name = jsonObject.optString("name");
		// When "submodel" is present, optJSONObject gives null if the value is not an object, and
		// that null is passed to Submodel.fromJson as is. An absent key sets submodel to null
		// without calling Submodel.fromJson.
		Submodel submodel = jsonObject.has("submodel") ? Submodel.fromJson(jsonObject.optJSONObject("submodel")) : null;
		String trim = jsonObject.optString("trim");
		return new Style(id, name, submodel, trim);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written as id, name, submodel, trim, and the Parcel constructor reads them in
		// the same order. A null submodel is written as a null parcelable and comes back as null.
		dest.writeLong(this.id);
		dest.writeString(this.name);
		dest.writeParcelable(this.submodel, flags);
		dest.writeString(this.trim);
	}

	protected Style(Parcel in) {
		this.id = in.readLong();
		this.name = in.readString();
		this.submodel = in.readParcelable(Submodel.class.getClassLoader());
		this.trim = in.readString();
	}

	public static final Parcelable.Creator<Style> CREATOR = new Parcelable.Creator<Style>() {
		@Override
		public Style createFromParcel(Parcel source) {
			return new Style(source);
		}

		@Override
		public Style[] newArray(int size) {
			return new Style[size];
		}
	};
}
