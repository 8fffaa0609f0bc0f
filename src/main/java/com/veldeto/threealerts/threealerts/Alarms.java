package com.veldeto.threealerts.threealerts;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.Period;
import org.joda.time.PeriodType;

/**
 * An object class that manages alarms
 */
public class Alarms implements Parcelable {

    /**
     * Android rebuilds parcelled alarms through this creator, so the fields come back in the order
     * Alarms(Parcel) reads them.
     */
    public static final Parcelable.Creator<Alarms> CREATOR = new Parcelable.Creator<Alarms>() {
        @Override
        public Alarms createFromParcel(Parcel parcel) {
            return new Alarms(parcel);
        }

        @Override
        public Alarms[] newArray(int size) {
            return new Alarms[size];
        }
    };
    static final String ALARMS = "alarmclass";
    private Calendar calendar;

    private String tokenName;
    /**
     * Stays -1 until setId is called or a constructor supplies a database or server id.
     */
    private int id = -1;
    private int hour;
    private int minutes;

    /**
     * Month is zero-based like Calendar.MONTH. The string constructor subtracts one from the
     * received month, and setForTomorrow subtracts one from the Joda month.
     */
    private int day;
    private int month;
    private int year;
    private int priority = 0;

    /**
     * Holds one flag per weekday at indices 0 to 6. toStrings, toBooleans and the toggle helpers
     * all rely on this order and length.
     */
    private boolean[] dayBool = new boolean[7];
    private String[] repeatingDays = new String[7];
    /**
     * Colon-separated day flags, for example "1:0:0:0:0:0:1" when only the first and last days
     * repeat.
     */
    private String daysForDb;

    private String reminder;
    private String website;
    private String image;


    /**
     * Builds an alarm object
     *
     * @param hour       hour that alarm goes off
     * @param minutes    minutes that alarm goes off
     * @param year       year that alarm goes off
     * @param month      month that alarm goes off
     * @param day        day that alarm goes off
     * @param onDays     boolean array that tells what days alarm repeats
     * @param reminder   reminder string
     * @param websiteUrl Url to website
     * @param imagePath  path to image
     */
    Alarms(int hour, int minutes, int year, int month, int day, boolean[] onDays, String reminder, String websiteUrl,
           String imagePath, int id, int priority) {
        this.calendar = Calendar.getInstance();
        this.hour = hour;
        this.minutes = minutes;
        this.year = year;
        this.month = month;
        this.day = day;
        this.dayBool = onDays;
        this.reminder = reminder;
        this.website = websiteUrl;
        this.image = imagePath;
        this.id = id;
        this.priority = priority;
        // Builds daysForDb and repeatingDays from onDays, so onDays needs at least seven entries.
        toStrings();
    }

    /**
     * Builds an alarm object from a Cursor
     *
     * @param cursor cursor that points to current alarm
     */
    Alarms(Cursor cursor) {
        this.calendar = Calendar.getInstance();
        this.id = cursor.getInt(cursor.getColumnIndex("_id"));
        this.hour = cursor.getInt(cursor.getColumnIndex("HOUR"));
        this.minutes = cursor.getInt(cursor.getColumnIndex("MINUTES"));
        this.year = cursor.getInt(cursor.getColumnIndex("YEAR"));
        this.month = cursor.getInt(cursor.getColumnIndex("MONTH"));
        this.day = cursor.getInt(cursor.getColumnIndex("DAY"));
        // REPEATING_DAYS must hold seven colon-separated flags, or toBooleans throws
        // ArrayIndexOutOfBoundsException.
        this.repeatingDays = cursor.getString(cursor.getColumnIndex("REPEATING_DAYS")).split(":");
        this.image = cursor.getString(cursor.getColumnIndex("IMAGE_PATH"));
        // A stored image path takes precedence, and the image URL is used only when no path was
        // saved.
        if (image == null) { image = cursor.getString(cursor.getColumnIndex("IMAGE_URL")); }
        this.reminder = cursor.getString(cursor.getColumnIndex("REMINDER"));
        this.website = cursor.getString(cursor.getColumnIndex("WEBSITE_URL"));
        try {
            // getColumnIndexOrThrow throws IllegalArgumentException when the query has no
            // NOT_SHARED column, and the catch then leaves an empty token name. A null NOT_SHARED
            // value keeps TOKEN_NAME.
            boolean isShared = cursor.getString(cursor.getColumnIndexOrThrow("NOT_SHARED")) == null;
            if (isShared) {
                this.tokenName = cursor.getString(cursor.getColumnIndex("TOKEN_NAME"));
            } else {
                this.tokenName = "";
            }
        } catch (IllegalArgumentException e) {
            this.tokenName = "";
        }

        this.priority = cursor.getInt(cursor.getColumnIndex("PRIORITY"));

        // dayBool is first parsed from the stored text, and then toStrings rewrites daysForDb into
        // the "1"/"0" form.
        toBooleans();
        toStrings();
    }

