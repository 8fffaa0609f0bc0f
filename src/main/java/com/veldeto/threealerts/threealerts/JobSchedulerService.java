/*
 * Runs the app's scheduled server-sync work, choosing what to do from the job id. The main sync
 * job hands its JobParameters to DbSyncService and waits for a local "action sync finished"
 * broadcast carrying those parameters, which then calls jobFinished. Each retry job reads its data
 * from the job's PersistableBundle and runs a SyncWithDbTask, which makes one HttpHandler call on
 * a background thread. The task then reports back through jobFinished, asking for a reschedule
 * when the server answered "FAILED". Every task reads the owner id from the shared preferences
 * that MainActivity fills.
 */
package com.veldeto.threealerts.threealerts;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.PersistableBundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import java.util.List;

public class JobSchedulerService extends JobService {
    /**
     * These values are both the action given to SyncWithDbTask and the case labels in its switch.
     * They must stay compile-time constants for the switch to compile.
     */
    private static final String DOWNLOAD_ACTION = "download";
    private static final String DELETE_ACTION = "delete";
    private static final String DISMISS_ACTION = "dismiss";
    private static final String WRITE_ACTION = "write";
    private static final String EDIT_ACTION = "edit";
    /**
     * Expects the broadcast to carry the JobParameters under "job parameters", the same key
     * onStartJob uses when starting DbSyncService. It finishes that job without a reschedule, then
     * unregisters itself.
     */
    private BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JobParameters jobParameters = intent.getParcelableExtra("job parameters");
            jobFinished(jobParameters, false);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    };

    @Override
    public boolean onStartJob(JobParameters params) {
        // Registered on every start, whatever the job id, so that the main sync job's completion
        // broadcast can be received.
        IntentFilter syncFinishedFilter = new IntentFilter("action sync finished");
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(syncFinishedReceiver , syncFinishedFilter);
        // Returning true tells the system that work continues asynchronously and that jobFinished
        // will follow. False means the job is over at once, which happens for an unknown id or a
        // skipped sync.
        boolean jobCalled = false;
        if (params.getJobId() == ThreeAlerts.ApplicationStrings.SYNC_SERVER_JOB){
            JobScheduler jobScheduler = (JobScheduler) (getSystemService(JOB_SCHEDULER_SERVICE));
            // While a download-retry or delete-retry job is still queued, the full sync is skipped
            // and the job ends as not started.
            if (!retryingJobsPending(jobScheduler)) {// make sure no retrying jobs pending
                Log.d(JobSchedulerService.class.getSimpleName() ,
                        "OnStartJob: syncing with db starting");
                Intent dbService = new Intent(this , DbSyncService.class);
                dbService.setAction("store all alarms");
                // The same JobParameters travel with the service intent so that the completion
                // broadcast can pass them back to jobFinished.
                dbService.putExtra("job parameters" , params);
                startService(dbService);
                jobCalled = true;
            }
        } else if (params.getJobId() == ThreeAlerts.ApplicationStrings.RETRY_SYNC_WITH_CONNECTION){ //retrying to sync downloaded alarm
            Log.d(JobSchedulerService.class.getSimpleName() , "OnStartJob:retrying q=x");
            // The scheduler of this job is expected to have stored the token under "TOKEN" and the
            // server id under "_id".
            PersistableBundle pBundle = params.getExtras();
            String token = pBundle.getString("TOKEN");
            String id = pBundle.getString("_id");
            SyncWithDbTask syncWithDbTask = new SyncWithDbTask(DOWNLOAD_ACTION,
                    null, params);
            syncWithDbTask.execute(token , id);
            jobCalled = true;
        } else if (params.getJobId() == ThreeAlerts.ApplicationStrings.RETRY_DELETE_WITH_CONNECTION){ // Retrying to sync deletion with server
            Log.d(JobSchedulerService.class.getSimpleName() , "OnStartJob:retrying deletion" +
                    " syncing with server");
            PersistableBundle pBundle = params.getExtras();
            String token = pBundle.getString("TOKEN");
            // The owner flag is kept as an int. Only 1 means own token; a missing key reads as 0,
            // which means false.
            boolean isOwnToken = pBundle.getInt("OWNER") == 1;
            SyncWithDbTask syncWithDbTask = new SyncWithDbTask(DELETE_ACTION,
                    isOwnToken, params);
            syncWithDbTask.execute(token);
            jobCalled = true;
        } else if (params.getJobId() == ThreeAlerts.ApplicationStrings.RETRY_DISMISSED_WITH_CONNECTION){ // Retrying to sync dismissed alarm with server
            Log.d(JobSchedulerService.class.getSimpleName() , "OnStartJob:retrying syncing" +
                    " dismissed alarm");
            PersistableBundle pBundle = params.getExtras();
            String token = pBundle.getString("TOKEN");
            String id = pBundle.getString("_id");
            SyncWithDbTask syncWithDbTask = new SyncWithDbTask(DISMISS_ACTION,null, params);
            syncWithDbTask.execute(token , id);
            jobCalled = true;
        } else if (params.getJobId() == ThreeAlerts.ApplicationStrings.RETRY_WRITE_WITH_CONNECTION){ //retrying to write to db
            Log.d(JobSchedulerService.class.getSimpleName() ,
                    "OnStartJob:retrying writing new alarm");
            // Passed on as varargs to syncWriteWithDb, which reads indices 0 to 10, so the array
            // needs at least 11 entries.
            String[] strings = params.getExtras().getStringArray("job write array");
            SyncWithDbTask syncWithDbTask = new SyncWithDbTask(WRITE_ACTION ,null , params);
            syncWithDbTask.execute(strings);
            jobCalled = true;
        } else if(params.getJobId() == ThreeAlerts.ApplicationStrings.RETRY_EDIT_WITH_CONNECTION){ //retrying to edit db
            Log.d(JobSchedulerService.class.getSimpleName() , "OnStartJob:retrying editing");
            String[] strings = params.getExtras().getStringArray("job write array");
            SyncWithDbTask syncWithDbTask = new SyncWithDbTask(EDIT_ACTION , null , params);
            syncWithDbTask.execute(strings);
            jobCalled = true;
        }
        return jobCalled;
    }
    /**
     * The String inputs depend on the action. The Boolean result means "reschedule needed", not
     * "succeeded".
     */
    class SyncWithDbTask extends AsyncTask<String , Void , Boolean> {
        private String action;
        private String encodedOwner;
        private JobParameters jobParameters;
        /**
         * Boxed, and left null for every action but delete. It is unboxed only in the delete
         * branch.
         */
        private Boolean isOwnToken;
        SyncWithDbTask(String action ,Boolean isOwnToken, JobParameters jobParameters) {
            this.action = action;
            this.isOwnToken = isOwnToken;
            this.jobParameters = jobParameters;
        }
        @Override
        protected Boolean doInBackground(String... strings) {
            boolean syncSuccess = true;
            SharedPreferences prefs = getSharedPreferences(
                    getString(R.string.user_id), Context.MODE_PRIVATE);
            // Both the preferences file and the key are named by R.string.user_id.
            // MainActivity.writePreferences stores a random UUID there on first launch.
            String owner = prefs.getString(getString(R.string.user_id), null);
            encodedOwner = Base64.encodeToString(owner.getBytes(), Base64.NO_WRAP);
            switch (action){
                case DOWNLOAD_ACTION:
                    String token = strings[0];
                    String id = strings[1];
                    syncSuccess = syncWithDb(token , id);
                    break;
                case DELETE_ACTION:
                    token = strings[0];
                    syncSuccess = syncDeleteWithDb(token , isOwnToken);
                    break;
                case DISMISS_ACTION:
                    token = strings[0];
                    syncSuccess = syncDismissWithDb(token , strings[1]);
                    break;
                case WRITE_ACTION:
                    syncSuccess = syncWriteWithDb(strings);
                    break;
                case EDIT_ACTION:
                    syncSuccess = syncEditWithDb(strings);
                    break;
            }
            // Example: the server answers "FAILED", so syncSuccess is false, this returns true,
            // and onPostExecute calls jobFinished(params, true), asking the system to run the job
            // again under its backoff policy.
            return !syncSuccess;
        }

        @Override
        protected void onPostExecute(Boolean needsReschedule) {
            // Runs on the main thread after doInBackground. Only here is the system told that this
            // retry job is done.
            jobFinished(jobParameters , needsReschedule);
        }
        /**
         * Base64 with NO_WRAP keeps each encoded value on one line so it can sit inside the query
         * string. Only the exact response "FAILED" counts as failure; any other text counts as
         * success.
         */
        private boolean syncWithDb(String token, final String serverId){
            HttpHandler httpHandler = new HttpHandler();
            boolean success = true;
            String encodedToken = Base64.encodeToString(token.getBytes(), Base64.NO_WRAP);
            String encodedId = Base64.encodeToString(serverId.getBytes(), Base64.NO_WRAP);
            String MAINURL = "https://api.alarmsync.example/app/request?q=eA==";
            String url = MAINURL + "&token=" + encodedToken + "&owner=" + encodedOwner +
                    "&alarmid=" + encodedId;
            String response = httpHandler.makeServiceCall(url);
            if(response.equals("FAILED")){
                success = false;
            } else {
                Log.d(JobSchedulerService.class.getSimpleName() , "Download sync:" + response);
            }
            return success;
        }

        private boolean syncDeleteWithDb(String token, boolean isOwnToken) {
            HttpHandler httpHandler = new HttpHandler();
            final String MAINURL;
            boolean success = true;
            // The delete request uses one of two base queries, chosen by whether the token belongs
            // to this user. The token and owner parameters are the same in both.
            if (isOwnToken) {
                MAINURL = "https://api.alarmsync.example/app/request?q=ZA==&";
            } else {
                MAINURL = "https://api.alarmsync.example/app/request?q=ZQ==&";
            }
            String encodedToken = Base64.encodeToString(token.getBytes(), Base64.NO_WRAP);
            String url = MAINURL + "token=" + encodedToken + "&owner=" + encodedOwner;
            String response = httpHandler.makeServiceCall(url);
            if(!response.equals("FAILED")){
                Log.d(JobSchedulerService.class.getSimpleName() , "Delete external token:" + response);
            } else {
                success = false;
            }
            return success;
        }

        private boolean syncDismissWithDb(String token, final String serverId) {
            boolean success = true;
            HttpHandler httpHandler = new HttpHandler();
            String encodedToken = Base64.encodeToString(token.getBytes(), Base64.NO_WRAP);
            String encodedId = Base64.encodeToString(serverId.getBytes(), Base64.NO_WRAP);
            // Same token, owner and alarmid layout as the download request; only the base query
            // differs.
            String MAINURL = " https://api.alarmsync.example/app/request?q=Yw==";
            String url = MAINURL + "&token=" + encodedToken + "&owner=" + encodedOwner +
                    "&alarmid=" + encodedId;
            String response = httpHandler.makeServiceCall(url);
            if(!response.equals("FAILED")){
                Log.d(JobSchedulerService.class.getSimpleName() , "Synced dismissed alarm:" +
                        response);
            } else {
                success = false;
            }
            return success;
        }

        private boolean syncWriteWithDb(String... strings) {
            boolean success = true;
            HttpHandler httpHandler = new HttpHandler();
            String MAINURL = "https://api.alarmsync.example/app/request?q=dw==";
            // The values are appended exactly as given, with no encoding here, in a fixed order:
            // index 0 is the token and index 10 the priority. Unlike download and delete, the
            // owner comes from strings[5] and not from encodedOwner.
            String url = MAINURL +
                    "&token=" + strings[0] +
                    "&alarm=" + strings[1] +
                    "&info=" + strings[2] +
                    "&image=" + strings[3] +
                    "&url=" + strings[4] +
                    "&owner=" + strings[5] +
                    "&createdon=" + strings[6] +
                    "&alarmid=" + strings[7] +
                    "&tokenname=" + strings[8] +
                    "&timezone=" + strings[9] +
                    "&priority=" + strings[10];


            String response = httpHandler.makeServiceCall(url);
            if(!response.equals("FAILED")){
                Log.d(JobSchedulerService.class.getSimpleName() , "Wrote to online db:" + response);
            } else {
                success = false;
            }
            return success;
        }

        private boolean syncEditWithDb(String... strings) {
            boolean success = true;
            HttpHandler httpHandler = new HttpHandler();
            String MAINURL = "https://api.alarmsync.example/app/request?q=bQ==";
            // Uses the same eleven-value layout as syncWriteWithDb; only the base query differs.
            String url = MAINURL +
                    "&token=" + strings[0] +
                    "&alarm=" + strings[1] +
                    "&info=" + strings[2] +
                    "&image=" + strings[3] +
                    "&url=" + strings[4] +
                    "&owner=" + strings[5] +
                    "&createdon=" + strings[6] +
                    "&alarmid=" + strings[7] +
                    "&tokenname=" + strings[8] +
                    "&timezone=" + strings[9] +
                    "&priority=" + strings[10];


            String response = httpHandler.makeServiceCall(url);
            if(!response.equals("FAILED")){
                Log.d(JobSchedulerService.class.getSimpleName() , "Edited online db:" + response);
            } else {
                success = false;
            }
            return success;
        }
    }
    /**
     * Scans every pending job and stops at the first download-retry or delete-retry id. Other
     * retry ids do not block the main sync.
     */
    private boolean retryingJobsPending(JobScheduler jobScheduler) {
        boolean pending = false;
        List<JobInfo> jobList = jobScheduler.getAllPendingJobs();
        for (int i = 0; i < jobList.size(); i++) {
            JobInfo jobInfo = jobList.get(i);
            if (jobInfo.getId() == ThreeAlerts.ApplicationStrings.RETRY_SYNC_WITH_CONNECTION || jobInfo.getId() == ThreeAlerts.ApplicationStrings.RETRY_DELETE_WITH_CONNECTION) {
                pending = true;
                break;
            }
        }
        return pending;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

    @Override
    public void onDestroy() {
        // Drops the completion receiver if the service goes away before a finish broadcast has
        // arrived.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncFinishedReceiver);
        super.onDestroy();
    }


}
