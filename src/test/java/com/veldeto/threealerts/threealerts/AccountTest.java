/*
 * Drives the account screen under Robolectric through sign-in, sign-out, the help dialogs, restore
 * and deleting every alarm. Each test points the app's HTTP calls at a local socket that answers
 * every request with an error, so no reply data reaches the screen and the tests only count and
 * inspect the requests sent. Rows are inserted through Rows. Alarms are scheduled by calling
 * AlarmService's handler directly. Dialogs and started activities or services are read back
 * through Robolectric shadows.
 */
package com.veldeto.threealerts.threealerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Photo URL returned in the sign-in result; the first test expects it to become the model of
     * the profile image load.
     */
    private static final String PHOTO = "https://photos.example/ann.png";

    /**
     * Filled by the server thread and read by the test thread, hence the synchronized list; it
     * gets one request line per accepted connection.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private ServerSocket failingServer;
    private final Application app = RuntimeEnvironment.getApplication();

    /** Answers every request with 500 (HttpHandler then returns "FAILED") and keeps its request line. */
    @Before
    public void setUp() throws Exception {
        // Signs out first, so that each test starts from the signed-out layout.
        Auth.GoogleSignInApi.signOut(null);
        // AsyncTasks run inline on the calling thread, so background work such as the registration
        // request is done before the next statement.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Port 0 asks for any free port, bound to loopback with a backlog of 10.
        failingServer = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread serve = new Thread(() -> {
            while (true) {
                try (Socket socket = failingServer.accept()) {
                    // Only the first line of each request, such as "GET /path?query HTTP/1.1", is
                    // kept; headers and body are ignored.
                    requests.add(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.0 500 Error\r\nContent-Length: 0\r\n\r\n".getBytes());
                    out.flush();
                } catch (Exception e) {
                    // Closing the socket in tearDown makes accept throw, which ends the loop and
                    // the thread.
                    return;
                }
            }
        });
        // Daemon, so a thread still blocked in accept cannot keep the JVM running.
        serve.setDaemon(true);
        serve.start();
        // HttpHandler replaces the scheme, host and port of every request with this address and
        // keeps the path and query.
        System.setProperty("threealerts.server", "http://127.0.0.1:" + failingServer.getLocalPort());
    }

    @After
    public void tearDown() throws Exception {
        // Cleared before the socket closes, so later tests don't inherit the redirect to a dead
        // port.
        System.clearProperty("threealerts.server");
        failingServer.close();
    }

    @Test
    public void signInShowsProfileAndTokenCountsAndRegistersOnce() {
        // Two alarms share the owned token own-a and a token row adds own-b, so three rows carry a
        // TOKEN but only two distinct values; one alarm carries an added EXTERNAL_TOKEN.
        Rows.insert(Rows.with(Rows.alarm(7, 0), "TOKEN", "own-a"));
        Rows.insert(Rows.with(Rows.alarm(8, 0), "TOKEN", "own-a"));
        Rows.insert(Rows.token("TOKEN", "own-b", "Work"));
        Rows.insert(Rows.with(Rows.alarm(9, 0), "EXTERNAL_TOKEN", "added-c"));
        ActivityController<AccountActivity> controller = openAccount();
        AccountActivity account = controller.get();
        // The user id sits in private preferences whose file name and key are the same string
        // resource; the signed-out screen shows it in textView6.
        String userId = app.getSharedPreferences(app.getString(R.string.user_id), Context.MODE_PRIVATE)
                .getString(app.getString(R.string.user_id), null);
        assertEquals(userId, text(account, R.id.textView6));
        assertEquals(View.VISIBLE, account.findViewById(R.id.logged_out_layout).getVisibility());

        signIn(account);

        assertEquals(View.GONE, account.findViewById(R.id.logged_out_layout).getVisibility());
        assertEquals(View.VISIBLE, account.findViewById(R.id.content_account).getVisibility());
        assertEquals("Ann Example", text(account, R.id.user_name));
        assertEquals("ann@example.org", text(account, R.id.email_text));
        assertEquals(PHOTO, glideModel(account.findViewById(R.id.profile_image)));
        // Counts are of distinct tokens: own-a and own-b give "2", added-c gives "1".
        assertEquals("2", text(account, R.id.tokens_owned));
        assertEquals("1", text(account, R.id.tokens_added));
        // Exactly one registration request is sent, with the q value followed by the Base64
        // account id. The server answers 500, yet the profile above is still shown.
        assertEquals(1, requests.size());
        assertTrue(requests.get(0).startsWith("GET /app/request?q=dQ==&accountid="
                + Base64.encodeToString("1234".getBytes(), Base64.NO_WRAP) + "&"));

        // Destroying and reopening the screen must bring back the signed-in view once the main
        // looper runs, without sending a second request.
        controller.pause().stop().destroy();
        AccountActivity again = openAccount().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Ann Example", text(again, R.id.user_name));
        assertEquals(View.VISIBLE, again.findViewById(R.id.content_account).getVisibility());
        assertEquals(1, requests.size());
    }

    @Test
    public void signOutShowsTheSignedOutLayout() {
        AccountActivity account = openAccount().get();
        signIn(account);
        View logOut = account.findViewById(R.id.log_out_button);
        assertEquals(View.VISIBLE, logOut.getVisibility());

        logOut.performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(View.VISIBLE, account.findViewById(R.id.logged_out_layout).getVisibility());
        assertEquals(View.GONE, account.findViewById(R.id.content_account).getVisibility());
    }

    @Test
    public void accountWithoutPhotoShowsItsNameAndEmail() {
        AccountActivity account = openAccount().get();
        // Same flow as signIn, but the result carries no photo URL.
        account.findViewById(R.id.sign_in_button).performClick();
        shadowOf(account).receiveResult(shadowOf(account).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, accountData(null));
        ShadowLooper.idleMainLooper();

        assertEquals("Ann Example", text(account, R.id.user_name));
        assertEquals("ann@example.org", text(account, R.id.email_text));
    }

    @Test
    public void signInResultReachesARecreatedScreenBeforeItsProgressDialog() {
        // Recreated while the sign-in screen was open; its silent sign-in has not answered yet.
        AlarmTestSupport.writeUserPreferences();
        // Only created, never started or resumed, as after a recreation; preferences are written
        // first because no main activity ran.
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).create().get();

        // 9001 is the request code signIn expects for the sign-in activity; here the result
        // arrives before the screen has shown anything.
        shadowOf(account).callOnActivityResult(9001, Activity.RESULT_OK, accountData(PHOTO));
        ShadowLooper.idleMainLooper();

        assertEquals("Ann Example", text(account, R.id.user_name));
    }

    @Test
    public void whySignInOffersSignInAndRestoreHelpExplains() {
        AccountActivity account = openAccount().get();

        account.findViewById(R.id.why_sign_in).performClick();
        AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.why_sign_in_dialog_message), shadowOf(why).getMessage());
        // The dialog's positive button starts the same sign-in request, code 9001.
        why.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(9001, shadowOf(account).getNextStartedActivityForResult().requestCode);

        account.findViewById(R.id.restore_help_button).performClick();
        assertEquals(app.getString(R.string.restore_account_help_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void restoreStartsTheRestoreWithTheAccount() {
        AccountActivity account = openAccount().get();
        signIn(account);
        // Clears services started during sign-in, so the next started service is the restore.
        shadowOf(app).clearStartedServices();

        account.findViewById(R.id.restore_account_button).performClick();
        // Restore asks for confirmation; only its positive button starts DbSyncService with the
        // account id and email.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent restore = shadowOf(app).getNextStartedService();
        assertEquals(DbSyncService.class.getName(), restore.getComponent().getClassName());
        assertEquals("restore tokens", restore.getAction());
        assertEquals("1234", restore.getStringExtra("account id"));
        assertEquals("ann@example.org", restore.getStringExtra("account email"));
    }

    @Test
    public void deleteAfterConfirmationCancelsAndRemovesAllAlarmsAndKeepsTokenRows() {
        // Three alarms (owned token, unshared, added token) and two token rows: five rows in all.
        Rows.insert(Rows.with(Rows.alarm(7, 0), "TOKEN", "own-a"));
        Rows.insert(Rows.with(Rows.alarm(8, 0), "NOT_SHARED", "NOT_SHARED"));
        Rows.insert(Rows.token("TOKEN", "own-a", "Home"));
        Rows.insert(Rows.with(Rows.alarm(9, 0), "EXTERNAL_TOKEN", "added-c"));
        Rows.insert(Rows.token("EXTERNAL_TOKEN", "added-c", "Club"));
        AccountActivity account = openAccount().get();
        // Recreating schedules one alarm per alarm row, three here.
        runAlarmService(new Intent(app, AlarmService.class).setAction("recreate"));
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(3, shadowOf(alarmManager).getScheduledAlarms().size());
        shadowOf(app).clearStartedServices();

        account.findViewById(R.id.delete_button).performClick();
        ShadowLooper.idleMainLooper();
        // The first dialog chooses which alarms to delete; both boxes are ticked, so owned and
        // downloaded alarms both go.
        assertTrue(account.getFragmentManager().findFragmentByTag("DeleteDialogFragment")
                instanceof DeleteDialogFragment);
        android.support.v7.app.AlertDialog choose = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) choose.findViewById(R.id.my_alarms_checkbox)).setChecked(true);
        ((CheckBox) choose.findViewById(R.id.downloaded_alarms_checkbox)).setChecked(true);
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A second dialog confirms, and only then is AlarmService started with the delete-all
        // action.
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent deleteAll = shadowOf(app).getNextStartedService();
        assertEquals("delete all alarms", deleteAll.getAction());
        runAlarmService(deleteAll);

        // Nothing stays scheduled, and of the five rows two remain, neither with an hour.
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
        try (Cursor left = Rows.query(null)) {
            assertEquals(2, left.getCount());
            while (left.moveToNext()) {
                assertTrue(left.isNull(left.getColumnIndex("HOUR")));
            }
        }
    }

    /** Launches the app and opens the account screen from the drawer. */
    private static ActivityController<AccountActivity> openAccount() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_account_settings, 0);
        // Builds AccountActivity from the intent the drawer item started and returns the
        // controller, so tests can drive its later lifecycle.
        return Robolectric.buildActivity(AccountActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
    }

    private void signIn(AccountActivity account) {
        account.findViewById(R.id.sign_in_button).performClick();
        // The sign-in button must start an activity for result with code 9001; that activity's
        // result is then fed back as RESULT_OK.
        ShadowActivity.IntentForResult request = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(9001, request.requestCode);
        shadowOf(account).receiveResult(request.intent, Activity.RESULT_OK, accountData(PHOTO));
        ShadowLooper.idleMainLooper();
    }

    /** The sign-in activity's result for Ann's account; photo may be null (no profile photo). */
    private static Intent accountData(String photo) {
        return new Intent()
                .putExtra(GoogleSignInAccount.EXTRA_ID, "1234")
                .putExtra(GoogleSignInAccount.EXTRA_EMAIL, "ann@example.org")
                .putExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME, "Ann Example")
                .putExtra(GoogleSignInAccount.EXTRA_PHOTO_URL, photo);
    }

    private static void runAlarmService(Intent intent) {
        // Builds the IntentService and calls onHandleIntent on the test thread, so its database
        // and AlarmManager work is finished when this returns.
        Robolectric.buildIntentService(AlarmService.class, intent).create().get().onHandleIntent(intent);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The model of the Glide request that the view is loading. */
    private static Object glideModel(ImageView view) {
        try {
            // The view's tag holds the Glide request, and its private model field is read by
            // reflection; a missing field fails the test as an AssertionError.
            Object request = view.getTag();
            Field model = request.getClass().getDeclaredField("model");
            model.setAccessible(true);
            return model.get(request);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
