/*
 * Holds one webcam's name and URL, read either from a JSON object or from a Parcel. CREATOR
 * rebuilds instances from parcels. writeToParcel writes the name, then the URL, and the Parcel
 * constructor reads them in that same order.
 */
package com.valrivio.snowreport.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONUtils;

import org.json.JSONObject;

/**
 * One webcam of a resort: an element of the report's "webcams" array, {"name": "...", "url": "..."}.
 */
public class Webcam implements Parcelable {

    /*
     * Constants used to parse JSON
     */
    public interface Json {
        /**
         * Keys the JSON constructor reads.
         */
        String NAME = "name";
        String URL = "url";
    }

    public static final Parcelable.Creator<Webcam> CREATOR = new Parcelable.Creator<Webcam>() {
        public Webcam createFromParcel(Parcel in) {
            return new Webcam(in);
        }

        public Webcam[] newArray(int size) {
            return new Webcam[size];
        }
    };

    private String name = "";
    private String url = "";

    protected Webcam(Parcel in) {
        // Must read in the order writeToParcel writes: name, then url.
        this.name = in.readString();
        this.url = in.readString();
    }

    /**
     * A missing key keeps its "" default.
     */
    public Webcam(JSONObject webcamJson) {
        // A JSON null gives "" here too; a number or boolean comes back as its string form.
        name = JSONUtils.optJSONString(webcamJson, Json.NAME, "");
        url = JSONUtils.optJSONString(webcamJson, Json.URL, "");
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "[name=" + name + ", url=" + url + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order requires the same change in the Parcel constructor.
        dest.writeString(this.name);
        dest.writeString(this.url);
    }
}
