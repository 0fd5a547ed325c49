package com.ixretec.android.feed;

import android.app.Activity;
import android.database.Cursor;

import com.ixretec.android.R;
import com.ixretec.android.content.ContentType;

/**
 * The feed item for that type of notification doesn't do anything when user clicks on it.
 * It is just shows that some person used provided content to wake up!
 */
public class ContentUsedReport extends FeedItem {

    /**
     * The channel is always stored empty and the message is left blank.
     */
    public ContentUsedReport(String ownerUsername, String ownerName, String ownerPhone,
                             int alarmId, String objectId, ContentType contentType) {
        super(FeedItemTypes.CONTENT_USED, ownerUsername, ownerName, ownerPhone, "", alarmId, "", objectId, true, contentType);
    }

    public ContentUsedReport(Cursor c) {
        super(c);
    }

    @Override
    protected int getItemTextFormat() {
        return R.string.feed_item_content_used_report;
    }

    @Override
    public void actOnClick(Activity activity) {
        // nothing to do
    }
}
