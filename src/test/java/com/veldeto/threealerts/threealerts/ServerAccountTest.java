/*
 * Runs sign-in and account restore through AccountActivity against the test server from
 * ServerTestBase. The server is first given an account and a token from another install. The
 * sign-in result is then faked with an account id and an email, which has to register the account
 * for ME. Confirming restore and then calling runServices has to write the account's token row
 * with its name.
 */
package com.veldeto.threealerts.threealerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Registration after sign-in and restoring the account's tokens. */
@RunWith(RobolectricTestRunner.class)
public class ServerAccountTest extends ServerTestBase {

    @Before
    public void signedOut() {
        // Signs out first, so each test begins with no account signed in.
        Auth.GoogleSignInApi.signOut(null);
    }

    @Test
    public void signInRegistersAndRestoreBringsTheAccountsTokensBack() {
        // An earlier install of this account registered and created a token
        send("dQ==", "accountid", "acc-1", "email", "me@example.com", "owner", "old-install");
        send("dw==", "token", TOKEN, "alarm", "0 8 1 1 0:0:0:0:0:0:0 2030", "owner", "old-install", "alarmid", "4",
                "tokenname", "Family");
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();

        activity.findViewById(R.id.sign_in_button).performClick();
        // The sign-in activity never runs; its recorded intent gets a result back that holds the
        // account id and the email.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInAccount.EXTRA_ID, "acc-1")
                        .putExtra(GoogleSignInAccount.EXTRA_EMAIL, "me@example.com"));
        ShadowLooper.idleMainLooper();
        // The server stores the id and the email joined by a newline.
        assertEquals("acc-1\nme@example.com", server.account(ME));

        activity.findViewById(R.id.restore_account_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The restored token row is there only after runServices.
        runServices();
        Cursor restored = rows("TOKEN=?", TOKEN);
        assertTrue(restored.moveToFirst());
        assertEquals("Family", restored.getString(restored.getColumnIndex("TOKEN_NAME")));
    }
}
