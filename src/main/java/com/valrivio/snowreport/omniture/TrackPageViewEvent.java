package com.valrivio.snowreport.omniture;

/**
 * A screen was viewed. Section and modifier name what it shows, such as the resort.
 */
public class TrackPageViewEvent extends TrackEvent {

    public TrackPageViewEvent(String pageName) {
        super("page view", "page", pageName);
    }

    public TrackPageViewEvent(String pageName, String section, String modifier) {
        super("page view", "page", pageName, "section", section, "modifier", modifier);
    }
}
