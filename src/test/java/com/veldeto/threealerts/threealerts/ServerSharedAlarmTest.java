package com.veldeto.threealerts.threealerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Own shared alarms through AlarmService against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerSharedAlarmTest extends ServerTestBase {

    private Cursor createShared(Alarms alarm) {
        app.startService(new Intent(app, AlarmService.class).setAction("create").putExtra("alarmclass", alarm)
                .putExtra("UPLOADED", true).putExtra("TOKEN", ""));
        runServices();
        Cursor row = rows("TOKEN IS NOT NULL");
        assertTrue(row.moveToFirst());
        return row;
    }

    @Test
    public void sharedAlarmOnNewTokenIsStoredScheduledAndUploaded() {
        Alarms alarm = alarmIn(2, "Take pills", "Family");
        Cursor row = createShared(alarm);
        int id = row.getInt(row.getColumnIndex("_id"));
        String token = row.getString(row.getColumnIndex("TOKEN"));

        assertTrue(token.endsWith("3+alarms"));
        assertEquals("UPLOADED", row.getString(row.getColumnIndex("UPLOADED")));
        assertEquals(id, row.getInt(row.getColumnIndex("SERVER_ID")));
        assertTrue(alarmSet(id));
        Map<String, String> onServer = server.alarm(token, String.valueOf(id));
        assertEquals("30 7 " + alarm.getDay() + " " + (alarm.getMonth() + 1) + " 0:0:0:0:0:0:0 " + alarm.getYear(),
                onServer.get("alarm"));
        assertEquals("Take pills", onServer.get("info"));
        assertEquals(ME, onServer.get("owner"));
        assertEquals("Family", onServer.get("tokenname"));
    }

    @Test
    public void editAndDeleteReachTheServer() {
        Cursor row = createShared(alarmIn(2, "Take pills", "Family"));
        int id = row.getInt(row.getColumnIndex("_id"));
        String token = row.getString(row.getColumnIndex("TOKEN"));

        app.startService(new Intent(app, AlarmService.class).setAction("edit").putExtra("_id", id)
                .putExtra("alarmclass", alarmIn(3, "Take vitamins", "Family")).putExtra("TOKEN", token)
                .putExtra("NOT_SHARED", true));
        runServices();
        assertEquals("Take vitamins", server.alarm(token, String.valueOf(id)).get("info"));

        app.startService(new Intent(app, AlarmService.class).setAction("delete").putExtra("_id", id));
        runServices();
        assertNull(server.alarm(token, String.valueOf(id)));
        assertFalse(alarmSet(id));
    }
}
