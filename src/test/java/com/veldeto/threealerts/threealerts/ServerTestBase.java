package com.veldeto.threealerts.threealerts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.PersistableBundle;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;

import backend.BackendServer;

/** Starts the backend stand-in, points the app at it and runs what the app hands to its services. */
abstract class ServerTestBase {
    static final String ME = "device-owner";
    static final String OTHER = "other-owner";
    static final String TOKEN = "0b7c64f2-4d1e-4c55-9a51-2f8e4a1d9c333+alarms";

    BackendServer server;
    Application app;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(0);
        System.setProperty("threealerts.server", server.url());
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.user_id), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.user_id), ME).putString("TimeZone", "GMT+1").commit();
        shadowOf(app).clearStartedServices(); // the launch sync of ThreeAlerts.onCreate
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        System.clearProperty("threealerts.server");
        server.stop();
    }

    /** Runs every IntentService the app started, in order, including those they start. */
    void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AlarmService.class.getName())) {
                Robolectric.buildIntentService(AlarmService.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(DbSyncService.class.getName())) {
                Robolectric.buildIntentService(DbSyncService.class, intent).create().get().onHandleIntent(intent);
            }
        }
    }

    /** A request as another device sends it; values are Base64-encoded here. */
    static String send(String q, String... namesAndValues) {
        StringBuilder url = new StringBuilder("http://api.other.example/app/request?q=" + q);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            url.append('&').append(namesAndValues[i]).append('=')
                    .append(Base64.encodeToString(namesAndValues[i + 1].getBytes(), Base64.NO_WRAP));
        }
        return new HttpHandler().makeServiceCall(url.toString());
    }

    /** OTHER's device creates (dw==) or edits (bQ==) an alarm on TOKEN, days from now. */
    static String otherShares(String q, String alarmId, int days, String reminder) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        String alarm = c.get(Calendar.MINUTE) + " " + c.get(Calendar.HOUR_OF_DAY) + " " + c.get(Calendar.DAY_OF_MONTH)
                + " " + (c.get(Calendar.MONTH) + 1) + " 0:0:0:0:0:0:0 " + c.get(Calendar.YEAR);
        return send(q, "token", TOKEN, "alarm", alarm, "info", reminder, "image", "", "url", "", "owner", OTHER,
                "createdon", "now", "alarmid", alarmId, "tokenname", "Family", "timezone", "GMT+1", "priority", "3");
    }

    /** An alarm days from now at 07:30, as AlarmPicker builds it. */
    static Alarms alarmIn(int days, String reminder, String tokenName) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return new Alarms(new boolean[7], 7, 30, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH), reminder, "", "", tokenName, 3);
    }

    /** Creates an own shared alarm on a new token through AlarmService "create"; returns its row. */
    Cursor createShared(Alarms alarm) {
        app.startService(new Intent(app, AlarmService.class).setAction("create").putExtra("alarmclass", alarm)
                .putExtra("UPLOADED", true).putExtra("TOKEN", ""));
        runServices();
        Cursor row = rows("TOKEN IS NOT NULL");
        assertTrue(row.moveToFirst());
        return row;
    }

    /** The _id of an own shared alarm created on a new token. */
    int ownSharedAlarm() {
        Cursor row = createShared(alarmIn(2, "Take pills", "Mine"));
        return row.getInt(row.getColumnIndex("_id"));
    }

    Cursor rows(String where, String... args) {
        return app.getContentResolver().query(ThreeAlerts.ApplicationStrings.CONTENT_URI, null, where, args, "_id");
    }

    /** Whether AlarmManager holds an alarm for the row with this _id. */
    boolean alarmSet(int id) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("_id", -1) == id) {
                return true;
            }
        }
        return false;
    }

    static JobParameters job(int id, PersistableBundle extras) {
        return new JobParameters(null, null, id, extras, null, null, 0, false, false, false, null, null, null);
    }
}
