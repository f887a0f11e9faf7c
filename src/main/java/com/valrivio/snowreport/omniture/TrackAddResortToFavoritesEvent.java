package com.valrivio.snowreport.omniture;

/**
 * A resort was added to the favorites.
 */
public class TrackAddResortToFavoritesEvent extends TrackEvent {

    public TrackAddResortToFavoritesEvent(String resortName) {
        super("add to favorites", "resort", resortName);
    }
}
