/*
 * Plays generated tones as a foreground service controlled by start, update and stop intent
 * actions. readParams copies any extras present into volatile instance fields, so writes made on
 * the main thread are visible to the playback thread. A start action reads the parameters,
 * interrupts any earlier thread and sets the static playing flag and start time. It then posts the
 * ongoing notification and starts a new thread running a ServiceRunnable that holds this service.
 * notifyStopped and sendProgress are the outbound paths. The first resets the shared state and
 * posts a FinishRunnable to the main thread. The second broadcasts the current frequency and
 * channel values only to this app's package.
 */
package com.jm.android.frequencygenerator;

import worker.ServiceRunnable;

import callback.FinishRunnable;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import notification.NotificationBuilder;

import model.Waveform;

import repeat.RepeatTypes;

public class PlayService extends Service {


    /**
     * Current playback thread; set by the start action and nulled by notifyStopped, while the stop
     * action only interrupts it.
     */
    public Thread thread;
    /**
     * Static, so it is readable through the class; set on start and cleared by notifyStopped or
     * onDestroy.
     */
    public static volatile boolean isPlaying = false;
    public volatile double frequency1Value = 440.0;
    public volatile double frequency2Value = 440.0;
    public volatile double frequencyDif = 0.0;
    public volatile double amplitudeLeft = 1.0;
    public volatile double amplitudeRight = 1.0;
    public volatile double duration = 10.0;
    public volatile double maxDuration = 3600.0;
    public volatile double fadeInTime = 0.0;
    public volatile double fadeOutTime = 0.0;
    public volatile double phaseRad = 0.0;
    public volatile Waveform waveformType = Waveform.sine;
    /**
     * Holds the integer that RepeatTypes.fromName returns; it stays 3 until an intent supplies a
     * repeat-type name.
     */
    public volatile int repeatType = 3;
    public volatile boolean logSweep = false;
    public volatile double ping = 0.0;
    public volatile double silenceGap = 0.0;
    // Parâmetros de modulação e outras opções
    public volatile boolean amEnabledLeft = false;
    public volatile double amFrequencyLeft = 0.0;
    public volatile double amAmplitudeLeft = 1.0;
    public volatile double amPhaseLeft = 0.0;
    public volatile Waveform amWaveformLeft = Waveform.sine;
    public volatile boolean amEnabledRight = false;
    public volatile double amFrequencyRight = 0.0;
    public volatile double amAmplitudeRight = 1.0;
    public volatile double amPhaseRight = 0.0;
    public volatile Waveform amWaveformRight = Waveform.sine;
    public volatile boolean saveToFile = false;
    public volatile android.net.Uri uri = null;
    public volatile boolean increment = false;
    public volatile boolean decrement = false;
    public volatile boolean nextOctave = false;
    public volatile boolean previousOctave = false;
    public volatile double deltaFrequency = 1.0;
    public volatile double deltaFrequencyOctave = 1.0;
    public volatile double octaveFrequency = 0.0;
    public volatile boolean isPaused = false;
    /**
     * Milliseconds from SystemClock.elapsedRealtime at start, and 0 once notifyStopped has run.
     */
    public static volatile long startTime = 0L;
    /**
     * These static values are distinct from the per-instance frequency1Value and frequency2Value
     * read from intents, and sendProgress reports these static ones.
     */
    public static volatile double frequency1 = 440.0;
    public static volatile double frequency2 = 440.0;
    public static volatile double currentFrequency = 0.0;
    public static volatile double leftVoltage = 0.0;
    public static volatile double rightVoltage = 0.0;
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Resets the shared state and posts a FinishRunnable through the main-looper handler, so it
     * runs on the main thread whichever thread calls this.
     */
    public final void notifyStopped(String message, boolean showMessage) {
        isPlaying = false;
        startTime = 0L;
        thread = null;
        handler.post(new FinishRunnable(this, showMessage, message, 2));
    }

