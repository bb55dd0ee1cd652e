/*
 * Renders a list of sound commands into stereo float arrays held by App and streams them as 16-bit
 * PCM through an AudioTrack, optionally also passing each packet to a file writer opened on the
 * output Uri. Intents drive the service: a start action stores the run options, shows a foreground
 * notification with a stop action and launches a worker thread that is given this service; a stop
 * action interrupts that thread; a create action builds the shared SampleBuffer once.
 * renderCommands fills the arrays and sets repeatCount and track.lastIndex, which playAndSave then
 * reads, so rendering has to come before playback. Progress and messages go out as broadcasts
 * limited to this app's package.
 */
package com.jm.android.frequencygenerator;

import tasks.ProgramRunnable;

import app.audio.CommandItem;
import callback.FinishRunnable;
import app.audio.SampleBuffer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import notification.NotificationBuilder;

import app.noise.NoiseGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.work.WorkUtils;

import app.storage.WaveFileWriter;

/**
 * Runs only as a started service, since onBind returns null. Fields read by both the worker thread
 * and the main thread are volatile, so a write on one thread is seen by the other.
 */
public class ProgrammerService extends Service {
    /**
     * The thread for the current run. It is null before the first start and after finishRun. A new
     * start replaces it, and a stop action or onDestroy interrupts it.
     */
    public Thread worker;
    public static volatile ArrayList commandCache;
    /**
     * Static, so it is shared across instances and readable without one. It is set when a run
     * starts and cleared by finishRun, by onDestroy, or by a new start that replaces the old
     * worker.
     */
    public static volatile boolean running =false;
    /**
     * Seconds into a single pass after which playAndSave stops; MAX_VALUE means no limit. It keeps
     * its value across starts of the same instance unless the start intent carries the extra
     * again.
     */
    public volatile double playTimeLimit=Double.MAX_VALUE;
    /**
     * Read only by the create action, and only used when no track exists yet, because an existing
     * track is never rebuilt.
     */
    public volatile double trackDuration=600; //10 minutes as default
    /**
     * Both this flag and outputUri must be set for playAndSave to open a file writer. Like the
     * time limit, they persist between starts when an intent omits them.
     */
    public volatile boolean saveToFile=false;
    public volatile Uri outputUri=null;
    /**
     * Number of extra passes, not total plays: 0 plays the track once. renderCommands resets it,
     * and a repeat command sets it.
     */
    public volatile int repeatCount=0;
    /**
     * Static, so the rendered buffer outlives a single run and is reused by later create and start
     * requests.
     */
    public static volatile SampleBuffer track;
    /**
     * Bound to the main looper, so the runnable that finishRun posts from the worker thread runs
     * on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());


    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onDestroy() {
        // The interrupt lets the render loop and the playback loop stop at their next check.
        // Clearing running marks the service as idle.
        if(worker!=null) worker.interrupt();
        running=false;
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // After a sticky restart, Android delivers a null intent, which falls straight through to
        // the final START_NOT_STICKY.
        if (intent!=null) {
            String action = intent.getAction();
            if("com.jm.android.frequencygenerator.action.STOP_PROGRAMMER".equals(action)) {
                //Stop button pressed from notification
                if(worker!=null) {
                    // Only the interrupt is sent here; this branch does not change running or
                    // worker. With no worker, the stop falls through to the final return.
                    worker.interrupt();
                    return START_NOT_STICKY;
                }
            } else if("com.jm.android.frequencygenerator.action.START_PROGRAMMER".equals(action)) {
                // Each option is overwritten only when its extra is present. A null uri string
                // leaves outputUri unchanged.
                if(intent.hasExtra("extra_play_time_limit")) playTimeLimit=intent.getDoubleExtra("extra_play_time_limit", Double.MAX_VALUE);
                if(intent.hasExtra("extra_save_to_file")) saveToFile=intent.getBooleanExtra("extra_save_to_file", false);
                if(intent.hasExtra("extra_uri")) {
                    String uri=intent.getStringExtra("extra_uri");
                    if(uri!=null) outputUri=Uri.parse(uri);
                }
                // Any previous worker is interrupted and waited for before a new one starts, so two
                // workers never keep rendering into the shared buffers. running is cleared first, so
                // the old worker skips its finishRun and leaves this run's worker and notification.
                if(worker!=null) {
                    running=false;
                    worker.interrupt();
                    try {
                        worker.join();
                    } catch (InterruptedException e) {
                    }
                }
                running=true;
                SystemClock.elapsedRealtime();
                // The notification has a content intent that brings ProgrammerActivity forward
                // without stacking a new copy, and a stop action aimed back at this service.
                String channelId = getString(R.string.notificationChannelID);
                NotificationBuilder notificationBuilder = new NotificationBuilder(this, channelId);
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.drawable.action_bar_icon));
                notificationBuilder.notification.icon = R.drawable.ic_action_play;
                notificationBuilder.setContentTitle(getString(R.string.app_name));
                notificationBuilder.contentText = NotificationBuilder.limitLength(getString(R.string.programmerGenerator));
                notificationBuilder.contentIntent = PendingIntent.getActivity(this, 0,
                        new Intent(this, ProgrammerActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
                // The stop intent explicitly targets this service with the STOP action. A tap on
                // it returns into onStartCommand and reaches the interrupt branch above.
                notificationBuilder.addAction(R.drawable.ic_action_stop,
                        PendingIntent.getService(this, 1,
                                new Intent(ProgrammerService.this, ProgrammerService.class).setAction("com.jm.android.frequencygenerator.action.STOP_PROGRAMMER"),
                                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE), getString(R.string.stop));

                Notification notification = notificationBuilder.build();
                // From Q on, the foreground type is declared as media playback; earlier releases
                // take only the id and the notification. The same id, 400, is used on every start,
                // so a new run updates the shown notification instead of adding a second one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(400, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(400, notification);
                }

                // A fresh Thread is made for each run, because a Java Thread cannot be started
                // twice. START_STICKY asks the system to recreate the service if it is killed
                // during the run.
                worker=new Thread(new ProgramRunnable(4,this));
                worker.start();
                return START_STICKY;
            } else if("com.jm.android.frequencygenerator.action.ACTION_CREATE_TRACK".equals(action)) {
                // The requested duration is stored on every create request. If a track already
                // exists, it is announced again and not rebuilt, so the broadcast then carries the
                // existing track.seconds, which can differ from the value just requested.
                trackDuration=intent.getDoubleExtra("extra_track_duration", 600d);
                if(track==null) {
                    broadcastMessage(getString(R.string.creatingEmptyTrack,trackDuration/60d), 1);
                    // The track uses the native output rate of the music stream, the same rate
                    // playAndSave opens its AudioTrack with, so one sample index equals one output
                    // frame.
                    int sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
                    track = new SampleBuffer(trackDuration, sampleRate,getResources());
                    broadcastTrackCreated();
                } else {
                    broadcastTrackCreated();
                }
            }
        }
        // Unknown actions, create requests and stops with no worker all return here.
        return START_NOT_STICKY;
    }

    /**
     * Walks the commands once, in order, writing into App.leftChannel and App.rightChannel at
     * positions relative to track.writePos. Generators add into the arrays, so overlapping
     * commands mix. Silence overwrites. am, fadein, fadeout, pwm, adsr and wavevolume multiply
     * what is already there, so they only shape sound from earlier commands. Names match without
     * regard to case, and unknown names are skipped. A channel of 0 means left, 1 right and 2
     * both; any other value writes nothing. This method does not clear the arrays.
     */
    public final void renderCommands(SampleBuffer track, List commands) {
        // Reset here so that a list without a repeat command plays once.
        repeatCount=0;
        // The loop state acts as a stack indexed by loopLevel, which is -1 while no loop is open.
        // Each level holds the remaining pass count and the startloop command's index, with room
        // for ten levels.
        int[] loopCounter=new int[10];
        int[] startLoopIndex=new int[10];
        int loopLevel=-1;
        // Used only to turn startloop times into sample positions. The samplerate command replaces
        // it for later startloops, while every other command uses track.sampleRate.
        int loopSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        // An empty list is rejected with an Error. Error is not a subclass of Exception, so
        // handlers that catch Exception do not see it.
        if(commands.isEmpty()) throw new Error(getString(R.string.noCommand));
        // Each render starts placing at sample 0. This method does not reset lastIndex.
        track.writePos=0;
        // isInterrupted() leaves the interrupt flag set, so a stop that ends rendering also ends
        // playAndSave after its first block.
        for(int commandIndex=0; commandIndex<commands.size() && !Thread.currentThread().isInterrupted(); commandIndex++) {
            // Every element is cast to CommandItem. params are read by position, so each case
            // below fixes its own argument order.
            CommandItem command = (CommandItem) commands.get(commandIndex);
            switch (command.name.toLowerCase()) {
                case "tone": {
                    double frequency = command.params[0];
                    double volume = command.params[1];
                    double start = command.params[2];
                    double duration = command.params[3];
                    double phase = command.params[4];
                    double channel = command.params[5];
                    track.addTone(frequency, volume, start, duration, phase, channel);
                    break;
                }

                case "midi": {
                    int note = (int) command.params[0];
                    double volume = command.params[1];
                    double start = command.params[2];
                    double duration = command.params[3];
                    double channel = command.params[4];
                    double phase = 0d;
                    // Equal-tempered conversion with note 69 at 440 Hz: note 81 gives 2^1 × 440 =
                    // 880 Hz, and note 57 gives 220 Hz. The exponent and product go through float,
                    // so the frequency has float precision.
                    double frequency = (float) Math.pow(2d, (note - 69) / 12f) * 440f;
                    track.addTone(frequency, volume, start, duration, phase, channel);
                    break;
                }

                case "square": {
                    double frequency = command.params[0];
                    double volume = command.params[1];
                    double start = command.params[2];
                    double duration = command.params[3];
                    double channel = command.params[4];
                    // Every command maps its start and duration in seconds to an inclusive
                    // sample range shifted by the cursor. For example, at 48000 Hz with start=1, duration=0.5
                    // and cursor 0, the range is 48000..71999, which is 24000 samples.
                    int bufferOffset = (int) (track.sampleRate * start)+track.writePos;
                    int end = (int) ((start+duration) * track.sampleRate) -1 +track.writePos;
                    if(end>App.leftChannel.length-1) throw new Error(track.resources.getString(R.string.trackIsBiggerThanMemory));
                    // lastIndex only grows. Playback length, loop cursors and the progress bar
                    // duration are all derived from it.
                    if(end>track.lastIndex) track.lastIndex=end;
                    double step = 2 * Math.PI / track.sampleRate * frequency;
                    double phase = 0;
                    for(int sample=bufferOffset;sample<=end;sample++) {
                        // A sine at or above zero gives +volume and below zero gives -volume, so
                        // with phase restarting at 0 for each command the wave begins on its high
                        // half.
                        double value = Math.sin(phase)>=0 ? volume : -volume;
                        phase += step;
                        if (channel==0 || channel==2) App.leftChannel[sample] += (float) value;
                        if (channel==1 || channel==2) App.rightChannel[sample] += (float) value;
                    }
                    break;
                }

                case "triangle": {
                    double frequency = command.params[0];
                    double volume = command.params[1];
                    double start = command.params[2];
                    double duration = command.params[3];
                    double channel = command.params[4];
                    int bufferOffset = (int) (track.sampleRate * start)+track.writePos;
                    int end = (int) ((start+duration) * track.sampleRate) -1 +track.writePos;
                    if(end>App.leftChannel.length-1) throw new Error(track.resources.getString(R.string.trackIsBiggerThanMemory));
                    if(end>track.lastIndex) track.lastIndex=end;
                    double step = 2 * Math.PI / track.sampleRate * frequency;
                    double phase = 0;
                    for(int sample=bufferOffset;sample<=end;sample++) {
                        // asin(sin) lies in [-π/2, π/2], and scaling by 2/π gives a triangle in
                        // [-volume, volume].
                        double value = Math.asin(Math.sin(phase)) * (2 / Math.PI) * volume;
                        phase += step;
                        if (channel==0 || channel==2) App.leftChannel[sample] += (float) value;
                        if (channel==1 || channel==2) App.rightChannel[sample] += (float) value;
                    }
                    break;
                }

                case "silence": {
                    double start = command.params[0];
                    double duration = command.params[1];
                    int bufferOffset = (int) (track.sampleRate * start)+track.writePos;
                    int end = (int) ((start+duration) * track.sampleRate) -1 +track.writePos;
                    if(end>App.leftChannel.length-1) throw new Error(track.resources.getString(R.string.trackIsBiggerThanMemory));
                    if(end>track.lastIndex) track.lastIndex=end;
                    // Silence takes no channel argument and zeroes both sides, erasing earlier
                    // generators in the range. Later commands can still add on top.
                    for(int sample=bufferOffset;sample<=end;sample++) { App.leftChannel[sample]=0f; App.rightChannel[sample]=0f; }
                    break;
                }

                case "sawtooth": {
                    double frequency = command.params[0];
                    double volume = command.params[1];
                    double start = command.params[2];
                    double duration = command.params[3];
                    double channel = command.params[4];
                    int bufferOffset = (int) (track.sampleRate * start)+track.writePos;
                    int end = (int) ((start+duration) * track.sampleRate) -1 +track.writePos;
                    if(end>App.leftChannel.length-1) throw new Error(track.resources.getString(R.string.trackIsBiggerThanMemory));
                    if(end>track.lastIndex) track.lastIndex=end;
                    double step = 2 * Math.PI / track.sampleRate * frequency;
                    double phase = 0;
                    for(int sample=bufferOffset;sample<=end;sample++) {
                        // cycles is the phase in cycles. Its fractional part is mapped to a ramp in
                        // [-volume, volume).
                        double cycles=phase/(2*Math.PI);
                        phase += step;
                        double value = ((cycles-Math.floor(cycles))*2-1) * volume;
                        if (channel==0 || channel==2) App.leftChannel[sample] += (float) value;
                        if (channel==1 || channel==2) App.rightChannel[sample] += (float) value;
                    }
                    break;
                }

                case "noise": {
                    double alpha = command.params[0];
                    double volume = command.params[1];
                    double start = command.params[2];
                    double duration = command.params[3];
                    double channel = command.params[4];
                    int bufferOffset = (int) (track.sampleRate * start)+track.writePos;
                    int end = (int) ((start+duration) * track.sampleRate) -1 +track.writePos;
                    if(end>App.leftChannel.length-1) throw new Error(track.resources.getString(R.string.trackIsBiggerThanMemory));
                    if(end>track.lastIndex) track.lastIndex=end;
                    // Each noise command gets its own NoiseGenerator built from alpha. Its output
                    // is scaled by volume here.
                    NoiseGenerator noise=new NoiseGenerator(alpha);
                    for(int sample=bufferOffset;sample<=end;sample++) {
                        double value = noise.nextSample();
                        value*=volume;
                        if (channel==0 || channel==2) App.leftChannel[sample] += (float) value;
                        if (channel==1 || channel==2) App.rightChannel[sample] += (float) value;
                    }
                    break;
                }

                case "brownnoise": {
                    double step = command.params[0];
                    double start = command.params[1];
                    double duration = command.params[2];
                    double channel = command.params[3];
                    int bufferOffset = (int) (track.sampleRate * start)+track.writePos;
                    int end = (int) ((start+duration) * track.sampleRate) -1 +track.writePos;
                    if(end>App.leftChannel.length-1) throw new Error(track.resources.getString(R.string.trackIsBiggerThanMemory));
                    if(end>track.lastIndex) track.lastIndex=end;
                    // The walk restarts at 0 for each command and uses an unseeded Random, so each
                    // render differs. step scales the step size.
                    Random random = new Random();
                    double value = 0d;
                    for(int sample=bufferOffset;sample<=end;sample++) {
                        // random walk kept within [-1, 1]
                        double next = (random.nextDouble() - 0.5) * step + value;
                        if (next > 1) value = 1;
                        else if (next < -1) value = -1;
                        else value = next;
                        if (channel==0 || channel==2) App.leftChannel[sample] += (float) value;
                        if (channel==1 || channel==2) App.rightChannel[sample] += (float) value;
                    }
                    break;
                }


                case "sweep": {
                    double startFrequency = command.params[0];
                    double endFrequency = command.params[1];
                    double volume = command.params[2];
                    double start = command.params[3];
                    double duration = command.params[4];
                    double channel = command.params[5];
                    int bufferOffset = (int) (track.sampleRate * start)+track.writePos;
                    int end = (int) ((start+duration) * track.sampleRate) -1 +track.writePos;
                    if(end>App.leftChannel.length-1) throw new Error(track.resources.getString(R.string.trackIsBiggerThanMemory));
                    if(end>track.lastIndex) track.lastIndex=end;
                    double frequencyRange=endFrequency-startFrequency;
                    // frequencyStep is the per-sample frequency change that takes frequency from
                    // startFrequency to endFrequency over duration seconds. For example, 100 to
                    // 200 Hz over 2 s at 48000 Hz gives about 0.00104 Hz per sample.
                    double frequencyStep = frequencyRange / (track.sampleRate * duration);
                    double frequency=startFrequency;
                    double step = 2 * Math.PI / track.sampleRate;
                    double phase = 0;
                    for(int sample=bufferOffset;sample<=end;sample++) {
                        double value = Math.sin(phase)*volume;
                        // The phase accumulates step*frequency, so the frequency changes without phase
                        // jumps.
                        phase += step*frequency;
                        frequency+=frequencyStep;
                        if (channel==0 || channel==2) App.leftChannel[sample] += (float) value;
                        if (channel==1 || channel==2) App.rightChannel[sample] += (float) value;
                    }
                    break;
                }

                case "am": {
                    double frequency = command.params[0];
                    double start = command.params[1];
                    double duration = command.params[2];
                    double channel = command.params[3];
                    int bufferOffset = (int) (track.sampleRate * start)+track.writePos;
                    int end = (int) ((start+duration) * track.sampleRate) -1 +track.writePos;
                    if(end>App.leftChannel.length-1) throw new Error(track.resources.getString(R.string.trackIsBiggerThanMemory));
                    if(end>track.lastIndex) track.lastIndex=end;
                    double step = 2 * Math.PI / track.sampleRate * frequency;
                    double phase = 0;
                    for(int sample=bufferOffset;sample<=end;sample++) {
                        // The range is multiplied by a sine from -1 to 1 starting at phase 0, so
                        // it begins silent and its sign flips every half cycle. At 2 Hz, the gain
                        // is zero every 0.25 s.
                        if (channel==0 || channel==2) App.leftChannel[sample] *= (float) Math.sin(phase);
                        if (channel==1 || channel==2) App.rightChannel[sample] *= (float) Math.sin(phase);
                        phase += step;
                    }
                    break;
                }

                case "fadein": {
                    double start = command.params[0];
                    double duration = command.params[1];
                    double channel = command.params[2];
                    int bufferOffset = (int) (track.sampleRate * start)+track.writePos;
                    int end = (int) ((start+duration) * track.sampleRate) -1 +track.writePos;
                    if(end>App.leftChannel.length-1) throw new Error(track.resources.getString(R.string.trackIsBiggerThanMemory));
                    if(end>track.lastIndex) track.lastIndex=end;
                    float position=0f;
                    float bufferLength=end-bufferOffset;
                    for(int sample=bufferOffset;sample<=end;sample++) {
                        // The gain goes from (10^0-1)/9 = 0 at the first sample to (10^1-1)/9 = 1
                        // at the last, rising slowly at first. Halfway, it is (10^0.5-1)/9, about
                        // 0.24.
                        float value=(float) (Math.pow(10d, position/bufferLength) - 1) / 9f;
                        if (channel==0 || channel==2) App.leftChannel[sample] *= value;
                        if (channel==1 || channel==2) App.rightChannel[sample] *= value;
                        position++;
                    }
                    break;
                }

                case "fadeout": {
                    double start = command.params[0];
                    double duration = command.params[1];
                    double channel = command.params[2];
                    int bufferOffset = (int) (track.sampleRate * start)+track.writePos;
                    int end = (int) ((start+duration) * track.sampleRate) -1 +track.writePos;
                    if(end>App.leftChannel.length-1) throw new Error(track.resources.getString(R.string.trackIsBiggerThanMemory));
                    if(end>track.lastIndex) track.lastIndex=end;
                    float position=0f;
                    float bufferLength=end-bufferOffset;
                    for(int sample=bufferOffset;sample<=end;sample++) {
                        // The gain halves every tenth of the range: 1 at the first sample, 0.5 at
                        // 10%, about 0.031 at 50%, and 2^-10 (about 0.001) at the last sample. The
                        // end is therefore near silence but not exactly zero.
                        float value = (float) Math.pow(0.5, (10f*position) / bufferLength);
                        if (channel==0 || channel==2) App.leftChannel[sample] *= value;
                        if (channel==1 || channel==2) App.rightChannel[sample] *= value;
                        position++;
                    }
                    break;
                }

                case "echo": {
                    double start = command.params[0];
                    double duration = command.params[1];
                    double delay = command.params[2];
                    double level = command.params[3];
                    double channel = command.params[4];
                    int bufferOffset = (int) (track.sampleRate * start)+track.writePos;
                    int end = (int) ((start+duration) * track.sampleRate) -1 +track.writePos;
                    if(end>App.leftChannel.length-1) throw new Error(track.resources.getString(R.string.trackIsBiggerThanMemory));
                    if(end>track.lastIndex) track.lastIndex=end;
                    // The loop runs forward and writes in place. When delay is shorter than the
                    // range, a source sample may already hold an echo, so the echo repeats, with
                    // level applied again each time. Sources before sample 0 are skipped, leaving
                    // those samples unchanged. For example, a delay of 0.25 s at 48000 Hz reads
                    // 12000 samples back.
                    for(int sample=bufferOffset;sample<=end;sample++) {
                        int source=sample-(int) (track.sampleRate*delay);
                        if(source>=0) {
                            if (channel==0 || channel==2) App.leftChannel[sample] += (float) (App.leftChannel[source] * level);
                            if (channel==1 || channel==2) App.rightChannel[sample] += (float) (App.rightChannel[source] * level);
                        }
                    }
                    break;
                }

                case "pwm": {
                    double frequency = command.params[0];
                    double start = command.params[1];
                    double duration = command.params[2];
                    double duty = command.params[3];
                    double channel = command.params[4];
                    int bufferOffset = (int) (track.sampleRate * start)+track.writePos;
                    int end = (int) ((start+duration) * track.sampleRate) -1 +track.writePos;
                    if(end>App.leftChannel.length-1) throw new Error(track.resources.getString(R.string.trackIsBiggerThanMemory));
                    if(end>track.lastIndex) track.lastIndex=end;
                    // Period and pulse width are in whole samples, with duty given in percent. For
                    // example, frequency=100 at 48000 Hz gives a period of 480, and duty=25 passes the first
                    // 120 samples of each period and zeroes the rest.
                    int period = (int) ((1d / frequency) * track.sampleRate);
                    int pulseLength = (int) ((duty/100) * period);
                    // pulsePosition counts from 1 to period and then wraps, so every pulse starts
                    // at the range start. The gate multiplies the existing audio by 1 or 0.
                    int pulsePosition=1;
                    for(int sample=bufferOffset;sample<=end;sample++) {
                        double value=0d;
                        if (pulsePosition<=pulseLength) value=1d;
                        pulsePosition++;
                        if(pulsePosition>period) pulsePosition=1;
                        if (channel==0 || channel==2) App.leftChannel[sample] *= value;
                        if (channel==1 || channel==2) App.rightChannel[sample] *= value;
                    }
                    break;
                }

                case "adsr": {
                    double attack = command.params[0];
                    double decay = command.params[1];
                    double sustain = command.params[2];
                    double release = command.params[3];
                    double start = command.params[4];
                    double duration = command.params[5];
                    int channel = (int) command.params[6];
                    int bufferOffset = (int) (track.sampleRate * start)+track.writePos;
                    // The envelope range runs past duration by the release time, so the release tail is
                    // written after the note's nominal end.
                    int end = (int) ((start+duration+release) * track.sampleRate)+track.writePos -1;
                    if(end>App.leftChannel.length-1) throw new Error(track.resources.getString(R.string.trackIsBiggerThanMemory));
                    if(end>track.lastIndex) track.lastIndex=end;
                    // At 48000 Hz with attack 0.1, decay 0.2, sustain 0.5, duration 1 and release
                    // 0.5: attack covers elapsed 0..4799, rising from 0 toward 1; decay covers
                    // 4800..14399, falling from 1 toward 0.5; 0.5 holds until 47999; release
                    // covers 48000..71999, falling toward 0. A zero attack or decay length fails
                    // its branch test, so its division is never reached.
                    int attackSamples = (int) (track.sampleRate * attack);
                    int decaySamples = (int) (decay * track.sampleRate);
                    int releaseSamples = (int) (track.sampleRate * release);
                    int sustainEnd = (int) (track.sampleRate * duration);
                    for(int sample=bufferOffset;sample<=end;sample++) {
                        int elapsed = sample - bufferOffset;
                        double value;
                        // The elapsed<sustainEnd tests cut attack and decay short when the note is
                        // shorter than they are. The release then starts from the sustain level,
                        // not from wherever the curve had reached.
                        if (elapsed<attackSamples && elapsed<sustainEnd) {
                            value = (Math.pow(10d, (double) elapsed / attackSamples) - 1) / 9;
                        } else if (elapsed<attackSamples+decaySamples && elapsed<sustainEnd) {
                            value = 1 - (1-sustain) * ((Math.pow(10d, (double) (elapsed-attackSamples) / decaySamples) - 1) / 9);
                        } else if (elapsed<sustainEnd) {
                            value = sustain;
                        } else {
                            // The release falls from sustain to 0 as elapsed-sustainEnd goes from 0 to
                            // releaseSamples. A zero release gives 0 at once, and values below 0
                            // are clamped on the next line.
                            value = (1 - (releaseSamples>0 ? (Math.pow(10d, (double) (elapsed-sustainEnd) / releaseSamples) - 1) / 9 : 1)) * sustain;
                        }
                        if (value<0) value=0;
                        if (channel==0 || channel==2) App.leftChannel[sample] *= (float) value;
                        if (channel==1 || channel==2) App.rightChannel[sample] *= (float) value;
                    }
                    break;
                }

                case "wavevolume": {
                    double frequency = command.params[0];
                    double start = command.params[1];
                    double duration = command.params[2];
                    int bufferOffset = (int) (track.sampleRate * start)+track.writePos;
                    int end = (int) ((start+duration) * track.sampleRate) -1 +track.writePos;
                    if(end>App.leftChannel.length-1) throw new Error(track.resources.getString(R.string.trackIsBiggerThanMemory));
                    if(end>track.lastIndex) track.lastIndex=end;
                    double step = 2 * Math.PI / track.sampleRate * frequency;
                    double phase = 0;
                    for(int sample=bufferOffset;sample<=end;sample++) {
                        // There is no channel argument. Left is scaled by |sin| and right by |cos|
                        // of the same phase, so the level moves between the sides, and each side's
                        // gain repeats twice per cycle of frequency. The two squared gains always
                        // sum to 1.
                        App.leftChannel[sample] = (float) (Math.abs(Math.sin(phase)) * App.leftChannel[sample]);
                        App.rightChannel[sample] = (float) (Math.abs(Math.cos(phase)) * App.rightChannel[sample]);
                        phase += step;
                    }
                    break;
                }

                case "squaresweep": {
                    double startFrequency = command.params[0];
                    double endFrequency = command.params[1];
                    double volume = command.params[2];
                    double start = command.params[3];
                    double duration = command.params[4];
                    double channel = command.params[5];
                    int bufferOffset = (int) (track.sampleRate * start)+track.writePos;
                    int end = (int) ((start+duration) * track.sampleRate) -1 +track.writePos;
                    if(end>App.leftChannel.length-1) throw new Error(track.resources.getString(R.string.trackIsBiggerThanMemory));
                    if(end>track.lastIndex) track.lastIndex=end;
                    double frequencyRange=endFrequency-startFrequency;
                    double frequencyStep = frequencyRange / (track.sampleRate * duration);
                    double frequency=startFrequency;
                    double step = 2 * Math.PI / track.sampleRate;
                    double phase = 0;
                    for(int sample=bufferOffset;sample<=end;sample++) {
                        // Same phase accumulation as sweep, with the square shape taken from the
                        // sine's sign.
                        double value = Math.sin(phase)>=0 ? volume : -volume;
                        phase += step*frequency;
                        frequency+=frequencyStep;
                        if (channel==0 || channel==2) App.leftChannel[sample] += (float) value;
                        if (channel==1 || channel==2) App.rightChannel[sample] += (float) value;
                    }
                    break;
                }

                case "trianglesweep": {
                    double startFrequency = command.params[0];
                    double endFrequency = command.params[1];
                    double volume = command.params[2];
                    double start = command.params[3];
                    double duration = command.params[4];
                    double channel = command.params[5];
                    int bufferOffset = (int) (track.sampleRate * start)+track.writePos;
                    int end = (int) ((start+duration) * track.sampleRate) -1 +track.writePos;
                    if(end>App.leftChannel.length-1) throw new Error(track.resources.getString(R.string.trackIsBiggerThanMemory));
                    if(end>track.lastIndex) track.lastIndex=end;
                    double frequencyRange=endFrequency-startFrequency;
                    double frequencyStep = frequencyRange / (track.sampleRate * duration);
                    double frequency=startFrequency;
                    double step = 2 * Math.PI / track.sampleRate;
                    double phase = 0;
                    for(int sample=bufferOffset;sample<=end;sample++) {
                        // Same phase accumulation as sweep, with the triangle built from asin(sin)
                        // as in the triangle case.
                        double value = Math.asin(Math.sin(phase)) * (2 / Math.PI) * volume;
                        phase += step*frequency;
                        frequency+=frequencyStep;
                        if (channel==0 || channel==2) App.leftChannel[sample] += (float) value;
                        if (channel==1 || channel==2) App.rightChannel[sample] += (float) value;
                    }
                    break;
                }

                case "sawtoothsweep": {
                    double startFrequency = command.params[0];
                    double endFrequency = command.params[1];
                    double volume = command.params[2];
                    double start = command.params[3];
                    double duration = command.params[4];
                    double channel = command.params[5];
                    int bufferOffset = (int) (track.sampleRate * start)+track.writePos;
                    int end = (int) ((start+duration) * track.sampleRate) -1 +track.writePos;
                    if(end>App.leftChannel.length-1) throw new Error(track.resources.getString(R.string.trackIsBiggerThanMemory));
                    if(end>track.lastIndex) track.lastIndex=end;
                    double frequencyRange=endFrequency-startFrequency;
                    double frequencyStep = frequencyRange / (track.sampleRate * duration);
                    double frequency=startFrequency;
                    double step = 2 * Math.PI / track.sampleRate;
                    double phase = 0;
                    for(int sample=bufferOffset;sample<=end;sample++) {
                        // Same phase accumulation as sweep, with the ramp taken from the
                        // fractional part of the phase in cycles.
                        double cycles=phase/(2*Math.PI);
                        double value=((cycles-Math.floor(cycles))*2-1) * volume;
                        phase += step*frequency;
                        frequency+=frequencyStep;
                        if (channel==0 || channel==2) App.leftChannel[sample] += (float) value;
                        if (channel==1 || channel==2) App.rightChannel[sample] += (float) value;
                    }
                    break;
                }

                case "startloop": {
                    double start = command.params[0];
                    // The loop start is an absolute position, start seconds from sample 0, not
                    // relative to the current cursor. Commands after it are placed relative to
                    // this point.
                    int loopStart = (int) (loopSampleRate * start);
                    track.writePos=loopStart;
                    // Each startloop pushes a level. Because endloop decrements before testing, a
                    // count of n runs the body n times, and a count of 0 or 1 runs it once.
                    loopLevel++;
                    loopCounter[loopLevel]=(int) command.params[1];
                    startLoopIndex[loopLevel]=commandIndex;
                    break;
                }

                case "endloop": {
                    // An endloop with no open loop throws an Error, which stops rendering.
                    if(loopLevel==-1) throw new Error(getString(R.string.endLoopDoNotHaveStartLoop));
                    loopCounter[loopLevel]--;
                    if(loopCounter[loopLevel]>0) {
                        // commandIndex is set to the startloop index and the for loop's
                        // commandIndex++ then resumes at the command after startloop, so the
                        // startloop is not run again and its counter is not reset. In both
                        // branches the cursor moves to one past the last rendered sample, so
                        // offsets in the next pass are relative to the end of what is already
                        // written.
                        commandIndex=startLoopIndex[loopLevel];
                        track.writePos=track.lastIndex+1;
                    } else {
                        // The finished level is popped, so the next endloop acts on the enclosing
                        // loop's counter.
                        loopLevel--;
                        track.writePos=track.lastIndex+1;
                    }
                    break;
                }

                case "repeat": {
                    repeatCount=(int) command.params[0];
                    // The argument is the total number of plays. It is stored minus one because
                    // playback loops pass from 0 to repeatCount inclusive, so repeat 3 gives passes
                    // 0, 1 and 2.
                    repeatCount--;
                    break;
                }

                case "samplerate": {
                    // Affects only later startloop positions; track.sampleRate and the playback
                    // rate stay unchanged.
                    loopSampleRate=(int) command.params[0];
                    break;
                }
            }
        }
    }

