/*
 * Shows the latest tweets of a resort's Twitter account in a list, using application-only
 * bearer-token auth against the Twitter API. onCreate reads the ResortDetail extra, shows a
 * loading spinner and starts two background tasks. One fetches a bearer token and caches it in a
 * private SharedPreferences file; the other reads that cached token and downloads the timeline.
 * The preference file is the only state the two tasks share. If the feed comes back null or empty,
 * the tweet task forces a fresh token synchronously and retries once, then fills a
 * TweetsArrayAdapter or makes the empty view show an error.
 */
package com.valrivio.snowreport;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.crittercism.app.Crittercism;
import com.valrivio.snowreport.model.ResortDetail;
import com.valrivio.snowreport.model.ResortTweet;
import com.valrivio.snowreport.omniture.TrackPageViewEvent;
import com.valrivio.snowreport.ui.EmptyViewHolder;
import com.valrivio.snowreport.ui.TweetsArrayAdapter;
import com.valrivio.snowreport.utils.ReiUrlFactory;
import com.lanvenix.uberutils.UberLog;
import com.lanvenix.uberutils.persistence.SharedPreferencesUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResortTwitterFeedActivity extends BaseActivity  {
    
    private static final String LOG_TAG = "ResortTwitFeedAct";
    private static final String INTENT_EXTRA_RESORT_DETAIL = "resortDetail";
    /**
     * Tells the Up button whether to just finish this screen or defer to the base class.
     */
    private static final String INTENT_EXTRA_IS_STAND_ALONE = "isStandAlone";
    
    ListView tweetsListView;
    EmptyViewHolder mEmptyViewHolder;
    
    private ResortDetail resortDetail;
    private String actionBarTitle;
    
    public static Intent startActivityIntent(Context context, ResortDetail resortDetail, boolean isStandAlone) {
        Intent startIntent = new Intent(context, ResortTwitterFeedActivity.class);
        startIntent.putExtra(INTENT_EXTRA_RESORT_DETAIL, resortDetail);
        startIntent.putExtra(INTENT_EXTRA_IS_STAND_ALONE, isStandAlone);
        return startIntent;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so actionBarTitle is already set if the base class calls
        // getActionBarTitle during its own setup. The extra must be present, or the next line
        // throws a NullPointerException.
        resortDetail = getIntent().getParcelableExtra(INTENT_EXTRA_RESORT_DETAIL);
        actionBarTitle = resortDetail.getTwitterName();
        
        super.onCreate(savedInstanceState);
        
        tweetsListView = (ListView) findViewById(R.id.tweets_list_view);
        View tweetsListEmptyView = findViewById(android.R.id.empty);
        mEmptyViewHolder = new EmptyViewHolder(tweetsListEmptyView);
        // The empty view shows the spinner now. Later it is either covered by the adapter's rows
        // or switched to the error text.
        tweetsListView.setEmptyView(tweetsListEmptyView);
        mEmptyViewHolder.showLoadingSpinner();

        // false keeps any cached token; only a missing token triggers a request here.
        new GetBearerTokenTask().execute(false);
        // This task reads the token from preferences itself. If none is stored yet when it runs,
        // it makes no request and the error is shown.
        new TweetGetTask().execute(resortDetail.getTwitterName());
    }
    
    @Override
    protected void onResume() {
        // Each resume, including a return to this screen, logs another page view.
        super.onResume();
        (new TrackPageViewEvent("resort twitter feed", resortDetail.getName(), resortDetail.getName())).trackEvent(getApplication());
    }
    
    @Override
    protected int getLayoutResourceId() {
        return R.layout.resort_twitter_feed_activity;
    }
    
    @Override
    protected String getActionBarTitle() {
        return actionBarTitle;
    }
    
    @Override
    protected String getScreenName() {
        return getString(R.string.screen_name_resort_twitter_feed, resortDetail.getName());
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // getBooleanExtra defaults to false, so a missing flag counts as not stand-alone
                // and Up finishes the screen.
                if (!getIntent().getBooleanExtra(INTENT_EXTRA_IS_STAND_ALONE, false)) {
                    finish();
                    result = true;
                    break;
                }
                // Stand-alone screens fall through to the default handling
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }
    
    /**
     * Keeps a bearer token cached. args[0] is a force flag: with true, the cached token is
     * replaced even if one is present. A failed request stores null under the key, so the next run
     * asks again.
     */
    class GetBearerTokenTask extends AsyncTask<Boolean, Void, Void> {

        @Override
        protected Void doInBackground(Boolean... args) {
            SharedPreferences twitterPrefs = getSharedPreferences(getString(R.string.twitter_token_pref_file), MODE_PRIVATE);
            SharedPreferences.Editor editor = twitterPrefs.edit();
            final String twitterBearerTokenKey = getString(R.string.twitter_bearer_token_pref);
            String twitterBearerTokenValue = twitterPrefs.getString(twitterBearerTokenKey, null);
            if (twitterBearerTokenValue == null) {
                String btResult = getBearerToken();
                if (btResult != null) {
                    editor.putString(twitterBearerTokenKey, btResult);
                    SharedPreferencesUtil.apply(editor);
                } else {
                    editor.putString(twitterBearerTokenKey, null);
                    SharedPreferencesUtil.apply(editor);
                }
            } else if (args[0].booleanValue() == true) {
                String btResult = getBearerToken();
                if (btResult != null) {
                    editor.putString(twitterBearerTokenKey, btResult);
                    SharedPreferencesUtil.apply(editor);
                } else {
                    editor.putString(twitterBearerTokenKey, null);
                    SharedPreferencesUtil.apply(editor);
                }
            }
            return null;
        }
    
        /**
         * Uses the client-credentials grant. The URL-encoded key and secret are joined with a
         * colon, Base64-encoded and sent as Basic auth, and the access_token field of the JSON
         * reply is returned. A non-200 status or a protocol, I/O or JSON error gives null.
         */
        private String getBearerToken() {
            String result = null;
            try {
                String key = URLEncoder.encode(getString(R.string.twitter_api_key), "ISO-8859-1");
                String secret = URLEncoder.encode(getString(R.string.twitter_secret), "ISO-8859-1");
                String pairUp = key + ":" + secret;
                // NO_WRAP keeps the encoded value on one line so newlines cannot break the header.
                String pairB64 = Base64.encodeToString(pairUp.getBytes(), Base64.NO_WRAP);
        
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost entityRequest = new HttpPost(ReiUrlFactory.getTwitterBearerTokenRequestUrl());
                entityRequest.setHeader("Authorization", "Basic " + pairB64);
                entityRequest.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                entityRequest.setHeader("Host", "api.twitter.com");
                entityRequest.setHeader("User-Agent", "REI Snow Report");
        
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("grant_type", "client_credentials"));
                entityRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        
                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(entityRequest);
                
                // Only a 200 reply is read; any other status leaves result null.
                if (response.getStatusLine().getStatusCode() == 200) {
                    // http returned good response
                    StringBuilder builder = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            
                    String line;
                    
                    // Lines are joined without separators, which does not affect parsing the JSON.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    String btResponse = builder.toString();
                    
                    JSONObject responseJSON = new JSONObject(btResponse);
                    result = responseJSON.getString("access_token");
                }
            } catch (ClientProtocolException e) {
                UberLog.w(LOG_TAG, e.getMessage(), e);
                Crittercism.logHandledException(e);
                result = null;
            } catch (IOException e) {
                UberLog.w(LOG_TAG, e.getMessage(), e);
                Crittercism.logHandledException(e);
                result = null;
            } catch (JSONException e) {
                UberLog.w(LOG_TAG, e.getMessage(), e);
                Crittercism.logHandledException(e);
                result = null;
            }
            return result;
        }
    }
    
    /**
     * tweets is set on the background thread and read in onPostExecute, which AsyncTask runs on
     * the UI thread after doInBackground finishes.
     */
    class TweetGetTask extends AsyncTask<String, Void, Void> {
        List<ResortTweet> tweets;
        
        @Override
        protected Void doInBackground(String... params) {
            SharedPreferences twitterPrefs = getSharedPreferences(getString(R.string.twitter_token_pref_file), MODE_PRIVATE);
            
            String bearerToken = twitterPrefs.getString(getString(R.string.twitter_bearer_token_pref), null);
            
            if (bearerToken != null) {
                tweets = getTwitterFeed(bearerToken, params[0]);
                // A null or empty feed is treated as a possibly invalid token. A forced refresh
                // runs, then the fetch is retried once with whatever token is now stored.
                if (tweets == null || tweets.size() == 0) { // Perhaps the bearer token isn't valid?  Let's try fetching a new one.
                    // Called directly, so the refresh runs synchronously on this worker thread
                    // instead of as a separate task.
                    new GetBearerTokenTask().doInBackground(true);
                    bearerToken = twitterPrefs.getString(getString(R.string.twitter_bearer_token_pref), null);
                    if (bearerToken != null) {
                        tweets = getTwitterFeed(bearerToken, params[0]);
                    }
                }
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A failure and a feed with zero tweets both show the same error text.
            if (tweets == null || tweets.size() == 0) {
            	mEmptyViewHolder.showNoResults(R.string.tweets_error); 
            } else {
                ArrayAdapter<ResortTweet> tweetsArrayAdapter = new TweetsArrayAdapter(ResortTwitterFeedActivity.this, 0);
                for (ResortTweet resortTweet : tweets) {
                    // Tweets are added in the order the API returned them.
                    tweetsArrayAdapter.add(resortTweet);
                }
                tweetsListView.setAdapter(tweetsArrayAdapter);
            }
            
        }
        
        private List<ResortTweet> getTwitterFeed(String bearerToken, String name) {
            // Stays null unless a 200 reply arrives, so a null result means failure and an empty
            // list means a parsed but empty array.
            ArrayList<ResortTweet> tweets = null;
            try {
                HttpClient httpclient = new DefaultHttpClient();
                // substring(1) drops the first character of the stored name, so "@abc" becomes
                // "abc", and the name must be non-empty; count=20 is appended to the request URL.
                HttpGet entityRequest = new HttpGet(ReiUrlFactory.getResortTweetsUrl(name.substring(1)) + "&count=20");
        
                String authHeader = "Bearer " + bearerToken;
                entityRequest.setHeader("Authorization", authHeader);
                entityRequest.setHeader("Host", "api.twitter.com");
                entityRequest.setHeader("User-Agent", "REI Snow Report");
        
        
                // Execute HTTP Get Request
                HttpResponse response = httpclient.execute(entityRequest);
                
                if (response.getStatusLine().getStatusCode() == 200) {
                    // http returned good response
                    StringBuilder builder = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            
                    String line;
                    
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    String tweetResponse = builder.toString();
                    tweets = new ArrayList<ResortTweet>();
            
                    // The body must be a JSON array; each element becomes one ResortTweet through
                    // its constructor.
                    JSONArray tweetArray = new JSONArray(tweetResponse);
            
                    for (int i = 0; i < tweetArray.length(); i++) {
                        JSONObject tweetJSON = tweetArray.getJSONObject(i);
                        ResortTweet tweet = new ResortTweet(tweetJSON);
                        tweets.add(tweet);
                    }
                }
            } catch (Exception e) {
                // Any exception, including one thrown while building a ResortTweet, discards the
                // partial list and returns null.
                UberLog.w(LOG_TAG, e.getMessage(), e);
                Crittercism.logHandledException(e);
                tweets = null;
            }
            return tweets;
        }
    }
}
