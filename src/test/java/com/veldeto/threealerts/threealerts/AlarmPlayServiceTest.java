/*
 * Starts AlarmPlayService with a level action, as an alarm would, and checks the tone, volume and
 * vibration it takes from that level's preferences. The level prefix ("one", "two", "three")
 * selects the keys such as "two_ringtone_key", "two_volume_key" and "two_vibrator_key".
 * ShadowMediaPlayer needs each source registered before it can be prepared, and a create listener
 * keeps the shadow of the most recently built player so each test can inspect it after the service
 * starts.
 */
package com.veldeto.threealerts.threealerts;

import static com.veldeto.threealerts.threealerts.AlarmTestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmPlayServiceTest {
    /**
     * A chosen tone and the system default alarm tone; both are registered in setUp so either one
     * can be played.
     */
    private static final Uri CHOSEN = Uri.parse("content://media/internal/audio/media/5");
    private static final Uri DEFAULT = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        // MediaInfo(1000, 0) gives a 1000 ms tone that prepares with no delay, so playback is
        // already STARTED when startCommand returns.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), CHOSEN), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), DEFAULT), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Every new MediaPlayer replaces this field, so after a fallback it refers to the last
        // player created.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
    }

    /** Starts the service with a level as AlarmReceiver and LevelsReceiver do. */
    private static ServiceController<AlarmPlayService> start(String level) {
        return Robolectric.buildService(AlarmPlayService.class, new Intent(app(), AlarmPlayService.class)
                .setAction(level)).create().startCommand(0, 1);
    }

    @Test
    public void playsTheLevelsRingtoneVolumeAndVibrationAndStopsBothOnDestroy() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("two_ringtone_key", CHOSEN.toString())
                .putInt("two_volume_key", 80)
                .putBoolean("two_vibrator_key", true)
                .commit();

        ServiceController<AlarmPlayService> service = start("level two");

        assertEquals(CHOSEN, player.getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // A stored volume of 80 is applied as the player volume 80 / 100 = 0.8.
        assertEquals(0.8f, player.getLeftVolume(), 0.001f);
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // Vibration is a repeating pattern of 500 ms off and 500 ms on.
        assertArrayEquals(new long[]{500, 500}, shadowOf(vibrator).getPattern());

        // Destroying the service releases the player (state END) and cancels the vibration.
        service.destroy();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void fallsBackToTheDefaultAlarmToneWhenTheChosenOneFailsOrIsUnset() {
        Uri broken = Uri.parse("content://media/internal/audio/media/404");
        // Setting this source throws IOException, so the service has to fall back to DEFAULT.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app(), broken), new IOException("gone"));
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("one_ringtone_key", broken.toString()).commit();

        start("level one");
        assertEquals(DEFAULT, player.getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // With no volume stored for level one the player volume is 0.5.
        assertEquals(0.5f, player.getLeftVolume(), 0.001f);

        // Level three has no tone stored at all, which also ends on DEFAULT.
        start("level three");
        assertEquals(DEFAULT, player.getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void aLevelWithoutVibrationCancelsTheEarlierVibration() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("one_vibrator_key", true).commit();
        ServiceController<AlarmPlayService> service = start("level one");
        // A second start with another level reuses the running service; since level two has
        // vibration off, the vibration started for level one stops.
        service.withIntent(new Intent(app(), AlarmPlayService.class).setAction("level two")).startCommand(0, 2);
        assertFalse(shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void destroyAfterAPlaybackErrorStopsCleanly() {
        ServiceController<AlarmPlayService> service = start("level one");
        // With EMULATE the shadow player handles calls in a wrong state as the platform does, so
        // calls made after the error are checked against the player's real state.
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // The service's error listener has already released the player, and the following destroy
        // must not fail on it.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        service.destroy();
    }
}