    /**
     * Used to create an object out of an incoming Parcel
     */
    Alarms(Parcel in) {
        this.calendar = Calendar.getInstance();
        // These arrays must have the same length as the ones writeToParcel wrote, which is seven,
        // because the Parcel array readers fill an array of a given size.
        boolean[] days = new boolean[7];
        String[] strings = new String[7];
        // The read order must mirror writeToParcel field for field, or the values land in the
        // wrong fields.
        id = in.readInt();
        hour = in.readInt();
        minutes = in.readInt();
        year = in.readInt();
        month = in.readInt();
        day = in.readInt();
        in.readBooleanArray(days);
        in.readStringArray(strings);
        dayBool = days;
        repeatingDays = strings;
        daysForDb = in.readString();
        reminder = in.readString();
        website = in.readString();
        image = in.readString();
        tokenName = in.readString();
        priority = in.readInt();
    }

    /**
     * Builds an alarm object out of a received alarm string
     *
     * @param date      An alarm date to be parsed
     * @param reminder  The received reminder
     * @param url       A URL link to a website
     * @param imagePath A link to an image
     * @param serverId  The server Id
     */
    Alarms(String date, String reminder, String url, String imagePath, int serverId, String tokenName, int priority) {
        this.calendar = Calendar.getInstance();

        // The date is expected as "minutes hour day month days year", for example "30 7 15 3
        // 1:0:0:0:0:0:1 2018". That gives 07:30 on day 15 with month 2 after the zero-based shift.
        String[] dates = date.split(" ");
        minutes = Integer.parseInt(dates[0]);
        hour = Integer.parseInt(dates[1]);
        day = Integer.parseInt(dates[2]);
        month = Integer.parseInt(dates[3]) - 1;
        daysForDb = dates[4];
        repeatingDays = daysForDb.split(":");
        year = Integer.parseInt(dates[5]);
        this.reminder = reminder;
        this.website = url;
        this.image = imagePath;
        this.id = serverId;
        this.tokenName = tokenName;
        this.priority = priority;
        // Only dayBool is derived here, so daysForDb keeps the received text exactly as sent.
        toBooleans();
    }

    Alarms(boolean[] dayBool, int hour, int min, int year, int month, int day, String reminderText, String websiteUrl, String imagePath, String tokenName, int priority) {
        this.calendar = Calendar.getInstance();

        this.dayBool = dayBool;
        this.hour = hour;
        this.minutes = min;
        this.year = year;
        this.month = month;
        this.day = day;
        this.reminder = reminderText;
        this.website = websiteUrl;
        this.image = imagePath;
        this.tokenName = tokenName;
        this.priority = priority;
        toStrings();
    }

    public void setId(int id) { this.id = id; }

    public int getId() { return id; }

    public int getHour() { return hour; }

    public int getMinutes() { return minutes; }

    public int getYear() { return year; }

    public int getMonth() { return month; }

    public int getDay() { return day; }

    public boolean[] getDayBool() { return dayBool; }

    public String getDaysForDb() { return daysForDb; }

    public String getReminder() { return reminder == null ? "" : reminder; }

    public String getWebsite() { return website == null ? "" : website; }

    public String getImage() { return image == null ? "" : image; }

    String[] getRepeatingDays() { return repeatingDays; }

    public String getTokenName() { return tokenName; }

    public int getPriority() { return priority; }

    /**
     * The spinner lists priorities in a different order. Priority 1 maps to position 2, priority 2
     * maps to position 1, and any other value maps to 0.
     */
    int getPriorityForSpinnerSelection() {
        int position = 0;
        switch (this.priority) {
            case 1:
                position = 2;
                break;
            case 2:
                position = 1;
                break;
        }

        return position;
    }

