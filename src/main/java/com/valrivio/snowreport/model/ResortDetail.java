/*
 * Extends the base resort record with snow, lift, contact, webcam and forecast data parsed from a
 * resort JSON payload, and can be passed between components as a Parcelable. The JSON constructor
 * fills the detail fields, using helper methods that build the webcam list and a trimmed forecast
 * list. The Parcel constructor must read fields in exactly the order writeToParcel writes them.
 * refreshSummary starts a network task whose callback copies fresh snowfall, report-time, depth
 * and current-weather values back into this same instance; the loaded flag and timeToRefresh are
 * the state shared between the two.
 */
package com.valrivio.snowreport.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.crittercism.app.Crittercism;
import com.valrivio.snowreport.task.ResortInfoGetTask;
import com.valrivio.snowreport.utils.DateUtil;
import com.valrivio.snowreport.utils.ReiUrlFactory;
import com.lanvenix.http.HttpError;
import com.lanvenix.uberutils.StringUtils;
import com.lanvenix.uberutils.UberLog;
import com.lanvenix.uberutils.json.JSONUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * REI ResortDetail object -- inherits Resort and adds detail-related members
 *
 */
public class ResortDetail extends Resort {

	private static final String LOG_TAG = "ResortDetail";
	/**
	 * Parses last-snowfall values written as a four-digit year, month and day separated by
	 * hyphens, in a fixed US locale; one instance is shared by every ResortDetail.
	 */
	private static final SimpleDateFormat LAST_SNOWFALL_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	/**
	 * Shared placeholder built from an empty JSON object through the private constructor, so its
	 * detail fields hold their defaults such as "--", empty strings, an empty webcam list and null
	 * snowfall totals.
	 */
	public static final ResortDetail NULL_RESORT_DETAIL = new ResortDetail();
	/**
	 * Number of forecast entries kept after the entry flagged as today; see buildForecasts.
	 */
	private static final int MAX_FORECAST_DAYS_PAST_TODAY = 2;
	/**
	 * Five minutes in milliseconds: 1000 * 60 * 5 = 300000.
	 */
	private static final long REFRESH_THRESHOLD = 1000 * 60 * 5;

	/**
	 * Constants associated with a ResortDetail JSON object
	 */
    public interface Json {
		String BASE_DEPTH = "base_depth";
		String NUM_LIFTS = "num_lifts";
		String LIFTS_OPEN = "lifts_open";
		String REPORTED_SNOWFALL_24 = "reported_snow_fall_24";
		String REPORTED_SNOWFALL_48 = "reported_snow_fall_48";
		String WEATHER_CAROUSEL = "weather_carousel";
		String CURRENT_WEATHER_COND = "current_weather_condition";
		String SKIER_EMAIL = "skier_email";
		String PHONE_800 = "phone800";
		String WEBSITE_LINK = "website_link";
		String TRAIL_MAP_URL = "trailmap_image_url";
		String WEBCAMS = "webcams";                    //  list of all Webcams that belong to this resort (array of JSON)
		String LAST_SNOW_FALL_DATE = "last_snow_fall_date";
		String PROFILE_UPDATED_AT = "profile_updated_at";
		String SURFACE_PRIMARY = "surface_primary";
		String TWITTERS = "twitters";
		String USERNAME = "username";
	}

	/**
     * A factory for creating ResortDetails from a Parcel. Required in order to implement Parcelable.
     */
    public static final Parcelable.Creator<Resort> CREATOR = new Parcelable.Creator<Resort>() {

        public Resort createFromParcel(Parcel in) {
            return new ResortDetail(in);
        }

        public ResortDetail[] newArray(int size) {
            return new ResortDetail[size];
        }
    };

