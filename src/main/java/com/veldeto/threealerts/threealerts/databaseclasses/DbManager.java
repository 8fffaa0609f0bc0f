/*
 * Wraps the app's reads and writes of its alarm table, reached through a ContentResolver at
 * ApplicationStrings.CONTENT_URI (and CONTENT_URI_TOKENS for getTokens). One table holds both
 * alarms and bare token rows: a row whose HOUR is null carries only a token and its name, so the
 * alarm list queries filter on HOUR IS NOT NULL. Own alarms are told apart by TOKEN or NOT_SHARED,
 * downloaded ones by EXTERNAL_TOKEN, and UPLOADED tracks whether an own alarm still waits to be
 * sent. State is kept as text markers such as ENABLED/disabled and JUST_FIRED, and any returned
 * Cursor is the caller's to close.
 */
package com.veldeto.threealerts.threealerts.databaseclasses;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.veldeto.threealerts.threealerts.Alarms;
import com.veldeto.threealerts.threealerts.ThreeAlerts.ApplicationStrings;

/**
 * This class manages insertions, deletions, editings and queries to the
 * database. It will not perform any calculations, or do any GUI stuff for you.
 * You tell it what you want and it will give you that.
 */

public final class DbManager {
    /**
     * Groups rows by token name in descending order and, within one name, puts the latest date and
     * time first; with YEAR, MONTH and DAY equal, an HOUR 10 row comes before an HOUR 9 row.
     */
    private static final String DEFAULT_SORT_ORDER = "TOKEN_NAME DESC, YEAR DESC, MONTH DESC, DAY DESC, HOUR DESC, MINUTES DESC";
    /**
     * Every alarm column except UPLOADED; the projection used wherever a full alarm row is read
     * back.
     */
    private static final String[] QUERY_COLUMNS = {"_id",
            "HOUR", "MINUTES",
            "YEAR", "MONTH",
            "DAY", "REPEATING_DAYS",
            "REMINDER", "WEBSITE_URL",
            "IMAGE_PATH", "IMAGE_URL",
            "ENABLED", "ADDED_ON",
            "OWNER", "TOKEN",
            "EXTERNAL_TOKEN", "TOKEN_NAME",
            "SERVER_ID", "NOT_SHARED",
            "JUST_FIRED", "PRIORITY"};
    /**
     * Only the time, date, repeat, reminder, website and image columns, without the enabled,
     * ownership or token columns.
     */
    private static final String[] QUERY_ACTIVE_ALARMS = {"_id",
            "HOUR", "MINUTES",
            "YEAR", "MONTH",
            "DAY", "REPEATING_DAYS",
            "REMINDER", "WEBSITE_URL",
            "IMAGE_PATH", "IMAGE_URL"};
    /**
     * Projection for per-token queries: alarm fields plus ENABLED, ADDED_ON, OWNER, SERVER_ID and
     * PRIORITY, with no token columns since the selection already fixes one token.
     */
    private static final String[] QUERY_COLUMNS_BY_TOKEN = {"_id",
            "HOUR", "MINUTES",
            "YEAR", "MONTH",
            "DAY", "REPEATING_DAYS",
            "REMINDER", "WEBSITE_URL",
            "IMAGE_PATH", "IMAGE_URL",
            "ENABLED", "ADDED_ON",
            "OWNER", "SERVER_ID",
            "PRIORITY"};

    /**
     * Private constructor: the class offers only static methods and is not instantiated.
     */
    private DbManager() {
    }

