/*
 * Checks that a request made while the server is unreachable leaves a pending JobScheduler job,
 * and that running that job later delivers it. Each test points the app at a dead port with
 * serverDown, triggers one request, checks the server did not get it, then calls retry, which
 * restores the real URL and runs JobSchedulerService with the pending job's extras. Here job 2
 * follows store_token, job 3 a token deletion, job 4 a dismissal and job 5 a shared alarm's
 * upload.
 */
package com.veldeto.threealerts.threealerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;

/** A "FAILED" request schedules its retry job (2-5); the job sends the request once the server is up. */
@RunWith(RobolectricTestRunner.class)
public class ServerRetryTest extends ServerTestBase {

    private void serverDown() throws Exception {
        // Port 0 gets a free port, and the socket closes at the end of the try, leaving a port
        // nothing in this test listens on.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("threealerts.server", "http://127.0.0.1:" + free.getLocalPort());
        }
    }

    /** Brings the server back and runs the pending retry job; returns its extras' TOKEN. */
    private String retry(int jobId) {
        JobInfo pending = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(jobId);
        // A null job means the failed request scheduled no retry under this id.
        assertNotNull(pending);
        System.setProperty("threealerts.server", server.url());
        JobSchedulerService service = Robolectric.buildService(JobSchedulerService.class).create().get();
        // onStartJob returning true means the work goes on asynchronously; idling the looper lets
        // it finish and call jobFinished without asking to be rescheduled.
        assertTrue(service.onStartJob(job(jobId, pending.getExtras())));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        return pending.getExtras().getString("TOKEN");
    }

    @Test
    public void dismissedAlarmIsReportedByJobFour() throws Exception {
        int id = ownSharedAlarm();
        String token = tokenOf(id);
        serverDown();
        app.startService(new Intent(app, DbSyncService.class).setAction("alarm dismissed")
                .putExtra("TOKEN", token).putExtra("SERVER_ID", id));
        runServices();
        assertFalse(server.dismissed(ME, token, String.valueOf(id)));

        assertEquals(token, retry(4));
        assertTrue(server.dismissed(ME, token, String.valueOf(id)));
    }

    @Test
    public void downloadIsAcknowledgedByJobTwo() throws Exception {
        otherShares("dw==", "1", 2, "Wake up");
        send("YQ==", "token", TOKEN, "owner", ME);
        String alarms = send("cg==", "token", TOKEN);
        serverDown();
        app.startService(new Intent(app, DbSyncService.class).setAction("store_token")
                .putExtra("store_token", alarms).putExtra("EXTERNAL_TOKEN", TOKEN));
        runServices();
        // The token's alarm is still stored locally although the server could not be reached.
        assertEquals(1, rows("EXTERNAL_TOKEN=?", TOKEN).getCount());

        assertEquals(TOKEN, retry(2));
        // A "{}" reply to this cw== request for ME is what this test takes as the acknowledgement
        // having arrived.
        assertEquals("{}", send("cw==", "owner", ME));
    }

    @Test
    public void tokenDeletionReachesTheServerByJobThree() throws Exception {
        int id = ownSharedAlarm();
        String token = tokenOf(id);
        serverDown();
        app.startService(new Intent(app, DbSyncService.class).setAction("delete external token").putExtra("_id", id));
        runServices();
        // The deletion failed, so the server still holds subscribers for the token.
        assertNotNull(server.subscribers(token));

        assertEquals(token, retry(3));
        assertNull(server.subscribers(token));
    }

    @Test
    public void sharedAlarmIsUploadedByJobFive() throws Exception {
        // Going down before the alarm is created makes the upload done at creation fail.
        serverDown();
        int id = ownSharedAlarm();
        String token = tokenOf(id);
        assertNull(server.alarm(token, String.valueOf(id)));

        retry(5);
        assertEquals("Take pills", server.alarm(token, String.valueOf(id)).get("info"));
    }

    private String tokenOf(int id) {
        Cursor row = rows("_id=" + id);
        // The moveToFirst result is not checked, so a missing row shows up as an exception from
        // getString.
        row.moveToFirst();
        return row.getString(row.getColumnIndex("TOKEN"));
    }
}