    /* ResortDetail members */
	private String baseSnowDepth = "--";
	private String totalLifts = "--";
	private String openLifts = "--";
	private long lastReportTimestamp = -1;
	/**
	 * Null means the total was absent from the source JSON; see the JSON constructor.
	 */
	private Integer reportedSnowfall24;
	private Integer reportedSnowfall48;
	private String emailAddress = "";
	private String phoneNumber = "";
	private String webUrl = "";
	private List<Webcam> webcamsList = new ArrayList<>();
	private String trailMapUrl = "";
	private String twitterName = "";
	private String surfacePrimary = "--";
	private ArrayList<WeatherForecast> weatherForecasts = new ArrayList<>();
	/**
	 * Default conditions built from an empty JSON object, so every display value except the
	 * description reads "--" until parsed or refreshed.
	 */
	private WeatherConditions currentWeatherConditions = new WeatherConditions(new JSONObject());
	private Date lastSnowfallDate;
	/**
	 * Receives the result of the summary task started by refreshSummary. On error it leaves loaded
	 * false, so the next refreshSummary call fetches again at once. On success it copies only the
	 * snowfall date, report timestamp, both reported snowfall totals, current conditions and base
	 * depth from the fetched object, marks the data loaded and pushes the next refresh five
	 * minutes ahead. A null resort with no error changes nothing, leaving loaded false as
	 * refreshSummary set it.
	 */
	private ResortInfoGetTask.Callback resortInfoCallback = new ResortInfoGetTask.Callback() {
		@Override
		public void onResultsReturned(ResortDetail resort, HttpError error) {
			if(error != null) {
				loaded = false;
			} else if(resort != null) {

				ResortDetail.this.timeToRefresh = System.currentTimeMillis() + REFRESH_THRESHOLD;

				ResortDetail.this.loaded = true;
				ResortDetail.this.lastSnowfallDate = resort.lastSnowfallDate;
				ResortDetail.this.lastReportTimestamp = resort.lastReportTimestamp;
				ResortDetail.this.reportedSnowfall24 = resort.reportedSnowfall24;
				ResortDetail.this.reportedSnowfall48 = resort.reportedSnowfall48;
				ResortDetail.this.currentWeatherConditions = resort.currentWeatherConditions;
				ResortDetail.this.baseSnowDepth = resort.baseSnowDepth;
			}
		}
	};
	/**
	 * Absolute wall-clock time after which refreshSummary fetches again; a new instance counts as
	 * fresh for its first five minutes.
	 */
	long timeToRefresh = System.currentTimeMillis() + REFRESH_THRESHOLD;
	/**
	 * Starts true so a newly built object is not refetched until the refresh window expires;
	 * refreshSummary clears it before each fetch.
	 */
	boolean loaded = true;

	public ResortDetail(Cursor cursor) {
		super(cursor);
	}

	/**
	 * Reads fields in the same order writeToParcel writes them, after the superclass reads its
	 * own; changing the order in one method without the other misaligns every later value.
	 */
	protected ResortDetail(Parcel source) {
		super(source);
		this.baseSnowDepth = source.readString();
		this.totalLifts = source.readString();
		this.openLifts = source.readString();
		this.emailAddress = source.readString();
		this.phoneNumber = source.readString();
		this.webUrl = source.readString();
		this.twitterName = source.readString();
		this.surfacePrimary = source.readString();
		this.trailMapUrl = source.readString();
		this.webcamsList = new ArrayList<>();
		source.readList(webcamsList, Webcam.class.getClassLoader());
		this.weatherForecasts = new ArrayList<>();
		source.readList(weatherForecasts, WeatherForecast.class.getClassLoader());
		this.lastReportTimestamp = source.readLong();
		// Each nullable value is preceded by a flag int written as 1 or 0; the value itself is
		// read only when the flag is positive.
		if (source.readInt() > 0) {
			this.reportedSnowfall24 = source.readInt();
		}
		if (source.readInt() > 0) {
			this.reportedSnowfall48 = source.readInt();
		}
		if (source.readInt() > 0) {
			this.lastSnowfallDate = (Date)source.readSerializable();
		}
		// Rebuilds the conditions object that writeToParcel writes last, using the
		// WeatherConditions class loader.
		this.currentWeatherConditions = source.readParcelable(WeatherConditions.class.getClassLoader());
	}

	public ResortDetail(Resort resort) {
		super(resort);
	}

