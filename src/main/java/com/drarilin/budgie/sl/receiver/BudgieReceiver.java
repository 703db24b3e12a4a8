/*
 * Reschedules the repeating update alarm whenever a broadcast it is registered for arrives; the
 * intent's contents are not read.
 */
package com.drarilin.budgie.sl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drarilin.budgie.sl.service.AlarmService;

/**
 * ブロードキャストを受信します。<br>
 * アラームを再設定します。
 */
public class BudgieReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        AlarmService.setAlarm(context);
    }

}
