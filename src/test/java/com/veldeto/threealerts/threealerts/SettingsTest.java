/*
 * Walks one path from the settings screen to playback: choose a ringtone, vibration, volume 80 and
 * a one-minute snooze in GeneralSettings, then fire level one of an alarm and check that the
 * player, vibrator and snooze alarm use those choices. The private helpers find a preference's row
 * in the settings ListView by object identity and act on it as a tap would.
 */
package com.veldeto.threealerts.threealerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.Preference;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsChosenOnTheScreenAreWhatPlaybackAndSnoozeUse() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_alarm_settings, 0);
        // The drawer entry starts GeneralSettings; reading that intent here consumes it, so the
        // next started activity read below is the one action_settings opens.
        assertEquals(GeneralSettings.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_settings);
        GeneralSettings settings = Robolectric.buildActivity(GeneralSettings.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Lets the preference list fill before rows are looked up.
        ShadowLooper.idleMainLooper();

        Uri tone = Uri.parse("content://media/internal/audio/media/12");
        click(settings, "one_ringtone_key");
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        // Feeds the URI back as the ringtone picker's result, as if the user had chosen it.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        click(settings, "one_vibrator_key");
        SeekBar volume = findSeekBar(rowView(settings, "one_volume_key"));
        SeekBar.OnSeekBarChangeListener drag = shadowOf(volume).getOnSeekBarChangeListener();
        // Setting the progress between start and stop tracking lets the stop handler see 80, which
        // the player later uses as volume 0.8f.
        drag.onStartTrackingTouch(volume);
        volume.setProgress(80);
        drag.onStopTrackingTouch(volume);
        click(settings, "one_snooze_time_list");
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "1 minute"
        ShadowLooper.idleMainLooper();

        int id = Rows.insert(Rows.alarm(7, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every data source gets default media info, which ShadowMediaPlayer needs before it
        // accepts a source; each created player is collected for the checks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        // Cleared so the next started service is the one LevelsReceiver starts.
        shadowOf(app).clearStartedServices();
        new LevelsReceiver().onReceive(app, new Intent("level one")
                .putExtra("_id", id).putExtra("level count", 1));
        // Creating and starting AlarmPlayService builds the media player and starts the vibration
        // checked below.
        Robolectric.buildService(AlarmPlayService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        assertEquals(tone, players.get(0).getSourceUri());
        assertEquals(0.8f, players.get(0).getLeftVolume(), 0.001f);
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // The next started activity is AlarmFired, whose snooze button schedules the next alarm.
        AlarmFired fired = Robolectric.buildActivity(AlarmFired.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        long now = Calendar.getInstance().getTimeInMillis();
        fired.findViewById(R.id.snooze_button).performClick();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The snooze alarm must fall 60000 ms, one minute, after the click, within 2000 ms.
        assertEquals(60000, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - now, 2000);
    }

    /**
     * Compares adapter items by identity with the Preference object; a key not in the list throws
     * AssertionError.
     */
    private static int position(GeneralSettings settings, String key) {
        ListView list = settings.getListView();
        Preference wanted = settings.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == wanted) {
                return i;
            }
        }
        throw new AssertionError("not on the screen: " + key);
    }

    /**
     * Builds a fresh, unattached view for that row from the adapter.
     */
    private static View rowView(GeneralSettings settings, String key) {
        ListView list = settings.getListView();
        return list.getAdapter().getView(position(settings, key), null, list);
    }

    private static void click(GeneralSettings settings, String key) {
        int i = position(settings, key);
        // Uses the position as the id too, and passes the row view so the preference's click
        // handling runs as for a tap.
        settings.getListView().performItemClick(rowView(settings, key), i, i);
    }

    /**
     * Depth-first search that returns null when no SeekBar is found; the loop runs only for
     * ViewGroups.
     */
    private static SeekBar findSeekBar(View view) {
        if (view instanceof SeekBar) {
            return (SeekBar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SeekBar found = findSeekBar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
