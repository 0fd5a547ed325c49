/*
 * Loops an alarm sound on the alarm audio stream and, when the stored alarm asks for it, vibrates
 * in a repeating pattern until the service is destroyed. Each start command reads the alarm id
 * from its intent and looks the alarm up in the database. It then stops whatever the previous
 * command began and starts fresh playback and vibration. onDestroy releases both through the same
 * stop path.
 */
package com.ixretec.android.alarm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Vibrator;

import com.ixretec.android.log.Logger;

/**
 * Plays the alarm's sound in a loop, and vibrates when the alarm asks for it, until stopped.
 */
public class AlarmService extends Service {
    /**
     * Off and on times in milliseconds. Passing repeat index 0 to vibrate loops the pattern from
     * its start until cancel is called.
     */
    private static final long[] VIBRATE_PATTERN = new long[]{500, 500};

    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, or a missing extra yields -1. When no alarm is
        // found, the default alarm sound plays and there is no vibration.
        int alarmId = intent == null ? -1 : intent.getIntExtra("intent.extra.alarm", -1);
        Alarm alarm = Alarms.getAlarm(getContentResolver(), alarmId);
        // Earlier playback and vibration are stopped first, so a repeated start never leaves two
        // players or two vibrations running.
        stopPlaying();

        if (alarm == null || !alarm.silent) {
            // The default alarm sound is used when there is no alarm, when it has no alert, or
            // when its alert is the NO_RINGTONE_URI marker.
            play(alarm == null || alarm.alert == null || Alarm.NO_RINGTONE_URI.equals(alarm.alert) ?
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) : alarm.alert);
        }
        if (alarm != null && alarm.vibrate) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_PATTERN, 0);
        }
        return START_STICKY;
    }

    private void play(Uri alert) {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(this, alert);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            // On failure the unstarted player stays in the field, and the next stopPlaying
            // releases it.
            Logger.e("Failed to play alarm [%s]", e.getMessage());
        }
    }

    private void stopPlaying() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    @Override
    public void onDestroy() {
        stopPlaying();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
