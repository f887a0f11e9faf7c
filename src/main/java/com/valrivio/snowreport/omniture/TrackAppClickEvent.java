package com.valrivio.snowreport.omniture;

/**
 * The user followed the link to the flagship shopping app.
 */
public class TrackAppClickEvent extends TrackEvent {

    public TrackAppClickEvent() {
        super("app click");
    }
}
