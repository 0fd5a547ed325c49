/*
 * Lists the ALARMS rows, one per alarm: its time (tap to change it), an on/off switch and a label
 * that opens or closes the alarm. The open alarm also shows its repeat days (tap to choose them),
 * its invited contacts (tap one to remove it), and buttons to add a contact, send the invitations
 * and set the alarm's own content. Each alarm's contacts are kept by its own AlarmContactsManager.
 * The open alarm and the alarm waiting for a picked contact survive rotation through the Bundle.
 */
package com.ixretec.android.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ixretec.android.R;
import com.ixretec.android.alarm.Alarm;
import com.ixretec.android.alarm.AlarmContact;
import com.ixretec.android.alarm.AlarmContactsManager;
import com.ixretec.android.alarm.Alarms;
import com.ixretec.android.alarm.DaysOfWeek;
import com.ixretec.android.alarm.edit.ContentActivity;
import com.ixretec.android.alarm.edit.MyContentEditor;
import com.ixretec.android.user.WakeMeUser;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MyAlarmsAdapter extends CursorAdapter {
    private static final String KEY_OPEN_ALARM = "MyAlarmsAdapter.openAlarm";
    private static final String KEY_PICK_CONTACT_ALARM = "MyAlarmsAdapter.pickContactAlarm";

    private final MyAlarmsFragment fragment;
    /**
     * One contacts manager per alarm id, created on first use and kept across rebinds so a row's
     * contacts are not rebuilt on every scroll.
     */
    private final Map<Integer, AlarmContactsManager> contactsManagers = new HashMap<>();
    /**
     * -1 means no alarm is open. Only one alarm's details show at a time.
     */
    private int openAlarmId = -1;
    /**
     * This remembers which alarm started the contact picker, because the picked contact comes back
     * later through the fragment's activity result.
     */
    private int pickContactAlarmId = -1;

    public MyAlarmsAdapter(MyAlarmsFragment fragment, ListView listView, Bundle savedInstanceState) {
        // The adapter starts with no cursor and no flags, so rows appear only once a cursor is
        // swapped in.
        super(fragment.getActivity(), null, 0);
        this.fragment = fragment;
        fragment.registerForContextMenu(listView);
        if (savedInstanceState != null) {
            // The ids restore to -1 when the saved state lacks them.
            openAlarmId = savedInstanceState.getInt(KEY_OPEN_ALARM, -1);
            pickContactAlarmId = savedInstanceState.getInt(KEY_PICK_CONTACT_ALARM, -1);
        }
    }

    public Activity getActivity() {
        return fragment.getActivity();
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_OPEN_ALARM, openAlarmId);
        outState.putInt(KEY_PICK_CONTACT_ALARM, pickContactAlarmId);
    }

    public void onNewAlarm(int alarmId) {
        openAlarmId = alarmId;
        // The new alarm opens with its details, and rebinding the list shows it.
        notifyDataSetChanged();
    }

    public void onContactSelectedResult(Intent data, boolean success) {
        if (success && data != null && pickContactAlarmId != -1) {
            getContactsManager(pickContactAlarmId).addContact(getActivity(), data.getData());
        }
        // The id is reset even after a cancelled or empty result, so a later result cannot land on
        // a stale alarm.
        pickContactAlarmId = -1;
    }

    /**
     * Tells the alarm's notified contacts it is gone, then deletes it with its snooze and snooze
     * notification, and reschedules.
     */
    public void deleteAlarm(int alarmId) {
        // Contacts are handled before the row is deleted, while the alarm id still refers to a
        // stored alarm.
        getContactsManager(alarmId).deleteAll(false);
        // A later alarm that reuses this id gets a fresh manager.
        contactsManagers.remove(alarmId);
        getActivity().getContentResolver().delete(
                ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, alarmId), null, null);
        // The snooze is cleared before rescheduling, so setNextAlert cannot pick up the deleted
        // alarm's snooze.
        Alarms.disableSnoozeAlert(getActivity(), alarmId);
        ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(alarmId);
        // The row is already gone, so the next alert is chosen from the remaining alarms.
        Alarms.setNextAlert(getActivity());
    }

    public void deleteAll() {
        Cursor cursor = getCursor();
        // Every row of the adapter's current cursor is walked, and each alarm goes through
        // deleteAlarm. An empty or missing cursor deletes nothing.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                deleteAlarm(cursor.getInt(Alarm.Columns.INDEX_ALARM_ID));
            } while (cursor.moveToNext());
        }
    }

    private AlarmContactsManager getContactsManager(int alarmId) {
        AlarmContactsManager manager = contactsManagers.get(alarmId);
        if (manager == null) {
            manager = new AlarmContactsManager(this, alarmId);
            contactsManagers.put(alarmId, manager);
        }
        return manager;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.my_alarm_item, parent, false);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        final Alarm alarm = new Alarm(cursor);
        // getContactsManager creates the manager on first bind and reuses it after that.
        final AlarmContactsManager contacts = getContactsManager(alarm.id);

        TextView time = (TextView) view.findViewById(R.id.my_alarm_time);
        time.setText(alarm.getTimeForDisplay());
        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
                        // Picking a time always enables the alarm, keeping its other settings.
                        long next = Alarms.setAlarm(context, alarm.id, true, hourOfDay, minute,
                                alarm.daysOfWeek, alarm.vibrate, alarm.label, alarm.alert.toString(),
                                alarm.invitedContacts);
                        Alarms.popAlarmSetToast(context, next);
                    }
                }, alarm.hour, alarm.minutes, true).show();
            }
        });

        CompoundButton enabled = (CompoundButton) view.findViewById(R.id.my_alarm_enabled);
        // Row views are recycled. Without removing the old listener first, setChecked would fire
        // the listener bound for a previous alarm and enable or disable it.
        enabled.setOnCheckedChangeListener(null);
        enabled.setChecked(alarm.enabled);
        enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                Alarms.enableAlarm(context, alarm.id, isChecked);
            }
        });

        TextView summary = (TextView) view.findViewById(R.id.my_alarm_summary);
        summary.setText(context.getString(R.string.my_alarm_summary,
                alarm.daysOfWeek.toString(context, true), contacts.size()));
        summary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the open alarm closes it, and tapping any other alarm opens it. For
                // example, if alarm 3 is open, tapping 3 gives -1 and tapping 5 gives 5.
                openAlarmId = openAlarmId == alarm.id ? -1 : alarm.id;
                // All rows are rebound, so the previously open alarm collapses.
                notifyDataSetChanged();
            }
        });

        View details = view.findViewById(R.id.my_alarm_details);
        // Rows are recycled, so visibility is set on every bind, not only when opening.
        details.setVisibility(openAlarmId == alarm.id ? View.VISIBLE : View.GONE);
        if (openAlarmId == alarm.id) {
            bindDetails(view, context, alarm, contacts);
        }
    }

    private void bindDetails(View view, final Context context, final Alarm alarm,
                             final AlarmContactsManager contacts) {
        TextView days = (TextView) view.findViewById(R.id.my_alarm_days);
        days.setText(alarm.daysOfWeek.toString(context, true));
        days.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDaysDialog(context, alarm);
            }
        });

        LinearLayout contactList = (LinearLayout) view.findViewById(R.id.my_alarm_contacts);
        // A recycled row may still hold another alarm's contact buttons.
        contactList.removeAllViews();
        for (final AlarmContact contact : contacts.getContacts()) {
            Button remove = new Button(context);
            remove.setText(context.getString(R.string.my_alarm_remove_contact, contact.getName()));
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list rebinds so the row's buttons and the summary count drop the removed
                    // contact.
                    contacts.removeContact(contact.getId());
                    notifyDataSetChanged();
                }
            });
            contactList.addView(remove);
        }

        Button addContact = (Button) view.findViewById(R.id.my_alarm_add_contact);
        // The add button hides once the alarm has MAX_CONTACTS contacts.
        addContact.setVisibility(contacts.size() < AlarmContactsManager.MAX_CONTACTS ? View.VISIBLE : View.GONE);
        addContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This id is set before launching, because the picker's result reaches
                // onContactSelectedResult without knowing which alarm asked.
                pickContactAlarmId = alarm.id;
                fragment.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
                        MyAlarmsFragment.REQUEST_CODE_PICK_CONTACT);
            }
        });

        view.findViewById(R.id.my_alarm_invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlarmContactsManager.ShareResult result = contacts.sendAddContentRequest();
                // The toast reports result.sum() from the share result.
                Toast.makeText(context, context.getString(R.string.my_alarm_invited, result.sum()),
                        Toast.LENGTH_SHORT).show();
            }
        });

        view.findViewById(R.id.my_alarm_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MyContentEditor.class);
                intent.putExtra(ContentActivity.KEY_ALARM, alarm.id);
                // The editor receives the signed-in user's mobile number from the fragment's
                // injector, along with the alarm id.
                intent.putExtra(ContentActivity.KEY_PHONE, fragment.getInjector().getInstance(WakeMeUser.class).getMobile());
                intent.putExtra(ContentActivity.KEY_VALID, true);
                fragment.startActivityForResult(intent, MyAlarmsFragment.REQUEST_CODE_PICK_CONTENT);
            }
        });
    }

    private void showDaysDialog(final Context context, final Alarm alarm) {
        // The dialog edits a copy, so Cancel leaves the alarm's days untouched. Only OK writes
        // them.
        final DaysOfWeek days = new DaysOfWeek(alarm.daysOfWeek.getCoded());
        String[] names = new String[7];
        boolean[] checked = new boolean[7];
        String[] weekdays = new DateFormatSymbols().getWeekdays();
        for (int i = 0; i < 7; i++) {
            // DaysOfWeek counts from Monday; Calendar counts Sunday as 1.
            names[i] = weekdays[(i + 1) % 7 + Calendar.SUNDAY];
            checked[i] = days.isSet(i);
        }
        new AlertDialog.Builder(context)
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Each tick only updates the copy. Nothing is stored until OK is pressed.
                        days.set(which, isChecked);
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The alarm's enabled state and other fields are kept. setAlarm recomputes
                        // the next time with the new days and reschedules.
                        Alarms.setAlarm(context, alarm.id, alarm.enabled, alarm.hour, alarm.minutes, days,
                                alarm.vibrate, alarm.label, alarm.alert.toString(), alarm.invitedContacts);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