    /**
     * whenever a one time alarm is set off you might want to set it for tomorrow.
     * Now with this method you can set the day to tommorow
     */
    void setForTomorrow() {
        // Starts from today's date with the alarm's time, so the day after follows from now rather
        // than from the stored date. Seconds and milliseconds stay at the current values.
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, hour);
        now.set(Calendar.MINUTE, minutes);
        DateTime alarmDate = new DateTime(now);
        // plusDays rolls over month and year ends. For example, 31 December becomes 1 January of
        // the next year, with month set to 0.
        DateTime tomorrow = alarmDate.plusDays(1);
        year = tomorrow.getYear();
        month = tomorrow.getMonthOfYear() - 1; // -1 is to adjust for Calendar
        day = tomorrow.getDayOfMonth();
        hour = tomorrow.getHourOfDay();
        minutes = tomorrow.getMinuteOfHour();
    }

    /**
     * Sets the year, month and day of month to today
     */
    void setForToday() {
        Calendar cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Shows when alarm is set to go off. Will display how many years, months, days, hours and minutes
     */
    void showSleepingTime(Context ctx) {
        Calendar now = Calendar.getInstance();
        Calendar alarm = Calendar.getInstance();
        // Only the fields up to minutes are set, so seconds and milliseconds come from now.
        alarm.set(year, month, day, hour, minutes);

        // gets difference between current and alarm time
        DateTime currentTime;
        DateTime alarmDate;
        Period difference;
        // Interval throws when the alarm is earlier than now, and that exception is what triggers
        // the past-alarm toast.
        try {
            currentTime = new DateTime(now);
            alarmDate = new DateTime(alarm);
            Interval interval = new Interval(currentTime, alarmDate);
            difference = interval.toPeriod(PeriodType.yearMonthDayTime());
        } catch (Exception e) {
            Toast.makeText(ctx, ctx.getString(R.string.alarm_set_in_past_message), Toast.LENGTH_SHORT).show();
            return;
        }

        int years = difference.getYears();
        int months = difference.getMonths();
        int days = difference.getDays();
        int hours = difference.getHours();
        int minutes = difference.getMinutes();

        // constructing the toast message
        StringBuilder toastMessage = new StringBuilder(ctx.getString(R.string.alarm_goes_off) + " ");
        String commaBreak = ", ";
        String and = " " + ctx.getString(R.string.and) + " ";

        // Units that are zero are left out, and a value of exactly 1 takes the singular word.
        if (years > 1) {
            toastMessage.append(years + " " + ctx.getString(R.string.years) + commaBreak);
        } else if (years == 1) {
            toastMessage.append(years + " " + ctx.getString(R.string.year) + commaBreak);
        }

        if (months > 1) {
            toastMessage.append(months + " " + ctx.getString(R.string.months) + commaBreak);
        } else if (months == 1) {
            toastMessage.append(months + " " + ctx.getString(R.string.month) + commaBreak);
        }

        if (days > 1) {
            toastMessage.append(days + " " + ctx.getString(R.string.days) + commaBreak);
        } else if (days == 1) {
            toastMessage.append(days + " " + ctx.getString(R.string.day) + commaBreak);
        }

        if (hours > 1) {
            toastMessage.append(hours + " " + ctx.getString(R.string.hours) + and);
        } else if (hours == 1) {
            toastMessage.append(hours + " " + ctx.getString(R.string.hour) + and);
        }

        if (minutes > 1) {
            toastMessage.append(minutes + " " + ctx.getString(R.string.minutes));
        } else if (minutes == 1) {
            toastMessage.append(minutes + " " + ctx.getString(R.string.minute));
        }
        // A last unit with nothing after it leaves no separator at the end.
        for (String end : new String[]{and, commaBreak}) {
            if (toastMessage.toString().endsWith(end)) {
                toastMessage.setLength(toastMessage.length() - end.length());
            }
        }

        Log.d(Alarms.class.getSimpleName(), "Time remaining: " + toastMessage.toString());

        // checks if alarm time matches current time
        if (toastMessage.toString().equals(ctx.getString(R.string.alarm_goes_off) + " ")) {
            Toast.makeText(ctx, ctx.getString(R.string.alarm_goes_off_now), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(ctx, toastMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Boolean array will be taken from this alarm object and turned into a string to be saved in databases
     */
    private void toStrings() {
        StringBuilder toStringBuilder = new StringBuilder();
        // Every flag but the last is followed by a colon, so splitting gives exactly seven parts.
        toStringBuilder.append(dayBool[0] ? "1:" : "0:");
        toStringBuilder.append(dayBool[1] ? "1:" : "0:");
        toStringBuilder.append(dayBool[2] ? "1:" : "0:");
        toStringBuilder.append(dayBool[3] ? "1:" : "0:");
        toStringBuilder.append(dayBool[4] ? "1:" : "0:");
        toStringBuilder.append(dayBool[5] ? "1:" : "0:");
        toStringBuilder.append(dayBool[6] ? "1" : "0");
        daysForDb = toStringBuilder.toString();
        repeatingDays = daysForDb.split(":");
    }

    /**
     * String array will be built from a string received from a database and turned into a boolean array
     */
    private void toBooleans() {
        // Any entry other than "1", including "0" or other text, reads as false.
        dayBool[0] = repeatingDays[0].equals("1");
        dayBool[1] = repeatingDays[1].equals("1");
        dayBool[2] = repeatingDays[2].equals("1");
        dayBool[3] = repeatingDays[3].equals("1");
        dayBool[4] = repeatingDays[4].equals("1");
        dayBool[5] = repeatingDays[5].equals("1");
        dayBool[6] = repeatingDays[6].equals("1");
    }

    /**
     * Checks if alarm is set to repeat at least 1 day of the week
     *
     * @return true if alarm repeats
     */
    boolean isRepeating() {
        boolean answer = false;

        for (boolean isDayOn : dayBool) {
            if (isDayOn) {
                answer = true;
                break;
            }
        }

        return answer;
    }

    /**
     * checks if the alarm object holds an image
     *
     * @return true if it is not null
     */
    boolean hasImage() {
        // Only null counts as having no image, so an empty string returns true even though
        // getImage maps null to "".
        return image != null;
    }

    /**
     * Since every link has 'http', this will check if it contains this and know if it is an URL
     *
     * @return true is an image is a link
     */
    boolean isImageByUrl() {
        return image.substring(0, 4).equals("http");
    }

    /**
     * Checks if the alarm date and time has passed
     *
     * @return true if it has
     */
    boolean isExpired() {
        // Compares the full stored date and time, with month zero-based, against the current
        // moment.
        Calendar current = Calendar.getInstance();
        Calendar alarmC = Calendar.getInstance();
        alarmC.set(year, month, day, hour, minutes);
        return alarmC.before(current);
    }

    /**
     * compares hour and minutes of alarm object to the current time
     *
     * @return true if the alarm time of today is still to come
     */
    boolean isRepeatingAfterCurrentHours() {
        // The stored date is ignored here, and only the hour and minute are checked against
        // today's current time.
        Calendar current = Calendar.getInstance();
        Calendar alarmOnlyTime = Calendar.getInstance();
        alarmOnlyTime.set(Calendar.HOUR_OF_DAY, hour);
        alarmOnlyTime.set(Calendar.MINUTE, minutes);
        return current.before(alarmOnlyTime);
    }

    /**
     * Turns the boolean array into the same state value of toggle buttons
     *
     * @param toggleButtons An array of toggle buttons
     * @return returns the array with set values
     */
    ToggleButton[] booleanToToggles(ToggleButton[] toggleButtons) {
        // Expects at least seven buttons, ordered the same as dayBool.
        toggleButtons[0].setChecked(dayBool[0]);
        toggleButtons[1].setChecked(dayBool[1]);
        toggleButtons[2].setChecked(dayBool[2]);
        toggleButtons[3].setChecked(dayBool[3]);
        toggleButtons[4].setChecked(dayBool[4]);
        toggleButtons[5].setChecked(dayBool[5]);
        toggleButtons[6].setChecked(dayBool[6]);

        return toggleButtons;
    }

    /**
     * Turns the toggle button values into a boolean array
     *
     * @param toggleButtons An array of toggle buttons
     * @return returns a boolean array
     */
    static boolean[] togglesToBoolean(ToggleButton[] toggleButtons) {
        // Button order defines the day order stored in dayBool and in daysForDb.
        return new boolean[]{toggleButtons[0].isChecked(), toggleButtons[1].isChecked(), toggleButtons[2].isChecked(),
                             toggleButtons[3].isChecked(), toggleButtons[4].isChecked(), toggleButtons[5].isChecked(),
                             toggleButtons[6].isChecked()};
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the reads in Alarms(Parcel).
        out.writeInt(id);
        out.writeInt(hour);
        out.writeInt(minutes);
        out.writeInt(year);
        out.writeInt(month);
        out.writeInt(day);
        // The array is written with its own length, which the reader requires to be seven.
        out.writeBooleanArray(dayBool);
        out.writeStringArray(repeatingDays);
        out.writeString(daysForDb);
        out.writeString(reminder);
        out.writeString(website);
        out.writeString(image);
        out.writeString(tokenName);
        out.writeInt(priority);
    }
}
