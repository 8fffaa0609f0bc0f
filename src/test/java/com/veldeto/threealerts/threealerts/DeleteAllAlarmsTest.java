/*
 * Seeds three alarms: one under an own TOKEN, one NOT_SHARED and one under a downloaded
 * EXTERNAL_TOKEN. It also adds one token-only row for each token, then runs the recreate action so
 * all three alarms are scheduled. Each test sends the delete-all intent with one of the two flags
 * set. It then checks both what is left in AlarmManager and which rows remain; the token-only rows
 * survive either choice.
 */
package com.veldeto.threealerts.threealerts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** AlarmService "delete all alarms" with only one of the two kinds chosen in the delete dialog. */
@RunWith(RobolectricTestRunner.class)
public class DeleteAllAlarmsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private int shared;
    private int notShared;
    private int downloaded;
    private int homeToken;
    private int clubToken;

    @Before
    public void setUp() {
        // MainActivity is built and set up before any row is written.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        shared = Rows.insert(Rows.with(Rows.alarm(7, 0), "TOKEN", "tok-home"));
        notShared = Rows.insert(Rows.with(Rows.alarm(8, 0), "NOT_SHARED", "NOT_SHARED"));
        downloaded = Rows.insert(Rows.with(Rows.alarm(9, 0), "EXTERNAL_TOKEN", "tok-club"));
        homeToken = Rows.insert(Rows.token("TOKEN", "tok-home", "Home"));
        clubToken = Rows.insert(Rows.token("EXTERNAL_TOKEN", "tok-club", "Club"));
        // Recreate puts all three alarms into AlarmManager, so the tests can see which ones
        // delete-all cancels.
        runAlarmService(new Intent(app, AlarmService.class).setAction("recreate"));
    }

    @Test
    public void ownOnlyRemovesSharedAndUnsharedOwnAlarmsAndKeepsDownloadedOnes() {
        // With TOKEN set alone, both the shared and the NOT_SHARED own alarms go, from
        // AlarmManager and from the table.
        runAlarmService(deleteAll(true, false));

        assertEquals(Collections.singletonList(downloaded), scheduledIds());
        assertEquals(Arrays.asList(downloaded, homeToken, clubToken), rowsLeft());
    }

    @Test
    public void downloadedOnlyRemovesDownloadedAlarmsAndKeepsOwnOnes() {
        // With EXTERNAL_TOKEN set alone, only the downloaded alarm goes, and both token rows stay.
        runAlarmService(deleteAll(false, true));

        assertEquals(Arrays.asList(shared, notShared), scheduledIds());
        assertEquals(Arrays.asList(shared, notShared, homeToken, clubToken), rowsLeft());
    }

    /** The intent AccountActivity sends after the confirmation. */
    private Intent deleteAll(boolean own, boolean downloaded) {
        return new Intent(app, AlarmService.class).setAction("delete all alarms")
                .putExtra("TOKEN", own).putExtra("EXTERNAL_TOKEN", downloaded);
    }

    /**
     * Collects the ids of every row in _id order, since Rows.query sorts by _id, so the result
     * compares directly against lists in insertion order.
     */
    private static List<Integer> rowsLeft() {
        List<Integer> ids = new ArrayList<>();
        try (Cursor rows = Rows.query(null)) {
            while (rows.moveToNext()) {
                ids.add(rows.getInt(rows.getColumnIndex("_id")));
            }
        }
        return ids;
    }

    /**
     * Collects the _id extra of each scheduled PendingIntent, sorted so the order kept by
     * AlarmManager does not matter. An intent without the extra would show up as -1.
     */
    private List<Integer> scheduledIds() {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        List<Integer> ids = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            ids.add(shadowOf(alarm.operation).getSavedIntent().getIntExtra("_id", -1));
        }
        Collections.sort(ids);
        return ids;
    }

    private static void runAlarmService(Intent intent) {
        // Calls onHandleIntent directly on the created service, so the work runs on the test
        // thread and is done when the call returns.
        Robolectric.buildIntentService(AlarmService.class, intent).create().get().onHandleIntent(intent);
    }
}
