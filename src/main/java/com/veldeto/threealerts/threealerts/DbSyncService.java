/*
 * Runs five kinds of alarm-sync work on the IntentService worker thread: storing alarms shared
 * under a token, pulling all alarms for the user from the server, deleting a token with its
 * alarms, restoring the user's own tokens from an account, and reporting a dismissed alarm. Parsed
 * server rows become DbManager rows, and then AlarmService intents schedule, reschedule or cancel
 * them. Server requests go through HttpHandler with Base64-encoded query values, and a "FAILED"
 * download, delete or dismiss call queues a persisted JobScheduler retry. The added-alarm list and
 * the counters are reset per intent, filled by the priority and activate handlers, and read by the
 * notification methods after the parsing loop ends.
 */
package com.veldeto.threealerts.threealerts;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PersistableBundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.veldeto.threealerts.threealerts.databaseclasses.DbManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DbSyncService extends IntentService {

    /**
     * Used as the action of every MainActivity intent placed behind this service's notifications.
     */
    public final static String DBSYNC = DbSyncService.class.getSimpleName();
    /**
     * userId and gmt are reloaded from shared preferences on every intent and are null if never
     * stored; the request builders call getBytes on them, so they must be set before a server sync
     * runs.
     */
    private String userId;
    private String gmt;
    /**
     * Per-intent tallies; IntentService handles one intent at a time on one worker thread, so they
     * are never touched concurrently, but they must be cleared at the start of each intent.
     */
    private List<Alarms> alarmAdded = new ArrayList<Alarms>();
    private int alarmDeleted = 0;
    private int alarmEdited = 0;
    private int alarmExpired = 0;
    /**
     * Only the five actions added in the constructor are handled; onHandleIntent ignores any other
     * action.
     */
    private IntentFilter matcher = new IntentFilter();

    /**
     * The name given to super names the worker thread; the accepted actions are registered once
     * here, per service instance.
     */
    public DbSyncService() {
        super("DbSyncService");
        matcher.addAction("store_token");
        matcher.addAction("store all alarms");
        matcher.addAction("delete external token");
        matcher.addAction("restore tokens");
        matcher.addAction("alarm dismissed");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // The preferences file and the key inside it are both named by the same user_id string
        // resource.
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.user_id), Context.MODE_PRIVATE);
        userId = sharedPreferences.getString(getString(R.string.user_id), null);
        gmt = sharedPreferences.getString("TimeZone", null);
        // Without this reset, counts from an earlier intent handled by the same instance would
        // leak into this intent's notifications.
        alarmAdded.clear();
        alarmDeleted = 0;
        alarmEdited = 0;
        alarmExpired = 0;

        // matchAction returns false for a null action, which also protects the string switch below
        // from a NullPointerException.
        if (matcher.matchAction(action)) {
            switch (action) {
                case "store_token": {
                    // The extra holds a JSON object keyed by a numeric status, each value an
                    // array: 1 phone alarm, 2 before-alarm, 3 image, 4 photo URL, 5 owner, 6
                    // activate, 7 server id, 8 token name, 10 priority; the token itself comes
                    // from the EXTERNAL_TOKEN extra.
                    String jsonString = intent.getStringExtra("store_token");
                    String externalToken = intent.getStringExtra("EXTERNAL_TOKEN");
                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        Iterator<?> iterator = jsonObject.keys();
                        // Stays false until some alarm is stored as a live one; if the last entry
                        // is an expired one-shot and none were live, the token is also recorded on
                        // its own, e.g. two expired entries lead to addExternalTokenOnly after the
                        // second.
                        boolean isOneValid = false;
                        while (iterator.hasNext()) {
                            String key = (String) iterator.next();
                            JSONArray jsonArray = jsonObject.getJSONArray(key);
                            String phoneAlarm = jsonArray.getString(1);
                            String beforeAlarm = jsonArray.getString(2);
                            String imageAlarm = jsonArray.getString(3);
                            String urlPhoto = jsonArray.getString(4);
                            String owner = jsonArray.getString(5);
                            String activate = jsonArray.getString(6);
                            String serverId = jsonArray.getString(7);
                            String tokenName = jsonArray.getString(8);
                            String priority = jsonArray.getString(10);
                            // Entries with activate "2" are skipped: neither acknowledged to the
                            // server nor stored, and the token-only check below does not run for
                            // them.
                            if (!activate.equals("2")) {
                                // The download is acknowledged before the alarm is stored; a
                                // failure there only queues a retry job and does not stop the
                                // local insert.
                                syncDownloadsWithServer(externalToken, serverId);
                                // parseInt on the server id and priority throws on non-numeric
                                // text, which jumps to the catch and abandons every remaining
                                // entry.
                                Alarms alarm = new Alarms(phoneAlarm, beforeAlarm, urlPhoto, imageAlarm, Integer.parseInt(serverId), tokenName, Integer.parseInt(priority));
                                // Expired one-shot alarms go through priority handling; future or
                                // repeating alarms are stored and handed to AlarmService.
                                if (alarm.isExpired() && !alarm.isRepeating()) {
                                    managePriority(alarm, externalToken, Integer.parseInt(key), owner);
                                    if (!iterator.hasNext() && !isOneValid) {
                                        DbManager.addExternalTokenOnly(DbSyncService.this, externalToken, tokenName);
                                    }
                                } else {
                                    isOneValid = true;
                                    Uri uri = DbManager.addAlarm(getContentResolver(), alarm, "", owner, externalToken, true);
                                    // The new row id is read from path segment 1 of the URI
                                    // returned by the insert and set on the alarm so AlarmService
                                    // can refer to the local row.
                                    String idString = uri.getPathSegments().get(1);
                                    int id = Integer.parseInt(idString);
                                    alarm.setId(id);
                                    setAlarm(alarm);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Rows stored before the failing entry stay in the database; the expired
                        // notification below still runs with whatever was counted.
                        e.printStackTrace();
                    }
                    // One notification covers all expired alarms counted during the loop.
                    if (alarmExpired > 0) {
                        sendExpiredNotification();
                    }
                    break;
                }
                case "store all alarms": {
                    // Only whether an added token exists is checked; the server request below is
                    // per user, and each row of the response carries its own token.
                    Cursor cursor = DbManager.getAddedTokens(getContentResolver());
                    cursor.moveToFirst();
                    // moveToFirst on an empty cursor returns false, so the count check is what
                    // guards the getString call.
                    if (cursor.getCount() != 0) {
                        String externalToken = cursor.getString(cursor.getColumnIndex("EXTERNAL_TOKEN"));
                        cursor.close();
                        if (externalToken != null){
                            // Absent when the sync was not started by a job; then no sync-finished
                            // broadcast is sent.
                            JobParameters params = intent.getParcelableExtra("job parameters");
                            boolean alarmChanges = false;
                            String id = Base64.encodeToString(userId.getBytes(), Base64.NO_WRAP);
                            // NO_WRAP keeps the encoded values on one line so they can be appended
                            // straight into the query string.
                            String encodedTz = Base64.encodeToString(gmt.getBytes(), Base64.NO_WRAP);
                            HttpHandler httpHandler = new HttpHandler();
                            String url = "https://api.service.example/app/request?q=cw==&owner=" + id + "&timezone=" + encodedTz;
                            String response = httpHandler.makeServiceCall(url);
                            // On a failed pull the job is still told the sync finished, and the
                            // break leaves the switch without any notification.
                            if (response.contains("FAILED")){
                                if (params != null){
                                    sendSyncFinished(params);
                                }
                                break;
                            }
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                Iterator<?> iterator = jsonObject.keys();
                                boolean isOneValid = false;
                                while (iterator.hasNext()) {
                                    String key = (String) iterator.next();
                                    JSONArray jsonArray = jsonObject.getJSONArray(key);
                                    String phoneAlarm = jsonArray.getString(1);
                                    String beforeAlarm = jsonArray.getString(2);
                                    String imageAlarm = jsonArray.getString(3);
                                    String urlPhoto = jsonArray.getString(4);
                                    String owner = jsonArray.getString(5);
                                    String activate = jsonArray.getString(6);
                                    String serverId = jsonArray.getString(7);
                                    String tokenName = jsonArray.getString(8);
                                    // Unlike store_token, the token is read from index 9 of each
                                    // row.
                                    String token = jsonArray.getString(9);
                                    String priority = jsonArray.getString(10);
                                    syncDownloadsWithServer(token, serverId);
                                    Alarms alarm = new Alarms(phoneAlarm, beforeAlarm, urlPhoto, imageAlarm, Integer.parseInt(serverId), tokenName, Integer.parseInt(priority));
                                    // The expired path applies only to activate "1"; an expired
                                    // entry with activate 2 or 3 still goes to
                                    // manageActivateResponse, so for example an expired edit
                                    // updates the existing row.
                                    if (alarm.isExpired() && !alarm.isRepeating() && activate.equals("1")) {
                                        managePriority(alarm, token, Integer.parseInt(key), owner);
                                        if (!iterator.hasNext() && !isOneValid){
                                            DbManager.addExternalTokenOnly(DbSyncService.this, token, alarm.getTokenName());
                                        }
                                    } else {
                                        isOneValid = true;
                                        // Set for every entry that reaches manageActivateResponse,
                                        // even one that changes nothing, such as a delete whose
                                        // local row is missing.
                                        alarmChanges = true;
                                        manageActivateResponse(alarm, Integer.parseInt(activate), token, owner, Integer.parseInt(key));
                                    }
                                }
                            } catch (Exception e) {
                                // A parse failure suppresses the changes notification, but the
                                // expired notification and the finish broadcast below still run,
                                // and rows changed before the failure stay changed.
                                alarmChanges = false;
                            }
                            // Notifications are sent only after the loop so the counters are
                            // complete.
                            if (alarmChanges) {
                                sendNotifications();
                            }
                            if (alarmExpired > 0) {
                                sendExpiredNotification();
                            }
                            if (params != null) {
                                sendSyncFinished(params);
                            }
                        }
                    } else {
                        cursor.close();
                    }
                    break;
                }
                case "delete external token": {
                    // Defaults to -1 when the extra is missing.
                    int _id = intent.getIntExtra("_id", -1);
                    Cursor cursor = DbManager.getOneAlarm(getContentResolver(), _id);
                    cursor.moveToFirst();
                    boolean isOwnToken = true;
                    // A non-null TOKEN marks an alarm under the user's own token; otherwise the
                    // alarm belongs to an external token.
                    String token = cursor.getString(cursor.getColumnIndex("TOKEN"));
                    if (token == null){
                        isOwnToken = false;
                        token = cursor.getString(cursor.getColumnIndex("EXTERNAL_TOKEN"));
                        if (token == null){
                            Log.d(DbSyncService.class.getSimpleName(), "Cannot delete token for alarm with local id " + _id + ": doesn't exist. Returning from service");
                            cursor.close();
                            break;
                        }
                    }
                    // Closed before deleteToken opens its own cursor over all alarms of the token.
                    cursor.close();
                    deleteToken(token, isOwnToken);
                    break;
                }
                case "restore tokens": {
                    String accountId = intent.getStringExtra("account id");
                    String accountEmail = intent.getStringExtra("account email");
                    restoreTokens(accountId, accountEmail);
                    break;
                }
                case "alarm dismissed":{
                    String token = intent.getStringExtra("TOKEN");
                    // Defaults to -1 when the extra is missing; the value is sent to the server as
                    // is.
                    int serverId = intent.getIntExtra("SERVER_ID", -1);
                    syncDismissedWithServer(token, serverId);
                    break;
                }
            }
        }
    }

    /**
     * Asks AlarmService to remove every alarm row of the token, deletes all those rows locally,
     * then tells the server, using a different request for own and external tokens.
     */
    private void deleteToken(String token, boolean isOwnToken){
        Cursor cursor;
        if(isOwnToken){
            cursor = DbManager.getAlarmsByOwnToken(getContentResolver(), token);
        } else {
            cursor = DbManager.getAlarmsByExternalToken(getContentResolver(), token);
        }
        // The do-while reads the current row before any moveToNext check, so it expects the cursor
        // to hold at least one row.
        cursor.moveToFirst();
        do {
            int hour = cursor.getInt(cursor.getColumnIndex("HOUR"));
            // Rows whose HOUR is 0 are not sent to AlarmService but are still removed by the bulk
            // delete below.
            if (hour != 0) {
                Alarms alarm = new Alarms(cursor);
                Intent intent = new Intent(this, AlarmService.class);
                intent.setAction("delete from server").putExtra("alarmclass", alarm);
                startService(intent);
            }
        } while (cursor.moveToNext());
        cursor.close();
        // Local rows are gone before the server is called, so if that call fails, the retry job is
        // the only remaining record of the deletion.
        if(isOwnToken){
            DbManager.deleteAlarmsByOwnToken(getContentResolver(), token);
        } else {
            DbManager.deleteAlarmsByExternalToken(getContentResolver(), token);
        }
        String encodedToken = Base64.encodeToString(token.getBytes(), Base64.NO_WRAP);
        String encodedOwner = Base64.encodeToString(userId.getBytes(), Base64.NO_WRAP);
        syncDeleteWithServer(isOwnToken, encodedToken, encodedOwner);
    }

    /**
     * Stores an expired one-shot alarm and marks it just fired, then acts by priority: 1 only
     * counts it for the expired notification, 2 schedules it only when the status key is 1, and 3
     * always schedules it. Any other priority stores nothing. Example: priority 2 with key "0" is
     * stored and marked, but not scheduled.
     */
    private void managePriority(Alarms alarm, String externalToken, int status, String owner) {
        switch (alarm.getPriority()) {
            case 1: {
                Uri uri = DbManager.addAlarm(getContentResolver(), alarm, "", owner, externalToken, true);
                String idString = uri.getPathSegments().get(1);
                int id = Integer.parseInt(idString);
                alarm.setId(id);
                // Runs after the insert because it needs the new local row id.
                DbManager.setJustFired(this, id);
                alarmExpired++;
                break;
            }
            case 2: {
                Uri uri = DbManager.addAlarm(getContentResolver(), alarm, "", owner, externalToken, true);
                String idString = uri.getPathSegments().get(1);
                int id = Integer.parseInt(idString);
                alarm.setId(id);
                DbManager.setJustFired(this, id);
                if (status == 1) {
                    setAlarm(alarm);
                }
                break;
            }
            case 3: {
                Uri uri = DbManager.addAlarm(getContentResolver(), alarm, "", owner, externalToken, true);
                String idString = uri.getPathSegments().get(1);
                int id = Integer.parseInt(idString);
                alarm.setId(id);
                DbManager.setJustFired(this, id);
                setAlarm(alarm);
                break;
            }
        }
    }

    /**
     * Applies one server row by its activate code: 1 inserts and schedules, 2 cancels and deletes
     * the matching local row, 3 updates it; any other code does nothing. The lookups for 2 and 3
     * use the value alarm.getId() holds before setId replaces it with the local _id.
     */
    private void manageActivateResponse(Alarms alarm, int activate, String externalToken, String owner, int status) {
        switch (activate) {
            case 1: {
                Uri uri = DbManager.addAlarm(getContentResolver(), alarm, "", owner, externalToken, true);
                String idString = uri.getPathSegments().get(1);
                int id = Integer.parseInt(idString);
                alarm.setId(id);
                setAlarm(alarm);
                // Added alarms are kept as objects, not just counted, because the single-add
                // notification shows their date and token name.
                alarmAdded.add(alarm);
                break;
            }
            case 2:
                Cursor cursor = DbManager.getAlarmFromServerId(getContentResolver(), externalToken, String.valueOf(alarm.getId()));
                cursor.moveToFirst();
                int id;
                try {
                    // getInt on an empty cursor throws, so a missing local row ends the case
                    // without cancelling anything or counting a deletion.
                    id = cursor.getInt(cursor.getColumnIndex("_id"));
                } catch (Exception e) {
                    cursor.close();
                    break;
                }
                alarm.setId(id);
                Intent intent = new Intent(this, AlarmService.class);
                intent.setAction("delete from server").putExtra("alarmclass", alarm);
                startService(intent);
                // The last-token check runs before the row is deleted, so a count of exactly one
                // means this row is the only one left for that token.
                DbManager.deleteAlarm(this, id, true, isLastExternalToken(externalToken));
                alarmDeleted++;
                cursor.close();
                break;
            case 3:
                Cursor editedCursor = DbManager.getAlarmFromServerId(getContentResolver(), externalToken, String.valueOf(alarm.getId()));
                editedCursor.moveToFirst();
                int _id;
                String extToken;
                try {
                    _id = editedCursor.getInt(editedCursor.getColumnIndex("_id"));
                    extToken = editedCursor.getString(editedCursor.getColumnIndex("EXTERNAL_TOKEN"));
                    // A null external token is turned into an exception so it shares the cleanup
                    // path; the row is then left unedited and uncounted.
                    if(extToken == null){
                        throw new IllegalStateException();
                    }
                    editedCursor.close();
                } catch (Exception e) {
                    if(e instanceof IllegalStateException){
                        Log.d(DbSyncService.class.getSimpleName(), "DbSync couldn't retrieve external token");
                    }
                    editedCursor.close();
                    break;
                }

                alarm.setId(_id);
                // The edit uses the external token stored on the local row, not the token from the
                // server response.
                DbManager.editExternalAlarm(this, alarm, "", owner, extToken);
                // Edited alarms are always marked just fired and go through priority handling,
                // whether or not they are expired.
                managePriorityOnEditedAlarms(alarm, status);
                alarmEdited++;
                break;
        }
    }

    /**
     * Same priority rules as managePriority, but for an alarm that already has a local row, so
     * nothing is inserted here.
     */
    private void managePriorityOnEditedAlarms(Alarms alarm, int status) {
        DbManager.setJustFired(this, alarm.getId());
        switch (alarm.getPriority()) {
            case 1:
                alarmExpired++;
                break;
            case 2:
                if (status == 1) {
                    setAlarm(alarm);
                }
                break;
            case 3:
                setAlarm(alarm);
                break;
        }
    }

    /**
     * Expired repeating alarms are sent to be rescheduled and every other alarm to be scheduled;
     * the alarm rides in the intent as an extra, so Alarms must be Parcelable or Serializable.
     */
    private void setAlarm(Alarms alarm){
        if (alarm.isExpired() && alarm.isRepeating()) {
            Intent intent = new Intent(this, AlarmService.class);
            intent.setAction("reschedule repeating alarms").putExtra("alarmclass", alarm);
            startService(intent);
        } else {
            Intent intent = new Intent(this, AlarmService.class);
            intent.setAction("schedule from server").putExtra("alarmclass", alarm);
            startService(intent);
        }
    }

    private boolean isLastExternalToken(String externalToken) {
        // Exactly one matching row gives true; zero or several give false.
        Cursor cursor = DbManager.isLastExternalToken(getContentResolver(), externalToken);
        boolean isLast = cursor.getCount() == 1;
        cursor.close();
        return isLast;
    }

    /**
     * Acknowledges one alarm download to the server. An exact "FAILED" response queues a persisted
     * job that needs any network and holds the raw token and server id. Because the job id is
     * fixed, scheduling again replaces a pending retry, so only the latest failed pair is kept.
     */
    private void syncDownloadsWithServer(String token, String serverId){
        HttpHandler httpHandler = new HttpHandler();
        String encodedToken = Base64.encodeToString(token.getBytes(), Base64.NO_WRAP);
        String encodedOwner = Base64.encodeToString(userId.getBytes(), Base64.NO_WRAP);
        String encodedId = Base64.encodeToString(serverId.getBytes(), Base64.NO_WRAP);
        String url = "https://api.service.example/app/request?q=eA==&token=" + encodedToken + "&owner=" + encodedOwner + "&alarmid=" + encodedId;
        String response = httpHandler.makeServiceCall(url);
        if (response.equals("FAILED")){
            ComponentName componentName = new ComponentName(this, JobSchedulerService.class);
            JobInfo.Builder jobInfo = new JobInfo.Builder(ThreeAlerts.ApplicationStrings.RETRY_SYNC_WITH_CONNECTION, componentName);
            PersistableBundle pBundle = new PersistableBundle();
            pBundle.putString("TOKEN", token);
            pBundle.putString("_id", serverId);
            // Persisted jobs survive a reboot, which requires the app to hold the
            // RECEIVE_BOOT_COMPLETED permission.
            jobInfo.setPersisted(true).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setRequiresCharging(false).
                    setRequiresDeviceIdle(false).setExtras(pBundle);
            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(jobInfo.build());
        }
        Log.d(DbSyncService.class.getSimpleName(), "Download sync:" + response);
    }

    /**
     * Reports a token deletion to the server; the request type depends on whether the token was
     * the user's own. A failure queues a retry that records the kind as OWNER 1 or 0.
     */
    private void syncDeleteWithServer(boolean isOwnToken, String encodedToken, String encodedOwner){
        HttpHandler httpHandler = new HttpHandler();
        String baseUrl;
        if(isOwnToken){
            baseUrl = "https://api.service.example/app/request?q=ZA==&";
        } else {
            baseUrl = "https://api.service.example/app/request?q=ZQ==&";
        }
        String url = baseUrl + "token=" + encodedToken + "&owner=" + encodedOwner;
        String response = httpHandler.makeServiceCall(url);
        if (response.equals("FAILED")){
            ComponentName componentName = new ComponentName(this, JobSchedulerService.class);
            JobInfo.Builder jobInfo = new JobInfo.Builder(ThreeAlerts.ApplicationStrings.RETRY_DELETE_WITH_CONNECTION, componentName);
            PersistableBundle pBundle = new PersistableBundle();
            pBundle.putInt("OWNER", isOwnToken? 1: 0);
            // The token is decoded back to raw text so the retry job holds the same form as the
            // other retry jobs.
            pBundle.putString("TOKEN", new String(Base64.decode(encodedToken, Base64.NO_WRAP)));
            jobInfo.setPersisted(true).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setRequiresCharging(false).
                    setRequiresDeviceIdle(false).setExtras(pBundle);
            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(jobInfo.build());
        }
        Log.d(DbSyncService.class.getSimpleName(), "Delete external token:" + response);

    }

    /**
     * Reports a dismissed alarm to the server; the int server id is turned into text before
     * encoding, and a failure queues a retry with the raw token and id.
     */
    private void syncDismissedWithServer(String token, int serverId){
        HttpHandler httpHandler = new HttpHandler();
        String encodedToken = Base64.encodeToString(token.getBytes(), Base64.NO_WRAP);
        String encodedId = Base64.encodeToString(String.valueOf(serverId).getBytes(), Base64.NO_WRAP);
        String encodedOwner = Base64.encodeToString(userId.getBytes(), Base64.NO_WRAP);
        String url = " https://api.service.example/app/request?q=Yw==&token=" + encodedToken + "&owner=" + encodedOwner + "&alarmid=" + encodedId;
        String response = httpHandler.makeServiceCall(url);
        if (response.equals("FAILED")){
            ComponentName componentName = new ComponentName(this, JobSchedulerService.class);
            JobInfo.Builder jobInfo = new JobInfo.Builder(ThreeAlerts.ApplicationStrings.RETRY_DISMISSED_WITH_CONNECTION, componentName);
            PersistableBundle pBundle = new PersistableBundle();
            pBundle.putString("TOKEN", token);
            pBundle.putString("_id", String.valueOf(serverId));
            jobInfo.setPersisted(true).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setRequiresCharging(false).
                    setRequiresDeviceIdle(false).setExtras(pBundle);
            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(jobInfo.build());
        }
        Log.d(DbSyncService.class.getSimpleName(), "Synced dismissed alarm:" + response);
    }

    /**
     * The broadcast is local to the app process and returns the JobParameters to its receiver,
     * letting it act on the job that started this sync.
     */
    private void sendSyncFinished(JobParameters params){
        Intent intent = new Intent("action sync finished");
        intent.putExtra("job parameters", params);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Fetches the tokens tied to an account; indexes 1 and 2 of each row give the token and its
     * name, stored as own-token rows. Unless the response contains FAILED, the current owner id is
     * then registered with the account.
     */
    private void restoreTokens(String accountId, String accountEmail){
        HttpHandler httpHandler = new HttpHandler();
        String encodedAccountId = Base64.encodeToString(accountId.getBytes(), Base64.NO_WRAP);
        String encodedAccountEmail = Base64.encodeToString(accountEmail.getBytes(), Base64.NO_WRAP);
        String url = " https://api.service.example/app/request?q=Zg==&accountid=" + encodedAccountId + "&email=" + encodedAccountEmail;
        String response = httpHandler.makeServiceCall(url);
        if (!response.contains("FAILED")){
            try {
                JSONObject jsonObject = new JSONObject(response);
                Iterator<?> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String id = (String) iterator.next();
                    JSONArray jsonArray = jsonObject.getJSONArray(id);
                    String token = jsonArray.getString(1);
                    String tokenName = jsonArray.getString(2);
                    storeLocally(token, tokenName);
                }
            } catch (Exception e) {
                // A parse failure keeps the tokens stored so far and does not stop the
                // registration below.
                Log.d(DbSyncService.class.getSimpleName(), "Exception caught while restoring tokens: " + e.getMessage());
            }
            // Runs after the loop whether or not parsing threw.
            String encodedUserId = Base64.encodeToString(userId.getBytes(), Base64.NO_WRAP);
            String registerUrl = " https://api.service.example/app/request?q=dQ==&accountid=" + encodedAccountId + "&email=" +
                    encodedAccountEmail + "&owner=" + encodedUserId;
            String registerResponse = httpHandler.makeServiceCall(registerUrl);
            Log.d(DbSyncService.class.getSimpleName(), "User restored tokens. Registered again at server:" + registerResponse);
        }
    }

    private void storeLocally(String token, String tokenName){
        //No need of thread here because this is already a service designed to run in background
        DbManager.addOwnTokenOnly(this, token, tokenName);
    }

    /**
     * Posts one notification with the number of expired alarms, opening MainActivity over its
     * parent stack.
     */
    private void sendExpiredNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.imgpsh_fullsize)
                .setContentTitle(getString(R.string.alarms_notification_title))
                .setContentText(alarmExpired + " " + getString(R.string.expired_notification_message))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setAction(DBSYNC);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        // FLAG_UPDATE_CURRENT reuses a pending intent with the same request code and updates it
        // instead of creating another.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is shared with the single-added-alarm notification, so either one
        // replaces the other.
        manager.notify(1, builder.build());
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern waits 500 ms then vibrates 500 ms; -1 means it is not repeated.
        vibrator.vibrate(new long[]{500, 500}, -1);
    }

    /**
     * Exactly one added alarm, with no deletions and no edits, gets a detailed notification
     * showing its date and token name; every other mix gets a summary from
     * computeNotificationString under id 2.
     */
    private void sendNotifications(){
        Calendar calendar = Calendar.getInstance();
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        if (alarmAdded.size() == 1 && alarmDeleted < 1 && alarmEdited < 1){
            Alarms alarm = alarmAdded.get(0);
            // The alarm's month is passed to Calendar unchanged, so getMonth must be zero-based
            // for the date to come out right; seconds and milliseconds keep their current values,
            // but the SHORT format does not show them.
            calendar.set(alarm.getYear(), alarm.getMonth(), alarm.getDay(), alarm.getHour(),
                    alarm.getMinutes());
            String addedAlarmsString = getString(R.string.new_alarm_notification_content) + " " + dateFormat.format(calendar.getTime());
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.drawable.imgpsh_fullsize)
                    .setContentTitle(getString(R.string.new_alarm_notification_title) + " " + alarm.getTokenName())
                    .setContentText(addedAlarmsString)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.setAction(DBSYNC);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);

            // The request code is the alarm's local id, so each single-add notification gets its
            // own pending intent even though the notification id stays 1.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(alarm.getId(), PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(1, builder.build());
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(new long[]{500, 500}, -1);
        } else {
            // Can be an empty string when changes were flagged but no counter moved, for example
            // when every delete found no local row.
            String alarmChanges = computeNotificationString(alarmAdded, alarmDeleted, alarmEdited);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.drawable.imgpsh_fullsize)
                    .setContentTitle(getString(R.string.alarms_notification_title))
                    .setContentText(alarmChanges)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.setAction(DBSYNC);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);

            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(2, builder.build());
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(new long[]{500, 500}, -1);
        }
    }

    /**
     * Builds the summary text. Example: 2 added, 1 deleted and 0 edited give "2 <added> <and> 1
     * <deleted>"; 0 added, 0 deleted and 3 edited give "3 <edited>"; all zero gives "".
     */
    private String computeNotificationString(List<Alarms> alarmAdded, int alarmDeleted, int alarmEdited) {
        String alarmChanges = "";

        if (alarmAdded.size() >= 1) {
            alarmChanges = alarmAdded.size() + " " + getString(R.string.alarms_notification_added);
            if (alarmDeleted >= 1) {
                alarmChanges = alarmChanges.concat(" " + getString(R.string.and) + " " + alarmDeleted + " "
                        + getString(R.string.alarms_notification_deleted));
            }
        } else {
            if (alarmDeleted >= 1){
                alarmChanges = alarmDeleted + " " + getString(R.string.alarms_notification_deleted);
            }
        }

        // Edits are joined with "and" only when an added or deleted part comes before them;
        // otherwise the edit count stands alone.
        if (alarmEdited >= 1 && (alarmAdded.size() >= 1 || alarmDeleted >= 1)) {
            alarmChanges = alarmChanges.concat(" " + getString(R.string.and) + " "
                    + alarmEdited + " " + getString(R.string.alarms_notification_edited));
        } else {
            if (alarmEdited >= 1){
                alarmChanges = alarmEdited + " " + getString(R.string.alarms_notification_edited);
            }
        }

        return alarmChanges;
    }
}
