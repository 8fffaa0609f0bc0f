/*
 * Drives own shared alarms through AlarmService and the AlarmPicker screen, then compares the
 * local row, the shadowed AlarmManager and the server's record for the same token and id.
 * createShared sends an empty TOKEN, which yields a new token, and setInPicker reaches the same
 * through the token dialog. Edit and delete go through AlarmService actions keyed by _id.
 */
package com.veldeto.threealerts.threealerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

/** Own shared alarms through AlarmService against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerSharedAlarmTest extends ServerTestBase {

    @Test
    public void sharedAlarmOnNewTokenIsStoredScheduledAndUploaded() {
        Alarms alarm = alarmIn(2, "Take pills", "Family");
        Cursor row = createShared(alarm);
        int id = row.getInt(row.getColumnIndex("_id"));
        String token = row.getString(row.getColumnIndex("TOKEN"));

        // A newly made token carries the same "3+alarms" ending as the TOKEN constant.
        assertTrue(token.endsWith("3+alarms"));
        assertEquals("UPLOADED", row.getString(row.getColumnIndex("UPLOADED")));
        // The server id is the local _id, so the server record is looked up by String.valueOf(id).
        assertEquals(id, row.getInt(row.getColumnIndex("SERVER_ID")));
        assertTrue(alarmSet(id));
        Map<String, String> onServer = server.alarm(token, String.valueOf(id));
        // Calendar.MONTH is zero-based, so a Calendar month of 2 is sent as 3; with alarmIn's
        // 07:30 the string starts "30 7", minute before hour.
        assertEquals("30 7 " + alarm.getDay() + " " + (alarm.getMonth() + 1) + " 0:0:0:0:0:0:0 " + alarm.getYear(),
                onServer.get("alarm"));
        assertEquals("Take pills", onServer.get("info"));
        // ME is the user id ServerTestBase writes to preferences.
        assertEquals(ME, onServer.get("owner"));
        assertEquals("Family", onServer.get("tokenname"));
    }

    /** Opens AlarmPicker as the list's button does, sets it and submits the token dialog with upload on. */
    private void setInPicker(String reminder, int tokenPosition, String newTokenName) {
        AlarmPicker picker = Robolectric.buildActivity(AlarmPicker.class, new Intent(app, AlarmPicker.class))
                .setup().get();
        ((EditText) picker.findViewById(R.id.reminder_edit_text)).setText(reminder);
        // Setting the alarm opens the token dialog that the latest-dialog lookup below reads.
        picker.findViewById(R.id.action_set_alarm).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Switch) dialog.findViewById(R.id.switch_upload_token)).setChecked(true);
        ((Spinner) dialog.findViewById(R.id.token_spinner)).setSelection(tokenPosition);
        // Idling runs what the spinner selection posts before the name field is filled and the
        // dialog is submitted.
        ShadowLooper.idleMainLooper();
        // A null name leaves the name field as it is, for a call that picks an existing token.
        if (newTokenName != null) {
            ((TextInputLayout) dialog.findViewById(R.id.token_name_input)).getEditText().setText(newTokenName);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        runServices();
    }

    @Test
    public void pickerSharesOnANewTokenThenOnThatOwnToken() {
        // Position 0 with a name, then position 1 without one; the checks below show the second
        // alarm joins the token the first one created and keeps its name Family.
        setInPicker("Take pills", 0, "Family");
        setInPicker("Take vitamins", 1, null);

        // Both conditions pick alarm rows on own tokens; rows sorts by _id, so the first row is
        // "Take pills".
        Cursor rows = rows("TOKEN IS NOT NULL AND HOUR IS NOT NULL");
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        String token = rows.getString(rows.getColumnIndex("TOKEN"));
        assertTrue(alarmSet(rows.getInt(rows.getColumnIndex("_id"))));
        Map<String, String> first = server.alarm(token, rows.getString(rows.getColumnIndex("_id")));
        rows.moveToNext();
        assertEquals(token, rows.getString(rows.getColumnIndex("TOKEN")));
        assertTrue(alarmSet(rows.getInt(rows.getColumnIndex("_id"))));
        Map<String, String> second = server.alarm(token, rows.getString(rows.getColumnIndex("_id")));
        assertEquals("Take pills", first.get("info"));
        assertEquals("Family", first.get("tokenname"));
        assertEquals("Take vitamins", second.get("info"));
        assertEquals("Family", second.get("tokenname"));
        rows.close();
    }

    @Test
    public void editAndDeleteReachTheServer() {
        Cursor row = createShared(alarmIn(2, "Take pills", "Family"));
        int id = row.getInt(row.getColumnIndex("_id"));
        String token = row.getString(row.getColumnIndex("TOKEN"));

        app.startService(new Intent(app, AlarmService.class).setAction("edit").putExtra("_id", id)
                .putExtra("alarmclass", alarmIn(3, "Take vitamins >", "Family")).putExtra("TOKEN", token)
                .putExtra("NOT_SHARED", true));
        runServices();
        assertEquals("Take vitamins >", server.alarm(token, String.valueOf(id)).get("info"));

        app.startService(new Intent(app, AlarmService.class).setAction("delete").putExtra("_id", id));
        // Deleting removes the server record and cancels the local alarm.
        runServices();
        assertNull(server.alarm(token, String.valueOf(id)));
        assertFalse(alarmSet(id));
    }
}
