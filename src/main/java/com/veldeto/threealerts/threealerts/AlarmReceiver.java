/*
 * Handles alarm broadcasts. It reads the alarm row whose id comes in the "_id" extra. Depending on
 * the intent action and the "PRIORITY" extra, it either opens the full-screen AlarmFired activity
 * and starts AlarmPlayService, or posts a low priority notification. Repeating alarms fire only
 * when today's date matches the stored date or today's weekday is among the selected days. They
 * are then passed to AlarmService for rescheduling. The notification path also switches the alarm
 * off and marks it as just fired in the database.
 */
package com.veldeto.threealerts.threealerts;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.veldeto.threealerts.threealerts.databaseclasses.DbManager;

import java.text.DateFormat;
import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(AlarmReceiver.class.getSimpleName(), "AlarmReceiver started: preparing to fire alarm");
        IntentFilter matcher = new IntentFilter();
        matcher.addAction("create_no_rep");
        matcher.addAction("create_rep");
        String action = intent.getAction();
        /*Initialize a calendar object for checking what today is to start an alarm on a correct day*/
        Calendar cal = Calendar.getInstance();
        // A missing extra yields -1; this is only logged, and the lookup below still runs with
        // that id.
        int alarmid = intent.getIntExtra("_id", -1);
        boolean isLowPriority = intent.getBooleanExtra("PRIORITY", false);
        if(alarmid == -1)Log.d(AlarmReceiver.class.getSimpleName(),
                "AlarmReceiver couldn't retrieve alarm id");

        // The cursor is closed on both branches; an empty result fires nothing and skips
        // rescheduling.
        Cursor c = DbManager.getOneAlarm(context.getContentResolver(), alarmid);
        if(c.getCount() == 0){
            Log.d(AlarmReceiver.class.getSimpleName(),"Cursor in alarm receiver has no rows, " +
                    "exiting...");
            c.close();
        }else{

            // Only the first row is read, and the Alarms object is built from the cursor's current
            // position.
            c.moveToFirst();
            Alarms alarm = new Alarms(c);
            // An action matching neither case fires nothing, but a repeating alarm is still
            // rescheduled below.
            switch (action){
                /*Non-repeating alarm: start it directly, or notify if it is low priority*/
                case "create_no_rep":
                    if(!isLowPriority)startAlarm(context, alarm);
                    else sendNotification(context, alarm);
                    break;
                /*Make sure we only trigger this alarm on the day/s it was set to repeat*/
                case "create_rep":
                    Log.d(AlarmReceiver.class.getSimpleName(), "Repeating alarm started: checking if it's" +
                            " repeating today");
                    // Calendar numbers weekdays from SUNDAY = 1 to SATURDAY = 7, while
                    // daysSelected runs from Monday at index 0 to Sunday at index 6. For example,
                    // on a Wednesday dayToday is 4, which only the daysSelected[2] check accepts.
                    int dayToday = cal.get(Calendar.DAY_OF_WEEK);
                    // When the stored date is today, startAlarm is called and the break skips the
                    // weekday checks, so the alarm starts once for this broadcast.
                    if(repeatingStartsToday(alarm)){
                        startAlarm(context, alarm);
                        break;
                    }
                    // The array is indexed up to 6, so it needs seven entries. Because dayToday
                    // holds a single weekday, at most one of the checks below can match.
                    boolean[] daysSelected = alarm.getDayBool();
                    if (daysSelected[0] && dayToday == Calendar.MONDAY) {
                        if (!isLowPriority) startAlarm(context, alarm);
                        else sendNotification(context, alarm);
                    }
                    if(daysSelected[1] && dayToday == Calendar.TUESDAY){
                        if(!isLowPriority)startAlarm(context, alarm);
                        else sendNotification(context, alarm);
                    }
                    if(daysSelected[2] && dayToday == Calendar.WEDNESDAY){
                        if(!isLowPriority)startAlarm(context, alarm);
                        else sendNotification(context, alarm);
                    }
                    if(daysSelected[3] && dayToday == Calendar.THURSDAY){
                        if(!isLowPriority)startAlarm(context, alarm);
                        else sendNotification(context, alarm);
                    }
                    if(daysSelected[4] && dayToday == Calendar.FRIDAY){
                        if(!isLowPriority)startAlarm(context, alarm);
                        else sendNotification(context, alarm);
                    }
                    if(daysSelected[5] && dayToday == Calendar.SATURDAY){
                        if(!isLowPriority)startAlarm(context, alarm);
                        else sendNotification(context, alarm);
                    }
                    if(daysSelected[6] && dayToday == Calendar.SUNDAY){
                        if(!isLowPriority)startAlarm(context, alarm);
                        else sendNotification(context, alarm);
                    }
                    break;
            }
            //re-schedule repeating alarms
            if (alarm.isRepeating()){
                // Rescheduling runs after every repeating broadcast, including those where no
                // weekday matched and nothing fired.
                rescheduleRepeatingAlarms(alarm, context);
            }
            c.close();
        }
    }

    /**
     *  sends a low priority notification to notify the user that the alarm has been fired
     */
    private void sendNotification(Context context, Alarms alarm){
        String tokenName = alarm.getTokenName();
        Calendar cal = Calendar.getInstance();
        // The date fields are passed to Calendar.set unchanged, and seconds keep their current
        // value. The content text shows this moment in the locale's short date and time format.
        cal.set(alarm.getYear(), alarm.getMonth(), alarm.getDay(), alarm.getHour(), alarm.getMinutes());
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        // An empty token name falls back to the app name as the notification title.
        if(tokenName.equals(""))tokenName = context.getString(R.string.app_name);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat
                .Builder(context);
        /*Essential settings for notification*/
        notificationBuilder.setSmallIcon(R.drawable.imgpsh_fullsize)
                .setContentTitle(tokenName)
                .setContentText(df.format(cal.getTime()))
                .setAutoCancel(true)
                .setVibrate(new long[] {500, 500})
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // The expanded inbox style is added only when a reminder or a website is present. Both
        // lines are still added, so an empty one shows just its label.
        if(!alarm.getReminder().equals("") || !alarm.getWebsite().equals("")) {
            NotificationCompat
                    .InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(context.getString(R.string.low_priority_notification_title));
            inboxStyle.addLine(context.getString(R.string.your_reminder) + " " + alarm
                    .getReminder());
            inboxStyle.addLine(context.getString(R.string.your_website) + " " + alarm.getWebsite());

            notificationBuilder.setStyle(inboxStyle);

            // A browse action is added only for a non-empty website, which is parsed as a URI and
            // opened with ACTION_VIEW.
            if(!alarm.getWebsite().equals("")) {
                Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
                notificationIntent.setData(Uri.parse(alarm.getWebsite()));
                // With request code 0 and no flags, an existing matching PendingIntent is returned
                // instead of a new one.
                PendingIntent pendingIntent = PendingIntent.getActivity(context,
                        0, notificationIntent, 0);

                notificationBuilder.addAction(R.drawable.ic_link_black_18dp,
                        context.getString(R.string.low_priority_notification_action), pendingIntent);
            }
        }
        /*reference to what our app should open upon clicking on notification*/
        Intent resultIntent = new Intent(context, MainActivity.class);
        // The action is set to the receiver's simple name, "AlarmReceiver".
        resultIntent.setAction(AlarmReceiver.class.getSimpleName());
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // The back stack is built from MainActivity's declared parent activities, so Back leads
        // through them after a tap.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 1 with FLAG_UPDATE_CURRENT keeps one PendingIntent and replaces its extras
        // on each post.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        1,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        notificationBuilder.setContentIntent(resultPendingIntent);
        //the fixed notification id makes a new notification replace the previous one
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context
                .NOTIFICATION_SERVICE);
        notificationManager.notify(1, notificationBuilder.build());

        // Both database updates run only after the notification has been posted.
        DbManager.setSwitchOff(context, alarm.getId(), alarm.isRepeating());
        DbManager.setJustFired(context, alarm.getId());
    }

    /**
     * Starts the alarm activity as well as the play service
     */
    private void startAlarm(Context context, Alarms alarm){
        //closing open system dialogs
        Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Closing open system dialogs keeps them from covering the alarm activity.
        context.sendBroadcast(closeIntent);
        //acquiring a wake lock
        AlarmAlertWakelock.acquireCpuWakelock(context);
        Intent alarmIntent = new Intent(context, AlarmFired.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's context.
        // FLAG_ACTIVITY_NO_USER_ACTION tells the activity that this launch did not come from the
        // user.
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // The activity receives the same action the broadcast used for this kind of alarm, with
        // the alarm id and the first level and a level count of 1.
        if(alarm.isRepeating()) {
            alarmIntent.setAction("create_rep");
        }else alarmIntent.setAction("create_no_rep");
        alarmIntent.putExtra("_id", alarm.getId());
        alarmIntent.putExtra("levels", "level one");
        alarmIntent.putExtra("level count", 1);
        context.startActivity(alarmIntent);

        Intent serviceIntent = new Intent(context, AlarmPlayService.class);
        // The service action uses the same "level one" string that was passed to the activity in
        // the "levels" extra.
        serviceIntent.setAction("level one");

        context.startService(serviceIntent);
    }

    /**
     * Method for checking if a repeating alarm was set to fire today
     */
    private boolean repeatingStartsToday(Alarms alarm){
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // Returns true only when year, month and day of month all match the stored values; the
        // hour and minute are ignored.
        return year == alarm.getYear() && month == alarm.getMonth() && day == alarm.getDay();
    }

    /**
     * Asks the alarm service to reschedule repeating alarms
     */
    private void rescheduleRepeatingAlarms(Alarms alarm, Context context){
        // A null alarm or an id below 1 is only logged and never sent to the service. Passing the
        // Alarms object through putExtra requires it to be Serializable or Parcelable.
        if(alarm != null && alarm.getId() >= 1) {
            Intent intent = new Intent(context, AlarmService.class);
            intent.setAction("reschedule repeating alarms").putExtra("alarmclass", alarm);
            context.startService(intent);
        }else Log.d(AlarmFired.class.getSimpleName(), "Alarms alarm is null or id is < 1, " +
                "can't reschedule repeating alarms");
    }
}
