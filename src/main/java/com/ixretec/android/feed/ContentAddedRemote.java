/*
 * Feed entry shown when another user has added content to an alarm. An item is built from full
 * sender details, as a blank placeholder (empty strings, alarm id -1, Default content type) or
 * from a database row. Clicking it only logs the call and opens nothing.
 */
package com.ixretec.android.feed;

import android.app.Activity;
import android.database.Cursor;

import com.ixretec.android.R;
import com.ixretec.android.content.ContentType;
import com.ixretec.android.log.Logger;

/**
 * Feed item that appears when other user added new content for alarm.
 */
public class ContentAddedRemote extends FeedItem {
    public ContentAddedRemote(String ownerUsername, String ownerName, String ownerPhone, String ownerChannel,
                             int alarmId, String message, String objectId, ContentType contentType) {
        super(FeedItemTypes.CONTENT_ADDED,
                ownerUsername, ownerName, ownerPhone, ownerChannel, alarmId, message, objectId, true, contentType);
    }

    /**
     * Placeholder whose owner, alarm and object fields the FeedItem setters can fill before save.
     */
    public ContentAddedRemote() {
        super(FeedItemTypes.CONTENT_ADDED,
                "", "", "", "", -1, "", "", true, ContentType.Default);
    }

    public ContentAddedRemote(Cursor c) {
        super(c);
    }

    @Override
    protected int getItemTextFormat() {
        return R.string.feed_item_content_added_remote;
    }

    @Override
    public void actOnClick(Activity activity) {
        // nothing to do here
        Logger.v();
    }
}