    // Envia o progresso atual apenas para o próprio pacote
    public final void sendProgress(double frequencyNow, double leftValue, double rightValue) {
        Intent intent = new Intent("com.jm.android.frequencygenerator.action.PLAY_UPDATE_PROGRESS");
        intent.putExtra("extra_fnow", frequencyNow);
        intent.putExtra("extra_left_v", leftValue);
        intent.putExtra("extra_right_v", rightValue);
        intent.putExtra("extra_f1", frequency1);
        intent.putExtra("extra_f2", frequency2);
        // With an explicit package set, only receivers inside this app can get the broadcast.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Started-only service: returning null refuses binding.
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system recreating a sticky service and leads to
        // START_NOT_STICKY with no playback.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.jm.android.frequencygenerator.action.STOP_PLAY".equals(action)) {
                // Only the interrupt happens here; the playing flag, start time and thread
                // reference are left unchanged, and notifyStopped is the method in this class that
                // clears them.
                if (thread != null) {
                    thread.interrupt();
                }
                return START_NOT_STICKY;
            } else if ("com.jm.android.frequencygenerator.action.START_PLAY".equals(action)) {
                readParams(intent);
                // stop previous if running (does not clear isPlaying info)
                if (thread != null) {
                    // The old thread is interrupted but not awaited, so it can briefly overlap the
                    // new one.
                    thread.interrupt();
                }
                isPlaying = true;
                startTime = SystemClock.elapsedRealtime();

                final String channelId = getString(R.string.notificationChannelID);
                NotificationBuilder builder = new NotificationBuilder(this, channelId);
                Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.action_bar_icon);
                builder.setLargeIcon(largeIcon);
                builder.notification.icon = R.drawable.ic_action_play;
                builder.setContentTitle(getString(R.string.app_name));
                builder.contentText = NotificationBuilder.limitLength(getString(R.string.generating));

                // Despite its name, this intent opens PlayActivity as the notification's content
                // action; stopping goes through the service intent built below.
                Intent stopIntent = new Intent(this, PlayActivity.class);
                stopIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_IMMUTABLE meets the explicit-mutability rule of newer Android, and
                // FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent.
                int pendingFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
                PendingIntent pendingStop = PendingIntent.getActivity(this, 0, stopIntent, pendingFlags);
                builder.contentIntent = pendingStop;

                Intent stopServiceIntent = new Intent(this, PlayService.class);
                stopServiceIntent.setAction("com.jm.android.frequencygenerator.action.STOP_PLAY");
                PendingIntent pendingStopService = PendingIntent.getService(this, 1, stopServiceIntent, pendingFlags);
                builder.addAction(R.drawable.ic_action_stop, pendingStopService, getString(R.string.stop));

                Notification notification = builder.build();
                // From Android 10 the media-playback foreground type is passed explicitly; earlier
                // versions use the two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Id 300 differs from the noise service's 100, so both foreground
                    // notifications can be shown at the same time.
                    startForeground(300, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(300, notification);
                }

