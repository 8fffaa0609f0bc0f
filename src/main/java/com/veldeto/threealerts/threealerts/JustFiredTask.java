/*
 * Sets or clears the "just fired" mark on alarms through DbManager, on a background thread.
 */
package com.veldeto.threealerts.threealerts;

import android.content.Context;
import android.os.AsyncTask;

import com.veldeto.threealerts.threealerts.databaseclasses.DbManager;

class JustFiredTask extends AsyncTask<Integer , Void , Void> {
    private boolean seen;
    private Context context;

    JustFiredTask(Context context , boolean seen) {
        this.context = context;
        this.seen = seen;
    }

    @Override
    protected Void doInBackground(Integer... alarmIds) {
        int alarmId = alarmIds[0];
        // At least one id is required. When the alarm is not yet seen, only the first id is
        // marked; once seen, every id passed is cleared.
        if(!seen) {
            DbManager.setJustFired(context , alarmId);
        } else {
            for (int id :
                    alarmIds) {
                DbManager.removeJustFired(context , id);
            }
        }
        return null;
    }

}
