/*
 * Holds one score figure for a date range whose ends are "yyyy-MM-dd" strings, built from a JSON
 * array, from a single Date or from a Parcel. The strings are kept as text and turned into Date
 * objects only on request, through a formatter shared by all instances. getConvertedValue adjusts
 * the figure to the unit setting reported by UnitUtils.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import com.obromex.ubi.utils.UnitUtils;

public class ScoreValue implements Parcelable {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	private String from;
	private String to;
	private float value;

    public Date getFromDate() {
        try {
            // A string that does not match the pattern makes parse throw ParseException. The
            // exception is printed and turned into a null result, so callers must check for null.
            return dateFormat.parse(from);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Date getToDate() {
        try {
            return dateFormat.parse(to);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public float getValue() {
		return value;
	}

	public float getConvertedValue() {
		// When UnitUtils reports non-metric units, the stored value goes through kmToMiles;
		// otherwise it is returned unchanged. The field itself is never altered.
		return !UnitUtils.isMetricUnits() ? UnitUtils.kmToMiles(value) : value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public static List<ScoreValue> fromJsonArray(JSONArray jsonArray) {
		List<ScoreValue> scoreValues = new ArrayList<>();
		// A null array gives an empty list rather than null, and results keep the array's order.
		if (jsonArray != null) {
			for (int i=0; i<jsonArray.length(); i++) {
				scoreValues.add(fromJson(jsonArray.optJSONObject(i)));
			}
		}
		return scoreValues;
	}

	private static ScoreValue fromJson(JSONObject jsonObject) {
		ScoreValue scoreValue = new ScoreValue();
		scoreValue.setFrom(jsonObject.optString("from"));
		scoreValue.setTo(jsonObject.optString("to"));
		// A missing "from" or "to" becomes an empty string, which getFromDate and getToDate then
		// fail to parse. A missing "value" becomes NaN.
		scoreValue.setValue((float) jsonObject.optDouble("value"));
		return scoreValue;
	}

	public ScoreValue() {
	}

    public ScoreValue(Date date, float value) {
        // Both ends get the same formatted day, which makes a single-day range.
        this.from = this.to = dateFormat.format(date);
        this.value = value;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.from);
		dest.writeString(this.to);
		dest.writeFloat(this.value);
	}

	protected ScoreValue(Parcel in) {
		this.from = in.readString();
		this.to = in.readString();
		this.value = in.readFloat();
	}

	public static final Parcelable.Creator<ScoreValue> CREATOR = new Parcelable.Creator<ScoreValue>() {
		@Override
		public ScoreValue createFromParcel(Parcel source) {
			return new ScoreValue(source);
		}

		@Override
		public ScoreValue[] newArray(int size) {
			return new ScoreValue[size];
		}
	};
}
