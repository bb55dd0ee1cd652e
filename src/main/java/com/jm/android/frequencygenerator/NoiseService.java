/*
 * Plays noise as a foreground service that is driven only by intent actions. A start action copies
 * the extras into volatile fields and stops any earlier thread. It then posts an ongoing
 * notification with a stop action and runs a new thread with a ServiceRunnable that receives this
 * service. An update action re-reads the extras and reapplies equalizer band levels without
 * restarting anything. A stop action, or destruction of the service, interrupts the thread and
 * clears the static playing flag and start time.
 */
package com.jm.android.frequencygenerator;

import worker.ServiceRunnable;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import notification.NotificationBuilder;

/**
 * Foreground service responsible for generating and playing noise
 * according to the parameters provided via the incoming intents.
 */
public class NoiseService extends Service {

    /**
     * Playback thread started by the start action; null when idle, and reset to null by
     * stopPlayback after the interrupt.
     */
    public Thread thread;
    public Equalizer equalizer;
    /**
     * Static, so it is shared across instances and readable through the class; true from start
     * until stop or destroy.
     */
    public static volatile boolean isPlaying = false;
    public volatile double playTime = 0.0;
    public volatile double alpha = 1.0;
    public volatile double amplitudeLeft = 1.0;
    public volatile double amplitudeRight = 1.0;
    public volatile boolean equalizerOn = false;
    /**
     * Levels are applied by index, so element i goes to equalizer band i; null until an intent
     * supplies them.
     */
    public volatile short[] bandLevels;
    /**
     * Milliseconds from SystemClock.elapsedRealtime at start, or 0 when stopped, so the value is
     * not affected by wall-clock changes.
     */
    public static volatile long startTime = 0L;
    public volatile double phase = 1.0;
    public volatile boolean fadeOutVolume = false;
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Interrupts without waiting, so the old worker can briefly overlap a newly started one.
     */
    public final void stopPlayback() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        isPlaying = false;
        startTime = 0L;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system recreates a sticky service; it falls through to
        // START_NOT_STICKY without playing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.jm.android.frequencygenerator.action.STOP_NOISE".equals(action)) {
                stopPlayback();
                return START_NOT_STICKY;
            } else if ("com.jm.android.frequencygenerator.action.START_NOISE".equals(action)) {
                readParams(intent);
                // stopPlayback clears the flag and start time, so both are set again right after
                // it to mark the new run.
                stopPlayback();
                isPlaying = true;
                startTime = SystemClock.elapsedRealtime();

                final String channelId = getString(R.string.notificationChannelID);
                NotificationBuilder builder = new NotificationBuilder(this, channelId);
                Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.action_bar_icon);
                builder.setLargeIcon(largeIcon);
                builder.notification.icon = R.drawable.ic_action_play;
                builder.setContentTitle(getString(R.string.app_name));
                builder.contentText = NotificationBuilder.limitLength(getString(R.string.generatingNoise));

                Intent activityIntent = new Intent(this, NoiseActivity.class);
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_IMMUTABLE meets the explicit-mutability requirement of newer Android, and
                // FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent.
                int pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, activityIntent, pendingIntentFlags);
                builder.contentIntent = contentIntent;

                Intent stopServiceIntent = new Intent(this, NoiseService.class);
                stopServiceIntent.setAction("com.jm.android.frequencygenerator.action.STOP_NOISE");
                // The notification's stop button sends STOP_NOISE back into this method.
                PendingIntent pendingStopService = PendingIntent.getService(this, 1, stopServiceIntent, pendingIntentFlags);
                builder.addAction(R.drawable.ic_action_stop, pendingStopService, getString(R.string.stop));
                Notification playNoiseNotification = builder.build();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(100, playNoiseNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(100, playNoiseNotification);
                }

                ServiceRunnable worker = new ServiceRunnable(2, this);
                thread = new Thread(worker);
                thread.start();
                // START_STICKY asks the system to recreate the service if it is killed while
                // playing.
                return START_STICKY;
            } else if ("com.jm.android.frequencygenerator.action.UPDATE_NOISE_PARAMS".equals(action)) {
                readParams(intent);
                // Atualiza equalizer se aplicável
                if (equalizer != null && bandLevels != null) {
                    try {
                        for (short i = 0; i < bandLevels.length; i++) {
                            equalizer.setBandLevel(i, bandLevels[i]);
                        }
                        equalizer.setEnabled(equalizerOn);
                    } catch (Exception ignored) {}
                }
                return START_STICKY;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        stopPlayback();
        isPlaying = false;
        super.onDestroy();
    }

    /**
     * Only extras present in the intent overwrite fields, so an update may carry just the changed
     * values and the others stay as they were.
     */
    public final void readParams(Intent intent) {
        if (intent.hasExtra("extra_play_time")) playTime = intent.getDoubleExtra("extra_play_time", 0.0);
        // If alpha was stored as a float, getDoubleExtra sees a type mismatch and returns its
        // default, which is the float read; e.g. 0.5f gives 0.5.
        if (intent.hasExtra("extra_alpha")) alpha = intent.getDoubleExtra("extra_alpha", intent.getFloatExtra("extra_alpha", 1.0f));
        if (intent.hasExtra("extra_amplitude_left")) amplitudeLeft = intent.getDoubleExtra("extra_amplitude_left", 1.0);
        if (intent.hasExtra("extra_amplitude_right")) amplitudeRight = intent.getDoubleExtra("extra_amplitude_right", 1.0);
        if (intent.hasExtra("extra_equalizer_on")) equalizerOn = intent.getBooleanExtra("extra_equalizer_on", false);
        if (intent.hasExtra("extra_bands_values")) bandLevels = intent.getShortArrayExtra("extra_bands_values");
        if (intent.hasExtra("extra_noise_color")) {
            intent.getStringExtra("extra_noise_color");
        }
        if (intent.hasExtra("extra_phase")) phase = intent.getDoubleExtra("extra_phase", 1.0);
        if (intent.hasExtra("extra_fade_out_volume")) fadeOutVolume = intent.getBooleanExtra("extra_fade_out_volume", false);
    }
}
