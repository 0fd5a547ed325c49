/*
 * Test helper that drives the my-alarms list of a HomeActivity through Robolectric shadows. It
 * taps the FAB, row buttons and dialog buttons, and answers the time and contact pickers. It reads
 * alarms and alarm contacts back through the content resolver. The list view is captured once, so
 * a recreated activity needs a new instance.
 */
package com.ixretec.android.main;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixretec.android.Backend;
import com.ixretec.android.R;
import com.ixretec.android.alarm.Alarm;
import com.ixretec.android.alarm.AlarmContact;
import com.ixretec.android.alarm.Alarms;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: the my-alarms tab of a HomeActivity, driven as a user does. */
public class AlarmsScreen {
    final HomeActivity home;
    /**
     * Bound to the list of the activity given at construction; after recreation it still points at
     * the old activity's list.
     */
    final ListView list;

    public AlarmsScreen(HomeActivity home) {
        this.home = home;
        this.list = (ListView) home.findViewById(R.id.frag_alarms_list);
    }

    /** Adds an alarm through the FAB's time picker; returns its id. */
    public int addFromFab(int hour, int minute) {
        home.findViewById(R.id.frag_alarm_fab_add).performClick();
        // The dialog opened by the FAB click is assumed to be the latest one shown.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Takes the alarm with the highest id as the one just added, so this relies on new alarms
        // getting larger ids.
        Cursor cursor = home.getContentResolver().query(Alarm.Columns.CONTENT_URI, Alarm.Columns.QUERY_COLUMNS,
                null, null, Alarm.Columns._ID + " DESC");
        cursor.moveToFirst();
        int id = cursor.getInt(Alarm.Columns.INDEX_ALARM_ID);
        cursor.close();
        // Returns only once the list has rows and its last row's item id is zero or more.
        Backend.await(() -> list.getCount() > 0 && list.getAdapter().getItemId(list.getCount() - 1) >= 0);
        return id;
    }

    /** Taps the row's add-contact button and answers the contact picker with this contact. */
    public void pickContact(Uri contact) {
        // Always uses row 0, so with several alarms it acts on the first row in list order.
        row(0).findViewById(R.id.my_alarm_add_contact).performClick();
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // Hands the pick intent back as a successful result whose data is the contact's uri.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(contact));
    }

    public View row(int position) {
        // Passing no convertView makes the adapter build a fresh view on each call, so callers
        // fetch the row again after every change instead of reusing an older view.
        return list.getAdapter().getView(position, null, list);
    }

    public String timeText(int position) {
        return ((TextView) row(position).findViewById(R.id.my_alarm_time)).getText().toString();
    }

    public Alarm alarm(int id) {
        return Alarms.getAlarm(home.getContentResolver(), id);
    }

    public int contactRows(int alarmId) {
        return count(AlarmContact.Columns.ALARM_ID + "=?", alarmId);
    }

    public int ixretecUsers(int alarmId) {
        return count(AlarmContact.Columns.ALARM_ID + "=? AND " + AlarmContact.Columns.IXRETEC_USER + "=1", alarmId);
    }

    public String contactPhone(int alarmId, String name) {
        // Matches by contact name across all alarms and reads the first match.
        Cursor cursor = home.getContentResolver().query(AlarmContact.Columns.CONTENT_URI, AlarmContact.Columns.QUERY_COLUMNS,
                AlarmContact.Columns.CONTACT_NAME + "=?", new String[]{name}, null);
        cursor.moveToFirst();
        String phone = new AlarmContact(cursor).getPhone();
        cursor.close();
        return phone;
    }

    /**
     * The selection must contain exactly one "?", which is bound to the alarm id as a string.
     */
    public int count(String selection, int alarmId) {
        Cursor cursor = home.getContentResolver().query(AlarmContact.Columns.CONTENT_URI, null, selection,
                new String[]{Integer.toString(alarmId)}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public static RoboMenuItem contextItem(int itemId, final long rowId) {
        // A menu item whose menu info reports rowId as the row's id, as a long-press on the list
        // would. The activity's context-menu handler can then find the alarm without a real menu;
        // the view is null and the position is 0.
        return new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, rowId);
            }
        };
    }
}
