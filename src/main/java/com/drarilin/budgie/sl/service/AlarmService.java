/*
 * Schedules or cancels the repeating broadcast to AlarmReceiver that drives background update
 * checks. setAlarm does nothing while no accounts exist and cancels the alarm when update checks
 * are off in preferences. Otherwise it sets an inexact repeating alarm on elapsed time that also
 * wakes the device.
 */
package com.drarilin.budgie.sl.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.drarilin.budgie.dl.dao.AccountDao;
import com.drarilin.budgie.sl.Pref;
import com.drarilin.budgie.sl.receiver.AlarmReceiver;

public class AlarmService {
	public static PendingIntent getPendingIntent(Context context) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		// Request code 0 with FLAG_CANCEL_CURRENT cancels any existing PendingIntent for this
		// intent and replaces it.
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
	}

	public static void setAlarm(Context context) {
        AccountDao accountDao = new AccountDao(context);
        if(accountDao.getAccounts().size() < 1){
        	return;
        }

		Pref pref = new Pref(context);
		if (pref.getIsCheckUpdate() == false) {
			cancelAlarm(context);
			return;
		}

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// The preference is in minutes: 15 gives 15 * 60 * 1000 = 900000 ms, used as both the
		// first delay and the repeat period.
		long interval = pref.getCheckUpdateInterval() * 60 * 1000;

		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + interval, interval,
				getPendingIntent(context));
	}

	public static void cancelAlarm(Context context) {
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pending = getPendingIntent(context);
		am.cancel(pending);
	}
}
