/*
 * Tests the alarm editor. Opening an existing alarm fills its fields; changing the time and
 * reminder and pressing set hands the alarm to AlarmService, which stores and reschedules it. The
 * image path must survive both a plain save and an activity recreation. AsyncTasks run inline, and
 * user preferences are written before each test.
 */
package com.veldeto.threealerts.threealerts;

import static com.veldeto.threealerts.threealerts.AlarmTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.veldeto.threealerts.threealerts.databaseclasses.DbManager;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AlarmEditTest {
    @Rule
    public final TestRule noon = AlarmTestSupport.localTimeNearNoon();

    @Before
    public void setUp() {
        AlarmTestSupport.writeUserPreferences();
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    @Test
    public void editLoadsTheAlarmAndSetSavesAndReschedulesIt() {
        Calendar at = AlarmTestSupport.laterToday(2);
        // The second day flag is set, which the editor shows on the Tuesday toggle; priority 2
        // appears as the medium priority entry.
        int id = AlarmTestSupport.createThroughService(AlarmTestSupport.newAlarm(at,
                new boolean[]{false, true, false, false, false, false, false}, "Old note", "http://example.org", 2));

        // The "edit" action and the row's _id make the editor load that row.
        Intent open = new Intent(app(), AlarmEdit.class).setAction("edit").putExtra("_id", id);
        AlarmEdit edit = Robolectric.buildActivity(AlarmEdit.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        EditText reminder = (EditText) edit.findViewById(R.id.reminder_edit_text);
        assertEquals("Old note", reminder.getText().toString());
        assertEquals("http://example.org", ((TextInputLayout) edit.findViewById(R.id.website_input_layout))
                .getEditText().getText().toString());
        assertTrue(((ToggleButton) edit.findViewById(R.id.tue_toggle)).isChecked());
        assertEquals(edit.getString(R.string.medium_priority),
                ((Spinner) edit.findViewById(R.id.priority_spinner)).getSelectedItem());

        Calendar later = AlarmTestSupport.laterToday(3);
        // The time is changed through the picker dialog, with updateTime and then the positive
        // button, to three hours later.
        edit.findViewById(R.id.time_picker).performClick();
        ShadowLooper.idleMainLooper();
        TimePickerDialog timeDialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timeDialog.updateTime(later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE));
        timeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        reminder.setText("New note");
        // Set finishes the screen and starts AlarmService with the "edit" action; the row changes
        // only once that intent is run below.
        edit.findViewById(R.id.action_set_alarm).performClick();
        assertTrue(edit.isFinishing());

        Intent save = AlarmTestSupport.nextStartedService(AlarmService.class);
        assertEquals("edit", save.getAction());
        AlarmTestSupport.runAlarmService(save);
        Cursor row = DbManager.getOneAlarm(app().getContentResolver(), id);
        row.moveToFirst();
        assertEquals("New note", row.getString(row.getColumnIndex("REMINDER")));
        assertEquals(later.get(Calendar.HOUR_OF_DAY), row.getInt(row.getColumnIndex("HOUR")));
        assertEquals(2, row.getInt(row.getColumnIndex("PRIORITY")));
        // The sharing column keeps its "NOT_SHARED" marker through the edit.
        assertEquals("NOT_SHARED", row.getString(row.getColumnIndex("NOT_SHARED")));
        row.close();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled =
                shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // Compared in whole seconds, because integer division truncates both times.
        assertEquals(later.getTimeInMillis() / 1000, scheduled.get(0).triggerAtTime / 1000);
    }

    @Test
    public void setKeepsTheImageAndAPictureTakenBeforeRecreation() {
        // The row carries an image path and is opened by its _id alone, with no action.
        int id = Rows.insert(Rows.with(Rows.alarm(9, 0), "IMAGE_PATH", "/sdcard/a.jpg", "NOT_SHARED", "NOT_SHARED"));
        AlarmEdit edit = Robolectric.buildActivity(AlarmEdit.class,
                new Intent(app(), AlarmEdit.class).putExtra("_id", id)).setup().get();
        edit.findViewById(R.id.action_set_alarm).performClick();
        Alarms saved = AlarmTestSupport.nextStartedService(AlarmService.class).getParcelableExtra("alarmclass");
        assertEquals("/sdcard/a.jpg", saved.getImage());

        // A file-scheme Uri, so GetPathFromUri returns its path directly as the new image.
        edit.onActivityResult(AlarmEdit.REQUEST_IMAGE_GET, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("/sdcard/b.jpg"))));
        // State is saved and handed to a fresh activity built from the same intent; the picked
        // image must come through the recreation.
        Bundle state = new Bundle();
        edit.onSaveInstanceState(state);
        edit = Robolectric.buildActivity(AlarmEdit.class, edit.getIntent()).setup(state).get();
        edit.findViewById(R.id.action_set_alarm).performClick();
        saved = AlarmTestSupport.nextStartedService(AlarmService.class).getParcelableExtra("alarmclass");
        assertEquals("/sdcard/b.jpg", saved.getImage());
    }
}
