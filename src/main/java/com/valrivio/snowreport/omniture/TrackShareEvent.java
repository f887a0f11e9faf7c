package com.valrivio.snowreport.omniture;

/**
 * The user shared a resort's conditions.
 */
public class TrackShareEvent extends TrackEvent {

    public TrackShareEvent(String resortName) {
        super("share", "resort", resortName);
    }
}
