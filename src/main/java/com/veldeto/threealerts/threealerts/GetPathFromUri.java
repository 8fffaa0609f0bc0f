/*
 * Resolves a picked image's Uri to a file path. A file-scheme Uri returns its own path; any other
 * is queried for the media DATA column, and a null or empty result falls back to the Uri's path.
 */
package com.veldeto.threealerts.threealerts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns the Uri a picker returned into the file path of the image.
 */
class GetPathFromUri {

    static String getRealPathFromURI(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        }
        // The cursor is closed in finally whether or not a row was found.
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : uri.getPath();
        } finally {
            cursor.close();
        }
    }
}
