package com.veldeto.threealerts.threealerts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LevelsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int _id = intent.getIntExtra("_id" ,-1);
        int levelCount = intent.getIntExtra("level count",-1);
        String levels = intent.getAction();
        Intent dismissKeyguard = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(dismissKeyguard);
        AlarmAlertWakelock.acquireCpuWakelock(context);
        Intent timerFired = new Intent(context , AlarmFired.class);
        timerFired.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        timerFired.setAction(levels);
        timerFired.putExtra("_id" ,_id);
        timerFired.putExtra("level count" ,levelCount);
        timerFired.putExtra("levels" , levels);
        context.startActivity(timerFired);
        Intent levelsAlarm = new Intent(context , AlarmPlayService.class);
        levelsAlarm.setAction(intent.getAction());
        context.startService(levelsAlarm);
    }
}
