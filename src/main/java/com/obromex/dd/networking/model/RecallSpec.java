/*
 * Holds two lists of Recall entries, current and history, read from the "recall_updates" object of
 * a JSON response and passed between Android components as a Parcelable. parse builds both lists
 * through Recall.fromJsonArray, and the Parcel constructor rebuilds them in the same order that
 * writeToParcel writes them.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import com.obromex.dd.networking.JsonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class RecallSpec implements Parcelable {
    private ArrayList<Recall> currentRecalls;
    private ArrayList<Recall> historyRecalls;

    public RecallSpec(ArrayList<Recall> currentRecalls, ArrayList<Recall> historyRecalls) {
        this.currentRecalls = currentRecalls;
        this.historyRecalls = historyRecalls;
    }

    public ArrayList<Recall> getCurrentRecalls() {
        return currentRecalls;
    }

    public ArrayList<Recall> getHistoryRecalls() {
        return historyRecalls;
    }

    /**
     * Returns empty current and history lists when the payload has no "recall_updates" object.
     */
    public static RecallSpec parse(String json) throws JSONException {
        JsonPayload payload = new JsonPayload(json);
        JSONObject recall = payload.optJSONObject("recall_updates");
        if (recall == null) {
            return new RecallSpec(new ArrayList<Recall>(), new ArrayList<Recall>());
        }
        // Each list comes from its own key, and the second argument passes that key's name along.
        // optJSONArray yields null when a key is absent or is not an array, and that null is
        // handed to Recall.fromJsonArray as is.
        ArrayList<Recall> currentRecalls = Recall.fromJsonArray(recall.optJSONArray("current"), "current");
        ArrayList<Recall> historyRecalls = Recall.fromJsonArray(recall.optJSONArray("history"), "history");
        return new RecallSpec(currentRecalls, historyRecalls);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Current is written before history, and the Parcel constructor must read them in that
        // order. writeTypedList records a null list as a marker that createTypedArrayList turns
        // back into null.
        dest.writeTypedList(this.currentRecalls);
        dest.writeTypedList(this.historyRecalls);
    }

    protected RecallSpec(Parcel in) {
        this.currentRecalls = in.createTypedArrayList(Recall.CREATOR);
        this.historyRecalls = in.createTypedArrayList(Recall.CREATOR);
    }

    public static final Parcelable.Creator<RecallSpec> CREATOR = new Parcelable.Creator<RecallSpec>() {
        @Override
        public RecallSpec createFromParcel(Parcel source) {
            return new RecallSpec(source);
        }

        @Override
        public RecallSpec[] newArray(int size) {
            return new RecallSpec[size];
        }
    };
}
