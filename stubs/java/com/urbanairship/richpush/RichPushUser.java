// Stand-in for Urban Airship's com.urbanairship.richpush.RichPushUser: the owner of the device's inbox.
package com.urbanairship.richpush;

/**
 * The device's rich push user.
 */
public class RichPushUser {
    private final RichPushInbox mInbox;

    RichPushUser(RichPushInbox inbox) {
        mInbox = inbox;
    }

    public RichPushInbox getInbox() {
        return mInbox;
    }
}
