/*
 * Delivers the alarm that AlarmService scheduled, by sending its stored PendingIntent to
 * AlarmReceiver, and checks what the receiver does for each kind of alarm. A priority 0 alarm
 * opens AlarmFired and starts AlarmPlayService at "level one"; a priority 1 alarm posts a
 * notification instead and, as a one-time alarm, is switched off. A repeating alarm fires only
 * when today is one of its days; otherwise the receiver asks AlarmService to reschedule, and the
 * test runs that request and checks the new trigger time.
 */
package com.veldeto.threealerts.threealerts;

import static com.veldeto.threealerts.threealerts.AlarmTestSupport.app;
import static com.veldeto.threealerts.threealerts.AlarmTestSupport.column;
import static com.veldeto.threealerts.threealerts.AlarmTestSupport.fire;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.text.DateFormat;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    /**
     * Keeps local time near noon so laterToday(1) and the one-day shifts below stay on predictable
     * dates.
     */
    @Rule
    public final TestRule noon = AlarmTestSupport.localTimeNearNoon();

    @Before
    public void setUp() {
        AlarmTestSupport.writeUserPreferences();
        // AsyncTasks run inline, so the receiver's database writes are visible as soon as fire()
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    @Test
    public void oneTimeAlarmOpensAlarmFiredAndPlaysLevelOneAndTheScreenMarksItJustFired() throws Exception {
        int id = AlarmTestSupport.createThroughService(AlarmTestSupport.newAlarm(
                AlarmTestSupport.laterToday(1), AlarmTestSupport.noDays(), "Stretch", "", 0));

        fire(AlarmReceiver.class, id);

        Intent screen = shadowOf(app()).getNextStartedActivity();
        assertEquals(AlarmFired.class.getName(), screen.getComponent().getClassName());
        assertEquals("level one", screen.getStringExtra("levels"));
        assertEquals(id, screen.getIntExtra("_id", -1));
        assertEquals("level one", AlarmTestSupport.nextStartedService(AlarmPlayService.class).getAction());
        // Firing alone leaves JUST_FIRED unset; the mark is written only once the AlarmFired
        // screen is set up.
        assertNull(column(id, "JUST_FIRED"));
        Robolectric.buildActivity(AlarmFired.class, screen).setup();
        assertEquals("JUST_FIRED", column(id, "JUST_FIRED"));
    }

    @Test
    public void lowPriorityAlarmPostsNotificationWithTimeAndOpenLinkAndSwitchesOff() throws Exception {
        Calendar at = AlarmTestSupport.laterToday(1);
        at.set(Calendar.MINUTE, 45);
        int id = AlarmTestSupport.createThroughService(AlarmTestSupport.newAlarm(
                at, AlarmTestSupport.noDays(), "", "http://example.org", 1));

        fire(AlarmReceiver.class, id);

        // A low-priority alarm starts neither a screen nor the sound service.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertNull(AlarmTestSupport.nextStartedService(AlarmPlayService.class));
        Notification posted = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        assertEquals("Three Alerts", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(at.getTime()),
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app().getString(R.string.low_priority_notification_action), posted.actions[0].title.toString());
        // The notification's action opens the alarm's website through its saved intent data.
        assertEquals("http://example.org", shadowOf(posted.actions[0].actionIntent).getSavedIntent().getDataString());
        assertEquals("disabled", column(id, "ENABLED"));
        assertEquals("JUST_FIRED", column(id, "JUST_FIRED"));
    }

    @Test
    public void repeatingAlarmFiresOnlyOnItsWeekdaysAndIsRescheduledForTomorrow() throws Exception {
        Calendar tomorrowAt = AlarmTestSupport.laterToday(1);
        // Both alarms are dated a week back, so only their weekday bits can make them due today.
        Calendar lastWeek = (Calendar) tomorrowAt.clone();
        lastWeek.add(Calendar.DAY_OF_MONTH, -7);
        tomorrowAt.add(Calendar.DAY_OF_MONTH, 1);
        // Maps Calendar's Sunday 1 through Saturday 7 to indices with Monday at 0: Sunday gives (1
        // + 5) % 7 = 6 and Monday gives (2 + 5) % 7 = 0, the order the days array uses.
        int todayIndex = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        boolean[] today = new boolean[7];
        today[todayIndex] = true;
        boolean[] tomorrow = new boolean[7];
        tomorrow[(todayIndex + 1) % 7] = true;
        int firesToday = AlarmTestSupport.createThroughService(
                AlarmTestSupport.newAlarm(lastWeek, today, "", "", 0));
        int firesTomorrow = AlarmTestSupport.createThroughService(
                AlarmTestSupport.newAlarm(lastWeek, tomorrow, "", "", 0));

        // An alarm whose only day is tomorrow opens no screen when delivered today; it only starts
        // AlarmService with "reschedule repeating alarms".
        fire(AlarmReceiver.class, firesTomorrow);
        assertNull(shadowOf(app()).getNextStartedActivity());
        Intent reschedule = AlarmTestSupport.nextStartedService(AlarmService.class);
        assertEquals("reschedule repeating alarms", reschedule.getAction());

        fire(AlarmReceiver.class, firesToday);
        assertEquals(firesToday, shadowOf(app()).getNextStartedActivity().getIntExtra("_id", -1));
        // A repeating alarm stays enabled after it fires, unlike a one-time low-priority alarm.
        assertEquals("ENABLED", column(firesToday, "ENABLED"));

        AlarmTestSupport.runAlarmService(reschedule);
        // Both times are divided by 60000 and compared in whole minutes, which ignores seconds and
        // milliseconds in the scheduled trigger.
        assertEquals(tomorrowAt.getTimeInMillis() / 60000,
                AlarmTestSupport.scheduled(AlarmReceiver.class, firesTomorrow).triggerAtTime / 60000);
    }
}