    /**
     * Inserts one alarm row and returns the URI the provider gives for it. isExternal decides
     * whether the row is filed as a downloaded alarm (EXTERNAL_TOKEN, already UPLOADED, alarm id
     * kept as SERVER_ID) or as an own alarm waiting for upload; both start ENABLED and carry the
     * alarm's token name.
     */
    public static Uri addAlarm(ContentResolver cr, Alarms alarm,
                               String dateAdded, String uid, String token, boolean isExternal) {
        ContentValues values = new ContentValues();
        values.put("HOUR", alarm.getHour());
        values.put("MINUTES", alarm.getMinutes());
        values.put("YEAR", alarm.getYear());
        values.put("MONTH", alarm.getMonth());
        values.put("DAY", alarm.getDay());
        values.put("REPEATING_DAYS", alarm.getDaysForDb());
        values.put("REMINDER", alarm.getReminder());
        values.put("WEBSITE_URL", alarm.getWebsite());
        // An empty image string writes neither image column, so both stay unset on the new row.
        if (!alarm.getImage().equals("")) {

            // if the image is an http link then we put it under IMAGE_URL else we put it under IMAGE_PATH
            // so we can tell them apart later on
            if (alarm.getImage().substring(0, 4).equals("http"))
                values.put("IMAGE_URL", alarm.getImage());
            else values.put("IMAGE_PATH", alarm.getImage());

        }
        // Stored as the text ENABLED, the exact value getActiveAlarms matches on.
        values.put("ENABLED", "ENABLED");
        values.put("ADDED_ON", dateAdded);
        values.put("OWNER", uid);

        // a downloaded alarm goes under the EXTERNAL_TOKEN column, our own under TOKEN,
        // so we can tell them apart easily
        if (isExternal) {
            values.put("EXTERNAL_TOKEN", token);
            values.put("UPLOADED", "UPLOADED");
            // a downloaded alarm is already on the server, so its id is the server id
            values.put("SERVER_ID", alarm.getId());
        } else {
            values.put("TOKEN", token);
            // the server id is not known yet; "not uploaded" marks the alarm as pending upload
            values.put("UPLOADED", "not uploaded");
        }
        values.put("TOKEN_NAME", alarm.getTokenName());
        values.put("PRIORITY", alarm.getPriority());

        return cr.insert(ApplicationStrings.CONTENT_URI, values);
    }


    // when the alarm is not shared with the server we do not need to put any textfields like token or
    // uid etc
    public static Uri addAlarmNoServer(ContentResolver cr, Alarms alarm,
                                       String dateAdded) {
        // No TOKEN, EXTERNAL_TOKEN, OWNER, ADDED_ON or TOKEN_NAME is written, so
        // getOwnAlarmsCursor finds this row only through its NOT_SHARED marker.
        ContentValues values = new ContentValues();
        values.put("HOUR", alarm.getHour());
        values.put("MINUTES", alarm.getMinutes());
        values.put("YEAR", alarm.getYear());
        values.put("MONTH", alarm.getMonth());
        values.put("DAY", alarm.getDay());
        values.put("REPEATING_DAYS", alarm.getDaysForDb());
        values.put("REMINDER", alarm.getReminder());
        values.put("WEBSITE_URL", alarm.getWebsite());
        if (!alarm.getImage().equals("")) {

            if (alarm.getImage().substring(0, 4).equals("http"))
                values.put("IMAGE_URL", alarm.getImage());
            else values.put("IMAGE_PATH", alarm.getImage());

        }
        values.put("ENABLED", "ENABLED");
        // when the alarm is not uploaded we do not put the serverID
        // on the Db because it has not been set yet.
        values.put("UPLOADED", "not uploaded");

        // special column so we can query the db for all alarms that are not shared
        values.put("NOT_SHARED", "NOT_SHARED");

        values.put("PRIORITY", alarm.getPriority());

        return cr.insert(ApplicationStrings.CONTENT_URI, values);
    }

