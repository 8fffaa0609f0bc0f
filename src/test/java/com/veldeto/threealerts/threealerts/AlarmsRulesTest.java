/*
 * Checks the Alarms rules on objects built by AlarmTestSupport.newAlarm, whose arguments are a
 * start Calendar, the seven day flags, a reminder, a website and a priority. One test sets alarms
 * one hour behind and one hour ahead of now and checks expiry, repetition and the moves to today
 * or tomorrow. Another reads the countdown toast from showSleepingTime. The last one sends an
 * alarm through a Parcel and reads it back.
 */
package com.veldeto.threealerts.threealerts;

import static com.veldeto.threealerts.threealerts.AlarmTestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The date, weekday and expiry rules of Alarms that scheduling, firing and boot rely on. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsRulesTest {
    /**
     * The tests here treat offsets of an hour or a few hours from now as still falling today, so
     * they run under the near-noon local time rule.
     */
    @Rule
    public final TestRule noon = AlarmTestSupport.localTimeNearNoon();

    @Test
    public void expiryAndTheTodayOrTomorrowChoiceFollowTheClock() {
        // One alarm is an hour ago and one is an hour ahead; both have no day flags, so neither
        // repeats.
        Alarms past = AlarmTestSupport.newAlarm(AlarmTestSupport.laterToday(-1), AlarmTestSupport.noDays(), "", "", 0);
        Alarms coming = AlarmTestSupport.newAlarm(AlarmTestSupport.laterToday(1), AlarmTestSupport.noDays(), "", "", 0);
        assertTrue(past.isExpired());
        assertFalse(coming.isExpired());
        assertFalse(past.isRepeating());
        // A single set flag, here the last of the seven, is enough to make an alarm repeating.
        assertTrue(AlarmTestSupport.newAlarm(AlarmTestSupport.laterToday(1),
                new boolean[]{false, false, false, false, false, false, true}, "", "", 0).isRepeating());
        // Both alarms are one-time alarms, so this check turns only on whether the time of day is
        // still ahead of now.
        assertFalse(past.isRepeatingAfterCurrentHours());
        assertTrue(coming.isRepeatingAfterCurrentHours());

        // Worked case: if now is 12:00 on the 10th, tomorrow becomes 11:00 on the 11th and
        // lastYear 11:00 on the 10th a year earlier. setForTomorrow has to replace the whole date
        // but keep the hour, and the asserts below check this field by field.
        Calendar tomorrow = AlarmTestSupport.laterToday(-1);
        // The clone is taken before the day is added, so lastYear keeps today's date and only its
        // year moves back.
        Calendar lastYear = (Calendar) tomorrow.clone();
        lastYear.add(Calendar.YEAR, -1);
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Alarms moved = AlarmTestSupport.newAlarm(lastYear, AlarmTestSupport.noDays(), "", "", 0);
        moved.setForTomorrow();
        assertEquals(tomorrow.get(Calendar.YEAR), moved.getYear());
        assertEquals(tomorrow.get(Calendar.MONTH), moved.getMonth());
        assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH), moved.getDay());
        assertEquals(tomorrow.get(Calendar.HOUR_OF_DAY), moved.getHour());
        // A time an hour ago, once moved to tomorrow, is no longer expired.
        assertFalse(moved.isExpired());
        moved.setForToday();
        // setForToday puts the date back on today's day of the month.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), moved.getDay());
    }

    @Test
    public void timeLeftToastCountsHoursAndMinutesAndWarnsAboutThePast() {
        // Ninety minutes ahead has to read as 1 hour and 30 minutes.
        Calendar inNinetyMinutes = Calendar.getInstance();
        inNinetyMinutes.add(Calendar.MINUTE, 90);
        AlarmTestSupport.newAlarm(inNinetyMinutes, AlarmTestSupport.noDays(), "", "", 0).showSleepingTime(app());
        // 29 only when a minute ends between building the alarm and showing the toast
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Alarm goes off in 1 hour and (30|29) minutes"));
        // This adds 14340 minutes, so the total from now is 90 + 14340 = 14430 minutes, exactly 10
        // days and 30 minutes. With zero hours, the text lists only days and minutes.
        inNinetyMinutes.add(Calendar.MINUTE, 10 * 24 * 60 - 60);
        AlarmTestSupport.newAlarm(inNinetyMinutes, AlarmTestSupport.noDays(), "", "", 0).showSleepingTime(app());
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Alarm goes off in 10 days, (30|29) minutes"));

        // A time that has already passed gets the fixed past-time message instead of a countdown.
        AlarmTestSupport.newAlarm(AlarmTestSupport.laterToday(-1), AlarmTestSupport.noDays(), "", "", 0)
                .showSleepingTime(app());
        assertEquals(app().getString(R.string.alarm_set_in_past_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void parcelledAlarmComesBackWhole() {
        // Every field has a non-default value and an id is set afterwards, so any field the parcel
        // drops or swaps shows up as a mismatch.
        Alarms alarm = AlarmTestSupport.newAlarm(AlarmTestSupport.laterToday(3),
                new boolean[]{true, false, false, true, false, false, true}, "Note", "http://example.org", 1);
        alarm.setId(42);
        Parcel parcel = Parcel.obtain();
        alarm.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from where writeToParcel began; without
        // this, reading would start past the written data.
        parcel.setDataPosition(0);
        Alarms back = Alarms.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(42, back.getId());
        assertEquals(alarm.getHour(), back.getHour());
        assertEquals(alarm.getMinutes(), back.getMinutes());
        assertEquals(alarm.getDay(), back.getDay());
        assertEquals(alarm.getMonth(), back.getMonth());
        assertEquals(alarm.getYear(), back.getYear());
        assertArrayEquals(alarm.getDayBool(), back.getDayBool());
        // The database form of the day flags writes each flag as 1 or 0, in order, joined by
        // colons.
        assertEquals("1:0:0:1:0:0:1", back.getDaysForDb());
        assertEquals("Note", back.getReminder());
        assertEquals("http://example.org", back.getWebsite());
        assertEquals(1, back.getPriority());
    }
}
