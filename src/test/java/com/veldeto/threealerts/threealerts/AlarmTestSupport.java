package com.veldeto.threealerts.threealerts;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.veldeto.threealerts.threealerts.databaseclasses.DbManager;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** Shared set-up for the alarm tests. */
final class AlarmTestSupport {
    private AlarmTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Calendar reads the real clock, so while a test runs the default time zone is chosen to make
     * the local time about noon: no test then runs across a midnight. The old zone comes back after.
     */
    static TestRule localTimeNearNoon() {
        return new ExternalResource() {
            private TimeZone before;

            @Override
            protected void before() {
                before = TimeZone.getDefault();
                long msOfDay = System.currentTimeMillis() % 86400000L;
                int minutes = (int) ((12 * 3600000L - msOfDay) / 60000);
                TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%s%02d:%02d",
                        minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60)));
            }

            @Override
            protected void after() {
                TimeZone.setDefault(before);
            }
        };
    }

    /** The user id and time zone that MainActivity writes and AlarmService needs. */
    static void writeUserPreferences() {
        app().getSharedPreferences(app().getString(R.string.user_id), Context.MODE_PRIVATE).edit()
                .putString(app().getString(R.string.user_id), "user-1")
                .putString("TimeZone", "GMT+0")
                .commit();
    }

    static Alarms newAlarm(Calendar at, boolean[] days, String reminder, String website, int priority) {
        return new Alarms(days, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE),
                at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH),
                reminder, website, "", "", priority);
    }

    /** Stores a not shared, enabled alarm as AlarmService "create" does, without scheduling it. */
    static int storeAlarm(Calendar at, boolean[] days, String reminder, String website, int priority) {
        Uri uri = DbManager.addAlarmNoServer(app().getContentResolver(),
                newAlarm(at, days, reminder, website, priority), "today");
        return Integer.parseInt(uri.getLastPathSegment());
    }

    /** Creates a not shared alarm through AlarmService "create" (stored and scheduled); returns its id. */
    static int createThroughService(Alarms alarm) {
        runAlarmService(new Intent(app(), AlarmService.class).setAction("create").putExtra("alarmclass", alarm));
        Cursor newest = app().getContentResolver().query(ThreeAlerts.ApplicationStrings.CONTENT_URI,
                new String[]{"_id"}, null, null, "_id DESC");
        newest.moveToFirst();
        int id = newest.getInt(0);
        newest.close();
        return id;
    }

    static boolean[] noDays() {
        return new boolean[7];
    }

    /** The next recorded startService intent for the given service, skipping the others. */
    static Intent nextStartedService(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs a recorded AlarmService intent as the system would. */
    static void runAlarmService(Intent intent) {
        Robolectric.buildIntentService(AlarmService.class, intent).create().get().onHandleIntent(intent);
    }

    static ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm scheduled for this receiver and alarm id. */
    static ShadowAlarmManager.ScheduledAlarm scheduled(Class<?> receiver, int id) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(receiver.getName())
                    && intent.getIntExtra("_id", -1) == id) {
                return alarm;
            }
        }
        return null;
    }

    /** Lets AlarmManager deliver the alarm scheduled for this receiver and id. */
    static void fire(Class<?> receiver, int id) throws PendingIntent.CanceledException {
        scheduled(receiver, id).operation.send();
        ShadowLooper.idleMainLooper();
    }

    static String column(int id, String name) {
        Cursor row = DbManager.getOneAlarm(app().getContentResolver(), id);
        row.moveToFirst();
        String value = row.getString(row.getColumnIndex(name));
        row.close();
        return value;
    }

    /** The time this many hours from now (earlier when negative), seconds cleared. */
    static Calendar laterToday(int hours) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, hours);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        return at;
    }
}
