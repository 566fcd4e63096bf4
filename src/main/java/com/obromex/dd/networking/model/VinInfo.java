/*
 * Holds a vehicle description decoded from a VIN lookup reply: make, model, price, categories,
 * model years with their styles, fuel economy and several plain strings. fromJson builds it from
 * JSON and hands nested objects to each type's own fromJson. The class is Parcelable so it can be
 * passed between Android components. writeToParcel and the Parcel constructor must write and read
 * fields in the same order, because a Parcel stores values by position, not by name.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class VinInfo implements Parcelable{

    private Make make;
    private Model model;
    private String drivenWheels;
    private String numOfDoors;
    private String manufacturerCode;
    private Price price;
    private Categories categories;
    private String vin;
    private ArrayList<Year> years;
    /**
     * warning has no getter or setter; it is filled by fromJson or the full constructor and
     * carried through the parcel.
     */
    private String warning;
    private String matchingType;
    private Mpg mpg;
    private String squishVin;

    public VinInfo() {
    }

    /**
     * Takes squishVin before years, so callers such as fromJson must pass the arguments in this
     * order, not in field order.
     */
    public VinInfo(Make make, Model model, String drivenWheels, String numOfDoors,
                   String manufacturerCode, Price price, Categories categories, String vin,
                   String squishVin,
                   ArrayList<Year> years, String warning, String matchingType, Mpg mpg) {
        this.make = make;
        this.model = model;
        this.drivenWheels = drivenWheels;
        this.numOfDoors = numOfDoors;
        this.manufacturerCode = manufacturerCode;
        this.price = price;
        this.categories = categories;
        this.vin = vin;
        this.squishVin = squishVin;
        this.years = years;
        this.warning = warning;
        this.matchingType = matchingType;
        this.mpg = mpg;
    }

    public Make getMake() {
        return make;
    }

    public void setMake(Make make) {
        this.make = make;
    }

    public Model getModel() {
        return model;
    }

    public void setModel(Model model) {
        this.model = model;
    }

    public String getDrivenWheels() {
        return drivenWheels;
    }

    public void setDrivenWheels(String drivenWheels) {
        this.drivenWheels = drivenWheels;
    }

    public String getNumOfDoors() {
        return numOfDoors;
    }

    public void setNumOfDoors(String numOfDoors) {
        this.numOfDoors = numOfDoors;
    }

    public String getManufacturerCode() {
        return manufacturerCode;
    }

    public void setManufacturerCode(String manufacturerCode) {
        this.manufacturerCode = manufacturerCode;
    }

    public Price getPrice() {
        return price;
    }

    public void setPrice(Price price) {
        this.price = price;
    }

    public Categories getCategories() {
        return categories;
    }

    public void setCategories(Categories categories) {
        this.categories = categories;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getSquishVin() {
        return squishVin;
    }

    public void setSquishVin(String squishVin) {
        this.squishVin = squishVin;
    }

    public ArrayList<Year> getYears() {
        return years;
    }

    public void setYears(ArrayList<Year> years) {
        this.years = years;
    }

    public String getMatchingType() {
        return matchingType;
    }

    public void setMatchingType(String matchingType) {
        this.matchingType = matchingType;
    }

    public Mpg getMpg() {
        return mpg;
    }

    public void setMpg(Mpg mpg) {
        this.mpg = mpg;
    }

    public static VinInfo fromJson(JSONObject jsonObject) throws JSONException {
        // Make, Model and Categories are parsed from optJSONObject, which returns null for a
        // missing key, so their fromJson methods receive null when the reply lacks them.
        Make make = Make.fromJson(jsonObject.optJSONObject("make"));
        Model model = Model.fromJson(jsonObject.optJSONObject("model"));
        String drivenWheels = jsonObject.optString("drivenWheels");
        String numOfDoors = jsonObject.optString("numOfDoors");
        String manufacturerCode = jsonObject.optString("manufacturerCode");
        // price and fuel economy are parsed only when their keys exist and are null otherwise. The
        // fuel-economy key is the upper-case "MPG".
        Price price = jsonObject.has("price") ? Price.fromJson(jsonObject.optJSONObject("price")) : null;
        Categories categories = Categories.fromJson(jsonObject.optJSONObject("categories"));
        String vin = jsonObject.optString("vin");
        String squishVin = jsonObject.optString("squishVin");
        ArrayList<Year> years = new ArrayList<>();
        // "years" must be present as an array, because its length is read directly. The array is
        // fetched again on each pass, and each element must be an object or getJSONObject throws
        // JSONException.
        for (int i = 0; i < jsonObject.optJSONArray("years").length(); i++) {
            years.add(Year.fromJson(jsonObject.optJSONArray("years").getJSONObject(i)));
        }
        String warning = jsonObject.optString("warning");
        String matchingType = jsonObject.optString("matchingType");
        Mpg mpg = jsonObject.has("MPG") ? Mpg.fromJson(jsonObject.optJSONObject("MPG")) : null;
        return new VinInfo(make, model, drivenWheels, numOfDoors, manufacturerCode,
                price, categories, vin, squishVin, years, warning, matchingType, mpg);
    }

    /**
     * True when any category, the driven wheels or the door count is not blank.
     * Requires categories to be non-null.
     */
    public boolean isIncomplete() {
        // StringUtils.isNotBlank treats null, empty and whitespace-only strings alike. Example:
        // all categories blank and numOfDoors "4" gives true.
        return StringUtils.isNotBlank(categories.getMarket()) ||
                StringUtils.isNotBlank(categories.getEpaClass()) ||
                StringUtils.isNotBlank(categories.getVehicleSize()) ||
                StringUtils.isNotBlank(categories.getPrimaryBodyType()) ||
                StringUtils.isNotBlank(categories.getVehicleStyle()) ||
                StringUtils.isNotBlank(categories.getVehicleType()) ||
                StringUtils.isNotBlank(drivenWheels) ||
                StringUtils.isNotBlank(numOfDoors);
    }

    /**
     * Combines non-blank checks on make, model and vin with a positive first year using ||, so one
     * present name already makes this true. Requires make, model and years to be non-null.
     */
    public boolean hasRequiredFields() {
        // && binds tighter than ||, so the last term is evaluated as a whole and get(0) runs only
        // for a non-empty list. Example: blank names and vin with a first year of 2015 give true,
        // while the same with an empty years list gives false.
        return StringUtils.isNotBlank(make.getName()) ||
                StringUtils.isNotBlank(model.getName()) ||
                StringUtils.isNotBlank(vin) ||
                years.size() > 0 && years.get(0).getYear() > 0;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records each nested object's class so readParcelable can rebuild it, and
        // a null value is written as a null marker.
        dest.writeParcelable(this.make, flags);
        dest.writeParcelable(this.model, flags);
        dest.writeString(this.drivenWheels);
        dest.writeString(this.numOfDoors);
        dest.writeString(this.manufacturerCode);
        dest.writeParcelable(this.price, flags);
        dest.writeParcelable(this.categories, flags);
        dest.writeString(this.vin);
        dest.writeString(this.squishVin);
        // writeList stores each Year in its Parcelable form; the constructor reads the entries
        // back with readList into a fresh list.
        dest.writeList(this.years);
        dest.writeString(this.warning);
        dest.writeString(this.matchingType);
        dest.writeParcelable(this.mpg, flags);
    }

    protected VinInfo(Parcel in) {
        // Reads in the same order writeToParcel wrote, so adding or moving a field means changing
        // both methods together.
        this.make = in.readParcelable(Make.class.getClassLoader());
        this.model = in.readParcelable(Model.class.getClassLoader());
        this.drivenWheels = in.readString();
        this.numOfDoors = in.readString();
        this.manufacturerCode = in.readString();
        this.price = in.readParcelable(Price.class.getClassLoader());
        this.categories = in.readParcelable(Categories.class.getClassLoader());
        this.vin = in.readString();
        this.squishVin = in.readString();
        this.years = new ArrayList<Year>();
        in.readList(this.years, Year.class.getClassLoader());
        this.warning = in.readString();
        this.matchingType = in.readString();
        this.mpg = in.readParcelable(Mpg.class.getClassLoader());
    }

    /**
     * CREATOR is the static field Android looks up to rebuild a VinInfo from a Parcel; newArray
     * creates typed arrays.
     */
    public static final Parcelable.Creator<VinInfo> CREATOR = new Parcelable.Creator<VinInfo>() {
        @Override
        public VinInfo createFromParcel(Parcel source) {
            return new VinInfo(source);
        }

        @Override
        public VinInfo[] newArray(int size) {
            return new VinInfo[size];
        }
    };
}
