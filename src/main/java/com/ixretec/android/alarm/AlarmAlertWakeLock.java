package com.ixretec.android.alarm;

import android.content.Context;
import android.os.PowerManager;

import com.ixretec.android.log.Logger;

class AlarmAlertWakeLock {

    // Wake lock that turns the screen on so the alarm alert gets shown
    private static PowerManager.WakeLock wl = null;

    static void acquireWakeLock(Context context) {
        Logger.v("Acquiring cpu wake lock");
        // The lock is created once and kept in a static field, so repeated acquires reuse it until
        // release clears it. It is not reference counted, so one release frees it however many
        // alarms acquired it.
        if (wl == null) {
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "WAKEME");
            wl.setReferenceCounted(false);
        }
        wl.acquire();
    }

    static void releaseWakeLock() {
        Logger.v("Releasing cpu wake lock");
        if (wl != null) {
            // Clearing the field after release lets the next acquire build a fresh lock.
            wl.release();
            wl = null;
        }
    }
}