    // this creates a bare token and name pair to be saved in the database. It
    // has no alarms in it
    public static void addOwnTokenOnly(Context context, String token, String tokenName) {
        // The row gets only TOKEN and maybe TOKEN_NAME, so HOUR stays null: alarm list queries
        // skip it while getOwnTokens still groups it in. ContentValues(2) only sizes the map for
        // those two entries.
        final ContentResolver cr = context.getContentResolver();
        final ContentValues values = new ContentValues(2);
        values.put("TOKEN", token);
        // A null or empty name leaves TOKEN_NAME unset rather than storing an empty string.
        if (tokenName != null && tokenName.length() >= 1)
            values.put("TOKEN_NAME", tokenName);
        cr.insert(ApplicationStrings.CONTENT_URI, values);
    }

    /**
     * Same as addOwnTokenOnly but under EXTERNAL_TOKEN, so the bare row is listed by
     * getAddedTokens and found by isLastExternalToken, while getDownloadedAlarms skips it for its
     * null HOUR.
     */
    public static void addExternalTokenOnly(Context context, String token, String tokenName) {
        final ContentResolver cr = context.getContentResolver();
        final ContentValues values = new ContentValues(2);
        values.put("EXTERNAL_TOKEN", token);
        if (tokenName != null && tokenName.length() >= 1)
            values.put("TOKEN_NAME", tokenName);
        cr.insert(ApplicationStrings.CONTENT_URI, values);
    }


    // for the last alarm of a token we just set the alarm values to null so the token row stays;
    // otherwise the row is deleted
    public static void deleteAlarm(Context context, int alarmID, boolean isExternal, boolean isLast) {
        // The external and own branches send the same values, so only isLast decides between
        // blanking and deleting. A blanked row keeps its TOKEN or EXTERNAL_TOKEN, TOKEN_NAME,
        // OWNER, ADDED_ON and SERVER_ID, so the token still shows in token listings.
        ContentResolver cr = context.getContentResolver();
        Uri oneAlarm = ContentUris.withAppendedId(
                ApplicationStrings.CONTENT_URI, alarmID);
        if (!isExternal) {
            if (isLast) {
                ContentValues values = new ContentValues();
                values.putNull("HOUR");
                values.putNull("MINUTES");
                values.putNull("YEAR");
                values.putNull("MONTH");
                values.putNull("DAY");
                values.putNull("REPEATING_DAYS");
                values.putNull("REMINDER");
                values.putNull("WEBSITE_URL");
                values.putNull("IMAGE_URL");
                values.putNull("IMAGE_PATH");
                values.putNull("ENABLED");
                values.putNull("PRIORITY");
                // Nulling HOUR is what moves the row out of getAllAlarms and the other HOUR IS NOT
                // NULL queries.
                cr.update(oneAlarm, values, null, null);
            } else cr.delete(oneAlarm, null, null);
        } else {
            if (isLast) {
                ContentValues values = new ContentValues();
                values.putNull("HOUR");
                values.putNull("MINUTES");
                values.putNull("YEAR");
                values.putNull("MONTH");
                values.putNull("DAY");
                values.putNull("REPEATING_DAYS");
                values.putNull("REMINDER");
                values.putNull("WEBSITE_URL");
                values.putNull("IMAGE_URL");
                values.putNull("IMAGE_PATH");
                values.putNull("ENABLED");
                values.putNull("PRIORITY");
                cr.update(oneAlarm, values, null, null);
            } else cr.delete(oneAlarm, null, null);
        }
    }

    /**
     * Removes the row outright with no isLast choice, since a not-shared alarm carries no token
     * that would need a surviving row.
     */
    public static void deleteNotSharedAlarm(ContentResolver cr, int alarmID) {
        Uri oneAlarm = ContentUris.withAppendedId(
                ApplicationStrings.CONTENT_URI, alarmID);
        cr.delete(oneAlarm, null, null);
    }

    /**
     * Marks the row as sent; the one alarmID value is written as SERVER_ID and also picks the row
     * by _id in the URI.
     */
    public static void alarmUploaded(Context context, int alarmID) throws NullPointerException {
        ContentValues values = new ContentValues(2);
        ContentResolver cr = context.getContentResolver();
        values.put("UPLOADED", "UPLOADED");
        // store the server id so we can track the alarm later on
        values.put("SERVER_ID", alarmID);
        Uri oneAlarm = ContentUris.withAppendedId(
                ApplicationStrings.CONTENT_URI, alarmID);
        cr.update(oneAlarm, values, null, null);
    }

