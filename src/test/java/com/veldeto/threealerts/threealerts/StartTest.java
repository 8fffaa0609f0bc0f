/*
 * Checks what a launch leaves behind. ThreeAlerts is created before the test body, so its sync
 * service start and periodic job 1 can be read at once; launching MainActivity must then store a
 * user id and a GMT time zone, show OwnAlarmsFragment with the floating button, and list an
 * alarm's hour and minutes with two digits each. The second test checks that a half-hour zone
 * keeps its minutes.
 */
package com.veldeto.threealerts.threealerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsDrawerAndOwnAlarmsList() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ThreeAlerts);
        // The first started service is the launch sync ThreeAlerts starts when created.
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DbSyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals("store all alarms", sync.getAction());
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertTrue(jobs.getPendingJob(1).isPeriodic());
        // A 07:05 alarm marked NOT_SHARED, inserted before launch so it appears in the own alarms
        // list.
        Rows.insert(Rows.with(Rows.alarm(7, 5), "NOT_SHARED", "NOT_SHARED"));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch);
        MainActivity activity = controller.setup().get();
        ShadowLooper.idleMainLooper();

        assertNotNull((DrawerLayout) activity.findViewById(R.id.drawer_layout));
        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.user_id), Context.MODE_PRIVATE);
        assertNotNull(prefs.getString(app.getString(R.string.user_id), null));
        assertTrue(prefs.getString("TimeZone", "").startsWith("GMT"));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragments_content) instanceof OwnAlarmsFragment);
        FloatingActionButton fab = (FloatingActionButton) activity.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());

        ListView list = ((OwnAlarmsFragment) activity.getFragmentManager()
                .findFragmentById(R.id.fragments_content)).getListView();
        list.measure(0, 0);
        // Gives the list a size before a row view is built from its adapter.
        list.layout(0, 0, 1080, 1920);
        View first = list.getAdapter().getView(0, null, list);
        // Hour 7 and minute 5 are shown padded as "07" and "05".
        assertEquals("07", ((TextView) first.findViewById(R.id.hour_textview)).getText().toString());
        assertEquals("05", ((TextView) first.findViewById(R.id.minutes_textview)).getText().toString());
    }

    @Test
    public void halfHourZoneIsStoredWithItsMinutes() {
        TimeZone before = TimeZone.getDefault();
        // Changed only around activity setup and restored in finally, so a failure cannot leave
        // the zone changed for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
        try {
            Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        } finally {
            TimeZone.setDefault(before);
        }
        Context app = RuntimeEnvironment.getApplication();
        // GMT-03:30 is stored as GMT-3:30: the hour loses its leading zero, the minutes stay.
        assertEquals("GMT-3:30", app.getSharedPreferences(app.getString(R.string.user_id), Context.MODE_PRIVATE)
                .getString("TimeZone", null));
    }
}
