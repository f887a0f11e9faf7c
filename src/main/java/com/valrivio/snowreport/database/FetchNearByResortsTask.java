/*
 * Fetches resorts near a fixed point with an HTTP GET. GeoCodeFindResortsConverter turns the
 * response into a list of Resort, and the result is reported to a Listener on the UI thread after
 * the task ends. create builds the request URL from the two coordinate constants and a radius of
 * 200.
 */
package com.valrivio.snowreport.database;

import android.content.Context;

import com.valrivio.snowreport.model.Resort;
import com.valrivio.snowreport.model.converter.GeoCodeFindResortsConverter;
import com.valrivio.snowreport.utils.ReiUrlFactory;
import com.lanvenix.http.HttpError;
import com.lanvenix.http.task.HttpGetTask;

import java.util.List;

/**
 * Task for fetching resorts near a fixed, hard coded location.
 */
public class FetchNearByResortsTask extends HttpGetTask<Void,List<Resort>> {

    /**
     * Coordinates sent as the search centre by create. Any other centre needs the public
     * constructor with its own URL.
     */
    public static final float LATITUDE_LOCATION_REI_FLAGSHIP = 47.620033f;
    public static final float LONGITUDE_LOCATION_REI_FLAGSHIP = -122.32963f;

    public interface Listener {

        void onNearByResortsFetched(List<Resort> nearByResortsList);

        void onError(HttpError error);

    }

    /**
     * Listener held for the task's whole lifetime and called once when the task finishes.
     */
    Listener listener;

    public FetchNearByResortsTask(Context context, String url, Listener listener) {
        super(context, url, new GeoCodeFindResortsConverter());
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(List<Resort> nearByResortsList) {
        super.onPostExecute(nearByResortsList);
        // An error takes precedence over any result. A null result with no error calls neither
        // listener method.
        HttpError error = getError();
        if (error != null) {
            listener.onError(error);
        } else if (nearByResortsList != null) {
            listener.onNearByResortsFetched(nearByResortsList);
        }
    }

    /**
     * The radius is passed as 200 to ReiUrlFactory. Its unit is decided there.
     */
    public static FetchNearByResortsTask create(Context context, Listener listener) {
        return new FetchNearByResortsTask(
                context,
                ReiUrlFactory.getNearByResortsUrl(LATITUDE_LOCATION_REI_FLAGSHIP, LONGITUDE_LOCATION_REI_FLAGSHIP, 200 /* Search radius */),
                listener
        );
    }
}