                ServiceRunnable worker = new ServiceRunnable(3, this);
                // A new Thread is created for each start, because a Thread object cannot be
                // started a second time.
                thread = new Thread(worker);
                thread.start();
                return START_STICKY;
            } else if ("com.jm.android.frequencygenerator.action.UPDATE_PLAY_PARAMS".equals(action)) {
                // An update only rewrites fields; the running thread is neither restarted nor
                // interrupted, and the notification is not reposted.
                readParams(intent);
                return START_STICKY;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        // Interrupts without waiting and does not null the reference; isPlaying is cleared
        // directly here.
        if (thread != null) thread.interrupt();
        isPlaying = false;
        super.onDestroy();
    }

    public final void readParams(Intent intent) {
        // Lê todos os parâmetros possíveis e atribui aos campos.
        if (intent.hasExtra("extra_frequency1")) frequency1Value = intent.getDoubleExtra("extra_frequency1", 440.0);
        if (intent.hasExtra("extra_frequency2")) frequency2Value = intent.getDoubleExtra("extra_frequency2", 440.0);
        if (intent.hasExtra("extra_frequency_dif")) frequencyDif = intent.getDoubleExtra("extra_frequency_dif", 0.0);
        if (intent.hasExtra("extra_amplitude_left")) amplitudeLeft = intent.getDoubleExtra("extra_amplitude_left", 1.0);
        if (intent.hasExtra("extra_amplitude_right")) amplitudeRight = intent.getDoubleExtra("extra_amplitude_right", 1.0);
        // maxDuration and duration are stored on their own, and no clamping of one by the other
        // happens here.
        if (intent.hasExtra("extra_max_duration")) maxDuration = intent.getDoubleExtra("extra_max_duration", 3600.0);
        if (intent.hasExtra("extra_duration")) duration = intent.getDoubleExtra("extra_duration", 10.0);
        if (intent.hasExtra("extra_fade_in_time")) fadeInTime = intent.getDoubleExtra("extra_fade_in_time", 0.0);
        if (intent.hasExtra("extra_fade_out_time")) fadeOutTime = intent.getDoubleExtra("extra_fade_out_time", 0.0);
        if (intent.hasExtra("extra_phase_rad")) phaseRad = intent.getDoubleExtra("extra_phase_rad", 0.0);
        // Waveform.valueOf matches the exact constant name, e.g. "sine" gives Waveform.sine; an
        // unknown name throws, the exception is swallowed, and the previous waveform is kept.
        if (intent.hasExtra("extra_waveform_type")) {
            String value = intent.getStringExtra("extra_waveform_type");
            if (value != null) {
                try {
                    waveformType = Waveform.valueOf(value);
                } catch (Exception ignored) {}
            }
        }
        if (intent.hasExtra("extra_repeat_type")) {
            String value = intent.getStringExtra("extra_repeat_type");
            if (value != null) {
                try {
                    // Any exception from RepeatTypes.fromName is swallowed and repeatType keeps
                    // its previous value.
                    repeatType = RepeatTypes.fromName(value);
                } catch (Exception ignored) {}
            }
        }
        if (intent.hasExtra("extra_log_sweep")) logSweep = intent.getBooleanExtra("extra_log_sweep", false);
        // If ping was sent as an int, getDoubleExtra falls back to the getIntExtra value widened
        // to double; e.g. int 5 gives 5.0.
        if (intent.hasExtra("extra_ping")) ping = intent.getDoubleExtra("extra_ping", intent.getIntExtra("extra_ping", 0));
        if (intent.hasExtra("extra_silence_gap")) silenceGap = intent.getDoubleExtra("extra_silence_gap", 0.0);
        if (intent.hasExtra("extra_am_is_enabled_left")) amEnabledLeft = intent.getBooleanExtra("extra_am_is_enabled_left", false);
        if (intent.hasExtra("extra_am_frequency_left")) amFrequencyLeft = intent.getDoubleExtra("extra_am_frequency_left", 0.0);
        if (intent.hasExtra("extra_am_amplitude_left")) amAmplitudeLeft = intent.getDoubleExtra("extra_am_amplitude_left", 1.0);
        if (intent.hasExtra("extra_am_phase_left_rad")) amPhaseLeft = intent.getDoubleExtra("extra_am_phase_left_rad", 0.0);
        if (intent.hasExtra("extra_am_waveform_type_left")) {
            String value = intent.getStringExtra("extra_am_waveform_type_left");
            if (value != null) {
                try {
                    amWaveformLeft = Waveform.valueOf(value);
                } catch (Exception ignored) {}
            }
        }
        if (intent.hasExtra("extra_am_is_enabled_right")) amEnabledRight = intent.getBooleanExtra("extra_am_is_enabled_right", false);
        if (intent.hasExtra("extra_am_frequency_right")) amFrequencyRight = intent.getDoubleExtra("extra_am_frequency_right", 0.0);
        if (intent.hasExtra("extra_am_amplitude_right")) amAmplitudeRight = intent.getDoubleExtra("extra_am_amplitude_right", 1.0);
        if (intent.hasExtra("extra_am_phase_right_rad")) amPhaseRight = intent.getDoubleExtra("extra_am_phase_right_rad", 0.0);
        if (intent.hasExtra("extra_am_waveform_type_right")) {
            String value = intent.getStringExtra("extra_am_waveform_type_right");
            if (value != null) {
                try {
                    amWaveformRight = Waveform.valueOf(value);
                } catch (Exception ignored) {}
            }
        }
        if (intent.hasExtra("extra_save_to_file")) saveToFile = intent.getBooleanExtra("extra_save_to_file", false);
        if (intent.hasExtra("extra_uri")) {
            String value = intent.getStringExtra("extra_uri");
            // The URI arrives as a string and is parsed here; a null string leaves the previous
            // uri in place.
            if (value != null) uri = android.net.Uri.parse(value);
        }
        // These step flags keep whatever value the last intent set; nothing in this method resets
        // them after reading.
        if (intent.hasExtra("extra_increment")) increment = intent.getBooleanExtra("extra_increment", false);
        if (intent.hasExtra("extra_decrement")) decrement = intent.getBooleanExtra("extra_decrement", false);
        if (intent.hasExtra("extra_next_octave")) nextOctave = intent.getBooleanExtra("extra_next_octave", false);
        if (intent.hasExtra("extra_previous_octave")) previousOctave = intent.getBooleanExtra("extra_previous_octave", false);
        if (intent.hasExtra("extra_deltaf")) deltaFrequency = intent.getDoubleExtra("extra_deltaf", 1.0);
        if (intent.hasExtra("extra_deltaf1")) deltaFrequencyOctave = intent.getDoubleExtra("extra_deltaf1", 1.0);
        if (intent.hasExtra("extra_octave_frequency")) octaveFrequency = intent.getDoubleExtra("extra_octave_frequency", 0.0);
        // Pause state is stored as a field only; this method neither stops nor resumes the thread.
        if (intent.hasExtra("extra_is_paused")) isPaused = intent.getBooleanExtra("extra_is_paused", false);
    }
}