    /**
     * Overwrites the row whose _id is alarm.getId(), then re-reads it with QUERY_COLUMNS and
     * returns that cursor. With shared true the row gets TOKEN, a pending UPLOADED marker and
     * TOKEN_NAME; with shared false it only gains NOT_SHARED, and columns set earlier stay as they
     * were because update writes only the keys given.
     */
    public static Cursor editOwnAlarm(Context context, Alarms alarm,
                                      String dateAdded, String uid, String token, boolean shared) {
        ContentValues values = new ContentValues();
        ContentResolver cr = context.getContentResolver();

        values.put("HOUR", alarm.getHour());
        values.put("MINUTES", alarm.getMinutes());
        values.put("YEAR", alarm.getYear());
        values.put("MONTH", alarm.getMonth());
        values.put("DAY", alarm.getDay());
        values.put("REPEATING_DAYS", alarm.getDaysForDb());
        values.put("REMINDER", alarm.getReminder());
        values.put("WEBSITE_URL", alarm.getWebsite());
        // An empty image leaves both image columns out of the update, so an image stored earlier
        // stays on the row.
        if (!alarm.getImage().equals("")) {

            if (alarm.getImage().substring(0, 4).equals("http"))
                values.put("IMAGE_URL", alarm.getImage());
            else values.put("IMAGE_PATH", alarm.getImage());

        }
        values.put("ENABLED", "ENABLED");
        values.put("ADDED_ON", dateAdded);
        values.put("OWNER", uid);
        if (shared) {
            values.put("TOKEN", token);
            // Resetting to not uploaded flags the edited alarm to be sent again.
            values.put("UPLOADED", "not uploaded");
            values.put("TOKEN_NAME", alarm.getTokenName());
        } else values.put("NOT_SHARED", "NOT_SHARED");
        values.put("PRIORITY", alarm.getPriority());

        Uri oneAlarm = ContentUris.withAppendedId(
                ApplicationStrings.CONTENT_URI, alarm.getId());
        cr.update(oneAlarm, values, null, null);

        return cr.query(oneAlarm, QUERY_COLUMNS, null, null, DEFAULT_SORT_ORDER);
    }

    // updates a downloaded alarm and marks it as not uploaded
    public static void editExternalAlarm(Context context, Alarms alarm,
                                         String dateAdded, String uid, String token) {
        // SERVER_ID is not written, so the id stored when the alarm was downloaded stays on the
        // row.
        ContentValues values = new ContentValues();
        ContentResolver cr = context.getContentResolver();

        values.put("HOUR", alarm.getHour());
        values.put("MINUTES", alarm.getMinutes());
        values.put("YEAR", alarm.getYear());
        values.put("MONTH", alarm.getMonth());
        values.put("DAY", alarm.getDay());
        values.put("REPEATING_DAYS", alarm.getDaysForDb());
        values.put("REMINDER", alarm.getReminder());
        values.put("WEBSITE_URL", alarm.getWebsite());
        if (!alarm.getImage().equals("")) {

            if (alarm.getImage().substring(0, 4).equals("http"))
                values.put("IMAGE_URL", alarm.getImage());
            else values.put("IMAGE_PATH", alarm.getImage());

        }
        values.put("ENABLED", "ENABLED");
        values.put("ADDED_ON", dateAdded);
        values.put("OWNER", uid);
        values.put("EXTERNAL_TOKEN", token);
        values.put("UPLOADED", "not uploaded");
        values.put("TOKEN_NAME", alarm.getTokenName());
        values.put("PRIORITY", alarm.getPriority());

        Uri oneAlarm = ContentUris.withAppendedId(
                ApplicationStrings.CONTENT_URI, alarm.getId());
        cr.update(oneAlarm, values, null, null);
    }

