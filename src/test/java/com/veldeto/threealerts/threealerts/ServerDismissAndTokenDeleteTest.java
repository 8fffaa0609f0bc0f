/*
 * Covers two flows against the BackendServer that ServerTestBase starts: dismissing a fired shared
 * alarm on the AlarmFired screen, and deleting an own and an added token from the tokens screen
 * with a long press and a confirmation. Each step starts app services and then calls runServices,
 * so database rows, AlarmManager entries and server records are settled before they are asserted.
 */
package com.veldeto.threealerts.threealerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Reporting a dismissed shared alarm, and deleting tokens from the tokens screen. */
@RunWith(RobolectricTestRunner.class)
public class ServerDismissAndTokenDeleteTest extends ServerTestBase {

    /**
     * Asserting moveToFirst first makes a missing row fail the test instead of throwing from
     * getString.
     */
    private String column(int id, String name) {
        Cursor row = rows("_id=" + id);
        assertTrue(row.moveToFirst());
        return row.getString(row.getColumnIndex(name));
    }

    @Test
    public void dismissingAFiredAlarmWithATokenReportsIt() {
        int id = ownSharedAlarm();
        String token = column(id, "TOKEN");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Fires the next scheduled alarm, which here is the one ownSharedAlarm just set.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling runs the work the fired alarm posts, so the AlarmFired start is recorded before
        // it is read.
        ShadowLooper.idleMainLooper();
        AlarmFired fired = Robolectric.buildActivity(AlarmFired.class, shadowOf(app).getNextStartedActivity())
                .setup().get();

        fired.findViewById(R.id.dismiss_button).performClick();
        // The click only starts services; running them delivers the dismissal before the check.
        runServices();
        // The server keys the report by owner, token and alarm id as text; SERVER_ID equals _id
        // for own alarms, as ServerSharedAlarmTest asserts.
        assertTrue(server.dismissed(ME, token, String.valueOf(id)));
    }

    /**
     * Long-presses the first row whose token matches, confirms the dialog and runs the started
     * services; checking both TOKEN and EXTERNAL_TOKEN lets one helper delete own and added
     * tokens.
     */
    private void deleteToken(MainActivity activity, String token) {
        ListView list = ((TokenFragment) activity.getFragmentManager().findFragmentById(R.id.fragments_content)).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            if (token.equals(row.getString(row.getColumnIndex("TOKEN"))) || token.equals(row.getString(row.getColumnIndex("EXTERNAL_TOKEN")))) {
                list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i,
                        list.getAdapter().getItemId(i));
                break;
            }
        }
        // Idling shows the confirmation dialog the long press opened, so getLatestDialog returns
        // it.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        runServices();
    }

    @Test
    public void deletingTokensCancelsAlarmsRemovesRowsAndTellsTheServer() {
        int own = ownSharedAlarm();
        String ownToken = column(own, "TOKEN");
        // OTHER shares alarm 1 on TOKEN three days out; the next lines store that share on this
        // device as an added token, the store_token call TokensTest sees after onTokenAdded.
        otherShares("dw==", "1", 3, "Wake up");
        send("YQ==", "token", TOKEN, "owner", ME);
        app.startService(new Intent(app, DbSyncService.class).setAction("store_token")
                .putExtra("store_token", send("cg==", "token", TOKEN)).putExtra("EXTERNAL_TOKEN", TOKEN));
        runServices();
        Cursor added = rows("EXTERNAL_TOKEN=?", TOKEN);
        assertTrue(added.moveToFirst());
        int addedId = added.getInt(added.getColumnIndex("_id"));
        // The added alarm must be scheduled first, so that its deletion can be shown to cancel it.
        assertTrue(alarmSet(addedId));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_tokens));
        ShadowLooper.idleMainLooper();

        deleteToken(activity, ownToken);
        assertEquals(0, rows("TOKEN=?", ownToken).getCount());
        assertFalse(alarmSet(own));
        assertNull(server.subscribers(ownToken)); // ZA==: the token is gone

        deleteToken(activity, TOKEN);
        assertEquals(0, rows("EXTERNAL_TOKEN=?", TOKEN).getCount());
        assertFalse(alarmSet(addedId));
        // Unlike the own token, the added token still has a subscriber set on the server; only ME
        // leaves it.
        assertFalse(server.subscribers(TOKEN).contains(ME)); // ZQ==: unsubscribed
    }
}
