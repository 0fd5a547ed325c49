/*
 * Feed entry for content the user added on this device. The no-argument constructor fills the
 * owner fields with empty strings and sets alarm id -1 and the Default content type. A click opens
 * the user's own content editor and passes every stored field as intent extras.
 */
package com.ixretec.android.feed;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.ixretec.android.R;
import com.ixretec.android.alarm.edit.MyContentEditor;
import com.ixretec.android.content.ContentType;
import com.ixretec.android.log.Logger;

/**
 * Feed item which indicates that some content was added locally.
 */
public class ContentAddedLocal extends FeedItem {
    public ContentAddedLocal() {
        super(FeedItemTypes.MY_CONTENT, "", "", "", "", -1, "", "", true, ContentType.Default);
    }

    public ContentAddedLocal(Cursor c) {
        super(c);
    }

    @Override
    protected int getItemTextFormat() {
        return R.string.feed_item_content_added_local;
    }

    @Override
    public void actOnClick(Activity activity) {
        Logger.v();
        Intent contactEditor = new Intent(activity, MyContentEditor.class);
        addFeedItemToIntent(contactEditor);
        activity.startActivity(contactEditor);
    }
}
