/*
 * Handles a remote-alarm-removed push by setting validity to "0" on every feed item whose owner
 * phone and alarm id match the payload, whatever its type. The update count is only logged, and
 * execute ignores the value returned.
 */
package com.ixretec.android.push.receivers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.ixretec.android.feed.FeedItem;
import com.ixretec.android.log.Logger;

import java.util.Locale;

import org.json.JSONObject;

public class RemoteAlarmRemoved extends PushCommand {

    public RemoteAlarmRemoved() {
        super();
    }

    @Override
    public void execute(Context context, JSONObject pushDataJson) {
        setRemoteAlarmDeleted(context, pushDataJson);
    }

    /**
     * Marks the feed items of the removed remote alarm as invalid
     *
     * @param context application context
     * @param pushDataJson push notification message
     * @return number of updated feed items
     */
    private int setRemoteAlarmDeleted(Context context, JSONObject pushDataJson) {
        ContentResolver contentResolver = context.getContentResolver();

        String senderMobile = pushDataJson.optString("ownerPhone");
        // Missing fields become "" and 0, which are then matched literally against the stored
        // columns.
        int alarmId = pushDataJson.optInt("alarmId");

        String selection = String.format(Locale.US, "%s=? AND %s=?",
                "ownerPhone", "alarmId");
        String[] selectionArgs = new String[]{senderMobile, Integer.toString(alarmId)};

        // Only the validity column is written, so the matching items stay in the feed.
        ContentValues values = new ContentValues(1);
        values.put("validity", "0");

        int updateCount = contentResolver.update(FeedItem.Columns.CONTENT_URI, values, selection,
                selectionArgs);
        Logger.d("[%d] rows updated to invalid alarm", updateCount);

        return updateCount;
    }
}
