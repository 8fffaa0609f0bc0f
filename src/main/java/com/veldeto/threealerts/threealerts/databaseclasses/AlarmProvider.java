/*
 * Serves the app's single threealerts table through a ContentProvider, mapping three URI forms
 * onto it: the whole table, one row by numeric id, and a grouped view of rows that carry tokens.
 * Each operation matches the URI with a static UriMatcher, opens the database through DbHelper,
 * and then runs a query, update, insert or delete. After a change it notifies the content
 * resolver, and query registers that URI on its cursor so observers refresh. Insert accepts only
 * the table URI, update accepts only the id URI, and delete accepts both.
 */
package com.veldeto.threealerts.threealerts.databaseclasses;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.veldeto.threealerts.threealerts.ThreeAlerts;

public class AlarmProvider extends ContentProvider {
    /**
     * Unmatched URIs return NO_MATCH, which every operation turns into an exception.
     */
    private static final UriMatcher sUrlMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    private static final int ALARMS = 1;
    private static final int ALARMS_ID = 2;
    private static final int GROUP_TOKENS = 3;

    private DbHelper dbHelper;

    static {
        sUrlMatcher.addURI("com.veldeto.threealerts.threealerts", "threealerts", ALARMS);
        // "#" matches only numeric segments, so "threealerts/TOKENS" reaches GROUP_TOKENS rather
        // than ALARMS_ID.
        sUrlMatcher.addURI("com.veldeto.threealerts.threealerts", "threealerts/#",
                ALARMS_ID);
        sUrlMatcher.addURI("com.veldeto.threealerts.threealerts",
                "threealerts/TOKENS", GROUP_TOKENS);
    }

    public AlarmProvider() {
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DbHelper(getContext());
        return true;
    }

    // Queries for data
    @Override
    public Cursor query(
            final Uri uri, final String[] projectionIn, final String selection, final String[] selectionArgs,
            final String sort) {
        String groupBy = null;
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        final int match = sUrlMatcher.match(uri);
        switch (match) {
            case ALARMS:
                qb.setTables("threealerts");
                break;

            case ALARMS_ID:
                qb.setTables("threealerts");
                qb.appendWhere("_id=");
                // Segment 0 is "threealerts" and segment 1 is the numeric id.
                qb.appendWhere(uri.getPathSegments().get(1));
                break;

            case GROUP_TOKENS:
                qb.setTables("threealerts");
                qb.appendWhere("TOKEN IS NOT NULL OR EXTERNAL_TOKEN IS NOT NULL");
                // Grouping on both token columns returns one row for each distinct pair, so a
                // token shared by several alarms appears once.
                groupBy = "EXTERNAL_TOKEN" + ", " + "TOKEN";
                break;
            default:
                throw new IllegalArgumentException("Unknown URL" + uri);
        }

        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        final Cursor cursor = qb.query(db, projectionIn, selection,
                selectionArgs, groupBy, null, sort);
        if (cursor == null) {
            throw (new SQLException("empty cursor"));
        } else {
            // Lets a notifyChange on this URI signal observers of the returned cursor.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    // Gets the type of data based on the URI
    @Override
    public String getType(final Uri uri) {
        String mimeType;
        final int match = sUrlMatcher.match(uri);
        switch (match) {
            case ALARMS:
                mimeType = "vnd.android.cursor.dir/threealerts";
                break;
            case ALARMS_ID:
                mimeType = "vnd.android.cursor.item/threealerts";
                break;
            case GROUP_TOKENS:
                // The grouped token view is also a list of rows, so it shares the directory type
                // with the whole table.
                mimeType = "vnd.android.cursor.dir/threealerts";
                break;
            default:
                throw new IllegalArgumentException("Unknown URL");
        }

        return mimeType;
    }

    // Updates database
    @Override
    public int update(final Uri uri, final ContentValues values, final String where, final String[] whereArgs) {
        final int match = sUrlMatcher.match(uri);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        String segment;
        long parsedId;
        int updatedRows;
        switch (match) {
            case ALARMS_ID:
                segment = uri.getPathSegments().get(1);
                parsedId = Long.parseLong(segment);
                // Only the id taken from the URI selects the row; where and whereArgs are not
                // used.
                updatedRows = db.update("threealerts", values, "_id="
                        + parsedId, null);

                getContext().getContentResolver().notifyChange(uri, null);

                return updatedRows;
            default:
                throw new UnsupportedOperationException("Cannot update URL:"
                        + uri);
        }
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues initialValues) {
        ContentValues values;
        final long rowId;

        if (sUrlMatcher.match(uri) != ALARMS) {
            throw new IllegalArgumentException(
                    "Values not inserted correctly, URL:" + uri);
        }

        if (initialValues != null) {
            // The caller's values are copied before being passed to insert.
            values = new ContentValues(initialValues);
        } else {
            throw new IllegalArgumentException("No values inserted");
        }
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        rowId = db.insert("threealerts", null, values);

        // SQLiteDatabase.insert returns -1 on failure, so only a real row id builds the returned
        // URI.
        if (rowId >= 0) {
            final Uri newUri = ContentUris.withAppendedId(
                    ThreeAlerts.ApplicationStrings.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(newUri, null);
            // Rows that carry an external token also notify the token URI with the new row id.
            if(values.get("EXTERNAL_TOKEN") != null) {
                Uri newTokenUri = ContentUris.withAppendedId(ThreeAlerts.ApplicationStrings.CONTENT_URI_TOKENS, rowId);
                getContext().getContentResolver().notifyChange(newTokenUri, null);
            }

            return newUri;
        }

        throw new SQLException("Failed to enter row in " + uri);
    }

    @Override
    public int delete(final Uri uri, final String where, final String[] whereArgs) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        String segment;
        long rowId;

        switch (sUrlMatcher.match(uri)) {
            case ALARMS:
                count = db.delete("threealerts", where, whereArgs);
                break;

            case ALARMS_ID:
                segment = uri.getPathSegments().get(1);
                rowId = Long.parseLong(segment);
                // A caller's where clause is ANDed with the id inside parentheses, so an OR in it
                // cannot match rows beyond the given id.
                if (TextUtils.isEmpty(where)) {
                    count = db.delete("threealerts", "_id=" + segment, whereArgs);
                    break;
                } else {
                    count = db.delete("threealerts", "_id=" + segment + " AND ("
                            + where + ")", whereArgs);
                    break;
                }

            default:
                throw new IllegalArgumentException("Cannot delete from URI: "
                        + uri);
        }

        // Notifies the requested URI even when no rows were deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
