// Stand-in for Google Play services sign-in (not available here): the signed-in account, plus the
// extra keys under which the sign-in activity's result intent carries it.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    /** String extras of the sign-in result intent; EXTRA_ID is required for a successful result. */
    public static final String EXTRA_ID = "googleSignInAccountId";
    public static final String EXTRA_EMAIL = "googleSignInAccountEmail";
    public static final String EXTRA_DISPLAY_NAME = "googleSignInAccountDisplayName";
    /** The photo URL as a String (parsed into a Uri). */
    public static final String EXTRA_PHOTO_URL = "googleSignInAccountPhotoUrl";

    private final String id;
    private final String email;
    private final String displayName;
    private final Uri photoUrl;

    GoogleSignInAccount(String id, String email, String displayName, Uri photoUrl) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
