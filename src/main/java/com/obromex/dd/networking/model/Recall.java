/*
 * A recall read from the recall lists of a vehicle reply. fromJsonArray walks an array, turns each
 * object into a Recall through fromJson, and tags every one with the list type the caller passes.
 * The fields have getters only, so a Recall does not change after it is built. writeToParcel and
 * the Parcel constructor move nine values in one order, and CREATOR rebuilds a Recall from them.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A factory recall of a vehicle. type is the list it came in: "current" or "history".
 */
public class Recall implements Parcelable {
    private long id;
    private String recallId;
    private String code;
    private String description;
    private String recallDate;
    private String consequence;
    private String correctiveAction;
    private String defectDescription;
    private String type;

    /**
     * Stores the values as given, without checking for null.
     */
    public Recall(long id, String recallId, String code, String description, String recallDate,
                  String consequence, String correctiveAction, String defectDescription, String type) {
        this.id = id;
        this.recallId = recallId;
        this.code = code;
        this.description = description;
        this.recallDate = recallDate;
        this.consequence = consequence;
        this.correctiveAction = correctiveAction;
        this.defectDescription = defectDescription;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public String getRecallId() {
        return recallId;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getRecallDate() {
        return recallDate;
    }

    public String getConsequence() {
        return consequence;
    }

    public String getCorrectiveAction() {
        return correctiveAction;
    }

    public String getDefectDescription() {
        return defectDescription;
    }

    public String getType() {
        return type;
    }

    /**
     * "component" is stored as code and "summary" as description. Missing keys give "" for strings
     * and 0 for id. o must not be null, which fromJsonArray ensures.
     */
    public static Recall fromJson(JSONObject o, String type) {
        return new Recall(o.optLong("id"), o.optString("recall_id"), o.optString("component"),
                o.optString("summary"), o.optString("recall_date"), o.optString("consequence"),
                o.optString("corrective_action"), o.optString("defect_description"), type);
    }

    /**
     * A missing array gives an empty list; elements that are not objects are skipped.
     */
    public static ArrayList<Recall> fromJsonArray(JSONArray array, String type) {
        ArrayList<Recall> recalls = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // optJSONObject returns null for an element that is not an object. Example:
                // [{...}, "x", {...}] gives two recalls.
                JSONObject o = array.optJSONObject(i);
                if (o != null) {
                    recalls.add(fromJson(o, type));
                }
            }
        }
        return recalls;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id goes first as a long and the eight strings follow; the Parcel constructor must read
        // them in exactly this order.
        dest.writeLong(id);
        dest.writeString(recallId);
        dest.writeString(code);
        dest.writeString(description);
        dest.writeString(recallDate);
        dest.writeString(consequence);
        dest.writeString(correctiveAction);
        dest.writeString(defectDescription);
        dest.writeString(type);
    }

    protected Recall(Parcel in) {
        id = in.readLong();
        recallId = in.readString();
        code = in.readString();
        description = in.readString();
        recallDate = in.readString();
        consequence = in.readString();
        correctiveAction = in.readString();
        defectDescription = in.readString();
        // type is read last, matching its last place in writeToParcel.
        type = in.readString();
    }

    public static final Parcelable.Creator<Recall> CREATOR = new Parcelable.Creator<Recall>() {
        @Override
        public Recall createFromParcel(Parcel source) {
            return new Recall(source);
        }

        @Override
        public Recall[] newArray(int size) {
            // Gives an array of the requested size with null elements.
            return new Recall[size];
        }
    };
}
