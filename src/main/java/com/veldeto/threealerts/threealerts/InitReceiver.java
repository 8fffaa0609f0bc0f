package com.veldeto.threealerts.threealerts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * After a boot, has AlarmService set every active alarm again.
 */
public class InitReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent recreate = new Intent(context, AlarmService.class);
        recreate.setAction(ThreeAlerts.ApplicationStrings.RECREATE);
        context.startService(recreate);
    }
}
