/*
 * Shows a fired alarm full-screen over the lock screen, with its reminder text, website and
 * picture loaded from the alarm's database row. The intent's action, level name, row id and level
 * count drive it: a dismiss ends the alarm, while a snooze or a one-minute idle timeout schedules
 * the next level through AlarmManager and closes the screen. The levels cycle from one to two to
 * three and back to one, and each return to level one adds one to the level count. Every exit
 * first stops AlarmPlayService. A dismiss also switches the alarm off in the database and, when
 * the row has a token, asks DbSyncService to sync the dismissal.
 */
package com.veldeto.threealerts.threealerts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.LruCache;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.veldeto.threealerts.threealerts.databaseclasses.DbManager;

import java.io.File;
import java.util.Calendar;

public class AlarmFired extends AppCompatActivity {
    /**
     * Database row id from the intent, or -1 if it is missing; it is also the request code of
     * every level PendingIntent, so each alarm gets its own broadcasts.
     */
    private int id;
    private String action;
    /**
     * Name of the level that fired ("level one", "level two" or "level three"), which picks the
     * next level on snooze or timeout.
     */
    private String level;
    private Handler handler;
    private Runnable runnable;
    /**
     * Seconds to wait before level two or three fires, read from the preferences on each resume.
     */
    private int snoozeTime;
    /**
     * Sync token from the row's TOKEN column, or from EXTERNAL_TOKEN when TOKEN is null; when both
     * are null, a dismiss is not synced.
     */
    private String token;
    private int serverId;
    private Alarms alarm;
    private SharedPreferences sharedPreferences;
    private SharedPreferences levelPreferences;
    /**
     * Number of passes through the three levels, carried through every scheduled broadcast; the
     * timeout stops the alarm when it reaches 4.
     */
    private int levelCount;
    private ProgressDialog progressDialog;
    LruCache<String, Bitmap> memoryCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_fired);

        levelPreferences = getSharedPreferences(getString(R.string.user_id), Context.MODE_PRIVATE);

        // Sizes are in kilobytes, the same unit sizeOf returns, so the cache holds one eighth of
        // the heap limit; a 256 MB limit gives 262144 KB and a 32768 KB cache.
        int MAX_MEMORY = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int CACHE_SIZE = MAX_MEMORY / 8;

        memoryCache = new LruCache<String, Bitmap>(CACHE_SIZE) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() /1024;
            }
        };

        //read the alarm info from the intent and load the alarm
        Intent intent = getIntent();
        action = intent.getAction();
        level = intent.getStringExtra("levels");
        id = intent.getIntExtra(BaseColumns._ID, -1);
        levelCount = intent.getIntExtra("level count", -1);
        // Only a freshly fired alarm (create_rep or create_no_rep) runs JustFiredTask; level
        // broadcasts reuse the row without it.
        if (action.equals("create_rep") || action.equals("create_no_rep")){
            JustFiredTask justFiredTask = new JustFiredTask(this, false);
            justFiredTask.execute(id);
        }
        // Loads the row before the views are filled; manageCursor moves to the first row and
        // closes the cursor itself.
        Cursor cursor = DbManager.getOneAlarm(getContentResolver(), id);
        manageCursor(cursor);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //show the alarm over the lock screen and color the status bar
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.setStatusBarColor(Color.DKGRAY);

        // move on to the next level if nothing is pressed within a minute; a resume without a stop
        // first removes the timeout posted by the earlier resume
        if (handler != null){
            handler.removeCallbacks(runnable);
        }
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // A fourth pass ends the alarm as a dismiss does, but without notifying
                // DbSyncService.
                if (levelCount == 4){
                    dismiss(false);
                    switchOff();
                    finish();
                }else {
                    switch (level) {
                        case "level one":
                            startLevelTwo();
                            break;
                        case "level two":
                            startLevelThree();
                            break;
                        case "level three":
                            startLevelOne();
                            break;
                    }
                }
            }
        };
        // One minute of no input before the level advances automatically.
        handler.postDelayed(runnable, DateUtils.MINUTE_IN_MILLIS);

        Button dismissButton = (Button) findViewById(R.id.dismiss_button);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the sound, then switches the alarm off in the database before the optional
                // server sync.
                dismiss(false);
                switchOff();

                if (token != null){
                    Intent dbSyncService = new Intent(AlarmFired.this, DbSyncService.class);
                    dbSyncService.setAction("alarm dismissed");
                    dbSyncService.putExtra("TOKEN", token)
                            .putExtra("SERVER_ID", serverId);
                    startService(dbSyncService);
                }

                finish();
            }
        });



        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference is stored as a string list value, so it is parsed here; "20" means 20
        // seconds until the next level.
        snoozeTime = Integer.parseInt(sharedPreferences.getString("one_snooze_time_list","20"));

        Button snoozeButton = (Button) findViewById(R.id.snooze_button);
        snoozeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the timeout, a snooze never checks the level count, so it always
                // schedules another level.
                switch (level) {
                    case "level one":
                        startLevelTwo();
                        break;
                    case "level two":
                        startLevelThree();
                        break;
                    case "level three":
                        startLevelOne();
                        break;
                }
            }
        });
    }

    @Override
    public void onStop(){
        super.onStop();
        // The handler and runnable always exist here because onResume runs before any onStop, and
        // removing them keeps a hidden screen from advancing the level.
        handler.removeCallbacks(runnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Glide cancels the download at destroy, so its callbacks can no longer close the dialog.
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * Back is ignored, so the screen closes only through dismiss, snooze or the timeout.
     */
    @Override
    public void onBackPressed() {}

    private void manageCursor(Cursor cursor){
        //initialize the variables
        String reminderString;
        String websiteString;
        TextView reminderTextView = (TextView) findViewById(R.id.alarm_fired_reminder);
        TextView websiteTextView = (TextView) findViewById(R.id.alarm_fired_website);
        ImageView image = (ImageView) findViewById(R.id.alarm_fired_image);

        //get the token, the server id, the reminder and the website
        cursor.moveToFirst();
        token = cursor.getString(cursor.getColumnIndex("TOKEN"));
        if (token == null){
            token = cursor.getString(cursor.getColumnIndex("EXTERNAL_TOKEN"));
        }
        serverId = cursor.getInt(cursor.getColumnIndex("SERVER_ID"));
        alarm = new Alarms(cursor);
        reminderString = alarm.getReminder();
        websiteString = alarm.getWebsite();

        //manage the visibility of the sub header
        if (reminderString.equals("")) {
            TextView rsubHeader = (TextView) findViewById(R.id.alarm_fired_reminder_subheader);
            rsubHeader.setVisibility(View.GONE);
        }

        if (websiteString.equals("")) {
            TextView wsubHeader = (TextView) findViewById(R.id.alarm_fired_website_subheader);
            wsubHeader.setVisibility(View.GONE);
        }

        //set the TextViews
        cursor.moveToFirst();
        reminderTextView.setText(reminderString);
        websiteTextView.setText(websiteString);


        //get the image
        String imageString = cursor.getString(cursor.getColumnIndex("IMAGE_PATH"));
        if (imageString == null){
            imageString = cursor.getString(cursor.getColumnIndex("IMAGE_URL"));
            if (imageString != null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.downloading_picture));
                progressDialog.show();
                Glide.with(this)
                        .load(imageString)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                if (progressDialog.isShowing()){
                                    progressDialog.dismiss();
                                }
                                // Returning false lets Glide go on with its default handling, so
                                // the dialog is closed whether the download fails or succeeds.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                if (progressDialog.isShowing()){
                                    progressDialog.dismiss();
                                }
                                return false;
                            }
                        })
                        .into(image);
            }
        }else {
            if (!imageString.equals("")) {
                try {
                    File imageFile = new File(imageString);
                    Glide.with(this)
                            .load(imageFile)
                            .into(image);
                }catch (Exception e){
                }
            }
        }
        // Closed here after every read, so callers must not use the cursor afterwards.
        cursor.close();
    }

    /**
     * Only a false flag stops AlarmPlayService; every call in this class passes false.
     */
    private void dismiss(boolean flag){
        if (flag == false){
            Intent intent = new Intent(this,AlarmPlayService.class);
            stopService(intent);
        }
    }

    private void startLevelTwo(){
        Intent intent = new Intent(this, LevelsReceiver.class);
        intent.setAction("level two");
        intent.putExtra("_id", id);
        intent.putExtra("level count", levelCount);
        // FLAG_UPDATE_CURRENT with the alarm id as request code replaces an earlier level two
        // broadcast for the same alarm instead of adding another.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar nowPlus = Calendar.getInstance();
        // Calendar is lenient, so seconds past 59 roll over: second 50 plus 20 gives second 10 of
        // the next minute.
        nowPlus.set(Calendar.SECOND, (nowPlus.get(Calendar.SECOND) + snoozeTime));
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The same PendingIntent serves as the alarm clock's show intent and as the broadcast that
        // starts the level.
        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(nowPlus.getTimeInMillis(), alarmPendingIntent), alarmPendingIntent);
        dismiss(false);
        finish();
    }
    private void startLevelThree(){
        Intent intent = new Intent(this, LevelsReceiver.class);
        intent.setAction("level three");
        intent.putExtra("_id", id);
        intent.putExtra("level count", levelCount);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar nowPlus = Calendar.getInstance();
        nowPlus.set(Calendar.SECOND, (nowPlus.get(Calendar.SECOND) + snoozeTime));
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(nowPlus.getTimeInMillis(), alarmPendingIntent), alarmPendingIntent);
        dismiss(false);
        finish();
    }
    private void startLevelOne(){
        Intent intent = new Intent(this, LevelsReceiver.class);
        intent.setAction("level one");
        intent.putExtra("_id", id);
        // Returning to level one starts a new pass, so the count is raised before it is sent;
        // after three raises the fourth pass reaches 4 if the first pass was 1.
        intent.putExtra("level count", ++levelCount);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar nowPlus = Calendar.getInstance();
        // Level one waits a fixed 300 seconds (five minutes) and ignores the snooze preference.
        nowPlus.set(Calendar.SECOND, (nowPlus.get(Calendar.SECOND) + 300));
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(nowPlus.getTimeInMillis(), alarmPendingIntent), alarmPendingIntent);
        dismiss(false);
        finish();
    }

    private void switchOff(){
        // Needs the Alarms object built in manageCursor, so it may run only after onCreate has
        // loaded the row.
        DbManager.setSwitchOff(this, id, alarm.isRepeating());
    }
}
