/*
 * Handles a content-added push by recording it in the feed. If a CONTENT_ADDED item already exists
 * for the same owner phone and alarm, it is saved again with the new content fields; otherwise a
 * ContentAddedRemote item is created. Only the new-item path raises a notification, which opens
 * HomeActivity on the Feed tab. Both paths log the same analytics event, told apart by the
 * Content.Updated parameter.
 */
package com.ixretec.android.push.receivers;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.support.v4.app.TaskStackBuilder;

import com.ixretec.android.R;
import com.ixretec.android.app.WakeMe;
import com.ixretec.android.content.ContentType;
import com.ixretec.android.feed.ContentAddedRemote;
import com.ixretec.android.feed.FeedItem;
import com.ixretec.android.feed.FeedItemTypes;
import com.ixretec.android.log.Logger;
import com.ixretec.android.main.HomeActivity;
import com.ixretec.android.utils.AppUtils;
import com.ixretec.android.utils.PhoneUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentAdded extends PushCommand {

    /**
     * Analytics parameter key carrying "true" when an existing feed item was updated and "false"
     * when a new one was created.
     */
    private static final String PARAM_CONTENT_UPDATED = "Content.Updated";

    public ContentAdded() {
        super();
    }

    @Override
    public void execute(Context context, JSONObject jsonObject) {
        Logger.d("[%s]", jsonObject.toString());

        // Fetched for every push, though it is used only when a new item is created.
        int notificationId = WakeMe.instance().getNotificationId();
        String senderUsername = jsonObject.optString("ownerUsername");
        String senderMobile = jsonObject.optString("ownerPhone");
        String senderName = PhoneUtils.getNameForPhone(senderMobile, context);
        if(senderName == null) {
            // Falling back to the phone number makes getNotificationTitle see a name equal to the
            // number, so it shows "555" instead of "555 (555)".
            senderName = senderMobile;
        }

        String senderChannel = jsonObject.optString("ownerChannel");
        int alarmId = jsonObject.optInt("alarmId");

        String message = jsonObject.optString("message", "");
        String objectId = jsonObject.optString("objectId");
        // A missing contentType defaults to the ordinal of ContentType.Default before conversion.
        int contentTypeInt = jsonObject.optInt("contentType", ContentType.Default.ordinal());
        ContentType contentType = ContentType.fromInt(contentTypeInt);

        FeedItem feedItem = null;
        ContentValues feedItemRequestValues = null;
        // Cleared only on the new-item path, and it decides whether a notification is raised.
        boolean isFeedItemExistedBefore = true;

        feedItem = searchForExistingFeedItem(context, senderMobile,
                alarmId, FeedItemTypes.CONTENT_ADDED);

        if (feedItem != null) {
            Logger.d("Feed item found for [%d]", alarmId);
            // Only type, objectId, message and contentType are put here for save; the owner fields
            // are not included.
            feedItemRequestValues = new ContentValues();
            feedItemRequestValues.put("type", FeedItemTypes.CONTENT_ADDED.ordinal());
            feedItemRequestValues.put("objectId", objectId);
            feedItemRequestValues.put("message", message);
            feedItemRequestValues.put("contentType", contentType.ordinal());

            analytics.logEvent("Alarm.Contacts.Content.Response", getParams(true, objectId));
        } else {
            Logger.d("New feed item for [%d]", alarmId);
            feedItem = new ContentAddedRemote(senderUsername, senderName, senderMobile,
                    senderChannel, alarmId, message, objectId, contentType);
            isFeedItemExistedBefore = false;

            analytics.logEvent("Alarm.Contacts.Content.Response", getParams(false, objectId));
        }

        // For a new item the values are null; for an existing item they carry the updated content
        // fields.
        feedItem.save(context, feedItemRequestValues);

        if (!isFeedItemExistedBefore) {
            notifyNewContentAdded(context, notificationId, senderName, senderMobile);
        }
    }

    private void notifyNewContentAdded(Context context, int notificationId,
                               String senderName, String senderMobile) {
        final String TICKER = context.getString(R.string.notification_title);
        final String CONTENT_TEXT = context.getString(R.string.notification_title);

        String contentTitle = String.format(Locale.US,
                context.getString(R.string.notification_content_added),
                getNotificationTitle(senderName, senderMobile));

        // No target intent is passed, so the extras go on the stack's first intent, which carries
        // the notification id and the Feed tab ordinal.
        TaskStackBuilder stackBuilder = AppUtils.buildTaskStack(context, null);
        stackBuilder.editIntentAt(0).putExtra("com.ixretec.android.config.KEY_NOTIFICATION_ID", notificationId);
        stackBuilder.editIntentAt(0).putExtra("com.ixretec.android.config.KEY_TAB_ID",
                HomeActivity.WakeMeTabs.Feed.ordinal());
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(notificationId,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AppUtils.showNotification(context, notificationId, pendingIntent,
                TICKER, CONTENT_TEXT, contentTitle);
    }

    /**
     * Builds the analytics parameters; a JSONException is ignored, so the object returned may lack
     * keys.
     */
    private JSONObject getParams(boolean isFeedItemExisted, String objectId) {
        JSONObject params = new JSONObject();
        try {
            params.put(PARAM_CONTENT_UPDATED, isFeedItemExisted ? "true" : "false");
            params.put("ParseObjectId", objectId);
        } catch (JSONException e) {
            // IGNORE
        }

        return params;
    }
}
