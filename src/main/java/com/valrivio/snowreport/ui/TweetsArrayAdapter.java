/*
 * Binds each ResortTweet to a row inflated from resort_twitter_feed_list_item, showing the tweet
 * text and a shorter form of its creation time. getView reuses a recycled row when one is passed
 * in, parses the stored time string and reformats it. Rows report themselves as disabled, so the
 * list shows them but never treats them as clickable.
 */
package com.valrivio.snowreport.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.valrivio.snowreport.R;
import com.valrivio.snowreport.model.ResortTweet;
import com.lanvenix.uberutils.UberLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TweetsArrayAdapter extends ArrayAdapter<ResortTweet>
{
    private static final String LOG_TAG = TweetsArrayAdapter.class.getSimpleName();


    private LayoutInflater layoutInflater;

    public TweetsArrayAdapter(Context context, int textViewResourceId)
    {
        super(context, textViewResourceId);
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Returning false for every position, together with areAllItemsEnabled, keeps rows from being
     * selected or clicked.
     */
    @Override
    public boolean isEnabled(int position)
    {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent)
    {
        View convertView = v;
        ResortTweet resortTweet = getItem(position);

        // A null view means no recycled row is available; attachToRoot false gives the row the
        // parent's layout params without adding it to the list.
        if (convertView == null)
        {
            convertView = layoutInflater.inflate(R.layout.resort_twitter_feed_list_item, parent, false);
        }


        TextView tweetTextView = (TextView) convertView.findViewById(R.id.tweet_text_veiw);
        tweetTextView.setText(resortTweet.getTweetText());


        // Locale.US lets English day and month names parse on devices set to other languages; the
        // Z field reads the offset written in the string, so the parsed instant does not depend on
        // the zone set here.
        DateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        dateFormat.setTimeZone(TimeZone.getDefault());

        Date creationDate = null;
        try
        {
            creationDate = dateFormat.parse(resortTweet.getTweetCreationTime());
        }
        catch (ParseException e)
        {
            UberLog.w(LOG_TAG, e.getMessage(), e);
            Crittercism.logHandledException(e);
        }

        // Output looks like "Wednesday, Aug 27 1:08 PM", in the device's default time zone; a
        // time that could not be parsed shows nothing.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE, MMM d h:mm a", Locale.US);
        String formattedUpdateTime = creationDate != null ? simpleDateFormat.format(creationDate) : "";

        TextView tweetTimeTextView = (TextView) convertView.findViewById(R.id.tweet_time_text_veiw);
        tweetTimeTextView.setText(formattedUpdateTime);


        return convertView;
    }
}
