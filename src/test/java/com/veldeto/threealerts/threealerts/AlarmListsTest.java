/*
 * Drives MainActivity's alarm list under Robolectric and checks what each row shows and what its
 * controls start. Alarms are stored or created first; launch() then builds and resumes the
 * activity and drains the main looper, and list() lays out the fragment's ListView so rows exist
 * as children. The UI's startService calls are only recorded, so each test takes the recorded
 * AlarmService intent and runs it itself before checking the database and the shadow AlarmManager.
 * The noon time zone and the inline AsyncTask executor keep dates on one day and background loads
 * synchronous.
 */
package com.veldeto.threealerts.threealerts;

import static com.veldeto.threealerts.threealerts.AlarmTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.veldeto.threealerts.threealerts.databaseclasses.DbManager;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

@RunWith(RobolectricTestRunner.class)
public class AlarmListsTest {
    /**
     * Moves the default time zone so local time is near noon, so laterToday(2) stays on today's
     * date and a date check cannot cross midnight.
     */
    @Rule
    public final TestRule noon = AlarmTestSupport.localTimeNearNoon();
    private ShadowAlarmManager alarmManager;

    @Before
    public void setUp() {
        AlarmTestSupport.writeUserPreferences();
        // AsyncTasks then run on the calling thread, so database loads and writes have finished
        // before the next assertion reads them.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        alarmManager = AlarmTestSupport.alarmManager();
    }

