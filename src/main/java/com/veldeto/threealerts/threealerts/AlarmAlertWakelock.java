/*
 * Keeps one shared CPU wake lock, created with flags that also wake the device. A second acquire
 * while the lock is held does nothing, and release drops the static reference so the next acquire
 * builds a fresh lock.
 */
package com.veldeto.threealerts.threealerts;

import android.content.Context;
import android.os.PowerManager;

public class AlarmAlertWakelock {

    // Partial wakelock to keep CPU running.
    private static PowerManager.WakeLock cpuWakeLock;

    // Grab the wake lock
    static void acquireCpuWakelock(Context context) {
        if (cpuWakeLock != null) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "AlarmClock");
        cpuWakeLock.acquire();
    }

    // Release the wake lock
   static void releaseCpuLock() {
        if (cpuWakeLock != null) {
            cpuWakeLock.release();
            cpuWakeLock = null;
        }
    }
}
