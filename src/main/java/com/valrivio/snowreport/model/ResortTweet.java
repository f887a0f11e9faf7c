/*
 * Holds the text and creation time of one tweet read from a JSON object; both are kept as the
 * strings given, with no date parsing.
 */
package com.valrivio.snowreport.model;

import com.lanvenix.uberutils.json.JSONUtils;

import org.json.JSONObject;

/**
 * REI ResortTweet object
 *
 */
public class ResortTweet {

    /*
     * Constants used to parse a ResortTweet JSON object
     */
    public interface Json {
    	String TEXT = "text";
    	String CREATED_AT = "created_at";
    }

    /*
     * ResortTweet members
     */
    private String tweetText = "";
    private String tweetCreationTime = "";

    /*
     * Constructors
     */
    public ResortTweet(JSONObject jsonObject) {

    	// A null object or missing keys leave both fields as empty strings.
    	if(jsonObject != null) {
    		tweetText = JSONUtils.optJSONString(jsonObject, Json.TEXT, "");
    		tweetCreationTime = JSONUtils.optJSONString(jsonObject, Json.CREATED_AT, "");
    	} 
    }

    /*
     * Public accessors
     */
    public String getTweetText() {
        return tweetText;
    }

    public String getTweetCreationTime() {
        return tweetCreationTime;
    }

}
