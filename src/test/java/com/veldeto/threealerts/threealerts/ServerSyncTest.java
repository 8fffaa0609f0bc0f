/*
 * Runs the periodic sync the way the scheduler would: syncJob starts job 1, runServices executes
 * the DbSyncService work it starts, then the looper is idled. The test checks that the
 * subscriber's rows, scheduled alarms and the summary notification with id 2 follow the owner's
 * adds, edits and deletes, and that a sync with no changes adds nothing.
 */
package com.veldeto.threealerts.threealerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.PersistableBundle;

import com.veldeto.threealerts.threealerts.databaseclasses.DbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The periodic sync (JobSchedulerService job 1, DbSyncService "store all alarms"). */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest extends ServerTestBase {

    private JobSchedulerService syncJob() {
        JobSchedulerService service = Robolectric.buildService(JobSchedulerService.class).create().get();
        // Job 1 takes no extras, so an empty bundle is passed.
        assertTrue(service.onStartJob(job(1, new PersistableBundle())));
        runServices();
        ShadowLooper.idleMainLooper();
        return service;
    }

    private String reminders() {
        // rows orders by _id, so reminders come in insertion order; every listed row must also
        // have its alarm set.
        Cursor rows = rows("EXTERNAL_TOKEN=? AND HOUR IS NOT NULL", TOKEN);
        StringBuilder all = new StringBuilder();
        while (rows.moveToNext()) {
            all.append(rows.getString(rows.getColumnIndex("REMINDER"))).append(';');
            assertTrue(alarmSet(rows.getInt(rows.getColumnIndex("_id"))));
        }
        rows.close();
        return all.toString();
    }

    private String notificationText() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(shadowOf(notifications).getNotification(2)).getContentText().toString();
    }

    @Test
    public void ownersAddEditAndDeleteReachTheSubscriberOnce() {
        otherShares("dw==", "1", 2, "Wake up");
        otherShares("dw==", "2", 3, "Gym");
        DbManager.addExternalTokenOnly(app, TOKEN, "Family"); // this device added the token
        send("YQ==", "token", TOKEN, "owner", ME);
        syncJob();
        assertEquals("Wake up;Gym;", reminders());
        assertEquals("2 alarms added", notificationText());
        Cursor wakeUp = rows("SERVER_ID=1");
        assertTrue(wakeUp.moveToFirst());
        int wakeUpRow = wakeUp.getInt(wakeUp.getColumnIndex("_id"));

        // These three requests remove alarm 1, edit alarm 2 and add alarm 3 on the server, as the
        // notification below counts them.
        send("ZA==", "token", TOKEN, "owner", OTHER, "alarmid", "1");
        otherShares("bQ==", "2", 4, "Gym at six");
        otherShares("dw==", "3", 5, "Dentist");
        JobSchedulerService service = syncJob();

        assertEquals("Gym at six;Dentist;", reminders());
        // The deleted alarm's row no longer has an alarm in AlarmManager.
        assertFalse(alarmSet(wakeUpRow));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(2));
        assertEquals("1 alarms added and 1 alarms deleted and 1 alarms edited", notificationText());
        assertTrue(shadowOf(service).getIsJobFinished());

        // A third sync with nothing new must leave the list as it was, with no duplicated rows.
        syncJob();
        assertEquals("Gym at six;Dentist;", reminders());
    }
}
