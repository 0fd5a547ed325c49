package com.ixretec.android.alarm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixretec.android.R;
import com.ixretec.android.log.Logger;
import com.ixretec.android.utils.AppUtils;

/**
 * This receives the scheduled alarm broadcasts and the two housekeeping actions, killed and
 * cancelled snooze.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("alarm_killed".equals(action)) {
            Logger.v("ALARM_KILLED");
        }
        else if ("cancel_snooze".equals(action)) {
            Logger.v("CANCEL_SNOOZE");
            // The values -1 and -1 clear the saved snooze state.
            Alarms.saveSnoozeAlert(context, -1, -1L);
        }
        else{
            Logger.i();
            Alarm alarm = null;
            // This is the extra key sent with the alarm id. -1 means it is missing.
            final int alarmId = intent.getIntExtra("intent.extra.alarm_raw", -1);
            // Grab the alarm from the database.
            if (alarmId != -1) {
                alarm = Alarms.getAlarm(context.getContentResolver(), alarmId);
            }

            if (alarm == null) {
                Logger.v("AlarmReceiver failed to parse the alarm from the intent");
            }
            else{
                // Hold a wake lock while the alarm screen starts.
                AlarmAlertWakeLock.acquireWakeLock(context);

                // Close any open system dialogs.
                final Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                context.sendBroadcast(closeDialogs);

                // Start the alarm screen right away.
                final Intent alarmIntent1 = new Intent(context, AlarmActivity.class);
                alarmIntent1.putExtra("intent.extra.alarm", alarm.id);
                alarmIntent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                context.startActivity(alarmIntent1);

                // In case this is a snooze alarm, disable the snooze.
                Alarms.disableSnoozeAlert(context, alarm.id);

                // Disable this alarm if it does not repeat.
                if (!alarm.daysOfWeek.isRepeatSet()) {
                    Alarms.enableAlarm(context, alarm.id, false);
                }
                else{
                    // Repeating alarm: schedule the next alert.
                    Alarms.setNextAlert(context);
                }

                // The intent to launch when the user taps the notification.
                Intent alarmNotifyIntent = new Intent(context, AlarmActivity.class);
                alarmNotifyIntent.putExtra("intent.extra.alarm", alarm.id);
                alarmNotifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The alarm id is used as the request code, so each alarm keeps its own
                // PendingIntent instead of overwriting another's.
                PendingIntent pendingNotify = PendingIntent.getActivity(context, alarm.id, alarmNotifyIntent, 0);

                showAlarmNotification(context, pendingNotify, alarm);
            }
        }
    }

    private void showAlarmNotification(Context context, PendingIntent pendingNotify, Alarm alarm) {
        String text = context.getString(R.string.alarm_notify_text);

        AppUtils.showNotification(context.getApplicationContext(),
                alarm.id, pendingNotify, text, alarm.label, text);
    }
}
