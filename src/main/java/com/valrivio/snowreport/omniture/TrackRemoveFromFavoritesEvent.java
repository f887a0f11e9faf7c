package com.valrivio.snowreport.omniture;

/**
 * A resort was removed from the favorites.
 */
public class TrackRemoveFromFavoritesEvent extends TrackEvent {

    public TrackRemoveFromFavoritesEvent(String resortName) {
        super("remove from favorites", "resort", resortName);
    }
}
