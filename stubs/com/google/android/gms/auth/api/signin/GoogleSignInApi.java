// Stand-in for Google Play services sign-in (not available here): getSignInIntent, silentSignIn,
// signOut and getSignInResultFromIntent. The sign-in activity's result carries the account as
// extras (keys: GoogleSignInAccount.EXTRA_*); the last successful account is remembered in memory
// (static) for silentSignIn until signOut. Results are always already done.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
    /** Action of the intent returned by getSignInIntent. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";

    private static final int SUCCESS = 0;
    private static final int SIGN_IN_REQUIRED = 4;
    private static final int SIGN_IN_FAILED = 12500;

    private static GoogleSignInAccount lastAccount;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    /** Reads the account extras back; no intent or no EXTRA_ID gives a failed result. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(GoogleSignInAccount.EXTRA_ID);
        if (id == null) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_FAILED));
        }
        String photo = data.getStringExtra(GoogleSignInAccount.EXTRA_PHOTO_URL);
        GoogleSignInAccount account = new GoogleSignInAccount(id,
                data.getStringExtra(GoogleSignInAccount.EXTRA_EMAIL),
                data.getStringExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME),
                photo == null ? null : Uri.parse(photo));
        synchronized (GoogleSignInApi.class) {
            lastAccount = account;
        }
        return new GoogleSignInResult(account, new Status(SUCCESS));
    }

    /** Answers at once with the last signed-in account, or a failed result when there is none. */
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        GoogleSignInAccount account;
        synchronized (GoogleSignInApi.class) {
            account = lastAccount;
        }
        GoogleSignInResult result = account == null
                ? new GoogleSignInResult(null, new Status(SIGN_IN_REQUIRED))
                : new GoogleSignInResult(account, new Status(SUCCESS));
        return new OptionalPendingResult<>(result);
    }

    /** Forgets the remembered account; the result is a done, successful Status. */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        synchronized (GoogleSignInApi.class) {
            lastAccount = null;
        }
        return new PendingResult<>(new Status(SUCCESS));
    }
}