	/**
	 * Fills the detail fields from the resort object the superclass helper returns for this
	 * payload; missing text fields fall back to "--" or an empty string.
	 */
	public ResortDetail(JSONObject jsonObject) {

		super(jsonObject);

		// parse base attributes from JSON
		JSONObject resortJson = getResortJsonObject(jsonObject);

		baseSnowDepth = JSONUtils.optJSONString(resortJson, Json.BASE_DEPTH, "--");
		totalLifts = JSONUtils.optJSONString(resortJson, Json.NUM_LIFTS, "--");
		openLifts = JSONUtils.optJSONString(resortJson, Json.LIFTS_OPEN, "--");
		// Integer.MIN_VALUE marks a missing key and becomes null, while a reported -9999 is stored
		// as 0; any other number is kept as is. The 48-hour total below follows the same rule.
		reportedSnowfall24 = resortJson.optInt(Json.REPORTED_SNOWFALL_24, Integer.MIN_VALUE);
		if(reportedSnowfall24 == Integer.MIN_VALUE)
			reportedSnowfall24 = null;
		else if(reportedSnowfall24 == -9999)
			reportedSnowfall24 = 0;
		reportedSnowfall48 = resortJson.optInt(Json.REPORTED_SNOWFALL_48, Integer.MIN_VALUE);
		if(reportedSnowfall48 == Integer.MIN_VALUE)
			reportedSnowfall48 = null;
		else if(reportedSnowfall48 == -9999)
			reportedSnowfall48 = 0;

		String lastSnowfallDateString = JSONUtils.optJSONString(resortJson, Json.LAST_SNOW_FALL_DATE, "");
		// A blank or unparsable date leaves lastSnowfallDate null, which isStale treats as stale.
		if(StringUtils.isNotBlank(lastSnowfallDateString)) {
			try {
				lastSnowfallDate = LAST_SNOWFALL_DATE_FORMAT.parse(lastSnowfallDateString);
			} catch(ParseException pe) {
				UberLog.e(LOG_TAG, "Invalid lastReportDate format");
			}
		}

		emailAddress = JSONUtils.optJSONString(resortJson, Json.SKIER_EMAIL, "");
		phoneNumber = JSONUtils.optJSONString(resortJson, Json.PHONE_800, "");
		webUrl = JSONUtils.optJSONString(resortJson, Json.WEBSITE_LINK, "");
		trailMapUrl = JSONUtils.optJSONString(resortJson, Json.TRAIL_MAP_URL, "");
        // generateWebcamList appends to the field's existing list and returns that same list, so
        // this assignment keeps the same list object.
        webcamsList = generateWebcamList(resortJson);
		surfacePrimary = JSONUtils.optJSONString(resortJson, Json.SURFACE_PRIMARY, "--");

		String reportTimeStamp = JSONUtils.optJSONString(resortJson, Json.PROFILE_UPDATED_AT);
		lastReportTimestamp = DateUtil.parseIso8601Date(reportTimeStamp);

		// build list of forecasts
		buildForecasts(resortJson);

		//build twitter name
		configureTwitter(resortJson);

		// current weather conditions
		JSONObject currentWeatherConditionJson = resortJson.optJSONObject(Json.CURRENT_WEATHER_COND);
		currentWeatherConditions = new WeatherConditions(currentWeatherConditionJson);
	}

	/**
	 * Used only to build NULL_RESORT_DETAIL from an empty payload.
	 */
	private ResortDetail() {
		this(new JSONObject());
	}

	/**
	 * Takes the username from the first entry of the twitters array only; a missing array, an
	 * empty array or a non-object first entry leaves twitterName as an empty string.
	 */
	private void configureTwitter(JSONObject resortJson) {
		JSONArray twitterJsonArray = resortJson.optJSONArray(Json.TWITTERS);
		if (twitterJsonArray != null) {
			JSONObject twitterJsonObject = twitterJsonArray.optJSONObject(0);
			if (twitterJsonObject != null) {
				twitterName = JSONUtils.optJSONString(twitterJsonObject, Json.USERNAME, "");
			}
		}
	}

	/**
	 * A missing or non-array webcams key throws JSONException, which is logged and reported as a
	 * handled exception; webcams added before the error stay in the list.
	 */
	private List<Webcam> generateWebcamList(JSONObject resortJson) {

		try {
			JSONArray webcamsJsonArray = resortJson.getJSONArray(Json.WEBCAMS);

			for (int i = 0; i < webcamsJsonArray.length(); i++) {
				JSONObject webcamJsonObject = (JSONObject) webcamsJsonArray.get(i);
				Webcam webcam = new Webcam(webcamJsonObject);
				webcamsList.add(webcam);
			}
		} catch(JSONException je) {
			// If no Webcams, fail silently - but log the event!
			UberLog.d(LOG_TAG, Json.WEBCAMS	+ " attribute not found in the " + LOG_TAG + " JSON", je);
			Crittercism.logHandledException(je);
		}

        return webcamsList;
    }

