/*
 * Wakes the app for a scheduled update: each alarm broadcast takes a partial wake lock that
 * expires by itself after 20 seconds and starts UpdateService, and releaseWakeLock drops the lock
 * sooner.
 */
package com.drarilin.budgie.sl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.drarilin.budgie.sl.service.UpdateService;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Static so releaseWakeLock can reach it; each broadcast overwrites it with a new lock.
     */
    private static PowerManager.WakeLock wakeLock;

    @Override
    public void onReceive(Context context, Intent intent) {

        wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "budgiePM");
        wakeLock.acquire(20 * 1000L);

        Intent updateIntent = new Intent(context, UpdateService.class);
        context.startService(updateIntent);
    }

    public static void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
        }
    }
}