    /**
     * Writes the exact text getActiveAlarms compares against.
     */
    public static void enableAlarm(Context context, int alarmID) {
        ContentValues values = new ContentValues(1);
        ContentResolver cr = context.getContentResolver();
        values.put("ENABLED", "ENABLED");
        Uri oneAlarm = ContentUris.withAppendedId(
                ApplicationStrings.CONTENT_URI, alarmID);
        cr.update(oneAlarm, values, null, null);
    }

    /**
     * Any value other than ENABLED keeps the row out of getActiveAlarms; disabled is the value
     * written here and by setSwitchOff.
     */
    public static void disableAlarm(Context context, int alarmID) {
        ContentValues values = new ContentValues(1);
        ContentResolver cr = context.getContentResolver();
        values.put("ENABLED", "disabled");
        Uri oneAlarm = ContentUris.withAppendedId(
                ApplicationStrings.CONTENT_URI, alarmID);
        cr.update(oneAlarm, values, null, null);
    }

    public static Cursor getAllAlarms(ContentResolver cr) {

        // Excludes bare and blanked token rows, whose HOUR is null; no sort order is passed, so
        // the provider's default ordering applies.
        String where = "HOUR IS NOT NULL";

        return cr.query(ApplicationStrings.CONTENT_URI, QUERY_COLUMNS,
                where, null, null);

    }

    // this takes all alarms that have an associated token with it(own token), no matter
    // if they have been uploaded or not
    // or if they have a not_shared annotation
    public static Cursor getOwnAlarmsCursor(ContentResolver cr) {

        // AND binds tighter than OR, so this reads as (TOKEN set and HOUR set) or (NOT_SHARED set
        // and HOUR set): shared and unshared own alarms, but no bare token rows and no downloaded
        // alarms.
        String where = "TOKEN IS NOT NULL AND HOUR IS NOT NULL OR NOT_SHARED IS NOT NULL AND HOUR IS NOT NULL";

        return cr.query(ApplicationStrings.CONTENT_URI, QUERY_COLUMNS,
                where, null, DEFAULT_SORT_ORDER);

    }


    // get alarms downloaded with external tokens, including the token name with each alarm
    public static Cursor getDownloadedAlarms(ContentResolver cr) {
        // Rows from addAlarm with isExternal true; the HOUR test drops bare external token rows
        // and alarms blanked by deleteAlarm.
        String where = "EXTERNAL_TOKEN IS NOT NULL AND HOUR IS NOT NULL";
        return cr.query(ApplicationStrings.CONTENT_URI, QUERY_COLUMNS, where, null, DEFAULT_SORT_ORDER);
    }

    public static Cursor getOneAlarm(ContentResolver cr, long alarmId) {

        // Builds the same form ContentUris.withAppendedId gives elsewhere: CONTENT_URI, a slash,
        // then the id, so id 7 gives CONTENT_URI/7.
        Uri oneAlarm = Uri.parse(ApplicationStrings.CONTENT_URI + "/" + alarmId);

        return cr.query(oneAlarm, QUERY_COLUMNS, null, null, DEFAULT_SORT_ORDER);

    }

    // in other words set the enabled/disabled:
    // repeating alarms stay enabled, the others are disabled
    public static void setSwitchOff(Context context, int alarmID, boolean isRepeating) {
        ContentValues values = new ContentValues(1);
        ContentResolver cr = context.getContentResolver();

        // A repeating alarm gets ENABLED again and so stays in getActiveAlarms; a one-off alarm
        // drops out as disabled.
        if (isRepeating) values.put("ENABLED",
                "ENABLED");

        else values.put("ENABLED",
                "disabled");

        Uri oneAlarm = ContentUris.withAppendedId(
                ApplicationStrings.CONTENT_URI, alarmID);

        cr.update(oneAlarm, values, null, null);
    }

