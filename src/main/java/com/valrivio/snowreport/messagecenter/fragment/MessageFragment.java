/*
 * Shows one rich-push message in a web view and marks it read once it has loaded. The id comes in
 * through the fragment arguments set by newInstance, and onStart looks the message up in the inbox
 * and loads it. The web view client's onPageFinished uses the message field set by that lookup to
 * mark it read, then swaps the loading spinner for the page. When the id is absent or not found,
 * the web view is hidden and a no-message text is shown.
 */
package com.valrivio.snowreport.messagecenter.fragment;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valrivio.snowreport.R;
import com.valrivio.snowreport.ui.EmptyViewHolder;
import com.urbanairship.Logger;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.richpush.RichPushManager;
import com.urbanairship.richpush.RichPushMessage;
import com.urbanairship.widget.RichPushMessageWebView;
import com.urbanairship.widget.UAWebViewClient;

import java.util.Arrays;
import java.util.HashSet;

public class MessageFragment extends Fragment {
    private static final String MESSAGE_ID_KEY = "MESSAGE_ID_KEY";

    /**
     * Null from onDestroyView until the next onCreateView.
     */
    RichPushMessageWebView mBrowser;
    /**
     * Set by loadMessage and read by onPageFinished; null when the id is not in the inbox.
     */
    RichPushMessage message;
    EmptyViewHolder mEmptyViewHolder;

    public static MessageFragment newInstance(String messageId) {
        MessageFragment fragment = new MessageFragment();

        Bundle arguments = new Bundle();
        arguments.putString(MESSAGE_ID_KEY, messageId);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_fragment, container, false);

        mBrowser = (RichPushMessageWebView) view.findViewById(R.id.message_view);
        View emptyView = view.findViewById(android.R.id.empty);
        mEmptyViewHolder = new EmptyViewHolder(emptyView);

        // The page stays invisible behind the spinner until onPageFinished, so a half-loaded
        // message is not shown.
        mEmptyViewHolder.showLoadingSpinner();
        mBrowser.setVisibility(View.INVISIBLE);

        mBrowser.setWebViewClient(new UAWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Mark the message as read after it finishes loading
                if (message != null) {
                    RichPushInbox inbox = RichPushManager.shared().getRichPushUser().getInbox();
                    // markMessagesRead takes a set, so the single id is wrapped in one.
                    inbox.markMessagesRead(new HashSet<String>(Arrays.asList(message.getMessageId())));
                }
                mBrowser.setVisibility(View.VISIBLE);
                mEmptyViewHolder.hideLoadingSpinner();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        mEmptyViewHolder = null;
        // The web view is destroyed along with the view hierarchy, and the fields are cleared so
        // the fragment does not hold it afterwards.
        mBrowser.destroy();
        mBrowser = null;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the fragment looks the message up and loads it
        // again.
        loadMessage();
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        // WebView.onPause and onResume exist only from Honeycomb, hence the version check and the
        // NewApi suppression.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mBrowser.onResume();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mBrowser.onPause();
        }
    }

    private void loadMessage() {
        Bundle args = this.getArguments();

        if (args != null && args.containsKey(MESSAGE_ID_KEY)) {
            String messageId = args.getString(MESSAGE_ID_KEY);
            message = RichPushManager.shared().getRichPushUser().getInbox().getMessage(messageId);

            if (message != null) {
                mBrowser.loadRichPushMessage(message);
            } else {
                Logger.info("Message not found " + messageId);
                mBrowser.setVisibility(View.GONE);
                mEmptyViewHolder.hideLoadingSpinner();
                mEmptyViewHolder.showNoResults(R.string.message_center_no_message);
            }
        } else {
            Logger.info("Unable to load message, no message id set.");
            mBrowser.setVisibility(View.GONE);
            mEmptyViewHolder.hideLoadingSpinner();
            mEmptyViewHolder.showNoResults(R.string.message_center_no_message);
        }
    }

}
