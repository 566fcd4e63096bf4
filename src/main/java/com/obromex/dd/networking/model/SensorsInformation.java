/*
 * Models one sensor reading of type fuel, battery or engine, holding its value text, health
 * status, threshold and a color resource chosen from the status. parseAll takes a JSON object and
 * builds at most one reading per sensor key, going through fromJsonObject and the string
 * constructor. That constructor maps the type and status names onto the enums and works out the
 * color once. Names and enums are mapped in paired switches, so a new constant needs matching
 * changes in parseType or parseStatus, getTypeName, getStatusName, getStatusLabel and
 * colorForStatus.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selective.drive.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.obromex.ubi.utils.UbiTextUtils;

public class SensorsInformation implements Parcelable {
	public enum SensorType {
		FUEL,
		BATTERY,
		ENGINE,
		UNKNOWN //error value
	}

	public enum HealthStatus {
		GOOD,
		ISSUE,
		UNKNOWN
	}

	private final SensorType type;
	private final String     value;
	private final HealthStatus    status;
	/**
	 * Holds an R.color resource id, not a resolved color value, so it has to be looked up through
	 * the app's resources before it is drawn.
	 */
	private final int        color;
	private final float      threshold;

	private SensorsInformation(SensorType type, String value, HealthStatus status, float threshold) {
		this.type = type;
		this.value = value;
		this.status = status;
		this.color = colorForStatus(status);
		this.threshold = threshold;
	}

	public SensorsInformation(String type, String value, String status, float threshold) {
		// type and status must be non-null, because a switch on a null String throws
		// NullPointerException. Unrecognised names map to UNKNOWN instead of failing.
		this(parseType(type), value, parseStatus(status), threshold);
	}

	public SensorType getType() {
		return type;
	}

	public String getValue() {
		if (type == SensorType.FUEL) {
			StringBuilder valueBuilder = new StringBuilder();
			// The regex splits wherever a run of digits and dots meets any other character. Each
			// part that parses as a number is rounded and appended, and the other parts are
			// dropped. For example, "12.6 gal" splits into "12.6" and " gal" and gives "13". Parts
			// such as "." or "1.2.3" throw NumberFormatException and are skipped, so a value with
			// no usable number gives an empty string.
			String[] propertyParts = value.split("(?<=[^\\d\\.])(?=[\\d\\.])|(?<=[\\d\\.])(?=[^\\d\\.])");
			for (String propertyPaert : propertyParts) {
				try {
					valueBuilder.append(Math.round(Double.parseDouble(propertyPaert)));
				} catch (NumberFormatException e) {
					// ignore
				}
			}
			return valueBuilder.toString();
		}
		return value;
	}

	public HealthStatus getStatus() {
		return status;
	}

	public int getColor() {
		return color;
	}

	public float getThreshold() {
		return threshold;
	}

	public String getTypeName() {
		String typeName;

		switch (type) {
			case FUEL:
				typeName = "fuel";
				break;
			case BATTERY:
				typeName = "battery";
				break;
			case ENGINE:
				typeName = "engine";
				break;
			default:
				typeName = "unknown";
		}

		return typeName;
	}

	private static SensorType parseType(String typeName) {
		SensorType sensorType;

		switch (typeName) {
			case "fuel":
				sensorType = SensorType.FUEL;
				break;
			case "battery":
				sensorType = SensorType.BATTERY;
				break;
			case "engine":
				sensorType = SensorType.ENGINE;
				break;
			default:
				sensorType = SensorType.UNKNOWN;
		}

		return sensorType;
	}

	/**
	 * GOOD maps to green, ISSUE to red, and UNKNOWN or any other case to light gray.
	 */
	private int colorForStatus(HealthStatus status) {
		int colorId;

		switch (status) {
			case GOOD:
				colorId = R.color.vh_green;
				break;
			case UNKNOWN:
				colorId = R.color.vh_light_gray;
				break;
			case ISSUE:
				colorId = R.color.vh_red;
				break;
			default:
				colorId = R.color.vh_light_gray;
		}

		return colorId;
	}

	private static HealthStatus parseStatus(String statusName) {
		HealthStatus health;

		switch (statusName) {
			case "good":
				health = HealthStatus.GOOD;
				break;
			case "unknown":
				health = HealthStatus.UNKNOWN;
				break;
			case "issue":
				health = HealthStatus.ISSUE;
				break;
			default:
				health = HealthStatus.UNKNOWN;
		}

		return health;
	}

	public String getStatusName() {
		String statusName;

		switch (status) {
			case GOOD:
				statusName = "good";
				break;
			case UNKNOWN:
				statusName = "unknown";
				break;
			case ISSUE:
				statusName = "issue";
				break;
			default:
				statusName = "unknown";
		}

		return statusName;
	}

	public String getStatusLabel() {
		String statusName;

		switch (status) {
			case GOOD:
				statusName = "Good";
				break;
			case UNKNOWN:
				statusName = "Unknown";
				break;
			case ISSUE:
				statusName = "Issue";
				break;
			default:
				statusName = "Unknown";
		}

		return statusName;
	}

	/**
	 * Any of "fuel", "battery" and "engine" may be absent, and a missing object is skipped.
	 * A sensor is dropped when its value is empty or
	 * the text "null", and for fuel this test runs on the rounded value.
	 */
	public static ArrayList<SensorsInformation> parseAll(JSONObject json) throws JSONException {
		ArrayList<SensorsInformation> sensors = new ArrayList<>();
		SensorsInformation fuel = fromJsonObject(json.optJSONObject("fuel"));
		SensorsInformation battery = fromJsonObject(json.optJSONObject("battery"));
		SensorsInformation engine = fromJsonObject(json.optJSONObject("engine"));
		// Entries are added in the order fuel, battery, engine, whatever the key order in the
		// JSON.
		if (fuel != null && !UbiTextUtils.isNullOrEmptyOrNullString(fuel.getValue())) {
			sensors.add(fuel);
		}
		if (battery != null && !UbiTextUtils.isNullOrEmptyOrNullString(battery.getValue())) {
			sensors.add(battery);
		}
		if (engine != null && !UbiTextUtils.isNullOrEmptyOrNullString(engine.getValue())) {
			sensors.add(engine);
		}
		return sensors;
	}

	private static SensorsInformation fromJsonObject(JSONObject object) throws JSONException {
		if (object == null) {
			return null;
		}
		// All four keys are required. getString and getDouble throw JSONException when one is
		// missing, and that ends the whole parseAll call instead of skipping only this sensor.
		String typeName = object.getString("type");
		String value = object.getString("value");
		String statusName = object.getString("status");
		float threshold = (float) object.getDouble("threshold");
		return new SensorsInformation(typeName, value, statusName, threshold);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Enums are written as ordinals, with -1 standing for null, and the Parcel constructor
		// indexes values() with them, so both sides rely on the same enum constant order. color is
		// copied as stored, not worked out again from status.
		dest.writeInt(this.type == null ? -1 : this.type.ordinal());
		dest.writeString(this.value);
		dest.writeInt(this.status != null ? status.ordinal() : -1);
		dest.writeInt(this.color);
		dest.writeFloat(this.threshold);
	}

	protected SensorsInformation(Parcel in) {
		int tmpType = in.readInt();
		this.type = tmpType == -1 ? null : SensorType.values()[tmpType];
		this.value = in.readString();
		int tmpHealth = in.readInt();
		this.status = tmpHealth != -1 ? HealthStatus.values()[tmpHealth] : null;
		this.color = in.readInt();
		this.threshold = in.readFloat();
	}

	public static final Parcelable.Creator<SensorsInformation> CREATOR = new Parcelable.Creator<SensorsInformation>() {
		@Override
		public SensorsInformation createFromParcel(Parcel source) {
			return new SensorsInformation(source);
		}

		@Override
		public SensorsInformation[] newArray(int size) {
			return new SensorsInformation[size];
		}
	};
}
