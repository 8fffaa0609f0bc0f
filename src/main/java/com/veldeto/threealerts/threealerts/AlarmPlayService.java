package com.veldeto.threealerts.threealerts;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.widget.Toast;

import java.io.IOException;

/*
This service plays the alarm for one of three levels, using the ringtone, volume and vibration
settings of that level. It holds a CPU wakelock while it is running.
 */

public class AlarmPlayService extends Service {

    private MediaPlayer mediaPlayer;
    //Vibrate pattern for vibrator
    private static final long[] sVibratePattern = {
            500, 500,
    };
    private boolean isPlaying = false;
    private boolean isVibrating = false;
    Vibrator vibrator;
    private SharedPreferences sharedPreferences;
    private boolean wantsVibration;

    public AlarmPlayService() {
    }

    @Override
    public void onCreate() {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The CPU wakelock is held from creation until onDestroy releases it.
        AlarmAlertWakelock.acquireCpuWakelock(this);
    }

    @Override
    public void onDestroy() {
        stop(wantsVibration);
        AlarmAlertWakelock.releaseCpuLock();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String ringtone;
        int volume;
        // START_STICKY restarts deliver a null intent; with nothing to play, the service stops.
        if (intent == null) {
            stopSelf();
        } else {
            String action = intent.getAction();
            // The action must not be null; switching on a null String throws.
            switch (action) {
                //Check level
                case "level one":
                    wantsVibration = sharedPreferences.getBoolean(
                            "one_vibrator_key", false);
                    ringtone = sharedPreferences.getString(
                            "one_ringtone_key", null);
                    // Volume is a percentage, 0 to 100, defaulting to 50.
                    volume = sharedPreferences.getInt(
                            "one_volume_key", 50);
                    play(ringtone, wantsVibration, volume);
                    break;
                case "level two":
                    wantsVibration = sharedPreferences.getBoolean(
                            "two_vibrator_key", false);
                    ringtone = sharedPreferences.getString(
                            "two_ringtone_key", null);
                    volume = sharedPreferences.getInt(
                            "two_volume_key", 50);
                    play(ringtone, wantsVibration, volume);
                    break;
                case "level three":
                    wantsVibration = sharedPreferences.getBoolean(
                            "three_vibrator_key", false);
                    ringtone = sharedPreferences.getString(
                            "three_ringtone_key", null);
                    volume = sharedPreferences.getInt(
                            "three_volume_key", 50);
                    play(ringtone, wantsVibration, volume);
                    break;
                default: //stop self
                    stopSelf();
                    return START_NOT_STICKY;
            }
            // Sticky so the system restarts the service if it is killed while ringing.
            return START_STICKY;
        }
        return START_NOT_STICKY;
    }

    //Run the alarms, while checking if there are any errors that will stop it from playing, and if
    //it will vibrate. If error, play default alarm
    private void play(String ringtone, boolean shouldVibrate, int ringtoneVolume) {
        // Releases any earlier player and cancels any earlier vibration, so only one level plays.
        stop(shouldVibrate);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                // Returning true marks the error handled, so no completion callback follows.
                mediaPlayer.stop();
                mediaPlayer.release();
                // The field must not keep the released player, or stop() would stop it again.
                AlarmPlayService.this.mediaPlayer = null;
                return true;
            }
        });

        Uri alarmUri;
        //Extract the URI
        try {
            // A null ringtone preference makes parse throw, so the default alarm tone is used.
            alarmUri = Uri.parse(ringtone);
        } catch (Exception e) {
            alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        }

        try {
            mediaPlayer.setDataSource(this, alarmUri);
            startAlarm(mediaPlayer, ringtoneVolume);
        } catch (Exception ex1) {
            try {
                // Reset returns the player to idle so a new data source can be set.
                mediaPlayer.reset();
                alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                mediaPlayer.setDataSource(this, alarmUri);
                startAlarm(mediaPlayer, ringtoneVolume);
            } catch (Exception ex2) {
                // Reached only when both the chosen and the default tone fail; vibration still
                // runs below.
                Toast.makeText(getApplicationContext(),
                        getString(R.string.cannot_play_ringtone),
                        Toast.LENGTH_SHORT).show();
            }
        }
        if (shouldVibrate) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(sVibratePattern, 0);
            isVibrating = true;
        }
    }

    private void startAlarm(MediaPlayer player, int ringtoneVolume) throws IOException,
            IllegalArgumentException,
            IllegalStateException {
        final AudioManager audioManager = (AudioManager)
                getSystemService(Context.AUDIO_SERVICE);
        // Scales the percentage to MediaPlayer's 0.0 to 1.0 range; 50 becomes 0.5.
        float volume = (float) ringtoneVolume / 100;
        // only play when the alarm stream is not muted.
        if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            // Loops until stop releases the player.
            player.setLooping(true);
            player.setVolume(volume, volume);
            player.prepare();
            player.start();
        }
    }

    //Stops the playback and the vibration
    public void stop(boolean shouldVibrate) {
        if (isPlaying) {
            isPlaying = false;
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Any running vibration is cancelled, whatever the caller's flag.
        if (isVibrating) {
            vibrator.cancel();
        }
    }
}
