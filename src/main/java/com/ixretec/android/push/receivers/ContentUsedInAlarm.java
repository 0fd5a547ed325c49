/*
 * Records a push reporting that content was used in an alarm as a CONTENT_USED feed item, keyed by
 * owner phone and alarm id. If no such item exists, a ContentUsedReport is saved and a
 * notification is raised. If the existing item has a different objectId, it takes the new
 * objectId, is saved again and a notification is raised. A repeat push with the same objectId
 * changes nothing.
 */
package com.ixretec.android.push.receivers;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.support.v4.app.TaskStackBuilder;

import com.ixretec.android.R;
import com.ixretec.android.app.WakeMe;
import com.ixretec.android.content.ContentType;
import com.ixretec.android.feed.ContentUsedReport;
import com.ixretec.android.feed.FeedItem;
import com.ixretec.android.feed.FeedItemTypes;
import com.ixretec.android.log.Logger;
import com.ixretec.android.main.HomeActivity;
import com.ixretec.android.utils.AppUtils;
import com.ixretec.android.utils.PhoneUtils;

import java.util.Locale;

import org.json.JSONObject;

public class ContentUsedInAlarm extends PushCommand {

    public ContentUsedInAlarm() {
        super();
    }

    @Override
    public void execute(Context context, JSONObject jsonObject) {
        Logger.d("[%s]", jsonObject.toString());

        String senderUsername = jsonObject.optString("ownerUsername");
        String senderPhone = jsonObject.optString("ownerPhone");
        String objectId = jsonObject.optString("objectId");
        int alarmId = jsonObject.optInt("alarmId");
        // Unlike ContentAdded, a missing contentType becomes 0 before fromInt.
        int contentTypeInt = jsonObject.optInt("contentType");
        ContentType contentType = ContentType.fromInt(contentTypeInt);

        FeedItem feedItem = searchForExistingFeedItem(context, senderPhone,
                alarmId, FeedItemTypes.CONTENT_USED);

        if (feedItem == null) {
            // May be null when the phone has no contact; getNotificationTitle then shows just the
            // number.
            String senderName = PhoneUtils.getNameForPhone(senderPhone, context);

            ContentUsedReport contentUsedReport = new ContentUsedReport(senderUsername, senderName,
                    senderPhone, alarmId, objectId, contentType);
            contentUsedReport.save(context, null);
            notifyContentUsed(context, senderName, senderPhone);

        } else if (!feedItem.getObjectId().equals(objectId)) {
            // Reached only when the stored objectId differs from the pushed one.
            feedItem.setObjectId(objectId);

            ContentValues values = new ContentValues(1);
            values.put("objectId", objectId);
            // The notification uses the owner name and phone already stored on the item, not the
            // payload values.
            notifyContentUsed(context, feedItem.getOwnerName(), feedItem.getOwnerPhone());
            feedItem.save(context, null);
        }
    }

    private void notifyContentUsed(Context context,
                                          String senderName, String senderMobile) {
        // Unlike ContentAdded, the id is fetched here, only when a notification is actually shown.
        int notificationId = WakeMe.instance().getNotificationId();
        final String TICKER = context.getString(R.string.notification_title);
        final String CONTENT_TEXT = context.getString(R.string.notification_title);

        String contentTitle = String.format(Locale.US,
                context.getString(R.string.feed_item_content_used_report),
                getNotificationTitle(senderName, senderMobile));

        // Opens HomeActivity's Feed tab by putting the notification id and tab ordinal on the
        // stack's first intent.
        TaskStackBuilder stackBuilder = AppUtils.buildTaskStack(context, null);
        stackBuilder.editIntentAt(0).putExtra("com.ixretec.android.config.KEY_NOTIFICATION_ID", notificationId);
        stackBuilder.editIntentAt(0).putExtra("com.ixretec.android.config.KEY_TAB_ID",
                HomeActivity.WakeMeTabs.Feed.ordinal());
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(notificationId,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AppUtils.showNotification(context, notificationId, pendingIntent,
                TICKER, CONTENT_TEXT, contentTitle);
    }
}
