/*
 * Reads the results array from the response's JSON object and builds one ResortTweet per element,
 * in array order.
 */
package com.valrivio.snowreport.model.converter;

import com.valrivio.snowreport.model.ResortTweet;
import com.lanvenix.http.cache.Data;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.converter.JSONObjectConverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResortTweetConverter implements IDataConverter<List<ResortTweet>> {

    @Override
    public List<ResortTweet> convert(Data data) throws Exception {
    	
    	JSONObject rootJson = JSONObjectConverter.instance.convert(data);
    	
        // getJSONArray throws JSONException when results is missing; an empty array gives an empty
        // list.
        JSONArray tweetResults = rootJson.getJSONArray("results");
        List<ResortTweet> resortTweetsList = new ArrayList<ResortTweet>();

        JSONObject tweetJsonObject = null;
        ResortTweet resortTweet = null;        
        for(int i = 0; i < tweetResults.length(); i++) {
        	// getJSONObject throws on an element that is not an object, which aborts the whole
        	// conversion rather than skipping that tweet.
        	tweetJsonObject = tweetResults.getJSONObject(i);
        	resortTweet = new ResortTweet(tweetJsonObject);
        	resortTweetsList.add(resortTweet);
        }
        return resortTweetsList;
      }
    }
