/*
 * Starts the app's background work each time the process starts. It turns on Stetho debugging,
 * tells DbSyncService to pull all alarms from the server, and registers a persisted periodic
 * JobScheduler job that JobSchedulerService handles. The nested ApplicationStrings class holds the
 * constants shared across the app. These are content URIs for the provider, column names used in
 * projections and cursor lookups, intent action strings, retry codes, and server request URL
 * prefixes that callers extend with query parameters.
 */
package com.veldeto.threealerts.threealerts;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.format.DateUtils;

import com.facebook.stetho.Stetho;
import com.facebook.stetho.okhttp.StethoInterceptor;
import com.squareup.okhttp.OkHttpClient;

public class ThreeAlerts extends Application {


    /**
     * Implements BaseColumns so that _ID is reachable as ApplicationStrings._ID, which
     * TokenFragment puts in its loader projection.
     */
    public static class ApplicationStrings implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://com.veldeto.threealerts.threealerts/threealerts");
        /**
         * The tokens URI is the alarm URI plus a TOKENS path segment. TokenFragment's CursorLoader
         * queries it.
         */
        public static final Uri CONTENT_URI_TOKENS = Uri.parse("content://com.veldeto.threealerts.threealerts/threealerts/TOKENS");
        static final int RETRY_SYNC_WITH_CONNECTION = 2;
        static final int RETRY_DELETE_WITH_CONNECTION = 3;
        static final int RETRY_DISMISSED_WITH_CONNECTION = 4;
        static final int RETRY_WRITE_WITH_CONNECTION = 5;
        static final int RETRY_EDIT_WITH_CONNECTION = 6;
        /**
         * The string values, not the field names, are the column keys that code reads. For
         * example, OWN_TOKEN resolves to the column "TOKEN" and ALARM_ENABLED to "ENABLED", so
         * changing a value changes which column every lookup hits.
         */
        public static final String MONTH = "MONTH";
        public static final String DAY = "DAY";
        public static final String ALARM_HOUR = "HOUR";
        public static final String ALARM_MINUTES = "MINUTES";
        public static final String PRIORITY = "PRIORITY";
        public static final String ALARM_ENABLED = "ENABLED";
        public static final String NOT_SHARED = "NOT_SHARED";
        public static final String SERVER_ID = "SERVER_ID";
        public static final String EXTERNAL_TOKEN = "EXTERNAL_TOKEN";
        public static final String OWN_TOKEN = "TOKEN";
        public static final String TOKEN_NAME = "TOKEN_NAME";
        public static final String ALARM_DISABLED = "disabled";
        public static final String YEAR = "YEAR";
        public static final String IMAGE_PATH = "IMAGE_PATH";
        public static final String NOT_UPLOADED = "not uploaded";
        public static final String CREATE_NO_REP = "create_no_rep";
        public static final String CREATE_REP = "create_rep";
        public static final String DELETE_FROM_SERVER = "delete from server";
        public static final String SCHEDULE_FROM_SERVER = "schedule from server";
        public static final String DELETE = "delete";
        public static final String CREATE = "create";
        public static final String RECREATE = "recreate";
        public static final String RESCHEDULE_REPEATING = "reschedule repeating alarms";
        /**
         * Action sent to DbSyncService from onCreate on every process start.
         */
        static final String SYNC_ALL_ALARMS_FROM_ONLINE_DB = "store all alarms";
        /**
         * Each server prefix ends in '&' so callers can append "key=value" pairs directly, as
         * TokenFragment does with "token=...&owner=...". Callers Base64-encode the parameter
         * values before appending them.
         */
        static final String WRITE_ONLINE_DB = "https://api.reminder-backend.example/app/request?q=dw==&";
        static final String READ_ONLINE_DB = "https://api.reminder-backend.example/app/request?q=cg==&";
        /**
         * Its value is the same literal that TokenFragment.onPostExecute uses as the intent action
         * and extra key. If this value changes, that literal must change with it.
         */
        static final String SYNC_ALARM_TOKEN_FROM_ONLINE_DB = "store_token";
        static final String ACCOUNT_ID = "account id";
        static final String ACTION_SYNC_FINISHED = "action sync finished";
        static final String ACCOUNT_EMAIL = "account email";
        public static final String EDIT = "edit";
        /**
         * Job id passed to JobInfo.Builder. Scheduling again with the same id replaces the
         * existing job instead of adding a second one, so running onCreate repeatedly leaves a
         * single periodic job.
         */
        static final int SYNC_SERVER_JOB = 1;
        static final String JOB_PARAMETERS = "job parameters";
        static final String JOB_WRITE_ARRAY = "job write array";
        static final String DELETE_ALL_ALARMS = "delete all alarms";
        static final String EDIT_ALARM_ONLINE_DB = "https://api.reminder-backend.example/app/request?q=bQ==&";
        static final String REGISTER_USER_AT_SERVER = " https://api.reminder-backend.example/app/request?q=dQ==&";
        static final String CONNECT_USER_TOKEN_DB = " https://api.reminder-backend.example/app/request?q=YQ==&";
        static final String DELETE_ALARM_ONLINE_DB = "https://api.reminder-backend.example/app/request?q=ZA==&";
        static final String DELETE_TOKEN_ONLINE_DB_OWNER = "https://api.reminder-backend.example/app/request?q=ZA==&";
        static final String SYNC_DISMISSED_ALARM = " https://api.reminder-backend.example/app/request?q=Yw==&";
        static final String DELETE_DOWNLOADED_ALARM = "delete downloaded alarm";
        static final String RESTORE_TOKENS = "restore tokens";
        /**
         * Action that TokenFragment sends with an "_id" extra when the user confirms deletion of a
         * token row.
         */
        static final String DELETE_TOKEN = "delete external token";
        static final String RECOVER_USER_TOKENS = " https://api.reminder-backend.example/app/request?q=Zg==&";
        static final String SYNC_DOWNLOAD_FINISHED = "https://api.reminder-backend.example/app/request?q=eA==&";
        static final String DELETE_TOKEN_ONLINE_DB_USER = "https://api.reminder-backend.example/app/request?q=ZQ==&";
        static final String READ_FOR_SYNC_ONLINE_DB = "https://api.reminder-backend.example/app/request?q=cw==&";
        static final String ALARM_DISMISSED = "alarm dismissed";
        static final String LEVELS = "levels";
        static final String LEVEL_COUNT = "level count";
        static final String LEVEL_ONE = "level one";
        static final String LEVEL_TWO = "level two";
        static final String LEVEL_THREE = "level three";
        public static final String UPLOADED = "UPLOADED";
        public static final String ADDED_ON = "ADDED_ON";
        public static final String REPEATING_DAYS = "REPEATING_DAYS";
        public static final String WEBSITE_URL = "WEBSITE_URL";
        public static final String IMAGE_URL = "IMAGE_URL";
        public static final String JUST_FIRED = "JUST_FIRED";
        public static final String TABLE_NAME = "threealerts";
        public static final String OWNER = "OWNER";
        public static final String REMINDER = "REMINDER";

    }

    /**
     * Runs once per process start, before any activity or service of the app is created, so the
     * sync request and the job registration happen on every launch.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Stetho.initializeWithDefaults(this);
        OkHttpClient client = new OkHttpClient();
        client.networkInterceptors().add(new StethoInterceptor());


        // Explicit intent, so only DbSyncService receives this action.
        Intent syncIntent = new Intent(this, DbSyncService.class);
        syncIntent.setAction(ApplicationStrings.SYNC_ALL_ALARMS_FROM_ONLINE_DB);
        startService(syncIntent);

        // periodic server sync every five minutes while any network is available
        ComponentName componentName = new ComponentName(this, JobSchedulerService.class);
        JobInfo.Builder builder = new JobInfo.Builder(ApplicationStrings.SYNC_SERVER_JOB, componentName);


        // setPersisted(true) keeps the job registered across reboots. The period is 5 × 60,000 =
        // 300,000 ms; newer platform versions raise periods below the system minimum up to that
        // minimum. NETWORK_TYPE_ANY means the job runs only when some connection exists. The
        // charging and idle settings are explicitly off.
        builder.setPersisted(true)
                .setPeriodic(5 * DateUtils.MINUTE_IN_MILLIS)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setRequiresCharging(false)
                .setRequiresDeviceIdle(false);

        // schedule() replaces any pending job with the same id, as described for SYNC_SERVER_JOB.
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());

    }

    public static final int PERMISSION_REQUEST_READ = 1;
}
