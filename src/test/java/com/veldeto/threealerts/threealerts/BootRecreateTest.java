/*
 * Tests the boot path end to end. A BOOT_COMPLETED broadcast has to start AlarmService with the
 * recreate action, and running that intent has to schedule the stored enabled alarms again. Rows
 * are first written by AlarmTestSupport.storeAlarm. Results are then read back from the shadow
 * AlarmManager through scheduled, and from the stored rows through column.
 */
package com.veldeto.threealerts.threealerts;

import static com.veldeto.threealerts.threealerts.AlarmTestSupport.app;
import static com.veldeto.threealerts.threealerts.AlarmTestSupport.column;
import static com.veldeto.threealerts.threealerts.AlarmTestSupport.scheduled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.veldeto.threealerts.threealerts.databaseclasses.DbManager;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BootRecreateTest {
    @Rule
    public final TestRule noon = AlarmTestSupport.localTimeNearNoon();

    @Before
    public void setUp() {
        // User preferences are written before every test, ahead of the boot.
        AlarmTestSupport.writeUserPreferences();
    }

    private static void boot() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered only once the main looper runs, so the started service intent
        // can be found only after this.
        ShadowLooper.idleMainLooper();
        Intent recreate = AlarmTestSupport.nextStartedService(AlarmService.class);
        assertEquals("recreate", recreate.getAction());
        // The service is run directly on the recreate intent, so all scheduling is done by the
        // time boot returns.
        AlarmTestSupport.runAlarmService(recreate);
    }

    @Test
    public void bootSetsEnabledAlarmsAgainAndSwitchesOffExpiredOnes() {
        Calendar future = AlarmTestSupport.laterToday(2);
        int coming = AlarmTestSupport.storeAlarm(future, AlarmTestSupport.noDays(), "", "", 0);
        int expired = AlarmTestSupport.storeAlarm(AlarmTestSupport.laterToday(-2), AlarmTestSupport.noDays(), "", "", 0);

        boot();

        // Dividing by 1000 compares the times to the second and ignores milliseconds.
        assertEquals(future.getTimeInMillis() / 1000, scheduled(AlarmReceiver.class, coming).triggerAtTime / 1000);
        // The one-time alarm from two hours ago gets no AlarmManager entry, and its row is
        // switched to disabled.
        assertNull(scheduled(AlarmReceiver.class, expired));
        assertEquals("disabled", column(expired, "ENABLED"));
        assertEquals("ENABLED", column(coming, "ENABLED"));
    }

    @Test
    public void repeatingAlarmsAreSetForTodayOrTomorrowAndDisabledOnesAreLeftAlone() {
        boolean[] weekdays = {true, true, true, true, true, false, false};
        Calendar later = AlarmTestSupport.laterToday(2);
        Calendar lastWeekLater = (Calendar) later.clone();
        lastWeekLater.add(Calendar.DAY_OF_MONTH, -7);
        Calendar earlier = AlarmTestSupport.laterToday(-2);
        Calendar lastWeekEarlier = (Calendar) earlier.clone();
        lastWeekEarlier.add(Calendar.DAY_OF_MONTH, -7);
        // Both repeating alarms are stored with dates a week back, so boot has to move them
        // forward instead of using the stored date.
        int laterToday = AlarmTestSupport.storeAlarm(lastWeekLater, weekdays, "", "", 0);
        int earlierToday = AlarmTestSupport.storeAlarm(lastWeekEarlier, weekdays, "", "", 0);
        int disabled = AlarmTestSupport.storeAlarm(AlarmTestSupport.laterToday(3), AlarmTestSupport.noDays(), "", "", 0);
        DbManager.disableAlarm(app(), disabled);

        boot();

        // Times are compared to the minute; the alarm whose time is still ahead today is set for
        // today.
        assertEquals(later.getTimeInMillis() / 60000, scheduled(AlarmReceiver.class, laterToday).triggerAtTime / 60000);
        // The alarm whose time has already passed today goes to the same time tomorrow. Unlike a
        // passed one-time alarm, its row stays enabled.
        earlier.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(earlier.getTimeInMillis() / 60000, scheduled(AlarmReceiver.class, earlierToday).triggerAtTime / 60000);
        assertNull(scheduled(AlarmReceiver.class, disabled));
        assertEquals("ENABLED", column(earlierToday, "ENABLED"));
    }
}
