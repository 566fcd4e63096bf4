/*
 * Turns a JSON string with a results array into a list of numbered map entries. Each entry holds a
 * rating, review count, name, phone, vicinity, coordinates and a pre-rendered marker bitmap that
 * shows its 1-based position. fromJson sets up one IconGenerator and one inflated TextView, then
 * for each entry adjusts the label size and renders the icon, so every bitmap comes from the same
 * reused view. The objects are read-only after construction and travel as Parcelables, bitmap
 * included.
 */
package com.obromex.dd.networking.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.ui.IconGenerator;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.JsonPayload;
import com.selective.drive.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MechanicInfo implements Parcelable {
    private float rating;
    private int reviewsCount;
    private String name;
    private String phoneNumber;
    private int rank;
    private String vicinity;
    private LatLng location;
    /**
     * Rendered once in fromJson and kept with the object, so it is also written into the parcel.
     */
    private Bitmap markerIcon;

    private MechanicInfo(float rating, int reviewsCount, String name,
                         String phoneNumber, int rank, String vicinity, LatLng location, Bitmap markerIcon) {
        this.rating = rating;
        this.reviewsCount = reviewsCount;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.rank = rank;
        this.vicinity = vicinity;
        this.location = location;
        this.markerIcon = markerIcon;
    }

    public float getRating() {
        return rating;
    }

    public int getReviewsCount() {
        return reviewsCount;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getVicinity() {
        return vicinity;
    }

    public LatLng getLocation() {
        return location;
    }

    public Bitmap getMarkerIcon() {
        return markerIcon;
    }

    /**
     * With no results key the list is empty and no view is inflated. Entries keep the array's
     * order, and rank is the index plus one.
     */
    public static ArrayList<MechanicInfo> fromJson(String jsonString) throws JSONException {
        ArrayList<MechanicInfo> infoList = new ArrayList<>();
        JsonPayload jsonPayload = new JsonPayload(jsonString);
        if (jsonPayload.has("results")) {
            IconGenerator iconFactory = new IconGenerator(UBIApplication.getAppContext());
            // A null background leaves only the inflated label view in the bitmap.
            iconFactory.setBackground((Drawable) null);
            LayoutInflater inflater = (LayoutInflater) UBIApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // This single view is reused for every marker, and its text size changes before each
            // makeIcon call, so the size has to be set inside the loop.
            TextView view = (TextView) inflater.inflate(R.layout.marker_with_number, null);
            iconFactory.setContentView(view);
            JSONArray mechanics = jsonPayload.getJSONArray("results");
            for (int i=0; i < mechanics.length(); i++) {
                JSONObject mechanicInfo = mechanics.getJSONObject(i);
                // The title is the rank as text: index 99 gives "100", three characters, which
                // takes the 7.5sp branch below, while indexes 0 to 98 use 10sp.
                String title = String.valueOf(1+(i));
                // shrink the marker label as the number gets longer
                if (title.length() >= 5) {
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 4);
                } else if (title.length() == 4) {
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 5);
                } else if (title.length() == 3) {
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7.5f);
                } else {
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                }
                // optDouble yields NaN for a missing rating, lat or lng, and optInt and optString
                // give 0 and the empty string, so a sparse entry still produces an object.
                infoList.add(new MechanicInfo(
                        (float) mechanicInfo.optDouble("rating"),
                        mechanicInfo.optInt("reviewsCount"),
                        mechanicInfo.optString("name"),
                        mechanicInfo.optString("phoneNumber"),
                        (1+(i)),
                        mechanicInfo.optString("vicinity"),
                        new LatLng(
                                mechanicInfo.optDouble("lat"),
                                mechanicInfo.optDouble("lng")),
                        iconFactory.makeIcon(title)));
            }
        }
        return infoList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.rating);
        dest.writeInt(this.reviewsCount);
        dest.writeString(this.name);
        dest.writeString(this.phoneNumber);
        dest.writeInt(this.rank);
        dest.writeString(this.vicinity);
        dest.writeParcelable(this.location, flags);
        dest.writeParcelable(this.markerIcon, flags);
    }

    protected MechanicInfo(Parcel in) {
        this.rating = in.readFloat();
        this.reviewsCount = in.readInt();
        this.name = in.readString();
        this.phoneNumber = in.readString();
        this.rank = in.readInt();
        this.vicinity = in.readString();
        this.location = in.readParcelable(LatLng.class.getClassLoader());
        this.markerIcon = in.readParcelable(Bitmap.class.getClassLoader());
    }

    public static final Parcelable.Creator<MechanicInfo> CREATOR = new Parcelable.Creator<MechanicInfo>() {
        @Override
        public MechanicInfo createFromParcel(Parcel source) {
            return new MechanicInfo(source);
        }

        @Override
        public MechanicInfo[] newArray(int size) {
            return new MechanicInfo[size];
        }
    };
}
