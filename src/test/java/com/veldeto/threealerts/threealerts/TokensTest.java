/*
 * Exercises the tokens screens. TokenFragment lists own tokens, those in TOKEN, under one header
 * and then added tokens, in EXTERNAL_TOKEN, under another, with name, creation date and a share
 * button for own tokens; OwnTokensFragment lists own tokens alone, including one with no alarm or
 * date. The third test runs the add-token flow against a local HttpServer whose replies the test
 * sets, holding the app's AsyncTasks in background so each runs only when the test calls it.
 */
package com.veldeto.threealerts.threealerts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListFragment;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TokensTest {
    /**
     * Three days back; 3 * 24 * 3600 * 1000L is 259,200,000 ms, computed as long because of the L.
     */
    private final Date created = new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
    /**
     * ADDED_ON is stored as short date and time text, while the row shows only the date in the
     * default format, which shownDate holds.
     */
    private final String addedOn = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(created);
    private final String shownDate = DateFormat.getDateInstance().format(created);
    private final List<Runnable> background = new ArrayList<>();
    /**
     * Reply for requests whose query starts with q=YQ==, set before each attempt; readReply
     * answers all others and starts as FAILED.
     */
    private String connectReply;
    private String readReply = "FAILED";
    private HttpServer http;

    @After
    public void stopServer() {
        System.clearProperty("threealerts.server");
        // Only the add-token test creates the server, so http can be null here.
        if (http != null) {
            http.stop(0);
        }
    }

    @Test
    public void tokensScreenListsOwnThenAddedTokensWithDatesAndSharesAToken() {
        Rows.insert(Rows.with(Rows.alarm(9, 0), "EXTERNAL_TOKEN", "tok-club", "TOKEN_NAME", "Club"));
        MainActivity main = launch();
        ListFragment tokens = openTokens(main);
        assertEquals(TokenFragment.class, tokens.getClass());
        // With only the Club row present, row 0 is the added token, whose share button is hidden.
        assertEquals(View.GONE, row(tokens, 0).findViewById(R.id.share_button).getVisibility());
        Rows.insert(Rows.with(Rows.alarm(7, 0),
                "TOKEN", "tok-home", "TOKEN_NAME", "Home", "ADDED_ON", addedOn));
        Rows.insert(Rows.with(Rows.alarm(8, 0),
                "TOKEN", "tok-work", "TOKEN_NAME", "Work", "ADDED_ON", addedOn));
        // Reopening the screen reloads the list with the two own tokens inserted after the first
        // load.
        tokens = openTokens(main);
        View home = row(tokens, 0);
        View work = row(tokens, 1);
        View club = row(tokens, 2);
        // The header shows on Home and Club, the first row of each group, and not on Work.
        assertEquals(View.VISIBLE, home.findViewById(R.id.listHeaderText).getVisibility());
        assertEquals(main.getString(R.string.own_token), text(home, R.id.listHeaderText));
        assertEquals("Home", text(home, R.id.token_text));
        assertEquals(shownDate, text(home, R.id.token_created_text));
        assertEquals(View.GONE, work.findViewById(R.id.listHeaderText).getVisibility());
        assertEquals("Work", text(work, R.id.token_text));
        assertEquals(View.VISIBLE, club.findViewById(R.id.listHeaderText).getVisibility());
        assertEquals(main.getString(R.string.added_tokens), text(club, R.id.listHeaderText));
        assertEquals("Club", text(club, R.id.token_text));

        home.findViewById(R.id.share_button).performClick();
        // The share intent arrives wrapped, so the ACTION_SEND intent is taken from EXTRA_INTENT;
        // trim ignores whitespace around the token.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("tok-home", send.getStringExtra(Intent.EXTRA_TEXT).trim());
    }

    @Test
    public void ownTokensFragmentListsOnlyOwnTokensAndSharesNameAndToken() {
        Rows.insert(Rows.with(Rows.alarm(7, 0),
                "TOKEN", "tok-home", "TOKEN_NAME", "Home", "ADDED_ON", addedOn));
        Rows.insert(Rows.token("TOKEN", "tok-old", "Old")); // restored: no alarm, no date
        Rows.insert(Rows.with(Rows.alarm(9, 0), "EXTERNAL_TOKEN", "tok-club", "TOKEN_NAME", "Club"));
        MainActivity main = launch();
        main.getFragmentManager().beginTransaction()
                .replace(R.id.fragments_content, new OwnTokensFragment()).commit();
        ShadowLooper.idleMainLooper();

        ListFragment own = (ListFragment) main.getFragmentManager().findFragmentById(R.id.fragments_content);
        // Home and the restored Old row; the added Club token is left out.
        assertEquals(2, own.getListAdapter().getCount());
        View home = row(own, 0);
        assertEquals("Home", text(home, R.id.token_text));
        assertEquals(shownDate, text(home, R.id.token_created_text));
        assertEquals("Old", text(row(own, 1), R.id.token_text));
        home.findViewById(R.id.share_button).performClick();
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Here the shared text is the name, a colon, a newline and the token.
        assertEquals("Home:\ntok-home", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void addingATokenReportsBadRepliesAndStoresAlarmsAfterTheScreenIsLeft() throws IOException {
        // Loopback address with port 0, so the system picks a free port.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> { // answers the connect request (q=YQ==), then the read one
            byte[] body = (exchange.getRequestURI().getRawQuery().startsWith("q=YQ==") ? connectReply : readReply).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        System.setProperty("threealerts.server", "http://127.0.0.1:" + http.getAddress().getPort());
        MainActivity main = launch();
        TokenFragment tokens = (TokenFragment) openTokens(main);
        // From here AsyncTasks are queued in background instead of running, and the test runs them
        // one at a time with remove(0).
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        String token = "0b7c64f2-4d1e-4c55-9a51-2f8e4a1d9c333+alarms";
        for (String reply : new String[] {"OK", "#Family#"}) { // no token name; then the read fails
            connectReply = reply;
            tokens.onTokenAdded(token);
            // Runs the queued task; idling then delivers its result to the main thread, where the
            // token_empty_title dialog appears for both replies.
            background.remove(0).run();
            ShadowLooper.idleMainLooper();
            assertEquals(main.getString(R.string.token_empty_title),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        }
        // Neither failed attempt stored an added token.
        assertEquals(0, Rows.query("EXTERNAL_TOKEN IS NOT NULL").getCount());

        readReply = "{}";
        tokens.onTokenAdded(token);
        // The screen is replaced before the task runs, so storing the alarms must not depend on
        // TokenFragment still being shown.
        main.getFragmentManager().beginTransaction()
                .replace(R.id.fragments_content, new OwnTokensFragment()).commit();
        ShadowLooper.idleMainLooper();
        // Cleared so the next started service is the one the task starts.
        shadowOf(main.getApplication()).clearStartedServices();
        background.remove(0).run();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals("store_token", store.getAction());
        assertEquals(token, store.getStringExtra("EXTERNAL_TOKEN"));
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    /**
     * Selects the drawer's tokens item and returns whatever fragment then fills fragments_content.
     */
    private static ListFragment openTokens(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_tokens, 0);
        ShadowLooper.idleMainLooper();
        return (ListFragment) main.getFragmentManager().findFragmentById(R.id.fragments_content);
    }

    /**
     * Builds a fresh row view from the adapter without a layout pass.
     */
    private static View row(ListFragment fragment, int position) {
        ListView list = fragment.getListView();
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
