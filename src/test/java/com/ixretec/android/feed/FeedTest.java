/*
 * Robolectric tests of the notifications feed. The first test signs in, adds an alarm with the
 * user's own number as its contact and invites it, so an AddContentInvitation push reaches the
 * user's own channel. It checks that the push becomes a valid feed row and a notification, and
 * that both the notification and a tap on the row open the contact content editor. After the alarm
 * is deleted and a RemoteAlarmRemoved push arrives, the same row turns invalid and a tap only
 * shows a toast. The second test checks that pushes with an unknown or missing receiver leave the
 * feed and the notification list empty.
 */
package com.ixretec.android.feed;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import com.ixretec.android.AppTestCase;
import com.ixretec.android.Backend;
import com.ixretec.android.FakeContacts;
import com.ixretec.android.R;
import com.ixretec.android.alarm.edit.ContactContentEditor;
import com.ixretec.android.main.AlarmsScreen;
import com.ixretec.android.main.HomeActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedTest extends AppTestCase {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void invitationBecomesARequestThatOpensTheEditorUntilTheAlarmIsRemoved() throws Exception {
        // signIn gives the signed-in mobile; dropping its first two characters makes the fake
        // contact "Me" carry the user's own number, so the invitation is pushed back to this
        // device's channel.
        String mobile = signIn();
        String channel = user().getChannel();
        Uri me = FakeContacts.install().add("Me", mobile.substring(2));
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        AlarmsScreen alarms = new AlarmsScreen(home);
        int alarmId = alarms.addFromFab(7, 0);
        alarms.pickContact(me);
        // The invite below is only tapped once the alarm's single contact row has been flagged as
        // an app user.
        Backend.await(() -> alarms.ixretecUsers(alarmId) == 1);
        Backend.settle();
        alarms.row(0).findViewById(R.id.my_alarm_invite).performClick();

        // Simulates receipt of the invitation on the user's own channel; exactly one feed row must
        // result.
        Backend.deliver(Backend.receivedPush(channel, "AddContentInvitation", -1));
        Cursor rows = feedRows();
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        FeedItem request = FeedItemsFactory.createFromCursor(rows);
        assertEquals(FeedItemTypes.ADD_CONTENT_REQUEST, request.getType());
        assertTrue(request.isValid());
        assertEquals(alarmId, request.getAlarmId());

        // The notification's PendingIntent can hold a stack of intents, and the last one is the
        // activity that ends up on top. It must be the editor, with the row's id and its valid
        // flag as extras.
        Intent[] opened = shadowOf(lastNotification().contentIntent).getSavedIntents();
        Intent editor = opened[opened.length - 1];
        assertEquals(ContactContentEditor.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getBooleanExtra("feed.item.valid", false));
        assertEquals(request.getId(), editor.getIntExtra("feed.item._id", -1));

        ListView feed = (ListView) home.findViewById(R.id.frag_notifications_list);
        Backend.await(() -> feed.getCount() == 1);
        // Clicks position 0 with no view. A valid row starts the editor with the alarm id and the
        // owner phone, which is the user's own mobile here.
        feed.performItemClick(null, 0, feed.getItemIdAtPosition(0));
        Intent tapped = shadowOf(home).getNextStartedActivity();
        assertEquals(ContactContentEditor.class.getName(), tapped.getComponent().getClassName());
        assertEquals(alarmId, tapped.getIntExtra("alarm.id", -1));
        assertEquals(mobile, tapped.getStringExtra("owner.phone"));

        // Deletes the alarm through a fake context-menu item whose row id is the alarm id, then
        // delivers the removal push.
        home.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, AlarmsScreen.contextItem(R.id.delete_alarm, alarmId));
        Backend.deliver(Backend.receivedPush(channel, "RemoteAlarmRemoved", -1));
        // The row is re-read on each poll until the factory reports it invalid.
        Backend.await(() -> {
            Cursor c = feedRows();
            c.moveToFirst();
            return !FeedItemsFactory.createFromCursor(c).isValid();
        });
        Backend.settle();
        // Drains every activity started so far, so the null check after the second tap sees only
        // what that tap starts.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // earlier screens
        }
        feed.performItemClick(null, 0, feed.getItemIdAtPosition(0));
        // An invalid row starts nothing and shows the deleted-alarm toast instead.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(app.getString(R.string.contact_alarm_deleted_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushWithAnUnknownOrMissingReceiverIsIgnored() throws Exception {
        // One push names a receiver that does not exist, and the other has no receiver key at all.
        Backend.deliver(new JSONObject().put("receiver", "NoSuchCommand").put("alarmId", 1)
                .put("action", "com.ixretec.android.IXRETEC_MESSAGE"));
        Backend.deliver(new JSONObject().put("alarmId", 1).put("action", "com.ixretec.android.IXRETEC_MESSAGE"));
        // Neither push may create a feed row or post a notification.
        assertEquals(0, feedRows().getCount());
        assertEquals(0, notifications().getActiveNotifications().length);
    }

    private Cursor feedRows() {
        // Reads every feed row through the content provider in its default sort order.
        return app.getContentResolver().query(FeedItem.Columns.CONTENT_URI, FeedItem.Columns.QUERY_COLUMNS, null, null,
                FeedItem.Columns.DEFAULT_SORT_ORDER);
    }

    private Notification lastNotification() {
        android.service.notification.StatusBarNotification[] shown = notifications().getActiveNotifications();
        // This assertion fails the test plainly when nothing is shown, instead of failing on an
        // array index of -1.
        assertFalse(shown.length == 0);
        // When several notifications are active, the last entry of the array is used.
        return shown[shown.length - 1].getNotification();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
