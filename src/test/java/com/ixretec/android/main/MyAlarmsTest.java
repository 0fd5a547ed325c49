/*
 * Robolectric tests of the home screen's my-alarms tab. Each test starts from a signed-in
 * HomeActivity built through a controller, so a test can recreate it. The tests cover list order,
 * tabs and back navigation, and editing a row's switch, time and repeat days, checked against the
 * shadow AlarmManager. They also cover deleting an alarm that is snoozing, invitations by push and
 * by SMS, the rules for adding contacts, and a contact removed while its user check is still
 * pending.
 */
package com.ixretec.android.main;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixretec.android.AppTestCase;
import com.ixretec.android.Backend;
import com.ixretec.android.FakeContacts;
import com.ixretec.android.R;
import com.ixretec.android.alarm.AlarmActivity;
import com.ixretec.android.alarm.AlarmReceiver;
import com.ixretec.android.alarm.DaysOfWeek;
import com.ixretec.android.app.Config;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyAlarmsTest extends AppTestCase {
    /**
     * Kept so a test can recreate the activity as a configuration change would.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    private ListView list;
    private AlarmsScreen screen;

    @Before
    public void openHome() {
        signIn();
        // setup() takes the activity through create, start and resume before the views are looked
        // up.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        screen = new AlarmsScreen(home);
        list = screen.list;
    }

    @Test
    public void alarmsAddedFromTheFabShowInTimeOrder() {
        // The 8:15 alarm is added first, yet the list must show 6:30 on top, so rows are ordered
        // by time and not by insertion.
        screen.addFromFab(8, 15);
        screen.addFromFab(6, 30);
        Backend.await(() -> list.getCount() == 2);
        assertEquals("06:30", screen.timeText(0));
        assertEquals("08:15", screen.timeText(1));
        assertEquals(View.GONE, home.findViewById(R.id.frag_alarms_empty).getVisibility());
    }

    @Test
    public void homeHasThreeTabsAndBackReturnsToMyAlarms() {
        TabLayout tabs = (TabLayout) home.findViewById(R.id.home_tabs);
        ViewPager pager = (ViewPager) home.findViewById(R.id.home_pager);
        assertEquals(3, tabs.getTabCount());
        // Selecting the Feed tab moves the pager to the same index.
        tabs.getTabAt(HomeActivity.WakeMeTabs.Feed.ordinal()).select();
        assertEquals(HomeActivity.WakeMeTabs.Feed.ordinal(), pager.getCurrentItem());
        // The first back press returns to MyAlarms without finishing; only a second press, made
        // from MyAlarms, finishes the activity.
        home.onBackPressed();
        assertEquals(HomeActivity.WakeMeTabs.MyAlarms.ordinal(), pager.getCurrentItem());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void rowChangesTimeOnOffAndRepeatDays() {
        int id = screen.addFromFab(8, 15);
        ((CompoundButton) screen.row(0).findViewById(R.id.my_alarm_enabled)).setChecked(false);
        // Switching a row off disables the stored alarm and leaves nothing scheduled.
        assertFalse(screen.alarm(id).enabled);
        assertNull(shadowOf(alarmManager()).getNextScheduledAlarm());
        Backend.settle();

        // Picking a new time of 9:05 must also turn the alarm back on, and the next scheduled
        // trigger must equal the alarm's stored time.
        screen.row(0).findViewById(R.id.my_alarm_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(() -> "09:05".equals(screen.timeText(0)));
        assertTrue(screen.alarm(id).enabled);
        assertTrue(((CompoundButton) screen.row(0).findViewById(R.id.my_alarm_enabled)).isChecked());
        assertEquals(screen.alarm(id).time, shadowOf(alarmManager()).getNextScheduledAlarm().getTriggerAtMs());

        screen.row(0).findViewById(R.id.my_alarm_days).performClick();
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = days.getListView();
        // The test expects items 0 and 2 of the day list to code as MON and WED once confirmed.
        choices.performItemClick(null, 0, 0);
        choices.performItemClick(null, 2, 2);
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(() -> screen.alarm(id).daysOfWeek.getCoded() == (DaysOfWeek.MON | DaysOfWeek.WED));
        // The row's days text must match the alarm's own DaysOfWeek.toString(home, true).
        Backend.await(() -> ((TextView) screen.row(0).findViewById(R.id.my_alarm_days)).getText().toString()
                .equals(screen.alarm(id).daysOfWeek.toString(home, true)));
    }

    @Test
    public void deleteFromTheContextMenuRemovesTheAlarmItsSnoozeAndSchedule() {
        int id = screen.addFromFab(8, 15);
        // Firing the receiver directly with the alarm id starts AlarmActivity. That activity is
        // then built from the started intent, and its snooze button is tapped.
        new AlarmReceiver().onReceive(home, new Intent().putExtra("intent.extra.alarm_raw", id));
        Robolectric.buildActivity(AlarmActivity.class, shadowOf(home.getApplication()).getNextStartedActivity())
                .setup().get().findViewById(R.id.alarm_activity_snooze).performClick();
        // The snooze must schedule a new alarm whose PendingIntent carries the same alarm id.
        assertEquals(id, shadowOf(shadowOf(alarmManager()).getNextScheduledAlarm().operation).getSavedIntent()
                .getIntExtra("intent.extra.alarm_raw", -1));

        // One delete must remove the stored alarm, its schedule and every notification.
        home.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, AlarmsScreen.contextItem(R.id.delete_alarm, id));
        assertNull(screen.alarm(id));
        assertNull(shadowOf(alarmManager()).getNextScheduledAlarm());
        assertEquals(0, ((NotificationManager) home.getSystemService(Activity.NOTIFICATION_SERVICE)).getActiveNotifications().length);
        Backend.await(() -> list.getCount() == 0);
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) home.getSystemService(Activity.ALARM_SERVICE);
    }

    @Test
    public void invitationGoesByPushToAUserAndBySmsToTheOthersAndDeleteTellsTheUser() throws Exception {
        // Bob gets another registered user's number, minus its first two characters, while Carol
        // gets a random number and is expected not to be flagged as a user.
        String friend = Backend.otherUser();
        FakeContacts contacts = FakeContacts.install();
        Uri bob = contacts.add("Bob", friend.substring(2));
        Uri carol = contacts.add("Carol", Backend.randomPhone());
        int id = screen.addFromFab(7, 0);

        screen.pickContact(bob);
        // Carol is picked only after Bob's row exists and is flagged.
        Backend.await(() -> screen.contactRows(id) == 1 && screen.ixretecUsers(id) == 1);
        screen.pickContact(carol);
        Backend.await(() -> screen.contactRows(id) == 2);
        Backend.settle();

        // Inviting must toast a count of 2 and open an SMS only for Carol. The smsto uri ends in
        // ";" and the body contains the store URL.
        screen.row(0).findViewById(R.id.my_alarm_invite).performClick();
        assertEquals(home.getString(R.string.my_alarm_invited, 2), ShadowToast.getTextOfLatestToast());
        Intent sms = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + screen.contactPhone(id, "Carol") + ";", sms.getData().toString());
        assertTrue(sms.getStringExtra("sms_body").contains(Config.getPlayStoreUrl()));

        // The channel is "wa" followed by the friend's number without its first character; for
        // example "+15550001" gives "wa15550001".
        String channel = "wa" + friend.substring(1);
        Backend.await(() -> Backend.lastPush(channel) != null);
        // The push to Bob names the invitation receiver, the alarm id and the owner's mobile.
        JSONObject data = Backend.lastPush(channel).getJSONObject("data");
        assertEquals("AddContentInvitation", data.getString("receiver"));
        assertEquals(id, data.getInt("alarmId"));
        assertEquals(user().getMobile(), data.getString("ownerPhone"));

        // Deleting the alarm must send Bob a RemoteAlarmRemoved push and drop both contact rows.
        home.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, AlarmsScreen.contextItem(R.id.delete_alarm, id));
        Backend.await(() -> "RemoteAlarmRemoved".equals(Backend.lastPush(channel).getJSONObject("data").getString("receiver")));
        assertEquals(0, screen.contactRows(id));
    }

    @Test
    public void contactRulesLimitNoPhoneDuplicateAndCancel() {
        FakeContacts contacts = FakeContacts.install();
        int id = screen.addFromFab(7, 0);

        // A contact without a phone is not added, and picking the same contact twice adds one row,
        // so one row is left.
        screen.pickContact(contacts.add("No Phone", null));
        Uri first = contacts.add("First", Backend.randomPhone());
        screen.pickContact(first);
        screen.pickContact(first);
        Backend.await(() -> screen.contactRows(id) == 1);

        screen.row(0).findViewById(R.id.my_alarm_add_contact).performClick();
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        // A cancelled pick with no data must add nothing.
        shadowOf(home).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(1, screen.contactRows(id));

        screen.pickContact(contacts.add("Second", Backend.randomPhone()));
        screen.pickContact(contacts.add("Third", Backend.randomPhone()));
        // With three contacts the add button is hidden, and the alarm counts three invited
        // contacts.
        Backend.await(() -> screen.contactRows(id) == 3 && screen.row(0).findViewById(R.id.my_alarm_add_contact).getVisibility() == View.GONE);
        assertEquals(3, screen.alarm(id).invitedContacts);

        // Turned twice: the second new screen gets the contacts' cursor that the first one read.
        for (int turn = 0; turn < 2; turn++) {
            controller.recreate();
            AlarmsScreen rotated = new AlarmsScreen(controller.get());
            Backend.await(() -> rotated.list.getCount() == 1);
            Backend.settle();
        }
        // Still read through the first activity's resolver; two recreations must not change the
        // stored count.
        assertEquals(3, screen.alarm(id).invitedContacts);
    }

    @Test
    public void contactRemovedBeforeTheUserCheckAnswersStaysRemoved() throws Exception {
        // Bob is another app user, so adding him starts a user check whose answer arrives later.
        Uri bob = FakeContacts.install().add("Bob", Backend.otherUser().substring(2));
        int id = screen.addFromFab(7, 0);
        screen.pickContact(bob);
        // Waits off the main looper, where the check's answer is delivered.
        while (screen.contactRows(id) == 0) {
            Thread.sleep(10);
        }
        // Pauses a while longer before removing the row, so the removal happens before the check's
        // answer is delivered.
        Thread.sleep(200);
        ((ViewGroup) screen.row(0).findViewById(R.id.my_alarm_contacts)).getChildAt(0).performClick();
        // Lets pending work, such as the check's answer, run; the removed contact must not come
        // back.
        Backend.settle();
        assertEquals(0, screen.contactRows(id));
    }
}
