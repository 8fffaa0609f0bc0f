/*
 * Tests the screen shown when an alarm goes off, and its three-level escalation. Alarms are
 * stored, fired through AlarmReceiver or LevelsReceiver, and the screen is built from the activity
 * intent that receiver started. Snooze, the one-minute timeout and dismiss are checked through the
 * next LevelsReceiver alarm scheduled for that _id, whether the sound service was stopped, and the
 * stored ENABLED value. Going from level three back to level one raises the level count, and the
 * timeout in cycle four ends the alarm.
 */
package com.veldeto.threealerts.threealerts;

import static com.veldeto.threealerts.threealerts.AlarmTestSupport.app;
import static com.veldeto.threealerts.threealerts.AlarmTestSupport.column;
import static com.veldeto.threealerts.threealerts.AlarmTestSupport.fire;
import static com.veldeto.threealerts.threealerts.AlarmTestSupport.scheduled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AlarmFiredTest {
    @Rule
    public final TestRule noon = AlarmTestSupport.localTimeNearNoon();

    @Before
    public void setUp() {
        AlarmTestSupport.writeUserPreferences();
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Sets level one's snooze time to 60 seconds, which the first test expects.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("one_snooze_time_list", "60").commit();
    }

    /** Opens AlarmFired as LevelsReceiver does for this level and cycle count. */
    private static AlarmFired openAtLevel(int id, String level, int count) {
        new LevelsReceiver().onReceive(app(), new Intent(app(), LevelsReceiver.class).setAction(level)
                .putExtra("_id", id).putExtra("level count", count));
        // Drops the services the receiver started, so the checks below see only what the screen
        // does.
        shadowOf(app()).clearStartedServices();
        return Robolectric.buildActivity(AlarmFired.class, shadowOf(app()).getNextStartedActivity()).setup().get();
    }

    private static void assertSoundStopped() {
        // Stopping AlarmPlayService is what silences the alarm sound.
        Intent stopped = shadowOf(app()).getNextStoppedService();
        assertEquals(AlarmPlayService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void screenShowsReminderAndSnoozeBringsTheNextLevelAfterTheSnoozeTime() throws Exception {
        int id = AlarmTestSupport.createThroughService(AlarmTestSupport.newAlarm(
                AlarmTestSupport.laterToday(1), AlarmTestSupport.noDays(), "Stretch", "", 0));
        // Firing AlarmReceiver starts this screen at level one.
        fire(AlarmReceiver.class, id);
        AlarmFired screen = Robolectric.buildActivity(AlarmFired.class, shadowOf(app()).getNextStartedActivity())
                .setup().get();
        shadowOf(app()).clearStartedServices();

        assertEquals("Stretch", ((TextView) screen.findViewById(R.id.alarm_fired_reminder)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.alarm_fired_reminder_subheader).getVisibility());
        // The website subheader is hidden because the alarm's website is empty.
        assertEquals(View.GONE, screen.findViewById(R.id.alarm_fired_website_subheader).getVisibility());

        long snoozedAt = System.currentTimeMillis();
        screen.findViewById(R.id.snooze_button).performClick();
        assertSoundStopped();
        assertTrue(screen.isFinishing());
        ShadowAlarmManager.ScheduledAlarm next = scheduled(LevelsReceiver.class, id);
        assertEquals("level two", shadowOf(next.operation).getSavedIntent().getAction());
        // Rounded to the nearest second: a gap of 60,020 ms gives (60020 + 500) / 1000 = 60.
        assertEquals(60, (next.triggerAtTime - snoozedAt + 500) / 1000);

        // When the snoozed alarm fires, LevelsReceiver opens the screen again at "level two" and
        // starts the sound service with the same action.
        fire(LevelsReceiver.class, id);
        Intent levelTwo = shadowOf(app()).getNextStartedActivity();
        assertEquals(AlarmFired.class.getName(), levelTwo.getComponent().getClassName());
        assertEquals("level two", levelTwo.getStringExtra("levels"));
        assertEquals("level two", AlarmTestSupport.nextStartedService(AlarmPlayService.class).getAction());
    }

    @Test
    public void levelThreeGoesBackToLevelOneAfter300SecondsCountingACycle() {
        int id = AlarmTestSupport.storeAlarm(AlarmTestSupport.laterToday(1), AlarmTestSupport.noDays(), "", "", 0);
        AlarmFired screen = openAtLevel(id, "level three", 2);

        long snoozedAt = System.currentTimeMillis();
        screen.findViewById(R.id.snooze_button).performClick();

        Intent next = shadowOf(scheduled(LevelsReceiver.class, id).operation).getSavedIntent();
        // Snoozing at level three schedules level one 300 seconds later, with the count raised
        // from 2 to 3.
        assertEquals("level one", next.getAction());
        assertEquals(3, next.getIntExtra("level count", -1));
        assertEquals(300, (scheduled(LevelsReceiver.class, id).triggerAtTime - snoozedAt + 500) / 1000);
    }

    @Test
    public void oneMinuteTimeoutEscalatesButInTheFourthCycleEndsTheAlarm() {
        int id = AlarmTestSupport.storeAlarm(AlarmTestSupport.laterToday(1), AlarmTestSupport.noDays(), "", "", 0);
        AlarmFired first = openAtLevel(id, "level one", 1);
        // Nothing is scheduled at 59 seconds. At 60 the timeout acts like a snooze to level two
        // and leaves the alarm enabled.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertNull(scheduled(LevelsReceiver.class, id));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("level two", shadowOf(scheduled(LevelsReceiver.class, id).operation).getSavedIntent().getAction());
        assertSoundStopped();
        assertTrue(first.isFinishing());
        assertEquals("ENABLED", column(id, "ENABLED"));

        int last = AlarmTestSupport.storeAlarm(AlarmTestSupport.laterToday(1), AlarmTestSupport.noDays(), "", "", 0);
        // The same timeout in cycle four schedules nothing and stores the alarm as disabled.
        AlarmFired fourth = openAtLevel(last, "level one", 4);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertSoundStopped();
        assertTrue(fourth.isFinishing());
        assertNull(scheduled(LevelsReceiver.class, last));
        assertEquals("disabled", column(last, "ENABLED"));
    }

    @Test
    public void dismissStopsTheSoundAndSwitchesOffButARepeatingAlarmStaysEnabled() {
        int once = AlarmTestSupport.storeAlarm(AlarmTestSupport.laterToday(1), AlarmTestSupport.noDays(), "", "", 0);
        // A repeating alarm with its first five day flags set.
        int weekly = AlarmTestSupport.storeAlarm(AlarmTestSupport.laterToday(1),
                new boolean[]{true, true, true, true, true, false, false}, "", "", 0);

        AlarmFired onceScreen = openAtLevel(once, "level two", 1);
        onceScreen.findViewById(R.id.dismiss_button).performClick();
        assertSoundStopped();
        assertTrue(onceScreen.isFinishing());
        // Dismiss switches a one-off alarm off, while the repeating one below stays "ENABLED".
        assertEquals("disabled", column(once, "ENABLED"));

        openAtLevel(weekly, "level one", 1).findViewById(R.id.dismiss_button).performClick();
        assertSoundStopped();
        assertEquals("ENABLED", column(weekly, "ENABLED"));
    }

    @Test
    public void dismissAfterAPauseAndResumeLeavesNoEarlierTimeoutToBringTheAlarmBack() {
        int id = AlarmTestSupport.storeAlarm(AlarmTestSupport.laterToday(1), AlarmTestSupport.noDays(), "", "", 0);
        new LevelsReceiver().onReceive(app(), new Intent(app(), LevelsReceiver.class).setAction("level one")
                .putExtra("_id", id).putExtra("level count", 1));
        ActivityController<AlarmFired> screen = Robolectric.buildActivity(AlarmFired.class,
                shadowOf(app()).getNextStartedActivity()).setup().pause().resume();
        screen.get().findViewById(R.id.dismiss_button).performClick();
        screen.pause().stop().destroy();
        // Runs past the 60-second timeout: nothing may be scheduled, and the alarm stays disabled.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertNull(scheduled(LevelsReceiver.class, id));
        assertEquals("disabled", column(id, "ENABLED"));
    }
}
