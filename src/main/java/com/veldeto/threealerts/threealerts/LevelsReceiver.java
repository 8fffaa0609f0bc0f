/*
 * Reacts to an alarm broadcast by closing system dialogs, taking a CPU wakelock, and opening
 * AlarmFired. It also starts AlarmPlayService, giving both the incoming action.
 */
package com.veldeto.threealerts.threealerts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LevelsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra falls back to -1 and is forwarded unchanged.
        int _id = intent.getIntExtra("_id" ,-1);
        int levelCount = intent.getIntExtra("level count",-1);
        // The incoming action serves as the activity's action, its "levels" extra, and the
        // playback service's action.
        String levels = intent.getAction();
        Intent closeSystemDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(closeSystemDialogs);
        AlarmAlertWakelock.acquireCpuWakelock(context);
        Intent alarmFiredIntent = new Intent(context , AlarmFired.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver's
        // context, not from an activity.
        alarmFiredIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        alarmFiredIntent.setAction(levels);
        alarmFiredIntent.putExtra("_id" ,_id);
        alarmFiredIntent.putExtra("level count" ,levelCount);
        alarmFiredIntent.putExtra("levels" , levels);
        context.startActivity(alarmFiredIntent);
        Intent playIntent = new Intent(context , AlarmPlayService.class);
        playIntent.setAction(intent.getAction());
        context.startService(playIntent);
    }
}
