/*
 * Holds a resort's current temperature, wind speed, condition text and icon name as strings taken
 * from JSON, and travels between components as a Parcelable. The JSON constructor replaces missing
 * values, and values spelled NULL in any letter case, with "--". The description is the exception:
 * it stays null when missing. The display getters pass both the imperial and the metric value to
 * MeasurementUtil and return its formatted result.
 */
package com.valrivio.snowreport.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valrivio.snowreport.utils.MeasurementUtil;
import com.lanvenix.uberutils.json.JSONUtils;

import org.json.JSONObject;

/**
 * REI WeatherConditions object
 *
 */
public class WeatherConditions implements Parcelable {

    /*
     * Constants used to parse JSON
     */
    public interface Json {
    	String TEMP_F = "temp_f";
    	String TEMP_C = "temp_c";
    	String WIND_MPH = "wind_mph";
    	String WIND_KMH = "wind_kmh";
    	String CONDITIONS = "conditions";
    	String ICON = "icon";
    }
    
    /**
     * Value treated as an empty reading; it is compared case-insensitively, so "null" and "Null"
     * also map to "--".
     */
    private static final String NULL_VALUE = "NULL";
    
    public static final Parcelable.Creator<WeatherConditions> CREATOR
    	= new Parcelable.Creator<WeatherConditions>() {
        public WeatherConditions createFromParcel(Parcel in) {
            return new WeatherConditions(in);
        }

        public WeatherConditions[] newArray(int size) {
            return new WeatherConditions[size];
        }
    };

    /*
     * WeatherConditions members
     */
    private String currentTempFarenheit = "--";
    private String currentTempCelsius = "--";
    private String windMPH = "--";
    private String windKPH = "--";
    /**
     * Has no default: it stays null when absent from the JSON, unlike the other fields, and is
     * never checked against NULL_VALUE.
     */
    private String conditionsDescription;
    private String conditionIconName = "--";
    
    /* Constructors */
    protected WeatherConditions(Parcel in) {
    	this.currentTempFarenheit = in.readString();
    	this.currentTempCelsius = in.readString();
    	this.windMPH = in.readString();
    	this.windKPH = in.readString();
    	this.conditionsDescription = in.readString();
    	this.conditionIconName = in.readString();
    }
    
    public WeatherConditions(JSONObject weatherConditionsJson) {
    	
    	// A null object keeps every default; ResortDetail passes null here when its payload has no
    	// current_weather_condition object.
    	if(weatherConditionsJson != null) {
    	    currentTempFarenheit = JSONUtils.optJSONString(weatherConditionsJson, Json.TEMP_F, "--");
    	    currentTempFarenheit = NULL_VALUE.equalsIgnoreCase(currentTempFarenheit) ? "--" : currentTempFarenheit;
    	    currentTempCelsius = JSONUtils.optJSONString(weatherConditionsJson, Json.TEMP_C, "--");
    	    currentTempCelsius = NULL_VALUE.equalsIgnoreCase(currentTempCelsius) ? "--" : currentTempCelsius;
    	    windMPH = JSONUtils.optJSONString(weatherConditionsJson, Json.WIND_MPH, "--");
    	    windMPH = NULL_VALUE.equalsIgnoreCase(windMPH) ? "--" : windMPH;
    	    windKPH = JSONUtils.optJSONString(weatherConditionsJson, Json.WIND_KMH, "--");
    	    windKPH = NULL_VALUE.equalsIgnoreCase(windKPH) ? "--" : windKPH;
    	    conditionsDescription = JSONUtils.optJSONString(weatherConditionsJson, Json.CONDITIONS, null );
    	    conditionIconName = JSONUtils.optJSONString(weatherConditionsJson, Json.ICON, "--");
    	    conditionIconName = NULL_VALUE.equalsIgnoreCase(conditionIconName) ? "--" : conditionIconName;
    	}
    }
    
    /* Public accessors */
    public String getCurrentDisplayTemp(Context context) {
    	// Passes both the Fahrenheit and the Celsius strings and leaves the choice of unit and
    	// format to MeasurementUtil with the given context.
    	return MeasurementUtil.formatDisplayTemperature(context,
    			currentTempFarenheit, currentTempCelsius);
    }
    
    public String getDisplayWindSpeed(Context context) {
    	// Same approach as the temperature: both wind speeds go to MeasurementUtil, which picks
    	// and formats one.
    	return MeasurementUtil.formatDisplaySpeed(context,
    			windMPH, windKPH);
    }

    public String getConditionsDescription() {
        return conditionsDescription;
    }

    public String getConditionIconName() {
        return conditionIconName;
    }
    
	@Override
	public String toString() {
		StringBuilder toStringBuilder = new StringBuilder("[" + super.toString());
		toStringBuilder.append('\n').append("currentTempFarenheit=").append(currentTempFarenheit)
			.append('\n').append("currentTempCelsius=").append(currentTempCelsius)
			.append('\n').append("windMPH=").append(windMPH)
			.append('\n').append("windKPH=").append(windKPH)
			.append('\n').append("conditionsDescription=").append(conditionsDescription)
			.append('\n').append("conditionIconName=").append(conditionIconName)
			.append('\n').append("]");

		return toStringBuilder.toString();
	}

	@Override
	public int describeContents() {
	    return 0;
	}

	/**
	 * Writes fields in the constructor's read order. No presence flags are needed because
	 * writeString accepts null, which matters for conditionsDescription.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.currentTempFarenheit);
		dest.writeString(this.currentTempCelsius);
		dest.writeString(this.windMPH);
		dest.writeString(this.windKPH);
		dest.writeString(this.conditionsDescription);
		dest.writeString(this.conditionIconName);
	}	
}
