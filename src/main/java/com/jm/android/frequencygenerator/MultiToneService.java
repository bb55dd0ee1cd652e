/*
 * Runs multi-tone playback as a started Android service, controlled only by intent actions. A
 * START intent copies its extras into this service's fields and the shared static envelope,
 * interrupts any earlier playback thread, shows a foreground notification with a stop action, and
 * launches a new thread running a ServiceRunnable over this service. An UPDATE intent only
 * reapplies extras, and a STOP intent only interrupts the thread. Playback settings are volatile
 * instance fields read across threads, while running, startElapsedTime, masterVolume, envelope and
 * phases are static and shared by every instance.
 */
package com.jm.android.frequencygenerator;

import worker.ServiceRunnable;

import callback.FinishRunnable;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import app.storage.EnvelopeGenerator;

public class MultiToneService extends Service {

    // ---------- Playback / session params (set from intents) ----------
    public volatile double durationSeconds = 10.0;
    /**
     * These defaults hold until an intent carries the matching extra, and applyIntent leaves a
     * field unchanged when its extra is absent, so values carry over between intents.
     */
    public volatile int sampleRate = 44100;
    public volatile short channelCount = 2;
    public volatile double fadeInTime = 0.0;
    public volatile double fadeOutTime = 0.0;
    public volatile double ping = 0.0;

    /**
     * Each per-tone array starts with 32 slots, but applyIntent replaces it with one sized to the
     * received extra, so these lengths can differ from each other and from phases, which stays 32
     * long.
     */
    public volatile double[] toneFrequencies = new double[32];
    public volatile double[] volumeSettings = new double[32];
    public volatile String[] channelNames = new String[32];
    public volatile String[] waveTypes = new String[32];
    public volatile double[] phaseOffsets = new double[32];
    public volatile boolean[] channelMuted = new boolean[32];
    public volatile boolean saveToFile = false;
    public volatile Uri outputUri = null;


    public static volatile double masterVolume = 1.0;

    public static volatile EnvelopeGenerator envelope;

    // ---- Threading ----
    public Thread playbackThread;          // generator thread
    /**
     * Wall-clock start time, written on each START alongside the monotonic startElapsedTime below.
     */
    public long startTimeMillis;
    public static volatile boolean running; // set true on START, false when playback stops

    // ---- UI bridge ----
    public static volatile long startElapsedTime = 0;
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whichever thread
     * calls stopPlayback.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ---- Per-tone phases, reset while not playing ----
    public static volatile double[] phases = new double[32];

    // small helper: name → index (keep in one place)
    public static int channelNameToIndex(String name) {
        // Six names map to 0 to 5, while null and any other name give -1, so callers must check
        // for a negative index before using it.
        if (name == null) return -1;
        switch (name) {
            case "FL": return 0;
            case "FR": return 1;
            case "FC": return 2;
            case "LF": return 3;
            case "BL": return 4;
            case "BR": return 5;
            default:   return -1;
        }
    }

    public final void stopPlayback(String message, boolean showToast) {
        // running is cleared and the elapsed start reset to 0 at once, but the FinishRunnable is
        // only queued and runs later on the main thread.
        running = false;
        startElapsedTime = 0;
        mainHandler.post(new FinishRunnable(this, showToast, message, 0));
    }

