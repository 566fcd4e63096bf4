/*
 * Builds one row of a vehicle health list: a category, a health level, title and subtitle text,
 * and the drawable and color resources used to show them. The public string constructor maps
 * category and status strings to the enums. The private constructors then derive the icon from
 * category plus level and the color from level alone. The other public constructor takes an
 * explicit color and uses the icon for level UNKNOWN. Items travel as Parcelables, with both enums
 * stored by ordinal.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selective.drive.R;

public class VehicleHealthListItem implements Parcelable {

    public enum HealthCategory {
        VEHICLE_HEALTH, SCHEDULED_MAINTENANCE, FACTORY_RECALLS, VEHICLE_INFORMATION, UNKNOWN
    }

    public enum HealthLevel {
        NORMAL, CRITICAL, UNKNOWN
    }

    private final HealthCategory category;
    /**
     * Starts as UNKNOWN; only the level-based constructor changes it, and the Parcel constructor
     * can set it to null.
     */
    private HealthLevel status = HealthLevel.UNKNOWN;
    private String title;
    private String subtitle;
    private final int iconRes;
    private final int colorRes;

    private VehicleHealthListItem(HealthCategory category, String title, String subtitle, int iconRes, int colorRes) {
        this.category = category;
        this.title = title;
        this.subtitle = subtitle;
        this.iconRes = iconRes;
        this.colorRes = colorRes;
    }

    /**
     * Status stays UNKNOWN and the icon is the gray or fixed one for the category, while the
     * caller chooses the color.
     */
    public VehicleHealthListItem(HealthCategory category, String title, String subtitle, int colorRes) {
        this(category, title, subtitle, getIconResource(category, HealthLevel.UNKNOWN), colorRes);
    }

    /**
     * The field initializer has already set status to UNKNOWN when this(...) returns, so the
     * assignment after it is what stores the given level.
     */
    private VehicleHealthListItem(HealthCategory category, String title, String subtitle, HealthLevel status) {
        this(category, title, subtitle, getIconResource(category, status), getColorResource(status));
        this.status = status;
    }

    /**
     * Neither string may be null, because a switch on a null String throws NullPointerException.
     * Example: ("recalls", t, s, "critical") gives FACTORY_RECALLS and CRITICAL, so the icon is
     * ic_vh_factory_recalls_red and the color vh_red.
     */
    public VehicleHealthListItem(String category, String title, String subtitle, String status) {
        this(categoryFromString(category), title, subtitle, statusFromString(status));
    }

    /**
     * VEHICLE_INFORMATION has one icon whatever the level, and the UNKNOWN category gets
     * ic_vh_unknown. In the other three categories an UNKNOWN level falls through to the gray
     * icon.
     */
    private static int getIconResource(HealthCategory category, HealthLevel status) {
        switch (category){
            case VEHICLE_HEALTH:
                switch (status){
                    case NORMAL:
                        return R.drawable.ic_vh_vehicle_health_green;
                    case CRITICAL:
                        return R.drawable.ic_vh_vehicle_health_red;
                    case UNKNOWN:
                    default:
                        return R.drawable.ic_vh_vehicle_health_gray;
                }
            case SCHEDULED_MAINTENANCE:
                switch (status){
                    case NORMAL:
                        return R.drawable.ic_vh_scheduled_maintenance_green;
                    case CRITICAL:
                        return R.drawable.ic_vh_scheduled_maintenance_red;
                    case UNKNOWN:
                    default:
                        return R.drawable.ic_vh_scheduled_maintenance_gray;
                }
            case FACTORY_RECALLS:
                switch (status){
                    case NORMAL:
                        return R.drawable.ic_vh_factory_recalls_green;
                    case CRITICAL:
                        return R.drawable.ic_vh_factory_recalls_red;
                    case UNKNOWN:
                    default:
                        return R.drawable.ic_vh_factory_recalls_gray;
                }
            case VEHICLE_INFORMATION:
                return R.drawable.ic_vh_vehicle_information;
            case UNKNOWN:
            default:
                return R.drawable.ic_vh_unknown;
        }
    }

    private static int getColorResource(HealthLevel status) {
        switch (status){
            case NORMAL:
                return R.color.vh_green;
            case CRITICAL:
                return R.color.vh_red;
            case UNKNOWN:
            default:
                return R.color.vh_light_gray;
        }
    }

    /**
     * Matching is exact and case-sensitive: only "DTC", "maintenance" and "recalls" are
     * recognized, so "Recalls" maps to UNKNOWN. No string maps to VEHICLE_INFORMATION.
     */
    private static HealthCategory categoryFromString(String string) {
        switch (string) {
            case "DTC":
                return HealthCategory.VEHICLE_HEALTH;
            case "maintenance":
                return HealthCategory.SCHEDULED_MAINTENANCE;
            case "recalls":
                return HealthCategory.FACTORY_RECALLS;
            default:
                return HealthCategory.UNKNOWN;
        }
    }

    public HealthCategory getCategory() {
        return category;
    }

    /**
     * Case-sensitive like categoryFromString; any value other than "normal" or "critical" becomes
     * UNKNOWN.
     */
    private static HealthLevel statusFromString(String status) {
        switch (status) {
            case "normal":
                return HealthLevel.NORMAL;
            case "critical":
                return HealthLevel.CRITICAL;
            case "unknown":
            default:
                return HealthLevel.UNKNOWN;
        }
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getColorRes() {
        return colorRes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Enums are written as ordinals, with -1 for null, so reordering the constants of either
        // enum changes how items already in a Parcel read back. The write order must match the
        // Parcel constructor.
        dest.writeInt(this.category == null ? -1 : this.category.ordinal());
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeInt(this.status != null ? this.status.ordinal() : -1);
        dest.writeInt(this.iconRes);
        dest.writeInt(this.colorRes);
    }

    /**
     * The icon and color are read back as stored rather than derived again, so they stay as they
     * were when written.
     */
    protected VehicleHealthListItem(Parcel in) {
        int tmpCategory = in.readInt();
        this.category = tmpCategory == -1 ? null : HealthCategory.values()[tmpCategory];
        this.title = in.readString();
        this.subtitle = in.readString();
        int tmpStatus = in.readInt();
        this.status = tmpStatus == -1 ? null : HealthLevel.values()[tmpStatus];
        this.iconRes = in.readInt();
        this.colorRes = in.readInt();
    }

    public static final Parcelable.Creator<VehicleHealthListItem> CREATOR = new Parcelable.Creator<VehicleHealthListItem>() {
        @Override
        public VehicleHealthListItem createFromParcel(Parcel source) {
            return new VehicleHealthListItem(source);
        }

        @Override
        public VehicleHealthListItem[] newArray(int size) {
            return new VehicleHealthListItem[size];
        }
    };
}