    /**
     * setup() takes the activity through create, start and resume; idling the main looper then
     * runs work posted during those steps, such as filling the list.
     */
    private static ActivityController<MainActivity> launch(Intent launch) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * A ListView creates its row views only during layout, so without this measure and layout on a
     * fixed 1080 by 1920 screen getChildAt(0) would find no row.
     */
    private static ListView list(MainActivity activity) {
        ListView list = ((ListFragment) activity.getFragmentManager()
                .findFragmentById(R.id.fragments_content)).getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void rowShowsAlarmSwitchesItExpandsAndLongPressEditsOrDeletes() {
        Calendar at = AlarmTestSupport.laterToday(2);
        at.set(Calendar.MINUTE, 5);
        int id = AlarmTestSupport.createThroughService(AlarmTestSupport.newAlarm(at,
                new boolean[]{true, false, true, false, false, false, false}, "Call mum", "http://example.org", 0));
        // createThroughService both stores and schedules, so exactly one alarm is pending before
        // the activity starts.
        assertEquals(1, alarmManager.getScheduledAlarms().size());

        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        ListView list = list(activity);
        View row = list.getChildAt(0);
        assertEquals(String.format("%02d", at.get(Calendar.HOUR_OF_DAY)),
                ((TextView) row.findViewById(R.id.hour_textview)).getText().toString());
        assertEquals("05", ((TextView) row.findViewById(R.id.minutes_textview)).getText().toString());
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(at.getTime()),
                ((TextView) row.findViewById(R.id.alarm_date)).getText().toString());
        // Each chosen day is written followed by a space, so the days {true,false,true,...} give
        // "Monday Wednesday " with a trailing space; index 0 of the array is Monday.
        assertEquals(activity.getString(R.string.monday) + " " + activity.getString(R.string.wednesday) + " ",
                ((TextView) row.findViewById(R.id.days_text)).getText().toString());
        assertEquals(activity.getString(R.string.not_shared_token_name),
                ((TextView) row.findViewById(R.id.own_token_name_text)).getText().toString());
        assertEquals(id, list.getAdapter().getItemId(0));

        // The switch only starts AlarmService with a "disabled" action, and Robolectric just
        // records that start, so the test runs the intent itself before checking the ENABLED
        // column and the cancelled alarm.
        row.findViewById(R.id.alarm_switch).performClick();
        Intent disable = AlarmTestSupport.nextStartedService(AlarmService.class);
        assertEquals("disabled", disable.getAction());
        AlarmTestSupport.runAlarmService(disable);
        assertEquals("disabled", AlarmTestSupport.column(id, "ENABLED"));
        assertTrue(alarmManager.getScheduledAlarms().isEmpty());

        // Clicking a second time re-enables the alarm: the column goes back to "ENABLED" and the
        // alarm is scheduled again.
        row.findViewById(R.id.alarm_switch).performClick();
        AlarmTestSupport.runAlarmService(AlarmTestSupport.nextStartedService(AlarmService.class));
        assertEquals("ENABLED", AlarmTestSupport.column(id, "ENABLED"));
        assertEquals(1, alarmManager.getScheduledAlarms().size());

        row.findViewById(R.id.arrows_expansion).performClick();
        ShadowLooper.idleMainLooper();
        // The row is fetched again after the new layout because the expanded state may be bound to
        // a different child view.
        row = list(activity).getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.child_cardView).getVisibility());
        assertEquals("Call mum", ((TextView) row.findViewById(R.id.user_reminder)).getText().toString());
        assertEquals("http://example.org", ((TextView) row.findViewById(R.id.user_website)).getText().toString());
        View rebound = list.getAdapter().getView(0, null, list); // as when scrolled away and back
        assertEquals("Call mum", ((TextView) rebound.findViewById(R.id.user_reminder)).getText().toString());
        assertEquals("http://example.org", ((TextView) rebound.findViewById(R.id.user_website)).getText().toString());

        // Item 0 of the long-press menu opens AlarmEdit for the row's id, and item 1 starts
        // AlarmService with "delete", which removes the row and cancels its alarm.
        chooseFromLongPressMenu(list, row, 0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlarmEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getIntExtra("_id", -1));

        chooseFromLongPressMenu(list, row, 1);
        Intent delete = AlarmTestSupport.nextStartedService(AlarmService.class);
        assertEquals("delete", delete.getAction());
        AlarmTestSupport.runAlarmService(delete);
        assertEquals(0, DbManager.getOneAlarm(app().getContentResolver(), id).getCount());
        assertTrue(alarmManager.getScheduledAlarms().isEmpty());
    }

    /**
     * Calls the long-press listener directly instead of sending touch events, takes the dialog it
     * shows, and clicks menu position item; the looper is drained after each step so the dialog
     * and the click's work take effect.
     */
    private static void chooseFromLongPressMenu(ListView list, View row, int item) {
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, list.getAdapter().getItemId(0));
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, item, 0);
        ShadowLooper.idleMainLooper();
    }

    /**
     * One alarm is the user's own and one is added as from another user; both start marked just
     * fired, so the own list shows a GradientDrawable highlight on its card. Leaving the own list
     * (ACTION_MAIN) clears only the own mark, and leaving the added list, opened with the DBSYNC
     * action, clears only the added one.
     */
    @Test
    public void leavingTheOwnOrAddedAlarmsListClearsTheJustFiredHighlight() {
        Calendar at = AlarmTestSupport.laterToday(2);
        int own = AlarmTestSupport.storeAlarm(at, AlarmTestSupport.noDays(), "", "", 0);
        Uri added = DbManager.addAlarm(app().getContentResolver(),
                AlarmTestSupport.newAlarm(at, AlarmTestSupport.noDays(), "", "", 0), "today", "friend", "their-token", true);
        int addedId = Integer.parseInt(added.getLastPathSegment());
        DbManager.setJustFired(app(), own);
        DbManager.setJustFired(app(), addedId);

        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(list(controller.get()).getChildAt(0).findViewById(R.id.own_alarms_cardview).getBackground()
                instanceof GradientDrawable);
        controller.pause().stop();
        assertEquals("", AlarmTestSupport.column(own, "JUST_FIRED"));
        assertEquals("JUST_FIRED", AlarmTestSupport.column(addedId, "JUST_FIRED"));

        controller = launch(new Intent(DbSyncService.DBSYNC));
        list(controller.get());
        controller.pause().stop();
        assertEquals("", AlarmTestSupport.column(addedId, "JUST_FIRED"));
    }

    @Test
    public void firstStartShowsTheAlarmHintOnceAfterThreeSeconds() {
        // Clearing the preferences file makes the next launch count as the first start.
        app().getSharedPreferences(app().getString(R.string.user_id), Context.MODE_PRIVATE).edit().clear().commit();
        AlarmTestSupport.storeAlarm(AlarmTestSupport.laterToday(2), AlarmTestSupport.noDays(), "", "", 0);

        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        list(activity);
        // The FirstTime flag is already false right after the first launch, before the hint has
        // appeared.
        assertFalse(app().getSharedPreferences(app().getString(R.string.user_id), Context.MODE_PRIVATE)
                .getBoolean("FirstTime", true));
        assertNull(hint(activity));
        // The hint shows only once three seconds of main looper time have passed, so it is absent
        // before this call and present after.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        MaterialShowcaseView hint = hint(activity);
        assertTrue(texts(hint).contains(activity.getString(R.string.alarm_hint_title)));
        assertTrue(texts(hint).contains(activity.getString(R.string.alarm_hint_message)));
        // The hint's only Button dismisses it, and the hint view is then gone from the window.
        find(hint, Button.class).performClick();
        assertNull(hint(activity));
        // The activity is destroyed so the next launch builds a fresh one that reads the stored
        // FirstTime flag, now false, and shows no hint.
        controller.pause().stop().destroy();

        activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        list(activity);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(hint(activity));
    }

    /**
     * Searches the whole decor view, so the result is null whenever no showcase view is attached.
     */
    private static MaterialShowcaseView hint(MainActivity activity) {
        return find(activity.getWindow().getDecorView(), MaterialShowcaseView.class);
    }

    /** The first view of this type in the tree, or null. */
    private static <T> T find(View view, Class<T> type) {
        // The search is depth first and checks a view before its children, so the outermost and
        // earliest match wins.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of all TextViews under the view, one a line. */
    private static String texts(View view) {
        // A Button is a TextView, so button labels are included as well; a TextView's text ends
        // the search down that branch.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
