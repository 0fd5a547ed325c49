/*
 * Feed entry telling the user that another person wants content added to one of their alarms. It
 * is built with no message, a null object id, validity true and content type NA. Clicking it opens
 * the contact content editor with the item's fields as intent extras, or shows a toast in red and
 * white when the item has been marked invalid.
 */
package com.ixretec.android.feed;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.widget.Toast;

import com.ixretec.android.R;
import com.ixretec.android.alarm.edit.ContactContentEditor;
import com.ixretec.android.content.ContentType;
import com.ixretec.android.log.Logger;
import com.ixretec.android.utils.AppUtils;

/**
 * Feed item which simply indicates that person `ownerName` want to add content. The content editor will be opened
 */
public class AddContentRequest extends FeedItem {

    public AddContentRequest(String ownerUsername, String ownerName, String ownerPhone,
                             String ownerChannel, int alarmId) {
        super(FeedItemTypes.ADD_CONTENT_REQUEST,
                ownerUsername, ownerName, ownerPhone, ownerChannel, alarmId, "", null, true, ContentType.NA);
    }

    public AddContentRequest(Cursor c) {
        super(c);
    }

    @Override
    protected int getItemTextFormat() {
        return R.string.feed_item_add_content_request;
    }

    @Override
    public void actOnClick(Activity activity) {
        Logger.v();
        // Validity can be cleared through setAlarmValid and saved; an invalid request then only
        // shows the toast and doesn't open the editor.
        if (isValid()) {
            Intent contactEditor = new Intent(activity, ContactContentEditor.class);
            addFeedItemToIntent(contactEditor);
            activity.startActivity(contactEditor);
        } else {
            // show message
            AppUtils.showToast(activity, activity.getString(R.string.contact_alarm_deleted_toast), Toast.LENGTH_SHORT,
                    activity.getResources().getColor(R.color.red), Color.WHITE);
        }
    }
}
