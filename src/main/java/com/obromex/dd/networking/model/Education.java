/*
 * Parses a response into a list of Education items, each holding a type and a body string, and can
 * carry them through a Parcel. parseEducations also stores the response's updated_at value in the
 * default SharedPreferences as a side effect.
 */
package com.obromex.dd.networking.model;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.JsonPayload;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Education implements Parcelable {
    private String type;
    private String body;

    public String getType() {
        return type;
    }

    private void setType(String type) {
        this.type = type;
    }

    public String getBody() {
        return body;
    }

    private void setBody(String body) {
        this.body = body;
    }

    /**
     * Returns an empty list when the educations key is absent. Each array element must be an
     * object, or getJSONObject throws and nothing is returned. Missing body or type fields become
     * "".
     */
    public static ArrayList<Education> parseEducations(String responseText) throws JSONException {
        ArrayList<Education> result = new ArrayList<>();
        JSONObject jsonObject = new JsonPayload(responseText);

        if(jsonObject.has("educations")){
            JSONArray jsonDataArray = jsonObject.getJSONArray("educations");

            for (int i = 0; i < jsonDataArray.length(); ++i) {
                Education education = new Education();
                JSONObject educationJson = jsonDataArray.getJSONObject(i);

                education.setBody(educationJson.optString("body"));
                education.setType(educationJson.optString("type"));

                result.add(education);
            }
        }

        // Written under the bare key "updated_at" in the app-wide default preferences, the same
        // file Driver.saveToPreferences uses. apply makes the value visible in memory at once and
        // writes it to disk in the background.
        if(jsonObject.has("updated_at")){
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(UBIApplication.getAppContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("updated_at", jsonObject.optString("updated_at"));
            editor.apply();
        }

        return result;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeString(this.body);
    }

    public Education() {
    }

    /**
     * Reads type then body, the order writeToParcel writes them.
     */
    protected Education(Parcel in) {
        this.type = in.readString();
        this.body = in.readString();
    }

    public static final Parcelable.Creator<Education> CREATOR = new Parcelable.Creator<Education>() {
        @Override
        public Education createFromParcel(Parcel source) {
            return new Education(source);
        }

        @Override
        public Education[] newArray(int size) {
            return new Education[size];
        }
    };
}
