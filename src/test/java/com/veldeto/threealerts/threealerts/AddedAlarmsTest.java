/*
 * Tests the list of downloaded alarms reached from the drawer. It checks how rows show time, date,
 * days, token name and reminder, that the reminder survives view reuse, and that the switch and
 * long-press delete go through AlarmService. A second test opens the main activity with the sync
 * action and expects this list with its drawer item checked. Services run by calling
 * onHandleIntent directly, and scheduling is read from the shadow AlarmManager.
 */
package com.veldeto.threealerts.threealerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddedAlarmsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Test
    public void addedAlarmsListShowsRowsAndSwitchesExpandsAndDeletes() {
        // The seven-slot days string has slots 1 and 3 set, which the row shows as "Mon Wed".
        int early = Rows.insert(Rows.with(Rows.alarm(7, 5), "EXTERNAL_TOKEN", "tok-club", "TOKEN_NAME", "Club",
                "REPEATING_DAYS", "1:0:1:0:0:0:0", "REMINDER", "Bring shoes"));
        // A second alarm of the same token, at 14:45, with no days or reminder.
        int late = Rows.insert(Rows.with(Rows.alarm(14, 45), "EXTERNAL_TOKEN", "tok-club", "TOKEN_NAME", "Club"));
        MainActivity main = launchAndSchedule();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_added_alarms, 0);
        ShadowLooper.idleMainLooper();
        ListFragment added = (ListFragment) main.getFragmentManager().findFragmentById(R.id.fragments_content);
        assertEquals(AddedAlarmsFragment.class, added.getClass());
        ListView list = added.getListView();

        // The 14:45 row is adapter item 0 and the 07:05 row is item 1.
        assertEquals(late, list.getAdapter().getItemId(0));
        // Hour, separator and minutes are three sibling views under the hour view's parent; joined
        // they must read "14:45".
        ViewGroup time = (ViewGroup) list.getAdapter().getView(0, null, list).findViewById(R.id.hour_textview).getParent();
        assertEquals("14:45", text(time.getChildAt(0)) + text(time.getChildAt(1)) + text(time.getChildAt(2)));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("07", text(row, R.id.hour_textview));
        assertEquals("05", text(row, R.id.minutes_textview));
        // Expected date is March 10 (month index 2) of next year, in the default locale's medium
        // format.
        Calendar date = Calendar.getInstance();
        date.set(Calendar.getInstance().get(Calendar.YEAR) + 1, 2, 10);
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(date.getTime()),
                text(row, R.id.alarm_date));
        // Trimmed because only the day names are checked, not the spacing around them.
        assertEquals("Mon Wed", text(row, R.id.days_text).trim());
        assertEquals("Club", text(row, R.id.added_token_name_text));

        row.findViewById(R.id.arrows_expansion).performClick();
        // Rebinding the same view after the arrow click shows the child card and the reminder.
        row = list.getAdapter().getView(1, row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.child_cardView).getVisibility());
        assertEquals("Bring shoes", text(row, R.id.user_reminder));
        View recycled = list.getAdapter().getView(0, null, list); // last bound to the other row
        // The reminder text comes from the row being bound, not from whatever the reused view
        // showed before.
        assertEquals("Bring shoes", text(list.getAdapter().getView(1, recycled, list), R.id.user_reminder));

        shadowOf(app).clearStartedServices();
        // Toggling the switch starts AlarmService; after it runs, the early row is stored as
        // "disabled" and only the late alarm stays scheduled.
        row.findViewById(R.id.alarm_switch).performClick();
        runAlarmService(shadowOf(app).getNextStartedService());
        assertEquals("disabled", column(early, "ENABLED"));
        assertEquals(Collections.singletonList(late), scheduledIds());

        // A long press asks for confirmation, and its positive button starts the delete service.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, list.getAdapter().getItemId(1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent delete = shadowOf(app).getNextStartedService();
        assertEquals("delete downloaded alarm", delete.getAction());
        runAlarmService(delete);
        // The first delete removes the 07:05 row outright.
        try (Cursor gone = Rows.query("_id=" + early)) {
            assertEquals(0, gone.getCount());
        }
        // The remaining 14:45 row is still item 0.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list),
                0, list.getAdapter().getItemId(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        runAlarmService(shadowOf(app).getNextStartedService());
        // After the second delete nothing is scheduled, but the row stays, keeping its
        // EXTERNAL_TOKEN with a null HOUR.
        assertEquals(Collections.emptyList(), scheduledIds());
        assertEquals(null, column(late, "HOUR"));
        assertEquals("tok-club", column(late, "EXTERNAL_TOKEN"));
    }

    @Test
    public void syncNotificationOpensTheAddedAlarmsWithItsDrawerItemChecked() {
        // Launched with DbSyncService's DBSYNC action instead of MAIN.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).setAction(DbSyncService.DBSYNC)).setup().get();
        ShadowLooper.idleMainLooper();

        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragments_content) instanceof AddedAlarmsFragment);
        NavigationView drawer = main.findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().findItem(R.id.nav_added_alarms).isChecked());
    }

    private MainActivity launchAndSchedule() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        // Recreating must schedule both inserted alarms.
        runAlarmService(new Intent(app, AlarmService.class).setAction("recreate"));
        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());
        return main;
    }

    private List<Integer> scheduledIds() {
        List<Integer> ids = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Each scheduled alarm is identified by the "_id" extra of its pending intent; -1
            // marks an intent that has none.
            ids.add(shadowOf(alarm.operation).getSavedIntent().getIntExtra("_id", -1));
        }
        return ids;
    }

    private static void runAlarmService(Intent intent) {
        Robolectric.buildIntentService(AlarmService.class, intent).create().get().onHandleIntent(intent);
    }

    private static String column(int id, String column) {
        try (Cursor row = Rows.query("_id=" + id)) {
            // Assumes the row exists; getString gives null for an SQL NULL, which the HOUR check
            // above relies on.
            row.moveToFirst();
            return row.getString(row.getColumnIndex(column));
        }
    }

    private static String text(View row, int id) {
        return text(row.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