    /**
     * Keeps every forecast before the one flagged as today, today itself, and at most two after
     * it. For example, with seven entries and today at index 1, indices 0 to 3 are kept and 4 to 6
     * are dropped. If no entry is flagged as today, all entries are kept. A JSON error stops
     * parsing but keeps the forecasts added before it.
     */
    private void buildForecasts(JSONObject resortJson) {

		try {
			JSONArray forecastJsonArray = resortJson.getJSONArray(Json.WEATHER_CAROUSEL);
			int indexOfToday = 0;
			boolean todayEncountered = false;

			for(int i = 0; i < forecastJsonArray.length(); i++) {
				JSONObject weatherForecastJson = forecastJsonArray.getJSONObject(i);
				WeatherForecast weatherForecast = new WeatherForecast(weatherForecastJson);

				if(weatherForecast.isTodays()) {
					todayEncountered = true;
					indexOfToday = i;
				}

				// Before today is seen every entry passes; after that, i - indexOfToday must be at
				// most MAX_FORECAST_DAYS_PAST_TODAY.
				if(!todayEncountered || i - indexOfToday <= MAX_FORECAST_DAYS_PAST_TODAY) {
					weatherForecasts.add(weatherForecast);
				}
			}
		} catch(JSONException je) {
			// If no weather forecast, fail silently - but log the event!
			UberLog.d(LOG_TAG, Json.WEATHER_CAROUSEL
					+ " attribute not found in the " + LOG_TAG + " JSON", je);
			Crittercism.logHandledException(je);
		}
    }

    /*
     * Public accessors for ResortDetail members
     */
	public String getTotalLifts() {
		return totalLifts;
	}

	public String getOpenLifts() {
		return openLifts;
	}

