/*
 * Drives the alarm feature end to end under Robolectric. Alarms are written to the local database
 * through Alarms, scheduled through the shadow AlarmManager, and fired by calling
 * AlarmReceiver.onReceive directly. Each ring is then followed through the started AlarmActivity
 * and AlarmService. The assertions read the shadows' records of scheduled alarms, started and
 * stopped services, notifications and the media player. Pure time arithmetic is checked on
 * Alarms.calculateAlarm from a fixed Friday evening.
 */
package com.ixretec.android.alarm;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.ixretec.android.AppTestCase;
import com.ixretec.android.Backend;
import com.ixretec.android.R;
import com.ixretec.android.app.SettingsActivity;
import com.ixretec.android.main.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlarmEngineTest extends AppTestCase {
    private Application app;
    private AlarmManager alarmManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // ShadowMediaPlayer rejects data sources that have no registered media info.
        // MediaInfo(60000, 0) gives the default alarm sound a 60-second length and no preparation
        // delay, so the service's player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, alarmSound), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void alarmAddedFromTheFabIsScheduledAtItsTime() {
        // HomeActivity opens with a signed-up user whose code is confirmed.
        signIn();
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        home.findViewById(R.id.frag_alarm_fab_add).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets 06:45 on the dialog before the positive click, so the saved alarm takes
        // that time.
        picker.updateTime(6, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarmManager).getNextScheduledAlarm();
        // The expected trigger is computed as the app computes it: the next 06:45 from now with no
        // repeat days. Before 06:45 that is today; after 06:45 it is tomorrow.
        assertEquals(Alarms.calculateAlarm(Calendar.getInstance(), 6, 45, new DaysOfWeek(0)).getTimeInMillis(),
                scheduled.getTriggerAtMs());
        // A zero window means an exact alarm, one the system does not batch.
        assertEquals(0, scheduled.getWindowLengthMs());
        // The pending intent carries the alarm id in the same raw extra that ringIntent sets.
        int id = firedIntent(scheduled).getIntExtra("intent.extra.alarm_raw", -1);
        Alarm alarm = Alarms.getAlarm(app.getContentResolver(), id);
        assertEquals(6, alarm.hour);
        assertEquals(45, alarm.minutes);
        assertTrue(alarm.enabled);
    }

    @Test
    public void ringingAlarmWithoutContentPlaysTheDefaultSound() {
        int id = newAlarm(7, 0, 0);
        // Calling onReceive directly stands in for AlarmManager firing the pending intent.
        new AlarmReceiver().onReceive(app, ringIntent(id));

        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
        // A one-shot alarm, with no repeat days, is turned off once it rings; the repeating test
        // below expects the opposite.
        assertFalse(Alarms.getAlarm(app.getContentResolver(), id).enabled);
        assertEquals(1, shadowOf(notifications()).size());

        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, screen).setup().get();
        // The service start may be recorded only after setup returns, so the looper is idled until
        // one shows up.
        Backend.await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
        assertEquals(id, service.getIntExtra("intent.extra.alarm", -1));
        assertFalse(activity.isFinishing());

        // startCommand(0, 1) passes flags 0 and start id 1 to onStartCommand, along with the built
        // intent.
        ServiceController<AlarmService> controller = Robolectric.buildService(AlarmService.class, service).create().startCommand(0, 1);
        // The player is read through reflection, since it is held in a private field of the
        // service.
        MediaPlayer player = ReflectionHelpers.getField(controller.get(), "mediaPlayer");
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertTrue(shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        controller.destroy();
        // END is the state after release, so destroying the service must release the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void snoozeSchedulesTheSnoozeLengthFromSettings() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        ListPreference snooze = (ListPreference) settings.findPreference("snooze_options_key");
        // The preference starts at the app's default. After it is set to "5", the next assert
        // checks that the value reached the default shared preferences.
        assertEquals(app.getString(R.string.pref_snooze_default_value), snooze.getValue());
        snooze.setValue("5");
        assertEquals("5", PreferenceManager.getDefaultSharedPreferences(app).getString("snooze_options_key", null));

        int id = newAlarm(7, 0, 0);
        AlarmActivity activity = ringing(id);
        // The exact moment of the click is unknown. The trigger must therefore land five minutes
        // (5 * 60000 ms) after some time between before and the check.
        long before = System.currentTimeMillis();
        activity.findViewById(R.id.alarm_activity_snooze).performClick();

        long trigger = shadowOf(alarmManager).getNextScheduledAlarm().getTriggerAtMs();
        assertTrue(trigger >= before + 5 * 60000 && trigger <= System.currentTimeMillis() + 5 * 60000);
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.alarm_notify_snooze_text_body),
                shadowOf(notifications().getActiveNotifications()[0].getNotification()).getContentText());

        // The snooze notification's content intent goes back through AlarmReceiver and cancels the
        // snooze. Nothing stays scheduled, because the one-shot alarm was disabled when it rang.
        PendingIntent cancel = notifications().getActiveNotifications()[0].getNotification().contentIntent;
        new AlarmReceiver().onReceive(app, shadowOf(cancel).getSavedIntent());
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
    }

    @Test
    public void dismissStopsTheSoundAndClosesTheScreen() {
        int id = newAlarm(7, 0, 0);
        // A second alarm rings while the first one's screen is open. The check is that killing the
        // second alarm leaves that screen open.
        int other = newAlarm(8, 0, 0);
        new AlarmReceiver().onReceive(app, ringIntent(id));
        ActivityController<AlarmActivity> screen = Robolectric.buildActivity(AlarmActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        AlarmActivity activity = screen.get();
        new AlarmReceiver().onReceive(app, ringIntent(other));
        // The static wake lock is captured before dismissal, so its release can be checked after
        // destroy.
        PowerManager.WakeLock lock = ReflectionHelpers.getStaticField(AlarmAlertWakeLock.class, "wl");
        // The broadcast names the other alarm's id, so this screen must stay open.
        app.sendBroadcast(new Intent("alarm_killed").putExtra("intent.extra.alarm", other));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.alarm_activity_dismiss).performClick();
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, notifications().getActiveNotifications().length);
        // Dismissing clears only this alarm's notification; the other alarm's notification, posted
        // under its own id, stays.
        assertEquals(other, notifications().getActiveNotifications()[0].getId());
        assertTrue(activity.isFinishing());
        screen.destroy();
        // Destroying the screen releases the wake lock.
        assertFalse(lock.isHeld());
    }

    @Test
    public void nextTimeCrossesMidnightAndFollowsRepeatDays() {
        Calendar now = Calendar.getInstance();
        now.set(2026, Calendar.DECEMBER, 18, 23, 30, 0); // a Friday
        // From Friday 23:30, 06:00 has already passed, so the alarm rolls to 06:00 the next day.
        Calendar next = Alarms.calculateAlarm(now, 6, 0, new DaysOfWeek(0));
        assertEquals(19, next.get(Calendar.DAY_OF_MONTH));
        assertEquals(6, next.get(Calendar.HOUR_OF_DAY));

        // 23:45 is still ahead on the same evening, so the day stays the same.
        next = Alarms.calculateAlarm(now, 23, 45, new DaysOfWeek(0));
        assertEquals(18, next.get(Calendar.DAY_OF_MONTH));

        // With only Monday and Wednesday set, Saturday and Sunday are skipped, and the alarm lands
        // on the Monday three days later.
        next = Alarms.calculateAlarm(now, 6, 0, new DaysOfWeek(DaysOfWeek.MON | DaysOfWeek.WED));
        assertEquals(Calendar.MONDAY, next.get(Calendar.DAY_OF_WEEK));
        assertEquals(21, next.get(Calendar.DAY_OF_MONTH));

        // now keeps the milliseconds from getInstance, so an alarm at 23:30 is not later than now.
        // On a Friday-only repeat it therefore moves a full week ahead.
        next = Alarms.calculateAlarm(now, 23, 30, new DaysOfWeek(DaysOfWeek.FRI));
        assertEquals(25, next.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void repeatingAlarmStaysOnAndIsScheduledAgain() {
        // ALL_SELECTED repeats on every day, so after it rings the alarm stays enabled and is
        // scheduled again.
        int id = newAlarm(7, 0, DaysOfWeek.ALL_SELECTED);
        new AlarmReceiver().onReceive(app, ringIntent(id));

        assertTrue(Alarms.getAlarm(app.getContentResolver(), id).enabled);
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarmManager).getNextScheduledAlarm();
        assertEquals(id, firedIntent(scheduled).getIntExtra("intent.extra.alarm_raw", -1));
    }

    @Test
    public void soonestOfEnabledAlarmsAndSnoozeIsScheduled() {
        Calendar now = Calendar.getInstance();
        // Hours wrap modulo 24. Each alarm lies within a day of now, so off comes before sooner,
        // and sooner before later, at any current hour.
        int later = newAlarm((now.get(Calendar.HOUR_OF_DAY) + 3) % 24, 0, 0);
        int sooner = newAlarm((now.get(Calendar.HOUR_OF_DAY) + 2) % 24, 0, 0);
        int off = newAlarm((now.get(Calendar.HOUR_OF_DAY) + 1) % 24, 0, 0);
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("fa")); // a locale with digits of its own
        // The default locale is swapped only around enableAlarm and is restored in finally, so the
        // rest of the test and later tests run under the original locale.
        try {
            Alarms.enableAlarm(app, off, false);
        } finally {
            Locale.setDefault(locale);
        }
        // With off disabled, sooner is the earliest enabled alarm, so its id is the one scheduled.
        assertEquals(sooner, firedIntent(shadowOf(alarmManager).getNextScheduledAlarm()).getIntExtra("intent.extra.alarm_raw", -1));

        long snoozeTime = System.currentTimeMillis() + 60000;
        // The snooze is one minute ahead, while sooner is at least an hour away. The snoozed alarm
        // therefore takes the slot, carrying later's id.
        Alarms.saveSnoozeAlert(app, later, snoozeTime);
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarmManager).getNextScheduledAlarm();
        assertEquals(snoozeTime, scheduled.getTriggerAtMs());
        assertEquals(later, firedIntent(scheduled).getIntExtra("intent.extra.alarm_raw", -1));

        // An id of -1 and a time of -1 clear the snooze, so scheduling falls back to sooner.
        Alarms.saveSnoozeAlert(app, -1, -1L);
        assertEquals(sooner, firedIntent(shadowOf(alarmManager).getNextScheduledAlarm()).getIntExtra("intent.extra.alarm_raw", -1));

        Alarms.enableAlarm(app, sooner, false);
        Alarms.enableAlarm(app, later, false);
        // With no alarm enabled and no snooze, nothing is left scheduled.
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
    }

    private int newAlarm(int hour, int minutes, int days) {
        // The alarm id is the last segment of the inserted row's uri.
        Uri uri = Alarms.addAlarmToLocalDb(app, app.getContentResolver());
        int id = Integer.parseInt(uri.getLastPathSegment());
        Alarm alarm = Alarms.getAlarm(app.getContentResolver(), id);
        assertNotNull(alarm);
        // The new row is overwritten as enabled, with the given time and repeat bits, and keeps
        // the default alert uri of the inserted row.
        Alarms.setAlarm(app, id, true, hour, minutes, new DaysOfWeek(days), true, "wake", alarm.alert.toString(), 0);
        return id;
    }

    private static Intent ringIntent(int id) {
        return new Intent().putExtra("intent.extra.alarm_raw", id);
    }

    /**
     * Rings the alarm, builds its screen, and waits until the AlarmService start is recorded.
     */
    private AlarmActivity ringing(int id) {
        new AlarmReceiver().onReceive(app, ringIntent(id));
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Backend.await(() -> shadowOf(app).peekNextStartedService() != null);
        return activity;
    }

    private static Intent firedIntent(ShadowAlarmManager.ScheduledAlarm scheduled) {
        // The saved intent is the one the pending intent delivers when the alarm fires.
        ShadowPendingIntent pending = shadowOf(scheduled.operation);
        return pending.getSavedIntent();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
