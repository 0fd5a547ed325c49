/*
 * Stores alarms in the ALARMS content provider and keeps a single AlarmManager broadcast pointed
 * at whichever comes first: the soonest enabled alarm or the pending snooze. Every write that can
 * change that answer (setAlarm, enableAlarm, saveSnoozeAlert) ends by calling setNextAlert, which
 * recomputes each enabled alarm's next time from the current clock. The snooze lives outside the
 * table, as an id/time pair in the app's private preferences, with -1 meaning none. calculateAlarm
 * is the shared time rule that both storing and scheduling use.
 */
package com.ixretec.android.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ixretec.android.R;
import com.ixretec.android.app.WakeMe;
import com.ixretec.android.log.Logger;
import com.ixretec.android.utils.AppUtils;
import com.ixretec.android.utils.DeviceUtils;

import java.util.Calendar;

/**
 * Static helpers that store alarms in the ALARMS table and keep the one AlarmManager alert set to
 * the soonest enabled alarm or pending snooze.
 */
public class Alarms {
    /**
     * This extra carries the id of the alarm being scheduled on the broadcast that AlarmReceiver
     * gets.
     */
    private static final String EXTRA_ALARM_RAW = "intent.extra.alarm_raw";
    /**
     * The id and time of the one pending snooze. Only one snooze exists at a time; saving another
     * replaces it.
     */
    private static final String PREF_SNOOZE_ID = "snooze_id";
    private static final String PREF_SNOOZE_TIME = "snooze_time";