	public String getBaseSnowDepth() {
		return baseSnowDepth;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getWebUrl() {
		return webUrl;
	}

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<Webcam> getWebcamList() {
        return webcamsList;
    }

	public String getTrailMapUrl() {
		return trailMapUrl;
	}

	public String getTwitterName() { return twitterName; }

	/**
	 * Returns true when no last-snowfall date is known. Otherwise it compares the last report
	 * timestamp, not the snowfall date, against a cutoff two days before now. With the default
	 * timestamp of -1, the report time falls before any cutoff, so it counts as stale.
	 */
	public boolean isStale() {
		boolean isStale = true;
		if(lastSnowfallDate != null) {
			Date staleCutoff = new Date(System.currentTimeMillis() - (DateUtils.DAY_IN_MILLIS * 2));
			Date lastReport = new Date(lastReportTimestamp);
			isStale = lastReport.before(staleCutoff);
		}
		return isStale;
	}

	/**
	 * Gets an object representing the current forecast for this resort
	 * @return WeatherForecast object for the current day
	 */
	public WeatherForecast getCurrentWeatherForecast() {

		// Returns the first stored forecast flagged as today, or the shared NULL_WEATHER_FORECAST
		// when the list is empty or has no such entry.
		if(!weatherForecasts.isEmpty()) {
			Iterator<WeatherForecast> forecastIterator = weatherForecasts.iterator();
			while(forecastIterator.hasNext()) {
				WeatherForecast forecast = forecastIterator.next();
				if(forecast.isTodays()) {
					return forecast;
				}
			}
		}

		return WeatherForecast.NULL_WEATHER_FORECAST;
	}

	public WeatherConditions getCurrentWeatherConditions() {
		return currentWeatherConditions;
	}

	public String getSurfacePrimary() {
		return surfacePrimary;
	}

	/**
	 * Starts a background fetch when an earlier fetch has not succeeded or the refresh time has
	 * passed. loaded stays false from here until the callback reports success.
	 */
	public void refreshSummary(Context context) {

		if (!loaded || timeToRefresh()) {
			loaded = false;
			String singleResortSummaryUrl = ReiUrlFactory.getResortSummaryUrl(getId());
			UberLog.d(LOG_TAG, "timeToRefresh() - singleResortSummaryUrl = " + singleResortSummaryUrl);
			ResortInfoGetTask resortInfoGetTask = new ResortInfoGetTask(context, singleResortSummaryUrl, resortInfoCallback);
			resortInfoGetTask.execute();
		}
	}

	/**
	 * Copies the user's favorite and notification settings from another resort record into this
	 * one and leaves all detail data untouched; a null resort is ignored.
	 */
	public void mergeWithResort(Resort resort) {
		if (resort != null) {
			setFavorite(resort.isFavorite());
			setUserWantsToBeNotifiedOfConditions(resort.isUserWantsToBeNotifiedOfConditions());
			setNotifyConditionSnowDepth(resort.getNotifyConditionSnowDepth());
			int notifyConditionsServerId = resort.getNotifyConditionsServerId();
			// An unset server id on the other record does not overwrite one already stored here.
			if (notifyConditionsServerId != NOTIFY_CONDITIONS_SERVER_ID_NOT_SET) {
				setNotifyConditionsServerId(notifyConditionsServerId);
			}
		}
	}

	/**
	 * True once the current time passes the stored refresh time.
	 */
	private boolean timeToRefresh() {
		return System.currentTimeMillis() > timeToRefresh;
	}

	@Override
	public String toString() {
		StringBuilder toStringBuilder = new StringBuilder("[" + super.toString());
		toStringBuilder.append('\n').append('\t').append("baseSnowDepth=").append(baseSnowDepth).append('\n')
			.append('\t').append("totalLifts=").append(totalLifts).append('\n')
			.append('\t').append("openLifts=").append(openLifts).append('\n')
			.append('\t').append("reportedSnowfall24=").append(reportedSnowfall24).append('\n')
			.append('\t').append("reportedSnowfall48=").append(reportedSnowfall48).append('\n')
			.append('\t').append("weatherForecasts=").append(weatherForecasts).append('\n')
			.append('\t').append("currentWeatherConditions=").append(currentWeatherConditions).append('\n')
			.append('\t').append("emailAddress=").append(emailAddress).append('\n')
			.append('\t').append("phoneNumber=").append(phoneNumber).append('\n')
			.append('\t').append("webUrl=").append(webUrl).append('\n')
			.append('\t').append("trailMapUrl=").append(trailMapUrl).append('\n')
			.append('\t').append("surfacePrimary=").append(surfacePrimary).append('\n')
			.append('\t').append("lastReportTimestamp=").append(lastReportTimestamp).append('\n')
			.append('\t').append("lastSnowfallDate=").append(lastSnowfallDate).append('\n')
            .append('\t').append("webcam=").append(webcamsList).append('\n')
			.append('\t').append("twitterName=").append(twitterName).append('\n')
			.append('\t').append("]");

		return toStringBuilder.toString();
	}

	/**
	 * Returns a read-only view over the internal list, so callers cannot add or remove forecasts.
	 */
	public List<WeatherForecast> getWeatherForecasts() {
		return Collections.unmodifiableList(weatherForecasts);
	}

	public Date getLastSnowfallDate() {
		return lastSnowfallDate;
	}

	public Integer getReportedSnowfall24() {
		return reportedSnowfall24;
	}

	public Integer getReportedSnowfall48() {
		return reportedSnowfall48;
	}

	public long getLastReportTimestamp() {
		return lastReportTimestamp;
	}

	@Override
    public int describeContents() {
    	return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	// Writes superclass fields first, then the strings, the two lists, the timestamp, the
    	// flagged nullable values and finally the current conditions, matching the Parcel
    	// constructor's read order.
    	super.writeToParcel(dest, flags);

    	dest.writeString(this.baseSnowDepth);
    	dest.writeString(this.totalLifts);
    	dest.writeString(this.openLifts);
    	dest.writeString(this.emailAddress);
    	dest.writeString(this.phoneNumber);
    	dest.writeString(this.webUrl);
		dest.writeString(this.twitterName);
    	dest.writeString(this.surfacePrimary);
    	dest.writeString(this.trailMapUrl);
    	dest.writeList(this.webcamsList);
    	dest.writeList(this.weatherForecasts);
		dest.writeLong(this.lastReportTimestamp);
		// Writes 1 and then the value, or only 0 when the value is null, so the reader knows
		// whether a value follows.
		if(reportedSnowfall24 != null) {
			dest.writeInt(1);
			dest.writeInt(reportedSnowfall24);
		} else {
			dest.writeInt(0);
		}
		if(reportedSnowfall48 != null) {
			dest.writeInt(1);
			dest.writeInt(reportedSnowfall48);
		} else {
			dest.writeInt(0);
		}
		if(lastSnowfallDate != null) {
			dest.writeInt(1);
			dest.writeSerializable(lastSnowfallDate);
		} else {
			dest.writeInt(0);
		}
		dest.writeParcelable(currentWeatherConditions, 0);
    }

	/**
	 * Find the index of a given resort in a Resort List, where id == ResortId
	 * @param result the list of resorts
	 * @param idToFind Resort.id
	 * @return the index of a given resort in a Resort List, where id == ResortId
	 */
	public static int findResortIndexById(List<ResortDetail> result, int idToFind) {
		// Returns the index of the first resort whose id matches, or -1 when the list is null,
		// empty or has no match.
		int indexFound = -1;

		if (result != null && result.size() > 0) {

			for (int i = 0; i < result.size(); i++) {
				ResortDetail resort = result.get(i);

				if (resort.getId() == idToFind) {
					indexFound = i;
					break;
				}
			}
		}

		return indexFound;
	}

}
