// Stand-in for Urban Airship's com.urbanairship.richpush.RichPushInbox: the device's messages as last fetched
// from the replacement push server; reads and deletions are sent back to it.
package com.urbanairship.richpush;

import android.os.Looper;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The device's messages, newest first.
 */
public class RichPushInbox {

    /** Told on the main thread when the inbox changes. */
    public interface Listener {
        void onUpdateInbox();
    }

    private final RichPushManager mManager;
    private final List<RichPushMessage> mMessages = new ArrayList<RichPushMessage>();
    private final List<Listener> mListeners = new ArrayList<Listener>();

    RichPushInbox(RichPushManager manager) {
        mManager = manager;
    }

    /** All messages, newest first. */
    public synchronized List<RichPushMessage> getMessages() {
        return new ArrayList<RichPushMessage>(mMessages);
    }

    /** The unread messages, newest first. */
    public synchronized List<RichPushMessage> getUnreadMessages() {
        List<RichPushMessage> unread = new ArrayList<RichPushMessage>();
        for (RichPushMessage message : mMessages) {
            if (!message.isRead()) {
                unread.add(message);
            }
        }
        return unread;
    }

    /** The message with this id, or null. */
    public synchronized RichPushMessage getMessage(String messageId) {
        for (RichPushMessage message : mMessages) {
            if (message.getMessageId().equals(messageId)) {
                return message;
            }
        }
        return null;
    }

    /** Marks these messages read here and on the server. */
    public void markMessagesRead(Set<String> messageIds) {
        JSONArray ids = new JSONArray();
        synchronized (this) {
            for (RichPushMessage message : mMessages) {
                if (messageIds.contains(message.getMessageId())) {
                    message.markRead();
                    ids.put(message.getServerId());
                }
            }
        }
        mManager.sendIds("/messages/read", ids);
        notifyListeners();
    }

    /** Deletes these messages here and on the server. */
    public void deleteMessages(Set<String> messageIds) {
        JSONArray ids = new JSONArray();
        synchronized (this) {
            for (Iterator<RichPushMessage> it = mMessages.iterator(); it.hasNext();) {
                RichPushMessage message = it.next();
                if (messageIds.contains(message.getMessageId())) {
                    it.remove();
                    ids.put(message.getServerId());
                }
            }
        }
        mManager.sendIds("/messages/delete", ids);
        notifyListeners();
    }

    /** Call on the main thread. */
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    /** Call on the main thread. */
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /** Replaces the messages with those fetched. */
    void setMessages(List<RichPushMessage> messages) {
        synchronized (this) {
            mMessages.clear();
            mMessages.addAll(messages);
            Collections.sort(mMessages, (a, b) -> b.getSentDate().compareTo(a.getSentDate()));
        }
        notifyListeners();
    }

    private void notifyListeners() {
        Runnable notify = () -> {
            for (Listener listener : new ArrayList<Listener>(mListeners)) {
                listener.onUpdateInbox();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notify.run();
        } else {
            mManager.mMainHandler.post(notify);
        }
    }
}
