/*
 * Writes and reads test rows through the app's content provider at CONTENT_URI. alarm and token
 * build ContentValues, and with adds column and value pairs to them. insert returns the new row
 * id, and query returns rows sorted by _id.
 */
package com.veldeto.threealerts.threealerts;

import android.content.ContentValues;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** Test rows in the app's provider: enabled one-time alarms next year, and token-only rows. */
final class Rows {
    private Rows() {
    }

    static ContentValues alarm(int hour, int minutes) {
        ContentValues row = new ContentValues();
        row.put("HOUR", hour);
        row.put("MINUTES", minutes);
        // The year is set to next calendar year, so the alarm is still ahead on whatever day the
        // tests run.
        row.put("YEAR", Calendar.getInstance().get(Calendar.YEAR) + 1);
        row.put("MONTH", 2);
        row.put("DAY", 10);
        row.put("REPEATING_DAYS", "0:0:0:0:0:0:0");
        row.put("REMINDER", "");
        row.put("WEBSITE_URL", "");
        row.put("ENABLED", "ENABLED");
        return row;
    }

    /** Puts column, value pairs into the row. */
    static ContentValues with(ContentValues row, String... columnsAndValues) {
        // The arguments are taken two at a time, column then value; an odd count throws when the
        // last column has no value.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return row;
    }

    static ContentValues token(String column, String token, String name) {
        return with(new ContentValues(), column, token, "TOKEN_NAME", name);
    }

    /**
     * The provider returns the new row's URI, and its last path segment is the _id.
     */
    static int insert(ContentValues row) {
        return Integer.parseInt(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(ThreeAlerts.ApplicationStrings.CONTENT_URI, row).getLastPathSegment());
    }

    /**
     * A null where returns every row.
     */
    static Cursor query(String where) {
        return RuntimeEnvironment.getApplication().getContentResolver().query(
                ThreeAlerts.ApplicationStrings.CONTENT_URI, null, where, null, "_id");
    }
}