    // Applies intent extras (if present) to the current values.
    public final void applyIntent(Intent intent) {
        // The default passed to each getter is only used when the extra exists with a different
        // type, since hasExtra has already confirmed that it is present.
        if (intent.hasExtra("extra_time"))
            durationSeconds = intent.getDoubleExtra("extra_time", 10.0);
        if (intent.hasExtra("extra_sample_rate"))
            sampleRate = intent.getIntExtra("extra_sample_rate", 44100);
        if (intent.hasExtra("extra_channel_count"))
            channelCount = intent.getShortExtra("extra_channel_count", (short) 2);
        if (intent.hasExtra("extra_fade_in_time"))
            fadeInTime = intent.getDoubleExtra("extra_fade_in_time", 0.0);
        if (intent.hasExtra("extra_fade_out_time"))
            fadeOutTime = intent.getDoubleExtra("extra_fade_out_time", 0.0);
        if (intent.hasExtra("extra_ping")) {
            // Accepts the ping sent either as double or as int
            ping = intent.getDoubleExtra("extra_ping", intent.getIntExtra("extra_ping", 0));
        }

        if (intent.hasExtra("extra_tone_array")) {
            double[] hz = intent.getDoubleArrayExtra("extra_tone_array");
            if (hz != null) {
                // A new array is made only when the length changes, and a same-length update is
                // copied into the existing array in place.
                if (toneFrequencies == null || toneFrequencies.length != hz.length)
                    toneFrequencies = new double[hz.length];
                System.arraycopy(hz, 0, toneFrequencies, 0, hz.length);
            }
        }

        if (intent.hasExtra("extra_volume_set_array")) {
            double[] vols = intent.getDoubleArrayExtra("extra_volume_set_array");
            if (vols != null) {
                if (volumeSettings == null || volumeSettings.length != vols.length)
                    volumeSettings = new double[vols.length];
                System.arraycopy(vols, 0, volumeSettings, 0, vols.length);
            }
        }

        if (intent.hasExtra("extra_channel_array")) {
            String[] channels = intent.getStringArrayExtra("extra_channel_array");
            if (channels != null) {
                if (channelNames == null || channelNames.length != channels.length)
                    channelNames = new String[channels.length];
                System.arraycopy(channels, 0, channelNames, 0, channels.length);
            }
        }

        if (intent.hasExtra("extra_wave_type_array")) {
            String[] types = intent.getStringArrayExtra("extra_wave_type_array");
            if (types != null) {
                if (waveTypes == null || waveTypes.length != types.length)
                    waveTypes = new String[types.length];
                System.arraycopy(types, 0, waveTypes, 0, types.length);
            }
        }

        if (intent.hasExtra("extra_phase_array")) {
            double[] offsets = intent.getDoubleArrayExtra("extra_phase_array");
            if (offsets != null) {
                if (phaseOffsets == null || phaseOffsets.length != offsets.length)
                    phaseOffsets = new double[offsets.length];
                System.arraycopy(offsets, 0, phaseOffsets, 0, offsets.length);
            }
        }

        if (intent.hasExtra("extra_channel_is_muted_array")) {
            boolean[] muted = intent.getBooleanArrayExtra("extra_channel_is_muted_array");
            if (muted != null) {
                if (channelMuted == null || channelMuted.length != muted.length)
                    channelMuted = new boolean[muted.length];
                System.arraycopy(muted, 0, channelMuted, 0, muted.length);
            }
        }

        if (intent.hasExtra("extra_save_to_file"))
            saveToFile = intent.getBooleanExtra("extra_save_to_file", false);

        if (intent.hasExtra("extra_uri")) {
            String uriString = intent.getStringExtra("extra_uri");
            if (uriString != null)
                outputUri = Uri.parse(uriString);
        }

        // Created once and shared statically. Its sampleRate follows each intent, so the times
        // below are converted at the current rate.
        if (envelope == null) {
            // Created lazily and disabled on first use, and it persists across intents because the
            // field is static.
            int rate = sampleRate;
            EnvelopeGenerator env = new EnvelopeGenerator();
            env.enabled = false;
            env.sampleRate = rate;
            envelope = env;
        }
        // The rate is refreshed before the millisecond conversions below, e.g. an attack of 250 ms
        // at 44100 Hz gives 0.25 * 44100 = 11025 samples, and 1 ms gives 44.1, cut to 44 by the
        // int cast.
        envelope.sampleRate = sampleRate;
        // Apply envelope params (milliseconds converted to samples)
        if (intent.hasExtra("extra_adsr_attack")) {
            EnvelopeGenerator env = envelope;
            int ms = intent.getIntExtra("extra_adsr_attack", 0);
            // Each envelope write is made while holding the envelope's monitor.
            synchronized (env) {
                env.attackSamples = (int) (ms / 1000.0 * env.sampleRate);
            }
        }
        if (intent.hasExtra("extra_adsr_decay")) {
            EnvelopeGenerator env = envelope;
            int ms = intent.getIntExtra("extra_adsr_decay", 0);
            synchronized (env) {
                env.decaySamples = (int) (ms / 1000.0 * env.sampleRate);
            }
        }
        if (intent.hasExtra("extra_adsr_sustain_time")) {
            EnvelopeGenerator env = envelope;
            int ms = intent.getIntExtra("extra_adsr_sustain_time", 0);
            synchronized (env) {
                env.sustainSamples = (int) (ms / 1000.0 * env.sampleRate);
            }
        }
        if (intent.hasExtra("extra_adsr_sustain_vol")) {
            EnvelopeGenerator env = envelope;
            // The sustain level is stored as given, not converted to samples, and defaults to 1.0.
            double level = intent.getDoubleExtra("extra_adsr_sustain_vol", 1.0);
            synchronized (env) {
                env.sustainLevel = level;
            }
        }
        if (intent.hasExtra("extra_adsr_release")) {
            EnvelopeGenerator env = envelope;
            int ms = intent.getIntExtra("extra_adsr_release", 0);
            synchronized (env) {
                env.releaseSamples = (int) (ms / 1000.0 * env.sampleRate);
            }
        }
        if (intent.hasExtra("extra_adsr_silence")) {
            EnvelopeGenerator env = envelope;
            int ms = intent.getIntExtra("extra_adsr_silence", 0);
            synchronized (env) {
                env.silenceSamples = (int) (ms / 1000.0 * env.sampleRate);
            }
        }

        // Reset phases only while not playing
        if (!running) {
            // On START, applyIntent runs before running is set, so phases are zeroed only when no
            // earlier playback left running true. An UPDATE during playback keeps the current
            // phases.
            for (int i = 0; i < 32; i++) phases[i] = 0.0;
        }
    }


    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is driven only through start intents.
        return null;
    }

    @Override
    public final void onDestroy() {
        // The field is read once into a local, so the null check and the interrupt use the same
        // thread.
        Thread thread = playbackThread;
        if (thread != null) {
            thread.interrupt();
        }
        running = false;
        super.onDestroy();
    }

    @Override public final int onStartCommand(Intent intent, int flags, int startId) {

        // The system can restart a START_STICKY service with a null intent, and this case returns
        // without starting playback.
        if (intent == null) return START_NOT_STICKY;

        String action = intent.getAction();

        // -------- STOP --------
        if ("com.jm.android.frequencygenerator.action.STOP_MULTITONE".equals(action)) {
            // STOP only interrupts the thread, and this branch leaves running and the foreground
            // notification as they are. Both paths return the same value.
            Thread thread = playbackThread;
            if (thread != null) {
                thread.interrupt();
                return START_NOT_STICKY;
            }
            return START_NOT_STICKY;
        }

        // -------- START --------
        if ("com.jm.android.frequencygenerator.action.START_MULTITONE".equals(action)) {

            // 1) Apply parameters from intent
            applyIntent(intent);

            // 2) Stop any previous playback
            Thread previous = playbackThread;
            if (previous != null) {
                // The old thread is interrupted but not joined before the new one starts below.
                previous.interrupt();
            }

            // 3) Foreground service + notification
            running = true;
            // running is set before the new thread starts, so the thread sees true from its first
            // read.
            startTimeMillis = System.currentTimeMillis();
            // elapsedRealtime is monotonic and not affected by changes to the wall clock, which
            // makes it the reference for elapsed playback time.
            startElapsedTime = SystemClock.elapsedRealtime();

            // Android 8 and later need a notification channel, and this ID names one expected to
            // exist already.
            String channelId = getString(R.string.notificationChannelID);
            // Android 8+ (Oreo) requires a channel for notifications
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, channelId)

                            .setLargeIcon(BitmapFactory.decodeResource(
                                    getResources(), R.drawable.action_bar_icon))

                            .setSmallIcon(R.drawable.ic_action_play) // Notification Icon

                            .setContentTitle(getString(R.string.app_name)) // gets The application name

                            .setContentText(getString(R.string.multiToneGenerator)); // The notification Text

            // When Notification is touched / pressed:
            Intent appIntent = new Intent(this, MultiToneActivity.class) // build the intent that will be executed on press
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            //Set the pending intent from the aforementioned intent:
            PendingIntent appPendingIntent = PendingIntent.getActivity(this, 0, appIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            //Set intent:
            builder.setContentIntent(appPendingIntent);

            // Set the stop button:
            Intent stopIntent = new Intent(this, MultiToneService.class);
            stopIntent.setAction("com.jm.android.frequencygenerator.action.STOP_MULTITONE");
            // Request code 1 keeps this service pending intent separate from the activity's, which
            // uses 0.
            PendingIntent stopPendingIntent = PendingIntent.getService(this, 1, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            builder.addAction(R.drawable.ic_action_stop, stopPendingIntent, getString(R.string.stop));

            Notification notification = builder.build();

            // Promote to foreground
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android Q the foreground type is declared as media playback. ID 200
                // identifies the notification and must be nonzero.
                startForeground(200, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(200, notification);
            }

            // 4) Start the playback thread
            playbackThread = new Thread(new ServiceRunnable(1, this));
            // The new thread is stored before it starts, so a later STOP or onDestroy can
            // interrupt it.
            playbackThread.start();

            // Tell the system to recreate if killed
            return START_STICKY;
        }

        // -------- UPDATE (Apply) --------
        if ("com.jm.android.frequencygenerator.action.UPDATE_MULTITONE_PARAMS".equals(action)) {
            // UPDATE applies the new extras without restarting the thread or the notification, and
            // the phases are kept while running is true.
            applyIntent(intent);

            return START_STICKY;
        }

        // Any other action is ignored.
        return START_NOT_STICKY;
    }
}
