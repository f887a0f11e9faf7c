/*
 * Holds one ski resort's location and address details together with the user's favorite and
 * condition-alert settings. Instances come from a database cursor, a JSON response wrapped under a
 * "resort" key, a geocode search array, a name and coordinates, a parcel, or a copy of another
 * resort. Where data is missing, each source falls back to fixed "Unknown" strings, NaN
 * coordinates and id 0. In equals and hashCode, identity rests on the id alone, and indexResorts
 * also uses the id as its map key.
 */
package com.valrivio.snowreport.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.crittercism.app.Crittercism;
import com.lanvenix.uberutils.StringUtils;
import com.lanvenix.uberutils.UberLog;
import com.lanvenix.uberutils.json.JSONUtils;
import com.lanvenix.uberutils.sql.SQLUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Resort implements Parcelable {
	/**
	 * Sentinel for a resort whose alert settings have no server id yet;
	 * isNotifyConditionsPersistedOnServer compares against it.
	 */
	public static final int NOTIFY_CONDITIONS_SERVER_ID_NOT_SET = -1;
	public static final int MIN_SNOW_DEPTH_SETTING = 1;
	/**
	 * Default alert snow depth, used by the field initializer and as the cursor fallback.
	 */
	public static final int NOTIFY_CONDITION_SNOW_DEPTH_MIN = 3;

	private static final String LOG_TAG = Resort.class.getSimpleName();

	/**
	 * JSON keys read from resort objects. The geocode builder reads physical_city for the city,
	 * while the JSON constructor reads mailing_city.
	 */
	private interface Json {
		public static final String RESORT = "resort";
		public static final String ID = "id";
		public static final String NAME = "name";
		public static final String LAT = "latitude";
		public static final String LONG = "longitude";
		public static final String MAILING_CITY = "mailing_city";
		public static final String PHYSICAL_ADDRESS = "physical_address";
		public static final String PHYSICAL_CITY = "physical_city";
		public static final String STATE_NAME = "state_name";
	}

	private static final String CITY_UNKNOWN = "City Unknown";
	private static final String ADDRESS_UNKNOWN = "Address Unknown";
	private static final String NAME_UNKNOWN = "Name Unknown";
	private static final String STATE_UNKNOWN = "State Unknown";
	
	private final int id;
	private final double latitude;
	private final double longitude;
	private final String name;
	private final String city;
	private final String address;
	private final String stateName;
	/**
	 * These user settings are mutable. The private, name-and-coordinates and JSON constructors do
	 * not set them, so those keep false, false, NOTIFY_CONDITION_SNOW_DEPTH_MIN and
	 * NOTIFY_CONDITIONS_SERVER_ID_NOT_SET from the declarations.
	 */
	private boolean favorite;
	private boolean notifyConditions;
	private int notifyConditionSnowDepth = NOTIFY_CONDITION_SNOW_DEPTH_MIN;
	private int notifyConditionsServerId = NOTIFY_CONDITIONS_SERVER_ID_NOT_SET;
			
	public static Comparator<Resort> COMPARATOR_NAME = new Comparator<Resort>() {
		@Override
		public int compare(Resort object1, Resort object2) {
			// Nulls are rejected with an exception. Names compare with String.compareTo, so
			// ordering is case-sensitive: "Zermatt" sorts before "alpine".
			if (object1 == null || object2 == null) {
				throw new IllegalArgumentException("Null object in the list being sorted");
			}
			return object1.name.compareTo(object2.name);
		}
	};

	private Resort(int id, double latitude, double longitude, String name, String city, String address, String stateName) {
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
		this.name = name;
		this.city = city;
		this.address = address;
		this.stateName = stateName;
	}

	public Resort(Cursor cursor) {
		// Each column read passes a fallback to SQLUtil; the address is not read from the cursor
		// and is always ADDRESS_UNKNOWN here.
		id = SQLUtil.getInt("resortId", cursor, 0);
		name = SQLUtil.getString("name", cursor, NAME_UNKNOWN);
		latitude = SQLUtil.getDouble("latitude", cursor, Double.NaN);
		longitude = SQLUtil.getDouble("longitude", cursor, Double.NaN);
		city = SQLUtil.getString("city", cursor, CITY_UNKNOWN);
		address = ADDRESS_UNKNOWN;
		stateName = SQLUtil.getString("state", cursor, STATE_UNKNOWN);
		// Favorite is read as text and is true only for exactly "true"; notify_conditions is read
		// as an int, and only 1 counts as true.
		favorite = SQLUtil.getString("favorite", cursor, false + "").equals("true");
        notifyConditions = SQLUtil.getInt("notify_conditions", cursor, 0) == 1;
		notifyConditionSnowDepth = SQLUtil.getInt("notify_condition_snow_depth", cursor, NOTIFY_CONDITION_SNOW_DEPTH_MIN);
        notifyConditionsServerId = SQLUtil.getInt("notify_conditions_server_id", cursor,
                Resort.NOTIFY_CONDITIONS_SERVER_ID_NOT_SET);
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding or moving a field in one
	 * without the other shifts every later value.
	 */
	protected Resort(Parcel source) {
		id = source.readInt();
		latitude = source.readDouble();
		longitude = source.readDouble();
		name = source.readString();
		city = source.readString();
		address = source.readString();
		stateName = source.readString();
		favorite = source.readInt() == 1;
        notifyConditions = source.readInt() == 1;
		notifyConditionSnowDepth = source.readInt();
		notifyConditionsServerId = source.readInt();
	}

	protected Resort(Resort resort) {
		id = resort.id;
		latitude = resort.latitude;
		longitude = resort.longitude;
		name = resort.name;
		city = resort.city;
		address = resort.address;
		stateName = resort.stateName;
		favorite = resort.favorite;
        notifyConditions = resort.notifyConditions;
		notifyConditionSnowDepth = resort.notifyConditionSnowDepth;
		notifyConditionsServerId = resort.notifyConditionsServerId;
	}

	public Resort(String resortName, double lat, double longs) {
		this.id = 0;
		this.city = CITY_UNKNOWN;
		this.address = ADDRESS_UNKNOWN;
		this.stateName = STATE_UNKNOWN;
		this.name = resortName;
		this.latitude = lat;
		this.longitude = longs;
	}

	public Resort(JSONObject jsonObject) {
		// getResortJsonObject replaces a missing or non-object "resort" value with an empty
		// JSONObject and never returns null, so only a null argument takes this branch. A missing
		// key instead falls to the else branch, where every field gets its default.
		if (jsonObject == null || getResortJsonObject(jsonObject) == null) {
			this.id = 0;
			this.longitude = Double.NaN;
			this.latitude = Double.NaN;
			this.name = NAME_UNKNOWN;
			this.city = CITY_UNKNOWN;
			this.address = ADDRESS_UNKNOWN;
			this.stateName = STATE_UNKNOWN;
		} else {
            JSONObject resortJson = getResortJsonObject(jsonObject);
            // optInt gives 0 when the id is absent, matching the fallback id used by the other
            // constructors.
            this.id = resortJson.optInt(Json.ID);
            this.latitude = resortJson.optDouble(Json.LAT, Double.NaN);
            this.longitude = resortJson.optDouble(Json.LONG, Double.NaN);
            this.name = JSONUtils.optJSONString(resortJson, Json.NAME, NAME_UNKNOWN);
            this.city = JSONUtils.optJSONString(resortJson, Json.MAILING_CITY, CITY_UNKNOWN);
            this.address = JSONUtils.optJSONString(resortJson, Json.PHYSICAL_ADDRESS, ADDRESS_UNKNOWN);
            this.stateName = JSONUtils.optJSONString(resortJson, Json.STATE_NAME, STATE_UNKNOWN);
		}
	}

	/**
	 * Unwraps the object under "resort". When it is missing or not an object, org.json throws
	 * JSONException, which is logged and reported to Crittercism, and an empty object is returned
	 * in its place.
	 */
	protected static JSONObject getResortJsonObject(JSONObject jsonObject) {
		JSONObject object = null;
		try {
			object = jsonObject.getJSONObject(Json.RESORT);
		} catch (JSONException e) {
			UberLog.w(LOG_TAG, e.getMessage(), e);
			Crittercism.logHandledException(e);
		}
		if (object == null) {
			object = new JSONObject();
		}
		return object;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCity() {
		return city;
	}

	public String getAddress() {
		return address;
	}

	public String getStateName() {
		return stateName;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean resortIsFavorite) {
		favorite = resortIsFavorite;
	}

    public boolean isUserWantsToBeNotifiedOfConditions() {
        return notifyConditions;
    }

    public void setUserWantsToBeNotifiedOfConditions(boolean notifyConditions) {
        this.notifyConditions = notifyConditions;
    }

	public int getNotifyConditionSnowDepth() {
		return notifyConditionSnowDepth;
	}

	public void setNotifyConditionSnowDepth(int notifyConditionSnowDepth) {
		this.notifyConditionSnowDepth = notifyConditionSnowDepth;
	}

	public int getNotifyConditionsServerId() {
		return notifyConditionsServerId;
	}

	public void setNotifyConditionsServerId(int notifyConditionsServerId) {
		this.notifyConditionsServerId = notifyConditionsServerId;
	}

    public boolean isNotifyConditionsPersistedOnServer() {
        // Any value other than -1 counts as persisted, including 0.
        return this.notifyConditionsServerId != NOTIFY_CONDITIONS_SERVER_ID_NOT_SET;
    }

	public String getUrbanAirshipTagName() {
		// Example: name "Snow Peak" with id 42 gives "RESORT_Snow_Peak_42". Each whitespace
		// character becomes its own underscore, so two spaces give "__", and a name
		// StringUtils.isBlank rejects yields null instead of a tag.
		return StringUtils.isBlank(name) ? null : "RESORT_" + name.replaceAll("\\s", "_") + "_" + id;
	}

	@Override
	public String toString() {
		StringBuilder toStringBuilder = new StringBuilder("[" + super.toString());
		toStringBuilder.append('\n').append("id=").append(id);
		toStringBuilder.append('\n').append("latitude=").append(latitude);
		toStringBuilder.append('\n').append("longitude=").append(longitude);
		toStringBuilder.append('\n').append("name=").append(name);
		toStringBuilder.append('\n').append("city=").append(city);
		toStringBuilder.append('\n').append("address=").append(address);
		toStringBuilder.append('\n').append("stateName=").append(stateName);
		toStringBuilder.append('\n').append("favorite=").append(favorite);
        toStringBuilder.append('\n').append("notifyConditions=").append(notifyConditions);
		toStringBuilder.append('\n').append("notifyConditionSnowDepth=").append(notifyConditionSnowDepth);
		toStringBuilder.append('\n').append("notifyConditionsServerId=").append(notifyConditionsServerId);
		toStringBuilder.append('\n').append("]");
		return toStringBuilder.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order defines the parcel layout read back by the Parcel constructor; booleans
		// travel as 1 or 0 ints.
		dest.writeInt(id);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(name);
		dest.writeString(city);
		dest.writeString(address);
		dest.writeString(stateName);
		dest.writeInt(favorite ? 1 : 0);
        dest.writeInt(notifyConditions ? 1 : 0);
		dest.writeInt(notifyConditionSnowDepth);
		dest.writeInt(notifyConditionsServerId);
	}

	public static final Parcelable.Creator<Resort> CREATOR = new Parcelable.Creator<Resort>() {
		@Override
		public Resort createFromParcel(Parcel in) {
			return new Resort(in);
		}

		@Override
		public Resort[] newArray(int size) {
			return new Resort[size];
		}
	};

	/**
	 * The array must be non-null. Each element is built by buildResortFromFindGeoCodeJsonObject
	 * and added in array order, giving one resort per element.
	 */
	public static List<Resort> buildResortsFromGeoCodeResponse(JSONArray jsonFindGeoCodeResortsArray) {
		List<Resort> resorts = new ArrayList<Resort>();
		for (int i = 0; i < jsonFindGeoCodeResortsArray.length(); i++) {
			JSONObject resortJson = jsonFindGeoCodeResortsArray.optJSONObject(i);
			Resort builtResort = buildResortFromFindGeoCodeJsonObject(resortJson);
			resorts.add(builtResort);
		}
		return resorts;
	}

	/**
	 * Keys by id through HashMap.put, so when two resorts share an id the later one in the list
	 * replaces the earlier. Example: ids 5, 7, 5 give two entries, with the third resort under 5.
	 */
	public static Map<Integer, Resort> indexResorts(List<Resort> resorts) {
		Map<Integer, Resort> map = new HashMap<Integer, Resort>();
		for (Resort resort : resorts) {
			map.put(resort.getId(), resort);
		}
		return map;
	}

	/**
	 * Reads the fields straight from the element rather than from a nested "resort" object, and
	 * takes physical_city for the city; the user settings keep their field defaults.
	 */
	private static Resort buildResortFromFindGeoCodeJsonObject(JSONObject resortJson) {
		String address = JSONUtils.optJSONString(resortJson, Json.PHYSICAL_ADDRESS, ADDRESS_UNKNOWN);
		String city = JSONUtils.optJSONString(resortJson, Json.PHYSICAL_CITY, CITY_UNKNOWN);
		int id = resortJson.optInt(Json.ID, 0);
		double latitude = resortJson.optDouble(Json.LAT, Double.NaN);
		double longitude = resortJson.optDouble(Json.LONG, Double.NaN);
		String name = JSONUtils.optJSONString(resortJson, Json.NAME, NAME_UNKNOWN);
		String stateName = JSONUtils.optJSONString(resortJson, Json.STATE_NAME, STATE_UNKNOWN);
		return new Resort(id, latitude, longitude, name, city, address, stateName);
	}

	@Override
	public int hashCode() {
		// Only the id feeds the hash, matching equals, so resorts with the same id but different
		// names or settings are equal. Example: id 42 gives 31 * 1 + 42 = 73.
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The getClass comparison means a subclass instance never equals a plain Resort, even with
		// the same id.
		if (getClass() != obj.getClass()) {
			return false;
		}
		Resort other = (Resort) obj;
		if (id != other.id) {
			return false;
		}
		return true;
	}

}
