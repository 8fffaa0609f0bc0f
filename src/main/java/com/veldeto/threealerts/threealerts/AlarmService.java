/*
 * Runs on IntentService's single worker thread, applying one alarm command per intent to the local
 * alarm table through DbManager, to the system AlarmManager and, for shared alarms, to a remote
 * HTTP endpoint. onHandleIntent picks the branch from the intent action, reads or writes rows,
 * then calls execute to schedule or cancel the matching broadcast to AlarmReceiver.
 * uploadToOnlineDb and deleteAlarmFromOnlineDb send Base64-encoded query strings through
 * HttpHandler, and a failed upload is handed to JobSchedulerService as a persisted job. The
 * calendar field is shared by every execute call and is overwritten field by field before each
 * schedule.
 */
package com.veldeto.threealerts.threealerts;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.PersistableBundle;
import android.util.Base64;
import android.util.Log;

import com.veldeto.threealerts.threealerts.databaseclasses.DbManager;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class AlarmService extends IntentService {

    // Members
    private Calendar calendar = Calendar.getInstance();
    /**
     * Lists every action onHandleIntent accepts; an action not added in the constructor never
     * reaches the switch and is ignored.
     */
    private IntentFilter matcher = new IntentFilter();

    // Constructor
    public AlarmService() {
        super("AlarmService");
        matcher.addAction("create");
        matcher.addAction("edit");
        matcher.addAction("delete");
        matcher.addAction("ENABLED");
        matcher.addAction("disabled");
        matcher.addAction("recreate");
        matcher.addAction("store_token");
        matcher.addAction("delete downloaded alarm");
        matcher.addAction("reschedule repeating alarms");
        matcher.addAction("schedule from server");
        matcher.addAction("delete from server");
        matcher.addAction("delete all alarms");
    }

    // Handles the alarm actions sent to this service
    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Check to make sure these are not null
        SharedPreferences sp = getSharedPreferences(getString(R.string.user_id), Context.MODE_PRIVATE);
        // The stored user id and time zone are both required: if either preference is missing,
        // every intent is dropped without any database or alarm change.
        String ownerId = sp.getString(getString(R.string.user_id), null);
        String timeZone = sp.getString("TimeZone", null);
        if (ownerId != null && timeZone != null) {
            String action = workIntent.getAction();
            // The parcelled alarm is only present for some actions; edit, reschedule and the
            // server actions use it, while delete, enable and disable read the row again by the
            // _id extra instead.
            Alarms alarmClassFromWorkIntent = workIntent.getParcelableExtra("alarmclass");
            String token = workIntent.getStringExtra("TOKEN");
            boolean uploadedOnline = workIntent.getBooleanExtra("UPLOADED", false);
            // Besides filtering unknown actions, this check keeps the switch from running on an
            // action the service does not handle.
            if (matcher.matchAction(action)) {
                switch (action) {
                    case "create":
                        DateFormat df1 = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                DateFormat.SHORT);
                        String createdOn = df1.format(new Date()); // on date/time
                        if (uploadedOnline) {
                            // An empty token on an uploaded alarm is replaced by a random UUID
                            // plus a fixed suffix, so every shared row carries a token for later
                            // edits and deletes.
                            if (token.equals("")) {
                                token = UUID.randomUUID() + "3+alarms";
                            }
                            Uri uri = DbManager.addAlarm(getContentResolver(), alarmClassFromWorkIntent, createdOn, ownerId, token, false);
                            // The row id is the second path segment of the inserted row's uri; for
                            // a path such as table/42 the segments are table and 42, giving
                            // alarmId 42.
                            String last = uri.getPathSegments().get(1);
                            int alarmId = Integer.parseInt(last);

                            // Priority 1 becomes true for the PRIORITY extra and any other
                            // priority becomes false; the same mapping is repeated in every branch
                            // that schedules.
                            if (alarmClassFromWorkIntent.getPriority() == 1) {
                                execute("create", alarmClassFromWorkIntent, alarmId, true);
                            } else {
                                execute("create", alarmClassFromWorkIntent, alarmId, false);
                            }
                            alarmClassFromWorkIntent.setId(alarmId);

                            // The row id goes to the server as its string form last, so the upload
                            // does not depend on the setId call above.
                            uploadToOnlineDb("create", alarmClassFromWorkIntent, createdOn, ownerId, token,
                                    last, timeZone);
                            // Each create branch ends in its own break, so neither falls through
                            // into the edit case.
                            break;
                        } else {
                            Uri uri = DbManager.addAlarmNoServer(getContentResolver(), alarmClassFromWorkIntent, createdOn);
                            String last = uri.getPathSegments().get(1);
                            int alarmId = Integer.parseInt(last);

                            if (alarmClassFromWorkIntent.getPriority() == 1) {
                                execute("create", alarmClassFromWorkIntent, alarmId, true);
                            } else {
                                execute("create", alarmClassFromWorkIntent, alarmId, false);
                            }
                            alarmClassFromWorkIntent.setId(alarmId);
                            break;
                        }
                    case "edit":
                        // A missing _id extra yields -1, which is then used both as the row id for
                        // the update and as the PendingIntent request code.
                        int id = workIntent.getIntExtra("_id", -1);
                        token = workIntent.getStringExtra("TOKEN");
                        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                DateFormat.SHORT);

                        String createdOnEdit = df.format(new Date()); // on date/time
                        // The flag read from NOT_SHARED is stored as shared and decides, together
                        // with a non-null token, whether the edit is sent to the server.
                        boolean shared = workIntent.getBooleanExtra("NOT_SHARED", false);

                        alarmClassFromWorkIntent.setId(id);

                        Cursor cursor = DbManager.editOwnAlarm(this, alarmClassFromWorkIntent,
                                createdOnEdit, ownerId, token, shared);

                        if (alarmClassFromWorkIntent.getPriority() == 1) {
                            // Re-scheduling under the same id and action replaces the existing
                            // PendingIntent because of FLAG_UPDATE_CURRENT, so no cancel is needed
                            // before an edit.
                            execute("create", alarmClassFromWorkIntent, alarmClassFromWorkIntent.getId(), true);
                        } else {
                            execute("create", alarmClassFromWorkIntent, alarmClassFromWorkIntent.getId(), false);
                        }

                        cursor.moveToFirst();

                        if (token != null) {
                            // The upload is built from the row returned by editOwnAlarm rather
                            // than from the parcelled alarm, so the server receives the values as
                            // stored.
                            Alarms al = new Alarms(cursor);
                            if (shared) {
                                uploadToOnlineDb("edit", al, createdOnEdit, ownerId, token,
                                        String.valueOf(id), timeZone);
                            }
                        }
                        cursor.close();
                        break;
                    case "delete":
                        int deleteId = workIntent.getIntExtra("_id", -1);
                        // The row is read before anything is removed, because its fields are
                        // needed to rebuild the PendingIntent and for the server call.
                        Cursor deleteCursor = DbManager.getOneAlarm(getContentResolver(), deleteId);
                        deleteCursor.moveToFirst();
                        Alarms deletedAlarm = new Alarms(deleteCursor);
                        execute("delete", deletedAlarm, deleteId, false);
                        // ownerId is overwritten with the row's OWNER column, so the server delete
                        // uses the alarm's stored owner rather than the current user.
                        ownerId = deleteCursor.getString(deleteCursor.getColumnIndex("OWNER"));
                        token = deleteCursor.getString(deleteCursor.getColumnIndex("TOKEN"));
                        int serverId = deleteCursor.getInt(deleteCursor.getColumnIndex("SERVER_ID"));

                        // A non-null TOKEN marks an alarm that was shared; it is deleted locally
                        // with the last-token check and also on the server by SERVER_ID, while an
                        // unshared row is simply removed.
                        if (token != null) {
                            // isLastOwnToken is evaluated as an argument before deleteAlarm runs,
                            // so its count is taken while the row is still in the table.
                            DbManager.deleteAlarm(this, deleteId, false, isLastOwnToken(token));

                            deleteAlarmFromOnlineDb(token, ownerId, String.valueOf(serverId));
                        } else {
                            DbManager.deleteNotSharedAlarm(getContentResolver(), deleteId);
                        }

                        deleteCursor.close();
                        break;

                    case "delete downloaded alarm":
                        int downloadedId = workIntent.getIntExtra("_id", -1);
                        Cursor downloadedCursor = DbManager.getOneAlarm(getContentResolver(), downloadedId);
                        downloadedCursor.moveToFirst();
                        Alarms downloadedAlarm = new Alarms(downloadedCursor);
                        execute("delete", downloadedAlarm, downloadedId, false);

                        // Downloaded alarms are identified by EXTERNAL_TOKEN; the cursor is closed
                        // before the delete since only this value is still needed.
                        token = downloadedCursor.getString(downloadedCursor.getColumnIndex("EXTERNAL_TOKEN"));

                        downloadedCursor.close();

                        DbManager.deleteAlarm(this, downloadedId, true, isLastExternalToken(token));

                        break;
                    case "ENABLED":
                        int enableId = workIntent.getIntExtra("_id", -1);
                        // The row is enabled first and then read back, so the alarm scheduled
                        // below reflects the stored state.
                        DbManager.enableAlarm(this, enableId);

                        Cursor enableCursor = DbManager.getOneAlarm(getContentResolver(), enableId);
                        enableCursor.moveToFirst();
                        Alarms enabledAlarm = new Alarms(enableCursor);
                        if (enabledAlarm.getPriority() == 1) {
                            execute("create", enabledAlarm, enableId, true);
                        } else {
                            execute("create", enabledAlarm, enableId, false);
                        }
                        enableCursor.close();
                        break;
                    case "disabled":
                        int disableId = workIntent.getIntExtra("_id", -1);
                        DbManager.disableAlarm(this, disableId);

                        Cursor disableCursor = DbManager.getOneAlarm(getContentResolver(), disableId);
                        disableCursor.moveToFirst();
                        Alarms disabledAlarm = new Alarms(disableCursor);
                        // Disabling cancels the pending alarm but keeps the row, so ENABLED can
                        // schedule it again later.
                        execute("delete", disabledAlarm, disableId, false);
                        disableCursor.close();
                        break;
                    case "recreate":
                        Log.d(AlarmService.class.getSimpleName(), "AlarmService correctly started by InitReceiver");
                        // A null or empty cursor skips manageAlarmsAtBoot, which needs a cursor
                        // already on its first row because it uses a do-while loop.
                        Cursor activeCursor = DbManager.getActiveAlarms(getContentResolver());
                        if (activeCursor != null) {
                            if (activeCursor.moveToFirst()) {
                                manageAlarmsAtBoot(activeCursor);
                            }
                            activeCursor.close();
                        }
                        break;
                    case "reschedule repeating alarms":
                        Log.d(AlarmService.class.getSimpleName(), "Rescheduling repeating alarms in AlarmService");
                        // Only the parcelled alarm is moved a day ahead and scheduled under its
                        // own id; the stored row is not changed here.
                        alarmClassFromWorkIntent.setForTomorrow();
                        if (alarmClassFromWorkIntent.getPriority() == 1) {
                            execute("create", alarmClassFromWorkIntent, alarmClassFromWorkIntent.getId(), true);
                        } else {
                            execute("create", alarmClassFromWorkIntent, alarmClassFromWorkIntent.getId(), false);
                        }
                        break;
                    case "schedule from server":
                        if (alarmClassFromWorkIntent != null) {
                            Log.d(AlarmService.class.getSimpleName(), "Scheduling alarms received from server");
                            if (alarmClassFromWorkIntent.getPriority() == 1) {
                                execute("create", alarmClassFromWorkIntent, alarmClassFromWorkIntent.getId(), true);
                            } else {
                                execute("create", alarmClassFromWorkIntent, alarmClassFromWorkIntent.getId(), false);
                            }
                        }
                        break;
                    case "delete from server":
                        if (alarmClassFromWorkIntent != null) {
                            Log.d(AlarmService.class.getSimpleName(), "Canceling alarms received from server");
                            execute("delete", alarmClassFromWorkIntent, alarmClassFromWorkIntent.getId(), false);
                        }
                        break;

                    case "delete all alarms":
                        // In this action TOKEN and EXTERNAL_TOKEN are read as booleans choosing
                        // which sets to clear; when both are false, nothing is deleted.
                        boolean ownAlarms = workIntent.getBooleanExtra("TOKEN", false);
                        boolean downloadedAlarms = workIntent.getBooleanExtra("EXTERNAL_TOKEN", false);
                        if (ownAlarms && downloadedAlarms) {
                            deleteAll();
                        } else if (ownAlarms) {
                            deleteAllOwnAlarms();
                        } else if (downloadedAlarms) {
                            deleteAllDownloaded();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Returns true only when the query for this external token returns exactly one row; zero or
     * several rows give false.
     */
    private boolean isLastExternalToken(String token) {
        Cursor cur = DbManager.isLastExternalToken(getContentResolver(), token);
        boolean isLast = cur.getCount() == 1;
        cur.close();
        return isLast;
    }

    /**
     * Same count rule as isLastExternalToken, applied to the alarm's own TOKEN column.
     */
    private boolean isLastOwnToken(String token) {
        Cursor cur = DbManager.isLastOwnToken(getContentResolver(), token);
        boolean isLast = cur.getCount() == 1;
        cur.close();
        return isLast;
    }

    // Sets all the active alarms anew; used by the "recreate" action.
    // Expired one-time alarms are switched off instead of being scheduled.
    private void manageAlarmsAtBoot(Cursor cursor) {
        // The caller must have moved the cursor to the first row; each pass builds one alarm from
        // the current row.
        do {
            Alarms alarm = new Alarms(cursor);
            // If the alarm is not repeating and it's expired set the switch to off
            if (!alarm.isRepeating() && alarm.isExpired()) {
                Log.d(AlarmService.class.getSimpleName(), "Alarm expired: " + alarm.getHour() + ":" + alarm.getMinutes()
                        + "month: " + alarm.getMonth() + "year: " + alarm.getYear());
                DbManager.setSwitchOff(this, alarm.getId(), alarm.isRepeating());
                // Inside a do-while, continue jumps to the loop condition, so moveToNext still
                // runs and the next row is handled.
                continue;
            }
            else {
                if (alarm.isRepeating()) {
                    // A repeating alarm whose next repeat is still ahead today is set for today;
                    // otherwise it is moved to tomorrow before being scheduled.
                    if (alarm.isRepeatingAfterCurrentHours()) {
                        alarm.setForToday();
                    } else {
                        alarm.setForTomorrow();
                    }
                }

                if (alarm.getPriority() == 1) {
                    execute("create", alarm, alarm.getId(), true);
                } else {
                    execute("create", alarm, alarm.getId(), false);
                }
                Log.d(AlarmService.class.getSimpleName(), "Alarm set correctly, alarm id: " + alarm.getId());
            }
        } while (cursor.moveToNext());
    }

    /**
     * Every alarm is cancelled in AlarmManager while its row still exists, because the rows are
     * the only source of the ids and repeat flags needed to rebuild each PendingIntent.
     */
    private void deleteAll() {
        Cursor cursor = DbManager.getAllAlarms(getContentResolver());
        if (cursor.moveToFirst()) {
            do {
                Alarms alarm = new Alarms(cursor);
                execute("delete", alarm, alarm.getId(), false);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Rows are removed only after the loop, so a cursor with no rows still clears the table.
        DbManager.deleteAllAlarms(getContentResolver());
    }

    /**
     * Same cancel-then-delete order as deleteAll, limited to the cursor of own alarms.
     */
    private void deleteAllOwnAlarms() {
        Cursor cursor = DbManager.getOwnAlarmsCursor(getContentResolver());
        if (cursor.moveToFirst()) {
            do {
                Alarms alarm = new Alarms(cursor);
                execute("delete", alarm, alarm.getId(), false);
            } while (cursor.moveToNext());
        }
        cursor.close();
        DbManager.deleteAllOwnAlarms(getContentResolver());
    }

    /**
     * Same cancel-then-delete order as deleteAll, limited to downloaded alarms.
     */
    private void deleteAllDownloaded() {
        Cursor cursor = DbManager.getDownloadedAlarms(getContentResolver());
        if (cursor.moveToFirst()) {
            do {
                Alarms alarm = new Alarms(cursor);
                execute("delete", alarm, alarm.getId(), false);
            } while (cursor.moveToNext());
        }
        cursor.close();
        DbManager.deleteAllExternalAlarms(getContentResolver());
    }

    // Schedule or cancel an alarm. The string "action" tells it what to do
    private void execute(String action, Alarms alarm, int _id, boolean isLowPriority) {

        int hourPicked = alarm.getHour();
        int minutesPicked = alarm.getMinutes();
        int yearPicked = alarm.getYear();
        int monthPicked = alarm.getMonth();
        int dayPicked = alarm.getDay();

        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        // The intent action depends on isRepeating, and cancel matches on action and request code,
        // so a delete only finds the PendingIntent if the alarm's repeat flag is the one it was
        // scheduled with.
        if (alarm.isRepeating()) {

            alarmIntent.setAction("create_rep");
        } else {

            alarmIntent.setAction("create_no_rep");
        }

        alarmIntent.putExtra("_id", _id);
        alarmIntent.putExtra("PRIORITY", isLowPriority);
        // The row id is the request code, giving each alarm its own PendingIntent;
        // FLAG_UPDATE_CURRENT replaces the extras when the same id and action are scheduled again.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                _id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        switch (action) {
            // Set the time the alarm is going to ring at
            case "create":
                // Month follows Calendar's zero-based numbering, so a stored month 0 fires in
                // January; seconds are set to 0 so the alarm fires at the start of the minute.
                calendar.set(Calendar.YEAR, yearPicked);
                calendar.set(Calendar.MONTH, monthPicked);
                calendar.set(Calendar.DAY_OF_MONTH, dayPicked);
                calendar.set(Calendar.HOUR_OF_DAY, hourPicked);
                calendar.set(Calendar.MINUTE, minutesPicked);
                calendar.set(Calendar.SECOND, 0);

                // setAlarmClock sets an exact alarm shown to the user as an alarm clock; the same
                // PendingIntent serves as the intent shown for it.
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(),
                        pendingIntent), pendingIntent);
                break;
            case "delete":
                // Cancelling needs no time fields; only the matching PendingIntent counts.
                alarmManager.cancel(pendingIntent);
                break;
        }
    }

    // On a "FAILED" response the upload is retried by a persisted job (id 5 for create, 6 for edit)
    private void uploadToOnlineDb(String action, Alarms alarm, String createdOn, String ownerId, String token,
                                  String _id, String timeZone) {
        switch (action) {
            case "create":
                // Create the string that is going to be sent to the server
                String space = " ";
                // The alarm goes to the server as one space-separated string with the month
                // shifted to one-based; minute 5, hour 7, day 3, month 0 gives 5 7 3 1 followed by
                // the repeat days and the year.
                String cr = alarm.getMinutes() + space + alarm.getHour() + space +
                        alarm.getDay() + space + (alarm.getMonth() + 1) + space +
                        alarm.getDaysForDb() + space + alarm.getYear();

                // Encode all strings
                token = Base64.encodeToString(token.getBytes(), Base64.NO_WRAP);
                String alarmEnc = Base64.encodeToString(cr.getBytes(), Base64.NO_WRAP);
                String reminderEnc = Base64.encodeToString(alarm.getReminder().getBytes(), Base64.NO_WRAP);
                String imageEnc = Base64.encodeToString(alarm.getImage().getBytes(), Base64.NO_WRAP);
                String websiteEnc = Base64.encodeToString(alarm.getWebsite().getBytes(), Base64.NO_WRAP);
                String createdByEnc = Base64.encodeToString(ownerId.getBytes(), Base64.NO_WRAP);
                String createdOnEnc = Base64.encodeToString(createdOn.getBytes(), Base64.NO_WRAP);
                String id = Base64.encodeToString(_id.getBytes(), Base64.NO_WRAP);
                String tokenname = Base64.encodeToString(alarm.getTokenName().getBytes(), Base64.NO_WRAP);
                String gmt = Base64.encodeToString(timeZone.getBytes(), Base64.NO_WRAP);
                String priority = Base64.encodeToString(String.valueOf(alarm.getPriority()).getBytes(), Base64.NO_WRAP);

                // Execute the query
                String query = "token=" + token + "&alarm=" + alarmEnc + "&info=" + reminderEnc +
                        "&image=" + imageEnc + "&url=" + websiteEnc + "&owner=" + createdByEnc +
                        "&createdon=" + createdOnEnc + "&alarmid=" + id +
                        "&tokenname=" + tokenname + "&timezone=" + gmt + "&priority=" + priority;
                String getAPI = "https://api.alarm-backend.example/app/request?q=dw==&" + query;
                // The request is made on the worker thread; the response decides what happens
                // next.
                HttpHandler httpHandler = new HttpHandler();

                String response = httpHandler.makeServiceCall(getAPI);
                // An empty response leaves the row not marked as uploaded and schedules no retry.
                if (!response.equals("")) {
                    if (response.equals("FAILED")) {
                        // On FAILED a persisted job is scheduled that runs once any network is
                        // available, carrying the already-encoded fields so JobSchedulerService
                        // can resend them.
                        ComponentName componentName = new ComponentName(this, JobSchedulerService.class);
                        JobInfo.Builder info = new JobInfo.Builder(ThreeAlerts.ApplicationStrings.RETRY_WRITE_WITH_CONNECTION, componentName);

                        PersistableBundle pBundle = new PersistableBundle();
                        // The array order is token, alarm, info, image, url, owner, createdon,
                        // alarmid, tokenname, timezone, priority, matching the query above; token
                        // here is already the encoded value because the parameter was reassigned.
                        pBundle.putStringArray("job write array", new String[]{token, alarmEnc, reminderEnc,
                                imageEnc,
                                websiteEnc, createdByEnc, createdOnEnc, id, tokenname, gmt, priority});

                        info.setPersisted(true)
                                .setExtras(pBundle)
                                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                                .setRequiresDeviceIdle(false)
                                .setRequiresCharging(false);

                        JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
                        jobScheduler.schedule(info.build());
                    }
                    // The row is marked uploaded for any non-empty response, including FAILED,
                    // after the retry job has been scheduled.
                    DbManager.alarmUploaded(this, Integer.parseInt(_id));
                }
                break;
            case "edit":
                // Create the string that is going to be sent to the server
                String space3 = " ";
                String cr3 = alarm.getMinutes() + space3 + alarm.getHour() + space3 +
                        alarm.getDay() + space3 + (alarm.getMonth() + 1) + space3 +
                        alarm.getDaysForDb() + space3 + alarm.getYear();

                // Encode all strings
                String tokenEnc = Base64.encodeToString(token.getBytes(), Base64.NO_WRAP);
                String alarmEnc3 = Base64.encodeToString(cr3.getBytes(), Base64.NO_WRAP);
                String reminderEnc3 = Base64.encodeToString(alarm.getReminder().getBytes(), Base64.NO_WRAP);
                String imageEnc3 = Base64.encodeToString(alarm.getImage().getBytes(), Base64.NO_WRAP);
                String websiteEnc3 = Base64.encodeToString(alarm.getWebsite().getBytes(), Base64.NO_WRAP);
                String createdByEnc3 = Base64.encodeToString(ownerId.getBytes(), Base64.NO_WRAP);
                String createdOnEnc3 = Base64.encodeToString(createdOn.getBytes(), Base64.NO_WRAP);
                String id3 = Base64.encodeToString(_id.getBytes(), Base64.NO_WRAP);
                String tokenName3 = Base64.encodeToString(alarm.getTokenName().getBytes(), Base64.NO_WRAP);
                String gmt3 = Base64.encodeToString(timeZone.getBytes(), Base64.NO_WRAP);
                String priority3 = Base64.encodeToString(String.valueOf(alarm.getPriority()).getBytes(), Base64.NO_WRAP);

                // Execute the query
                String query3 = "token=" + tokenEnc + "&alarm=" + alarmEnc3 + "&info=" + reminderEnc3 +
                        "&image=" + imageEnc3 + "&url=" + websiteEnc3 + "&owner=" + createdByEnc3 +
                        "&createdon=" + createdOnEnc3 + "&alarmid=" + id3 +
                        "&tokenname=" + tokenName3 + "&timezone=" + gmt3 + "&priority=" + priority3;
                // The edit request differs from create only in its q value; the query fields and
                // their order are the same.
                String getAPI3 = "https://api.alarm-backend.example/app/request?q=bQ==&" + query3;
                HttpHandler httpHandler3 = new HttpHandler();

                String response2 = httpHandler3.makeServiceCall(getAPI3);
                if (!response2.equals("")) {
                    if (response2.equals("FAILED")) {
                        ComponentName componentName = new ComponentName(this, JobSchedulerService.class);
                        // Edits use their own job id, so a pending edit retry and a pending create
                        // retry are kept as separate jobs.
                        JobInfo.Builder info = new JobInfo.Builder(ThreeAlerts.ApplicationStrings.RETRY_EDIT_WITH_CONNECTION, componentName);

                        PersistableBundle pBundle = new PersistableBundle();
                        pBundle.putStringArray("job write array", new String[]{tokenEnc, alarmEnc3, reminderEnc3, imageEnc3,
                                websiteEnc3, createdByEnc3, createdOnEnc3, id3, tokenName3, gmt3, priority3});

                        info.setPersisted(true)
                                .setExtras(pBundle)
                                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                                .setRequiresDeviceIdle(false)
                                .setRequiresCharging(false);

                        JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
                        jobScheduler.schedule(info.build());
                    }
                    // As in create, any non-empty response marks the row uploaded.
                    DbManager.alarmUploaded(this, Integer.parseInt(_id));
                }
                break;
        }
    }

    /**
     * Sends the token, owner and server id as Base64 values; the response is only logged, and
     * there is no retry if the delete fails.
     */
    private void deleteAlarmFromOnlineDb(String token, String ownerId, String _id) {
        try {
            String tokenEnc = Base64.encodeToString(token.getBytes(), Base64.NO_WRAP);
            String ownerIdEnc = Base64.encodeToString(ownerId.getBytes(), Base64.NO_WRAP);
            String alarmIdEnc = Base64.encodeToString(_id.getBytes(), Base64.NO_WRAP);
            String query = "token=" + tokenEnc + "&owner=" + ownerIdEnc + "&alarmid=" + alarmIdEnc;
            String getApi = "https://api.alarm-backend.example/app/request?q=ZA==&" + query;

            HttpHandler httpHandler = new HttpHandler();
            String response = httpHandler.makeServiceCall(getApi);
            Log.d("AlarmService", response);
        } catch (NullPointerException e) {
            // Do nothing
        }
    }

}
