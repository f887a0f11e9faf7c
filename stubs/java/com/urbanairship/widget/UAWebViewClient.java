// Stand-in for Urban Airship's com.urbanairship.widget.UAWebViewClient.
package com.urbanairship.widget;

import android.webkit.WebViewClient;

/**
 * The client for web views showing push content: links open inside the view.
 */
public class UAWebViewClient extends WebViewClient {
}