    /**
     * Clears running and drops the worker reference on the calling thread. It then posts a
     * FinishRunnable with the message and the keep-notification flag to the main looper, so that
     * part runs on the UI thread.
     */
    public final void finishRun(String message, boolean keepNotification) {
        running=false;
        worker=null;
        mainHandler.post(new FinishRunnable(this, keepNotification, message, 3));
    }


    public final void broadcastTrackCreated() {
        // Sends nothing while no track exists. setPackage limits delivery to receivers in this
        // app.
        if (track != null) {
            Intent intent=new Intent("com.jm.android.frequencygenerator.action.PROGRAMMER_TRACK_CREATED");
            intent.putExtra("extra_track_duration", track.seconds);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    }

    /**
     * Plays track.lastIndex+1 frames per pass for repeatCount+1 passes, in blocks. It returns an
     * error message, or an empty string when playback and any file write succeed.
     */
    public final String playAndSave(SampleBuffer track) {
        WaveFileWriter writer=null;
        AudioTrack audioTrack=null;
        int sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);

        if(saveToFile && outputUri != null) {
            writer = new WaveFileWriter(outputUri, (short) 2, sampleRate, this);
            if(writer.hasError) {
                // A writer that fails to open ends the run here through finishRun, keeping the
                // notification, and the generic file error is returned to the caller.
                finishRun(writer.errorMessage, true);
                return getString(R.string.errorCreatingTheFile);
            }
        }
        try {
            // The buffer is twice the minimum size in bytes. blockLength, half that value, is the
            // step pos advances by. pos counts frames, since currentTime divides it by the sample
            // rate.
            int bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)*2;
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            audioTrack.play();
            int blockLength = bufferSize/2;
            double currentTime=0d;
            boolean breakPlay=false;
            int pos=0;
            boolean repeatEndTrack=false;
            // currentTime is measured from the start of the current pass, because pos resets each
            // pass. For example, with playTimeLimit 5 and a 10 s track set to repeat 3 times,
            // playback stops in the first pass once pos passes 5 s.
            for(int pass=0; pass<=repeatCount; pass++) {
                pos = 0;
                while (pos <= track.lastIndex) {
                    // The flag turns true only on the last pass of a repeated track, at the first
                    // block whose end reaches lastIndex, and stays true for any later block. A
                    // single-pass track never sets it.
                    if(repeatCount>0 && pass==repeatCount && pos+blockLength>=track.lastIndex) repeatEndTrack=true;
                    short[] packet = track.toPcm16(pos, blockLength, repeatEndTrack);
                    audioTrack.write(packet, 0, packet.length);
                    pos += blockLength;
                    currentTime = (double) (pos) / (double) sampleRate;
                    broadcastProgressBar(currentTime,pass);
                    if(writer!=null) writer.writeSamples(packet);
                    // Thread.interrupted() clears the interrupt flag while reading it, so after a
                    // stop the Thread.sleep in the wait loop below does not throw at once. The
                    // check follows the write and the save, so the current block is still output.
                    if (Thread.interrupted() || currentTime>playTimeLimit) {
                        breakPlay=true;
                        break;
                    }
                }
                if(breakPlay || currentTime>playTimeLimit) break;
            }
            if(breakPlay || currentTime>playTimeLimit) {
                //fade out last remained samples
                if (pos < track.lastIndex) {
                    short[] packet = track.toPcm16(pos, blockLength * 2, true);
                    audioTrack.write(packet, 0, packet.length);
                    if (writer!=null) writer.writeSamples(packet);
                } else {
                    //flush an empty packet
                    short[] packet = new short[bufferSize];
                    audioTrack.write(packet, 0, packet.length);
                }
            }
            // In stream mode, stop() lets already-written data finish. The loop polls every 50 ms
            // until the state reads stopped, and an interrupt ends the wait early.
            audioTrack.stop();
            while(audioTrack.getPlayState()!=AudioTrack.PLAYSTATE_STOPPED) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    break;
                }
            }
            audioTrack.release();
            // Without an output Uri no writer was opened, and the track is only played.
            if(writer!=null) {
                writer.close();
                // A failed write or copy is returned as the run's error instead of reported as
                // created.
                if(writer.hasError) return writer.errorMessage;
                broadcastMessage(getString(R.string.audioFileCreated), 1);
            }
        } catch (Exception e) {
            // Any Exception from AudioTrack setup, playback or the writer releases the track and
            // closes the writer's temporary stream, ignoring a failure to close it. The message is
            // returned with an "Error: " prefix, and no file-created message is sent.
            if(audioTrack!=null) audioTrack.release();
            if(writer!=null) {
                try {
                    writer.tempStream.close();
                } catch (IOException ignored) {
                }
            }
            return WorkUtils.concat2("Error: ", e.getMessage());
        }
        return "";
    }

    public final void broadcastMessage(String msg, int type) {
        Intent intent=new Intent("com.jm.android.frequencygenerator.action.PROGRAMMER_UPDATE_PROGRESS");
        intent.putExtra("extra_progress_message",msg);
        // Types 1 to 4 map to names sent as extra_message_type. Any other value reaches throw
        // null, which throws a NullPointerException on the caller's thread.
        String typeName = switch (type) {
            case 1 -> "information";
            case 3 -> "error";
            case 2 -> "warning";
            case 4 -> "help";
            default -> throw null;
        };
        intent.putExtra("extra_message_type", typeName);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    public final void broadcastProgressBar(double currentTime, int pass) {
        // Sent once per block from playAndSave with the time within the current pass and the pass
        // index. The duration extra is left out while no track exists.
        Intent intent=new Intent("com.jm.android.frequencygenerator.action.PROGRAMMER_UPDATE_PROGRESS_BAR_BLOCK");
        intent.putExtra("extra_progress_time",currentTime);
        intent.putExtra("extra_progress_repeat",pass);
        if(track!=null) {
            // The duration counts lastIndex inclusively. For example, 479999 at 48000 Hz gives 10
            // s.
            double duration=(double) (track.lastIndex+1) / (double) track.sampleRate;
            intent.putExtra("extra_track_duration",duration);
        }
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
