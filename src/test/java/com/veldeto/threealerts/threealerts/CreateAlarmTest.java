/*
 * Drives the alarm editor through its real UI under Robolectric. MainActivity's floating button
 * opens AlarmPicker, and the test fills in its dialogs, toggles and fields, then submits.
 * Submitting hands an Alarms parcel to AlarmService under the create action. The tests either read
 * that parcel from the started intent, or run the service and check the provider row and the
 * AlarmManager entry. Each dialog or popup step is followed by idling the main looper, so its
 * queued click handling has finished before the next lookup.
 */
package com.veldeto.threealerts.threealerts;

import static com.veldeto.threealerts.threealerts.AlarmTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldeto.threealerts.threealerts.databaseclasses.DbManager;

import java.io.File;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreateAlarmTest {
    @Rule
    public final TestRule noon = AlarmTestSupport.localTimeNearNoon();

    /**
     * Opens the picker the way a user does. The launcher intent starts MainActivity, the button
     * click records the next activity start, and that recorded intent is used to build and set up
     * AlarmPicker, so any extras MainActivity adds reach the picker.
     */
    private AlarmPicker openPickerFromFab() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Lets work posted during MainActivity setup finish before the click.
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.fab).performClick();
        Intent toPicker = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(AlarmPicker.class, toPicker).setup().get();
    }

    /**
     * Sets the time through the picker's own TimePickerDialog and confirms it, so the picker's
     * listener sets the alarm time instead of the test writing it directly.
     */
    private static void pickTime(AlarmPicker picker, int hour, int minute) {
        picker.findViewById(R.id.time_picker).performClick();
        ShadowLooper.idleMainLooper();
        TimePickerDialog timeDialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timeDialog.updateTime(hour, minute);
        timeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the handler for the confirmed time finish; for a past time, the snackbar checked in
        // the past-time test is up after this.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pickerSubmitWithoutUploadStoresSchedulesAndTellsTimeLeft() {
        AlarmTestSupport.writeUserPreferences();
        AlarmPicker picker = openPickerFromFab();
        // The time is 26 hours and 30 minutes from now, which the toast below reads as 1 day, 2
        // hours and 30 minutes.
        Calendar at = AlarmTestSupport.laterToday(26);
        at.add(Calendar.MINUTE, 30);

        picker.findViewById(R.id.datePickerButton).performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog dateDialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Date and time are each set through their own dialog, both taken from the fields of at.
        dateDialog.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        dateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pickTime(picker, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        // This is the Friday toggle; it comes back as the fifth flag in REPEATING_DAYS,
        // 0:0:0:0:1:0:0.
        picker.findViewById(R.id.fri_toggle).performClick();
        ((EditText) picker.findViewById(R.id.reminder_edit_text)).setText("Water the plants");
        EditText website = ((TextInputLayout) picker.findViewById(R.id.website_input_layout)).getEditText();
        website.setText("example.org");
        assertEquals("http://example.org", website.getText().toString());

        // The image button opens a popup menu. The item at position 1 leads to a dialog for an
        // image URL, while item 0 starts the picture request used in the gallery test.
        picker.findViewById(R.id.search_image_button).performClick();
        ShadowLooper.idleMainLooper();
        ListView menu = findListView(shadowOf(app()).getLatestPopupWindow().getContentView());
        menu.performItemClick(null, 1, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog urlDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextInputLayout) urlDialog.findViewById(R.id.added_image_url_text)).getEditText()
                .setText("http://img.example/cat.png");
        urlDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        ((Spinner) picker.findViewById(R.id.priority_spinner)).setSelection(2);
        ShadowLooper.idleMainLooper();
        picker.findViewById(R.id.action_set_alarm).performClick();
        ShadowLooper.idleMainLooper();
        // Setting the alarm shows one more dialog; its positive button submits, and the row below
        // ends up marked NOT_SHARED.
        AlertDialog tokenDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        tokenDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Submitting finishes the picker and shows the countdown toast before the service has run.
        assertTrue(picker.isFinishing());
        // 29 only when a minute ends between picking the time and submitting
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Alarm goes off in 1 day, 2 hours and (30|29) minutes"));
        Intent create = AlarmTestSupport.nextStartedService(AlarmService.class);
        assertEquals("create", create.getAction());
        // The service runs synchronously here, so the row and the AlarmManager entry exist when
        // the asserts read them.
        AlarmTestSupport.runAlarmService(create);

        Cursor row = DbManager.getOwnAlarmsCursor(app().getContentResolver());
        // There is exactly one own alarm, so the values below come from the submitted one.
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("NOT_SHARED", row.getString(row.getColumnIndex("NOT_SHARED")));
        assertEquals("0:0:0:0:1:0:0", row.getString(row.getColumnIndex("REPEATING_DAYS")));
        assertEquals("Water the plants", row.getString(row.getColumnIndex("REMINDER")));
        assertEquals("http://example.org", row.getString(row.getColumnIndex("WEBSITE_URL")));
        assertEquals("http://img.example/cat.png", row.getString(row.getColumnIndex("IMAGE_URL")));
        assertEquals(1, row.getInt(row.getColumnIndex("PRIORITY")));
        int id = row.getInt(row.getColumnIndex("_id"));
        row.close();

        ShadowAlarmManager.ScheduledAlarm scheduled = AlarmTestSupport.alarmManager().getNextScheduledAlarm();
        // The alarm is scheduled to the second for at. The saved intent of its PendingIntent
        // carries the create_rep action and the new row's _id, which is what ties the firing to
        // the row.
        assertEquals(at.getTimeInMillis() / 1000, scheduled.triggerAtTime / 1000);
        Intent fire = shadowOf(scheduled.operation).getSavedIntent();
        assertEquals("create_rep", fire.getAction());
        assertEquals(id, fire.getIntExtra("_id", -1));
    }

    @Test
    public void pastTimeOffersSetTomorrowAndSubmitsTheNextDay() {
        AlarmPicker picker = openPickerFromFab();
        Calendar past = AlarmTestSupport.laterToday(-1);
        // A time one hour ago today makes the picker offer the set tomorrow snackbar action.
        pickTime(picker, past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE));

        View action = picker.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action);
        assertEquals(picker.getString(R.string.set_tomorrow), ((TextView) action).getText().toString());
        action.performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The alarm is read from the started intent without running the service. Its date is one
        // day after the picked time, with the hour and minute unchanged.
        Alarms alarm = AlarmTestSupport.nextStartedService(AlarmService.class).getParcelableExtra("alarmclass");
        past.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(past.get(Calendar.DAY_OF_MONTH), alarm.getDay());
        assertEquals(past.get(Calendar.MONTH), alarm.getMonth());
        assertEquals(past.get(Calendar.HOUR_OF_DAY), alarm.getHour());
        assertEquals(past.get(Calendar.MINUTE), alarm.getMinutes());
    }

    @Test
    public void pictureFromThePickerIsTheAlarmImage() {
        AlarmTestSupport.writeUserPreferences();
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
        AlarmPicker picker = openPickerFromFab();

        picker.findViewById(R.id.search_image_button).performClick();
        ShadowLooper.idleMainLooper();
        // Item 0 of the image popup starts the picture request for a result.
        findListView(shadowOf(app()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(AlarmPicker.REQUEST_IMAGE_GET, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // A file URI is fed back as the chosen picture; the row stores its file path, not the URI.
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("/sdcard/Pictures/cat.jpg"))));
        ShadowLooper.idleMainLooper();

        picker.findViewById(R.id.action_set_alarm).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlarmTestSupport.runAlarmService(AlarmTestSupport.nextStartedService(AlarmService.class));
        Cursor row = DbManager.getOwnAlarmsCursor(app().getContentResolver());
        assertTrue(row.moveToFirst());
        assertEquals("/sdcard/Pictures/cat.jpg", row.getString(row.getColumnIndex("IMAGE_PATH")));
        row.close();
    }

    @Test
    public void pickedPictureSurvivesRecreation() {
        AlarmPicker picker = openPickerFromFab();
        // The result goes straight to onActivityResult, skipping the popup and the gallery.
        picker.onActivityResult(AlarmPicker.REQUEST_IMAGE_GET, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("/sdcard/Pictures/cat.jpg"))));
        Bundle state = new Bundle();
        // Saves the state and builds a fresh picker from the same intent with that bundle. The
        // image path has to come back from the bundle for the submitted alarm to carry it.
        picker.onSaveInstanceState(state);
        picker = Robolectric.buildActivity(AlarmPicker.class, picker.getIntent()).setup(state).get();
        picker.findViewById(R.id.action_set_alarm).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The alarm is read from the service intent's parcel, so the service does not need to run.
        Alarms alarm = AlarmTestSupport.nextStartedService(AlarmService.class).getParcelableExtra("alarmclass");
        assertEquals("/sdcard/Pictures/cat.jpg", alarm.getImage());
    }

    /** The menu list inside the popup window that PopupMenu shows. */
    private static ListView findListView(View view) {
        // Searches the view tree depth-first and returns the first ListView met in child order, or
        // null when the tree has none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findListView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
