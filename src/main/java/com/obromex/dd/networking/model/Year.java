/*
 * Models one model year of a vehicle: an id, the year number and its list of styles. fromJson
 * reads these from a JSON object and hands each style to Style.fromJson. The class is Parcelable,
 * so VinInfo can write its years into a Parcel.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Year implements Parcelable {

    private long id;
    private int year;
    private ArrayList<Style> styles;

    public Year() {
    }

    public Year(long id, int year, ArrayList<Style> styles) {
        this.id = id;
        this.year = year;
        this.styles = styles;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public ArrayList<Style> getStyles() {
        return styles;
    }

    public void setStyles(ArrayList<Style> styles) {
        this.styles = styles;
    }

    public static Year fromJson(JSONObject jsonObject) throws JSONException {
        long id = jsonObject.optLong("id");
        int year = jsonObject.optInt("year");
        ArrayList<Style> styles = new  ArrayList<>();
        // "styles" must be an array of objects. Its length is read without a null check, and
        // getJSONObject throws JSONException for any element that is not an object.
        for (int i = 0; i < jsonObject.optJSONArray("styles").length(); i++) {
            styles.add(Style.fromJson(jsonObject.optJSONArray("styles").getJSONObject(i)));
        }
        return new Year(id, year, styles);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeInt(this.year);
        // writeTypedList writes the styles without class names, so the constructor must read them
        // back with Style.CREATOR in this same position, after id and year.
        dest.writeTypedList(this.styles);
    }

    protected Year(Parcel in) {
        this.id = in.readLong();
        this.year = in.readInt();
        this.styles = in.createTypedArrayList(Style.CREATOR);
    }

    public static final Parcelable.Creator<Year> CREATOR = new Parcelable.Creator<Year>() {
        @Override
        public Year createFromParcel(Parcel source) {
            return new Year(source);
        }

        @Override
        public Year[] newArray(int size) {
            return new Year[size];
        }
    };
}
