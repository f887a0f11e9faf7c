// Stand-in for Urban Airship's com.urbanairship.widget.RichPushMessageWebView: loads a message's body page
// from the replacement push server.
package com.urbanairship.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.urbanairship.richpush.RichPushMessage;

/**
 * A web view that shows rich push messages.
 */
public class RichPushMessageWebView extends WebView {

    public RichPushMessageWebView(Context context) {
        super(context);
    }

    public RichPushMessageWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads the message's body page. */
    public void loadRichPushMessage(RichPushMessage message) {
        loadUrl(message.getMessageBodyUrl());
    }
}
