package com.ixretec.android.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixretec.android.AppTestCase;
import com.ixretec.android.Backend;
import com.ixretec.android.FakeContacts;
import com.ixretec.android.R;
import com.ixretec.android.alarm.Alarm;
import com.ixretec.android.alarm.AlarmContact;
import com.ixretec.android.alarm.Alarms;
import com.ixretec.android.alarm.DaysOfWeek;
import com.ixretec.android.app.Config;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyAlarmsTest extends AppTestCase {
    private HomeActivity home;
    private ListView list;

    @Before
    public void openHome() {
        signIn();
        home = Robolectric.setupActivity(HomeActivity.class);
        list = (ListView) home.findViewById(R.id.frag_alarms_list);
    }

    @Test
    public void alarmsAddedFromTheFabShowInTimeOrder() {
        addFromFab(8, 15);
        addFromFab(6, 30);
        Backend.await(() -> list.getCount() == 2);
        assertEquals("06:30", timeText(0));
        assertEquals("08:15", timeText(1));
        assertEquals(View.GONE, home.findViewById(R.id.frag_alarms_empty).getVisibility());
    }

    @Test
    public void rowChangesTimeOnOffAndRepeatDays() {
        int id = addFromFab(8, 15);
        row(0).findViewById(R.id.my_alarm_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(() -> "09:05".equals(timeText(0)));

        ((CompoundButton) row(0).findViewById(R.id.my_alarm_enabled)).setChecked(false);
        assertFalse(alarm(id).enabled);

        row(0).findViewById(R.id.my_alarm_days).performClick();
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = days.getListView();
        choices.performItemClick(null, 0, 0);
        choices.performItemClick(null, 2, 2);
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(() -> alarm(id).daysOfWeek.getCoded() == (DaysOfWeek.MON | DaysOfWeek.WED));
        Backend.await(() -> ((TextView) row(0).findViewById(R.id.my_alarm_days)).getText().toString()
                .equals(alarm(id).daysOfWeek.toString(home, true)));
    }

    @Test
    public void deleteFromTheContextMenuRemovesTheAlarmAndItsSchedule() {
        int id = addFromFab(8, 15);
        home.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(R.id.delete_alarm, id));
        assertNull(alarm(id));
        assertNull(shadowOf((android.app.AlarmManager) home.getSystemService(Activity.ALARM_SERVICE)).getNextScheduledAlarm());
        Backend.await(() -> list.getCount() == 0);
    }

    @Test
    public void invitationGoesByPushToAUserAndBySmsToTheOthersAndDeleteTellsTheUser() throws Exception {
        String friend = Backend.otherUser();
        FakeContacts contacts = FakeContacts.install();
        Uri bob = contacts.add("Bob", friend.substring(2));
        Uri carol = contacts.add("Carol", Backend.randomPhone());
        int id = addFromFab(7, 0);

        pickContact(bob);
        Backend.await(() -> contactRows(id) == 1 && ixretecUsers(id) == 1);
        pickContact(carol);
        Backend.await(() -> contactRows(id) == 2);
        Backend.settle();

        row(0).findViewById(R.id.my_alarm_invite).performClick();
        assertEquals(home.getString(R.string.my_alarm_invited, 2), ShadowToast.getTextOfLatestToast());
        Intent sms = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + contactPhone(id, "Carol") + ";", sms.getData().toString());
        assertTrue(sms.getStringExtra("sms_body").contains(Config.getPlayStoreUrl()));

        String channel = "wa" + friend.substring(1);
        Backend.await(() -> Backend.lastPush(channel) != null);
        JSONObject data = Backend.lastPush(channel).getJSONObject("data");
        assertEquals("AddContentInvitation", data.getString("receiver"));
        assertEquals(id, data.getInt("alarmId"));
        assertEquals(user().getMobile(), data.getString("ownerPhone"));

        home.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(R.id.delete_alarm, id));
        Backend.await(() -> "RemoteAlarmRemoved".equals(Backend.lastPush(channel).getJSONObject("data").getString("receiver")));
        assertEquals(0, contactRows(id));
    }

    @Test
    public void contactRulesLimitNoPhoneDuplicateAndCancel() {
        FakeContacts contacts = FakeContacts.install();
        int id = addFromFab(7, 0);

        pickContact(contacts.add("No Phone", null));
        Uri first = contacts.add("First", Backend.randomPhone());
        pickContact(first);
        pickContact(first);
        Backend.await(() -> contactRows(id) == 1);

        row(0).findViewById(R.id.my_alarm_add_contact).performClick();
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(1, contactRows(id));

        pickContact(contacts.add("Second", Backend.randomPhone()));
        pickContact(contacts.add("Third", Backend.randomPhone()));
        Backend.await(() -> contactRows(id) == 3 && row(0).findViewById(R.id.my_alarm_add_contact).getVisibility() == View.GONE);
        assertEquals(3, alarm(id).invitedContacts);
    }

    private int addFromFab(int hour, int minute) {
        home.findViewById(R.id.frag_alarm_fab_add).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Cursor cursor = home.getContentResolver().query(Alarm.Columns.CONTENT_URI, Alarm.Columns.QUERY_COLUMNS,
                null, null, Alarm.Columns._ID + " DESC");
        cursor.moveToFirst();
        int id = cursor.getInt(Alarm.Columns.INDEX_ALARM_ID);
        cursor.close();
        Backend.await(() -> list.getCount() > 0 && list.getAdapter().getItemId(list.getCount() - 1) >= 0);
        return id;
    }

    /** Taps the row's add-contact button and answers the contact picker with this contact. */
    private void pickContact(Uri contact) {
        row(0).findViewById(R.id.my_alarm_add_contact).performClick();
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(contact));
    }

    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private String timeText(int position) {
        return ((TextView) row(position).findViewById(R.id.my_alarm_time)).getText().toString();
    }

    private Alarm alarm(int id) {
        return Alarms.getAlarm(home.getContentResolver(), id);
    }

    private int contactRows(int alarmId) {
        return count(AlarmContact.Columns.ALARM_ID + "=?", alarmId);
    }

    private int ixretecUsers(int alarmId) {
        return count(AlarmContact.Columns.ALARM_ID + "=? AND " + AlarmContact.Columns.IXRETEC_USER + "=1", alarmId);
    }

    private String contactPhone(int alarmId, String name) {
        Cursor cursor = home.getContentResolver().query(AlarmContact.Columns.CONTENT_URI, AlarmContact.Columns.QUERY_COLUMNS,
                AlarmContact.Columns.CONTACT_NAME + "=?", new String[]{name}, null);
        cursor.moveToFirst();
        String phone = new AlarmContact(cursor).getPhone();
        cursor.close();
        return phone;
    }

    private int count(String selection, int alarmId) {
        Cursor cursor = home.getContentResolver().query(AlarmContact.Columns.CONTENT_URI, null, selection,
                new String[]{Integer.toString(alarmId)}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private static RoboMenuItem contextItem(int itemId, final long rowId) {
        return new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, rowId);
            }
        };
    }
}