    public static void setJustFired(Context context, int alarmID) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues(1);
        // JUST_FIRED is a text marker set here and cleared by removeJustFired.
        values.put("JUST_FIRED", "JUST_FIRED");

        Uri oneAlarm = ContentUris.withAppendedId(
                ApplicationStrings.CONTENT_URI, alarmID);
        cr.update(oneAlarm, values, null, null);
    }

    public static void removeJustFired(Context context, int alarmID) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues(1);
        // Clears by writing an empty string, not null, so a JUST_FIRED IS NULL test would not
        // match a cleared row.
        values.put("JUST_FIRED", "");

        Uri oneAlarm = ContentUris.withAppendedId(
                ApplicationStrings.CONTENT_URI, alarmID);
        cr.update(oneAlarm, values, null, null);
    }

    public static Cursor getActiveAlarms(ContentResolver cr) {

        // The bound argument must equal the text ENABLED, so disabled rows and rows with a null
        // ENABLED drop out.
        String where = "ENABLED=?";
        String[] selectionArgs = {"ENABLED"};

        return cr.query(ApplicationStrings.CONTENT_URI, QUERY_COLUMNS,
                where, selectionArgs, null);

    }


    public static Cursor getAlarmFromServerId(ContentResolver cr, String externalToken, String serverID) {

        // Both values are bound as arguments; an empty cursor means no row under this external
        // token carries that server id. Only _id and EXTERNAL_TOKEN come back.
        String where = "EXTERNAL_TOKEN=? AND SERVER_ID=?";
        String[] selectionArgs = {externalToken, serverID};

        // The trailing null is the cancellation signal argument, so this query cannot be
        // cancelled.
        return cr.query(ApplicationStrings.CONTENT_URI, new String[]{"_id", "EXTERNAL_TOKEN"},
                where, selectionArgs, null, null);

    }


    /**
     * Unlike getDownloadedAlarms there is no HOUR test, so the bare token row and blanked rows for
     * this token come back too.
     */
    public static Cursor getAlarmsByExternalToken(ContentResolver cr, String token) {
        String where = "EXTERNAL_TOKEN=?";
        String[] selectionArgs = {token};

        return cr.query(ApplicationStrings.CONTENT_URI, QUERY_COLUMNS_BY_TOKEN,
                where, selectionArgs, null, null);
    }

    /**
     * No HOUR test here either, so bare and blanked rows for this own token are included.
     */
    public static Cursor getAlarmsByOwnToken(ContentResolver cr, String token) {
        String where = "TOKEN=?";
        String[] selectionArgs = {token};

        return cr.query(ApplicationStrings.CONTENT_URI, QUERY_COLUMNS_BY_TOKEN,
                where, selectionArgs, null, null);
    }

    /**
     * Reads from the separate CONTENT_URI_TOKENS with no selection, returning own and external
     * token columns per row.
     */
    public static Cursor getTokens(ContentResolver cr) {
        return cr.query(ApplicationStrings.CONTENT_URI_TOKENS, new String[]{"_id", "TOKEN",
                        "EXTERNAL_TOKEN", "ADDED_ON", "TOKEN_NAME"},
                null, null, null);
    }

    /**
     * Yields one row per distinct TOKEN, tokens with only a bare row included; which _id, ADDED_ON
     * and name stand for each group is left to SQLite.
     */
    public static Cursor getOwnTokens(ContentResolver cr) {
        // the selection closes the WHERE parenthesis so a GROUP BY can be appended
        String where = "TOKEN IS NOT NULL) GROUP BY (TOKEN";
        return cr.query(ApplicationStrings.CONTENT_URI, new String[]{"_id", "TOKEN",
                        "ADDED_ON", "TOKEN_NAME"},
                where, null, null);

    }

    // an empty cursor means no row with this token is left
    public static Cursor isLastOwnToken(ContentResolver cr, String token) {
        // Matches rows of any kind with this token, bare or blanked rows included.
        return cr.query(ApplicationStrings.CONTENT_URI, new String[]{"TOKEN"}, "TOKEN=?",
                new String[]{token}, null, null);
    }

    public static Cursor isLastExternalToken(ContentResolver cr, String token) {
        return cr.query(ApplicationStrings.CONTENT_URI, new String[]{"EXTERNAL_TOKEN"}, "EXTERNAL_TOKEN=?",
                new String[]{token}, null, null);
    }


    /**
     * Returns only the token column; a non-empty cursor shows this external token is already
     * stored.
     */
    public static Cursor getOneExternalToken(ContentResolver cr, String token) {
        return cr.query(ApplicationStrings.CONTENT_URI, new String[]{"EXTERNAL_TOKEN"}, "EXTERNAL_TOKEN=?",
                new String[]{token}, null, null);
    }

    // get distinct values so we can know which tokens we have downloaded
    // from other users
    public static Cursor getAddedTokens(ContentResolver cr) {
        // the selection closes the WHERE parenthesis so a GROUP BY can be appended
        String where = "EXTERNAL_TOKEN IS NOT NULL) GROUP BY (EXTERNAL_TOKEN";
        // One row per distinct EXTERNAL_TOKEN, with a TOKEN_NAME taken from that group.
        return cr.query(ApplicationStrings.CONTENT_URI, new String[]{"_id", "EXTERNAL_TOKEN",
                "TOKEN_NAME"}, where, null, null);
    }

    /**
     * The id travels in the URI and TOKEN IS NOT NULL as the selection, so a row with no own token
     * yields no name.
     */
    public static Cursor getOwnTokenName(ContentResolver cr, int id) {
        Uri oneAlarm = Uri.parse(ApplicationStrings.CONTENT_URI + "/" + id);
        return cr.query(oneAlarm, new String[]{"TOKEN_NAME"}, "TOKEN IS NOT NULL", null, null);
    }


    /**
     * No HOUR test: every row for this token goes, the bare row included, so the token also leaves
     * getAddedTokens.
     */
    public static void deleteAlarmsByExternalToken(ContentResolver cr, String token) {
        String where = "EXTERNAL_TOKEN=?";
        cr.delete(ApplicationStrings.CONTENT_URI, where, new String[]{token});
    }

    /**
     * Removes every row with this own token, bare row included, so the token leaves getOwnTokens.
     */
    public static void deleteAlarmsByOwnToken(ContentResolver cr, String token) {
        String where = "TOKEN=?";
        cr.delete(ApplicationStrings.CONTENT_URI, where, new String[]{token});
    }

    public static void deleteAllAlarms(ContentResolver cr) {
        // Bare and blanked token rows have a null HOUR and survive, so token listings keep their
        // entries after all alarms are gone.
        String where = "HOUR IS NOT NULL";
        cr.delete(ApplicationStrings.CONTENT_URI, where, null);
    }

    public static void deleteAllOwnAlarms(ContentResolver cr) {
        // Same selection as getOwnAlarmsCursor, so exactly the rows it lists are removed; own
        // token rows without an alarm stay.
        String where = "TOKEN IS NOT NULL AND HOUR IS NOT NULL OR NOT_SHARED IS NOT NULL AND HOUR IS NOT NULL";
        cr.delete(ApplicationStrings.CONTENT_URI, where, null);
    }

    public static void deleteAllExternalAlarms(ContentResolver cr) {
        // Removes downloaded alarms but keeps bare EXTERNAL_TOKEN rows, which getAddedTokens goes
        // on listing.
        String where = "EXTERNAL_TOKEN IS NOT NULL AND HOUR IS NOT NULL";
        cr.delete(ApplicationStrings.CONTENT_URI, where, null);
    }

}
