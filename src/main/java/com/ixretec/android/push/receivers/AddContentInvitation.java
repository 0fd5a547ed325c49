/*
 * Turns an add-content invitation push into a saved AddContentRequest and a notification that
 * opens ContactContentEditor. The owner fields and alarm id are read from the payload once. The
 * request is saved first so that its insert id can travel in the intent. The notification id also
 * serves as the pending-intent request code.
 */
package com.ixretec.android.push.receivers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;

import com.ixretec.android.R;
import com.ixretec.android.alarm.edit.ContactContentEditor;
import com.ixretec.android.app.WakeMe;
import com.ixretec.android.feed.AddContentRequest;
import com.ixretec.android.log.Logger;
import com.ixretec.android.utils.AppUtils;
import com.ixretec.android.utils.PhoneUtils;

import java.util.Locale;

import org.json.JSONObject;

public class AddContentInvitation extends PushCommand {

    public AddContentInvitation() {
        super();
    }

    @Override
    public void execute(Context context, JSONObject pushData) {
        showAlarmInviteNotification(context, pushData);
    }

    private void showAlarmInviteNotification(Context context, JSONObject pushData) {
        Logger.d("[%s]", pushData);
        String senderUsername = pushData.optString("ownerUsername");
        String senderPhoneNumber = pushData.optString("ownerPhone");
        // A contact name from the phone book wins; otherwise the username is used, so the title
        // later reads "username (phone)" rather than the bare number.
        String senderName = PhoneUtils.getNameForPhone(senderPhoneNumber, context);
        if(senderName == null) {
            senderName = senderUsername;
        }
        String senderChannel = pushData.optString("ownerChannel");
        // optInt yields 0 when alarmId is absent from the payload.
        int alarmId = pushData.optInt("alarmId");

        AddContentRequest addContentRequest = new AddContentRequest(senderUsername, senderName,
                senderPhoneNumber, senderChannel, alarmId);
        // Saved with no extra values; the returned insert id is put on the intent as feed.item._id
        // alongside the owner fields.
        int insertId = addContentRequest.save(context, null);

        final String TICKER = context.getString(R.string.notification_title);

        int notificationId = WakeMe.instance().getNotificationId();

        Intent intent = new Intent(context, ContactContentEditor.class);
        addContentRequest.addFeedItemToIntent(intent);
        intent.putExtra("feed.item._id", insertId);
        intent.putExtra("owner.name", senderName);
        intent.putExtra("owner.phone", senderPhoneNumber);
        intent.putExtra("owner.channel", senderChannel);
        intent.putExtra("alarm.id", alarmId);
        intent.putExtra("com.ixretec.android.config.KEY_NOTIFICATION_ID", notificationId);
        TaskStackBuilder builder = AppUtils.buildTaskStack(context, intent);
        // The notification id is the request code, so each notification gets its own pending
        // intent; FLAG_UPDATE_CURRENT refreshes the extras if that code is already held.
        PendingIntent pendingIntent = builder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);

        final String CONTENT_TEXT = context.getString(R.string.notification_title);
        String contentTitle = String.format(Locale.US,
                context.getString(R.string.notification_add_content),
                getNotificationTitle(senderName, senderPhoneNumber));

        AppUtils.showNotification(context, notificationId, pendingIntent,
                TICKER, CONTENT_TEXT, contentTitle);
    }
}
