// Stand-in for Urban Airship's com.urbanairship.richpush.RichPushMessage: one message of the replacement
// push server's inbox.
package com.urbanairship.richpush;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A message in the inbox.
 */
public class RichPushMessage {
    private final Object mServerId;
    private final String mTitle;
    private final Date mSentDate;
    private final String mBodyUrl;
    private boolean mRead;

    private RichPushMessage(Object serverId, String title, Date sentDate, String bodyUrl, boolean read) {
        mServerId = serverId;
        mTitle = title;
        mSentDate = sentDate;
        mBodyUrl = bodyUrl;
        mRead = read;
    }

    /** Reads one entry of the server's message list. */
    static RichPushMessage fromJson(JSONObject json) throws JSONException, ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new RichPushMessage(json.get("message_id"), json.optString("title"),
                format.parse(json.getString("sent_date")), json.getString("body_url"), !json.optBoolean("unread", true));
    }

    public String getMessageId() {
        return String.valueOf(mServerId);
    }

    /** The id as the server wrote it, sent back unchanged. */
    Object getServerId() {
        return mServerId;
    }

    public String getTitle() {
        return mTitle;
    }

    public Date getSentDate() {
        return mSentDate;
    }

    /** The URL of the message's body page. */
    public String getMessageBodyUrl() {
        return mBodyUrl;
    }

    public boolean isRead() {
        return mRead;
    }

    void markRead() {
        mRead = true;
    }
}
