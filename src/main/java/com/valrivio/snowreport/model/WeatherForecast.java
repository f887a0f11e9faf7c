/*
 * Holds one day of a resort weather forecast as display-ready strings, filled once from a JSON
 * object and passed between Android components as a Parcelable. The JSON constructor copies
 * local_date, parses it into a Date, picks the day label, keeps only whole-number temperatures and
 * copies snowfall and icon text, leaving "--" for anything absent. The parsed date backs
 * checkForDay. The Parcel constructor and writeToParcel must read and write the same fields in the
 * same order for a round trip to work.
 */
package com.valrivio.snowreport.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.crittercism.app.Crittercism;
import com.lanvenix.uberutils.UberLog;
import com.lanvenix.uberutils.json.JSONUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class WeatherForecast implements Parcelable {
	
	private static final String LOG_TAG = WeatherForecast.class.getSimpleName();
	
	/**
	 * Shared placeholder built by the no-argument constructor: every text field shows "--",
	 * localDateString is empty, localDate is null and isTodays is false.
	 */
	public static final WeatherForecast NULL_WEATHER_FORECAST = new WeatherForecast();
	
	/**
	 * Rebuilds instances through the protected Parcel constructor, so it depends on the field
	 * order that writeToParcel uses.
	 */
	public static final Creator<WeatherForecast> CREATOR = new Creator<WeatherForecast>() {
		@Override
		public WeatherForecast createFromParcel(Parcel in) {
			return new WeatherForecast(in);
		}
		
		@Override
		public WeatherForecast[] newArray(int size) {
			return new WeatherForecast[size];
		}
	};

	public static final String TODAY = "Today";
	
	public static final String MONDAY = "Monday";
	public static final String TUESDAY = "Tuesday";
	public static final String WEDNESDAY = "Wednesday";
	public static final String THURSDAY = "Thursday";
	public static final String FRIDAY = "Friday";
	public static final String SATURDAY = "Saturday";
	public static final String SUNDAY = "Sunday";
	
	
	/**
	 * "--" marks any value the feed did not supply or that failed validation; a null JSON object
	 * leaves every one of these in place.
	 */
	private String highTempFarenheit = "--";
	private String highTempCelsius = "--";
	private String lowTempFarenheit = "--";
	private String lowTempCelsius = "--";
	private String otsTimeStamp = "--";
	private String snowFall = "--";
	
	private String localDateString = "";
	/**
	 * True exactly when dayOfWeek ends up equal to TODAY, whether that text came from local_date
	 * or from day_of_week.
	 */
	private boolean isTodays;
	//the date of the forecast, parsed from localDateString.
	private Date localDate;

	/**
	 * The day name reported by the forecast, or {@link #TODAY} when the local date
	 * is reported as today.
	 */
	private String dayOfWeek = "--";
	
	private String iconName = "--";
	
	
	private WeatherForecast() {
	    //do nothing
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them: nine strings, a byte for
	 * isTodays, then the Date as a Serializable; changing one side alone shifts every field read
	 * after the change.
	 */
	protected WeatherForecast(Parcel in) {
		highTempFarenheit = in.readString();
		highTempCelsius = in.readString();
		lowTempFarenheit = in.readString();
		lowTempCelsius = in.readString();
		otsTimeStamp = in.readString();
		snowFall = in.readString();
		localDateString = in.readString();
		dayOfWeek = in.readString();
		iconName = in.readString();
		isTodays = in.readByte() == 1;
		localDate = (Date) in.readSerializable();
	}

	public WeatherForecast(JSONObject weatherForecastJson) {
		if (weatherForecastJson != null) {
			// extractLocalDate parses this field, so it has to be assigned first; a missing key
			// gives "--", which fails to parse and leaves localDate null.
			localDateString = JSONUtils.optJSONString(weatherForecastJson, Json.LOCAL_DATE, "--");
			extractLocalDate();
			setDayOfWeek(weatherForecastJson);
			// Each temperature is kept only if it parses as an int: "12" and "-3" stay, while
			// "12.5", "" or a missing key become "--".
			highTempFarenheit = ensureValueIsInteger(weatherForecastJson, Json.HI_F);
			highTempCelsius = ensureValueIsInteger(weatherForecastJson, Json.HI_C);
			lowTempFarenheit = ensureValueIsInteger(weatherForecastJson, Json.LO_F);
			lowTempCelsius = ensureValueIsInteger(weatherForecastJson, Json.LO_C);
			// Snowfall and icon are copied as text with no numeric check.
			snowFall = JSONUtils.optJSONString(weatherForecastJson, Json.SNOW_IN, "--");
			iconName = JSONUtils.optJSONString(weatherForecastJson, Json.ICON, "--");
		}
	}

    /**
     * Chooses the day label: when local_date is literally "Today" that word wins over day_of_week,
     * otherwise day_of_week is used, or "--" if it is absent; localDateString is reassigned from
     * the same key on the way.
     */
    private void setDayOfWeek(JSONObject weatherForecastJson) {
        localDateString = JSONUtils.optJSONString(weatherForecastJson, Json.LOCAL_DATE, "--");
		if(TODAY.equals(localDateString)) {
			dayOfWeek = TODAY;
		}
		else {
			dayOfWeek = JSONUtils.optJSONString(weatherForecastJson, Json.DAY_OF_WEEK, "--");
		}
		isTodays = TODAY.equals(dayOfWeek);
    }

    /**
     * Returns the text unchanged when Integer.parseInt accepts it, else "--"; parsing only
     * validates, so "07" survives as written, while "3000000000" overflows int and becomes "--".
     * The "--" default also fails parsing and comes back as "--".
     */
    private static String ensureValueIsInteger(JSONObject weatherForecastJson, String jsonPropertyName) {
        String validatedValue = weatherForecastJson.optString(jsonPropertyName, "--");
        try {
            Integer.parseInt(validatedValue);
        }
        catch(NumberFormatException e) {
            validatedValue = "--";
        }
        return validatedValue;
    }

    /**
     * Parses localDateString as yyyy-MM-dd, e.g. "2014-01-20"; text such as "Today" or "--" throws
     * ParseException, which is logged and reported while localDate keeps its prior value, null for
     * a freshly built object.
     */
    private void extractLocalDate() {
		// Limitation: If you use a SimpleDateFormat as below without specifying the Locale,
		// it will lead to wrong results in some locales, e.g. Arabic, Persian (Iran).
		DateFormat localDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		try {
			localDate = localDateFormatter.parse(localDateString);
		}
		catch(ParseException e) {
			UberLog.w(LOG_TAG, "Forecast Date could not be parsed. %s", e.getMessage(), e);
			Crittercism.logHandledException(e);
		}
	}
	
	public String getSnowFall() {
		return snowFall;
	}

	public Date getLocalDate() {
		return localDate;
	}
	/**
	 * Replaces the date used by checkForDay without touching localDateString or dayOfWeek, so
	 * those can disagree afterwards.
	 */
	public void setLocalDate(Date localDate) {
		this.localDate = localDate;
	}
	public String getDayOfWeek() {
		return dayOfWeek;
	}

	public String getIconName() {
		return iconName;
	}
	
	public boolean isTodays() {
		return isTodays;
	}

	public String getHighTempFarenheit() {
		return highTempFarenheit;
	}

	public void setHighTempFarenheit(String highTempFarenheit) {
		this.highTempFarenheit = highTempFarenheit;
	}

	public String getHighTempCelsius() {
		return highTempCelsius;
	}

	public void setHighTempCelsius(String highTempCelsius) {
		this.highTempCelsius = highTempCelsius;
	}

	public String getLowTempFarenheit() {
		return lowTempFarenheit;
	}

	public void setLowTempFarenheit(String lowTempFarenheit) {
		this.lowTempFarenheit = lowTempFarenheit;
	}

	public String getLowTempCelsius() {
		return lowTempCelsius;
	}

	public void setLowTempCelsius(String lowTempCelsius) {
		this.lowTempCelsius = lowTempCelsius;
	}

	/**
	 * Checks if the forecast date falls on the fifth day from today
	 * (same day of month and month).
	 * @return true if the date five days from today and the forecast date match.
	 */
	public boolean checkForDay() {
		// Get the date five days from now
		Calendar cal = Calendar.getInstance();
		Date currentDate = cal.getTime();
		cal.setTime(currentDate);
		// Adding to DATE rolls across month ends: on 29 January the target becomes 3 February.
		cal.add(Calendar.DATE, 5);
		int currentDay = cal.get(Calendar.DAY_OF_MONTH);
		int currentMonth = cal.get(Calendar.MONTH);

		// Get date on forecast object
		Date forecastDate = this.getLocalDate();
		// localDate is null whenever the forecast date ("Today", say) could not be parsed; such a
		// forecast is not the fifth day.
		if (forecastDate == null) {
			return false;
		}
		cal.setTime(forecastDate);
		int forecastDay = cal.get(Calendar.DAY_OF_MONTH);
		int forecastMonth = cal.get(Calendar.MONTH);

		// The year is not compared, so a forecast on the same day and month a year away also
		// matches.
		return (currentDay == forecastDay) && (currentMonth == forecastMonth);
	}

	/**
	 * Debug dump with one field per line, prefixed by Object.toString() so separate instances can
	 * be told apart.
	 */
	@Override
	public String toString() {
		StringBuilder toStringBuilder = new StringBuilder(
				"[" + super.toString())
				.append('\n')
				.append("highTempFarenheit=").append(highTempFarenheit).append('\n')
				.append("highTempCelsius=").append(highTempCelsius).append('\n')
				.append("lowTempFarenheit=").append(lowTempFarenheit).append('\n')
				.append("lowTempCelsius=").append(lowTempCelsius).append('\n')
				.append("otsTimeStampString=").append(otsTimeStamp).append('\n')
				.append("snowFall=").append(snowFall).append('\n')
				.append("localDateString=").append(localDateString).append('\n')
				.append("localDate=").append(localDate).append('\n')
				.append("dayOfWeek=").append(dayOfWeek).append('\n')
				.append("iconName=").append(iconName).append('\n')
				.append("]");
		return toStringBuilder.toString();
	}
	
    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(highTempFarenheit);
		dest.writeString(highTempCelsius);
		dest.writeString(lowTempFarenheit);
		dest.writeString(lowTempCelsius);
		dest.writeString(otsTimeStamp);
		dest.writeString(snowFall);
		dest.writeString(localDateString);
		dest.writeString(dayOfWeek);
		dest.writeString(iconName);

		// The boolean travels as a byte, 1 for true, because the reader compares the byte with 1.
		dest.writeByte((byte) (isTodays ? 1 : 0));
		// A null localDate is written as a null Serializable and read back as null.
		dest.writeSerializable(localDate);
    }

	/**
	 * Keys read by the JSON constructor; day_of_week is consulted only when local_date is not
	 * "Today".
	 */
	public interface Json {
		String HI_F = "hi_f";
		String HI_C = "hi_c";
		String LO_F = "lo_f";
		String LO_C = "lo_c";
		String SNOW_IN = "snow_in";
		String LOCAL_DATE = "local_date";
		String DAY_OF_WEEK = "day_of_week";
		String ICON = "icon";
	}
}