    /**
     * Returns null when the query gives no cursor or the id matches no row.
     */
    public static Alarm getAlarm(ContentResolver resolver, int alarmId) {
        Alarm alarm = null;
        Cursor cursor = resolver.query(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, alarmId),
                Alarm.Columns.QUERY_COLUMNS, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                alarm = new Alarm(cursor);
            }
            cursor.close();
        }
        return alarm;
    }

    /** Inserts an enabled, one-shot alarm with the default alarm sound; returns its ALARMS/<id> uri. */
    public static Uri addAlarmToLocalDb(Context context, ContentResolver resolver) {
        // Every column gets a value. The row starts at 00:00 with no repeat days and ALARM_TIME 0,
        // so it has no real time until setAlarm stores one.
        ContentValues values = new ContentValues();
        values.put(Alarm.Columns.HOUR, 0);
        values.put(Alarm.Columns.MINUTES, 0);
        values.put(Alarm.Columns.DAYS_OF_WEEK, DaysOfWeek.NONE_SELECTED);
        values.put(Alarm.Columns.ALARM_TIME, 0);
        values.put(Alarm.Columns.ENABLED, 1);
        values.put(Alarm.Columns.VIBRATE, 1);
        values.put(Alarm.Columns.ALERT, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString());
        values.put(Alarm.Columns.LABEL, "");
        values.put(Alarm.Columns.INVITED_CONTACTS, 0);
        values.put(Alarm.Columns.HAS_CONTENT, 0);
        return resolver.insert(Alarm.Columns.CONTENT_URI, values);
    }

    /** Stores the alarm with its next time, reschedules and returns that time. */
    public static long setAlarm(Context context, int id, boolean enabled, int hour, int minutes,
                                DaysOfWeek daysOfWeek, boolean vibrate, String label, String alert,
                                int invitedContacts) {
        // The time is computed from the current clock and is returned even when enabled is false,
        // so callers can toast it.
        long time = calculateAlarm(Calendar.getInstance(), hour, minutes, daysOfWeek).getTimeInMillis();

        ContentValues values = new ContentValues();
        values.put(Alarm.Columns.ENABLED, enabled ? 1 : 0);
        values.put(Alarm.Columns.HOUR, hour);
        values.put(Alarm.Columns.MINUTES, minutes);
        values.put(Alarm.Columns.DAYS_OF_WEEK, daysOfWeek.getCoded());
        values.put(Alarm.Columns.ALARM_TIME, time);
        values.put(Alarm.Columns.VIBRATE, vibrate ? 1 : 0);
        values.put(Alarm.Columns.ALERT, alert);
        values.put(Alarm.Columns.LABEL, label);
        values.put(Alarm.Columns.INVITED_CONTACTS, invitedContacts);
        context.getContentResolver().update(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, id),
                values, null, null);

        // Rescheduling happens after the row is written, because setNextAlert reads the enabled
        // rows back from the provider.
        setNextAlert(context);
        return time;
    }

    public static void enableAlarm(Context context, int id, boolean enabled) {
        Alarm alarm = getAlarm(context.getContentResolver(), id);
        if (alarm == null) {
            // An unknown id changes nothing, and it does not reschedule.
            return;
        }
        ContentValues values = new ContentValues(2);
        values.put(Alarm.Columns.ENABLED, enabled ? 1 : 0);
        // Enabling stores a fresh next time. Disabling stores 0.
        values.put(Alarm.Columns.ALARM_TIME, enabled ?
                calculateAlarm(Calendar.getInstance(), alarm.hour, alarm.minutes, alarm.daysOfWeek).getTimeInMillis() : 0);
        context.getContentResolver().update(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, id),
                values, null, null);
        if (!enabled) {
            // Dropping this alarm's snooze keeps a switched-off alarm from ringing at its snooze
            // time.
            disableSnoozeAlert(context, id);
        }
        setNextAlert(context);
    }

    /** Hands the soonest enabled alarm or pending snooze to the AlarmManager; with none, cancels it. */
    public static void setNextAlert(Context context) {
        Calendar now = Calendar.getInstance();
        int nextId = -1;
        // Long.MAX_VALUE means nothing has been found yet. Any real time beats it, and nextId
        // stays -1 if no enabled row exists.
        long nextTime = Long.MAX_VALUE;

        Cursor cursor = context.getContentResolver().query(Alarm.Columns.CONTENT_URI,
                Alarm.Columns.QUERY_COLUMNS, Alarm.Columns.WHERE_ENABLED, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Alarm alarm = new Alarm(cursor);
                // The stored ALARM_TIME is not used. Each alarm's time is recomputed from one
                // shared "now", so alarms whose stored time has passed still get their next
                // occurrence.
                long time = calculateAlarm(now, alarm.hour, alarm.minutes, alarm.daysOfWeek).getTimeInMillis();
                // The comparison is strict, so on a tie the row the cursor returned first wins.
                if (time < nextTime) {
                    nextTime = time;
                    nextId = alarm.id;
                }
            }
            cursor.close();
        }

        SharedPreferences prefs = getPreferences(context);
        int snoozeId = prefs.getInt(PREF_SNOOZE_ID, -1);
        long snoozeTime = prefs.getLong(PREF_SNOOZE_TIME, -1L);
        // A snooze counts only if it is still in the future and strictly earlier than every alarm.
        // For example, with an alarm at 07:00 and a snooze at 06:50, the snooze is scheduled. With
        // a snooze at 07:00, the alarm keeps the slot.
        if (snoozeId != -1 && snoozeTime > now.getTimeInMillis() && snoozeTime < nextTime) {
            nextTime = snoozeTime;
            nextId = snoozeId;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The cancel and set branches use the same target and request code 0. PendingIntent
        // matching ignores extras, so both branches refer to the one broadcast.
        Intent intent = new Intent(context, AlarmReceiver.class);
        if (nextId == -1) {
            alarmManager.cancel(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
            Logger.v("no alarm to schedule");
        } else {
            intent.putExtra(EXTRA_ALARM_RAW, nextId);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the new alarm id extra
            // is the one delivered.
            PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            if (DeviceUtils.isKitKat()) {
                // From SDK 19, set is inexact for apps that target it; an alarm rings on time.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextTime, operation);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, nextTime, operation);
            }
            Logger.v("alarm [%d] scheduled at [%d]", nextId, nextTime);
        }
    }

    /** Saves the pending snooze of one alarm and reschedules; an id of -1 clears it. */
    public static void saveSnoozeAlert(Context context, int id, long time) {
        // An id of -1 clears the snooze. In both branches, setNextAlert runs afterwards and
        // schedules without it.
        if (id == -1) {
            clearSnooze(context);
        } else {
            // The pair is written before rescheduling, so setNextAlert reads the new snooze.
            getPreferences(context).edit().putInt(PREF_SNOOZE_ID, id).putLong(PREF_SNOOZE_TIME, time).commit();
        }
        setNextAlert(context);
    }

    /** Clears the pending snooze when it belongs to this alarm. */
    public static void disableSnoozeAlert(Context context, int id) {
        // A snooze that belongs to another alarm is left in place.
        if (getPreferences(context).getInt(PREF_SNOOZE_ID, -1) == id) {
            clearSnooze(context);
        }
    }

    public static void popAlarmSetToast(Context context, long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        Toast.makeText(context, context.getString(R.string.alarm_set_toast, formatTime(context, calendar)),
                Toast.LENGTH_LONG).show();
    }

    public static String formatTime(Context context, Calendar calendar) {
        return AppUtils.formatTimeForDisplay(calendar.getTimeInMillis());
    }

    /** Writes every field of the alarm in the background. */
    public static void asyncUpdateAlarm(final Context context, final Alarm alarm, final boolean popToast) {
        // The write runs in the background. When popToast is set, the toast shows alarm.time right
        // away, without waiting for the update to finish.
        asyncUpdateAlarm(context, alarm, alarm.getContentValues());
        if (popToast) {
            popAlarmSetToast(context, alarm.time);
        }
    }

    /** Writes the given columns of the alarm in the background. */
    public static void asyncUpdateAlarm(final Context context, final Alarm alarm, final ContentValues values) {
        // The update runs off the main thread, so no provider write blocks the UI.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return context.getContentResolver().update(
                        ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, alarm.id), values, null, null);
            }
        }.execute();
    }

    /** The next time at hour:minutes after now, moved on to the next repeat day when days are set. */
    static Calendar calculateAlarm(Calendar now, int hour, int minutes, DaysOfWeek daysOfWeek) {
        // The clone leaves the caller's "now" untouched, which matters because setNextAlert passes
        // the same instance for every row.
        Calendar calendar = (Calendar) now.clone();
        int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
        int nowMinute = calendar.get(Calendar.MINUTE);
        // If the target minute has already passed or is the current minute, the alarm moves to
        // tomorrow. For example, at 08:30 a 07:00 alarm and an 08:30 alarm both go to the next
        // day, while 08:31 stays today.
        if (hour < nowHour || (hour == nowHour && minutes <= nowMinute)) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // The repeat days may move the date further. When getNextAlarm returns a positive count,
        // the calendar moves forward that many days from the candidate date.
        int addDays = daysOfWeek.getNextAlarm(calendar);
        if (addDays > 0) {
            calendar.add(Calendar.DAY_OF_WEEK, addDays);
        }
        return calendar;
    }

    private static void clearSnooze(Context context) {
        // Both keys are removed together, so the snooze id falls back to -1 on the next read.
        getPreferences(context).edit().remove(PREF_SNOOZE_ID).remove(PREF_SNOOZE_TIME).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(WakeMe.PREFERENCES, Context.MODE_PRIVATE);
    }
}
