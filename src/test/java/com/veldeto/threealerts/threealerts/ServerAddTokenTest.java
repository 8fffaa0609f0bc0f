/*
 * Adds another person's token through AddTokensDialog on MainActivity and checks what the app
 * stores, schedules and reports to the server. The other person's two shared alarms are set up
 * with otherShares. addToken types a token, confirms it and returns the title of the dialog that
 * answers. assertAlarmsStoredAndScheduled checks the outcome after runServices. The cases cover
 * the added alarms screen opened by the DBSYNC intent and the tokens screen. They also cover
 * leaving the screen while the download is held, and the already added, token_empty_title and
 * only_token_title answers.
 */
package com.veldeto.threealerts.threealerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Adding another person's token from the added alarms screen and from the tokens screen. */
@RunWith(RobolectricTestRunner.class)
public class ServerAddTokenTest extends ServerTestBase {

    /** Types the token into AddTokensDialog from the screen's button; returns the title of the answer dialog. */
    private String addToken(MainActivity activity, String token) {
        activity.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        // The button shows AddTokensDialog as a fragment under that tag, and its dialog holds the
        // token field and the buttons.
        Dialog dialog = ((AddTokensDialog) activity.getFragmentManager().findFragmentByTag("AddTokensDialog")).getDialog();
        ((TextInputLayout) dialog.findViewById(R.id.added_token_text)).getEditText().setText(token);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The answer is whichever dialog was shown last; a dialog without an alertTitle view gives
        // null.
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    private void assertAlarmsStoredAndScheduled() {
        // HOUR IS NOT NULL keeps the alarm rows and leaves out the token-only row that has the
        // same EXTERNAL_TOKEN.
        Cursor rows = rows("EXTERNAL_TOKEN=? AND HOUR IS NOT NULL", TOKEN);
        assertEquals(2, rows.getCount());
        while (rows.moveToNext()) {
            assertEquals("Family", rows.getString(rows.getColumnIndex("TOKEN_NAME")));
            assertTrue(alarmSet(rows.getInt(rows.getColumnIndex("_id"))));
        }
        // The first row read back has to be the Wake up alarm with server id 1.
        rows.moveToFirst();
        assertEquals("Wake up", rows.getString(rows.getColumnIndex("REMINDER")));
        assertEquals(1, rows.getInt(rows.getColumnIndex("SERVER_ID")));
        assertTrue(server.subscribers(TOKEN).contains(ME));
        assertEquals("{}", send("cw==", "owner", ME)); // both downloads acknowledged
    }

    @Test
    public void addedAlarmsScreenAddsTokenAndAnswersEachCase() throws Exception {
        otherShares("dw==", "1", 2, "Wake up");
        otherShares("dw==", "2", 3, "Gym");
        // This token is given one alarm and then a second request for the same owner and alarm id.
        // Adding it later gets the only_token_title answer.
        String emptyToken = "9f1d2c3b-8a7e-4d6c-9b5a-1e2f3a4b5c6d3+alarms";
        send("dw==", "token", emptyToken, "alarm", "0 8 1 1 0:0:0:0:0:0:0 2030", "owner", OTHER, "alarmid", "7",
                "tokenname", "Old");
        send("ZA==", "token", emptyToken, "owner", OTHER, "alarmid", "7");
        // The DBSYNC intent opens MainActivity on the added alarms screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(DbSyncService.DBSYNC)).setup().get();
        ShadowLooper.idleMainLooper();

        addToken(activity, TOKEN);
        runServices();
        assertAlarmsStoredAndScheduled();

        // Adding the same token a second time is refused with the already added title.
        assertEquals(app.getString(R.string.token_already_added_title), addToken(activity, TOKEN));
        assertEquals(app.getString(R.string.token_empty_title),
                addToken(activity, "00000000-0000-0000-0000-0000000000003+alarms"));
        assertEquals(app.getString(R.string.only_token_title), addToken(activity, emptyToken));
        // A token-only row for it is still written, named with the name sent to the server.
        Cursor only = rows("EXTERNAL_TOKEN=?", emptyToken);
        assertTrue(only.moveToFirst());
        assertEquals("Old", only.getString(only.getColumnIndex("TOKEN_NAME")));

        // A local server on a free loopback port answers 200 with no body, since a length of -1
        // means no body. Pointing threealerts.server at it makes the add get an empty reply, which
        // gets the token_empty_title answer.
        HttpServer emptyBody = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        emptyBody.createContext("/", exchange -> exchange.sendResponseHeaders(200, -1));
        emptyBody.start();
        System.setProperty("threealerts.server", "http://127.0.0.1:" + emptyBody.getAddress().getPort());
        assertEquals(app.getString(R.string.token_empty_title),
                addToken(activity, "11111111-1111-1111-1111-1111111111113+alarms"));
        emptyBody.stop(0);
    }

    @Test
    public void leavingTheAddedAlarmsScreenWhileTheTokenDownloadsStillStoresItsAlarms() {
        otherShares("dw==", "1", 2, "Wake up");
        otherShares("dw==", "2", 3, "Gym");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(DbSyncService.DBSYNC)).setup().get();
        ShadowLooper.idleMainLooper();
        List<Runnable> download = new ArrayList<>();
        // AsyncTask work is queued in the list instead of being run, so the download can be held
        // while the screen changes.
        ShadowPausedAsyncTask.overrideExecutor(download::add);

        addToken(activity, TOKEN);
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // Leaves the added alarms screen for own alarms before the queued download runs.
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_own_alarms));
        ShadowLooper.idleMainLooper();
        // Runs the held download; its alarms still have to be stored and scheduled even though the
        // screen that started it is gone.
        download.get(0).run();
        ShadowLooper.idleMainLooper();
        runServices();
        assertAlarmsStoredAndScheduled();
    }

    @Test
    public void tokensScreenAddsToken() {
        otherShares("dw==", "1", 2, "Wake up");
        otherShares("dw==", "2", 3, "Gym");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // On the tokens screen, the same floating button opens AddTokensDialog.
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_tokens));
        ShadowLooper.idleMainLooper();

        addToken(activity, TOKEN);
        runServices();
        assertAlarmsStoredAndScheduled();
        assertEquals(app.getString(R.string.token_already_added_title), addToken(activity, TOKEN));
    }
}
