/*
 * Renders the multi-tone program to sound. run first counts the active tone rows on each output
 * channel and sets each row's starting share and volume. It then loops once per frame: it builds a
 * gain from the fades, the ping decay or the envelope, mixes every row's waveform into up to six
 * channel sums and interleaves them into a short buffer. Full buffers go to the AudioTrack and,
 * when saving, to the writer, and every 101st write checks how far the track is ahead. Every way
 * out of the synthesis path posts a MultiToneEndRunnable to delayHandler carrying an error
 * message, or an empty one with the terminated flag.
 */
package app.audio;

import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

import app.tasks.MultiToneEndRunnable;

import app.storage.EnvelopeGenerator;
import app.storage.WaveFileWriter;
import app.text.StringFormatter;
import app.ui.ErrorNotifier;
import app.util.ArrayUtils;

import app.text.TextHelper;
import com.jm.android.frequencygenerator.MultiToneActivity;
import com.jm.android.frequencygenerator.R;

/**
 * Modes 0 to 3 run short UI tasks and return; any other mode synthesizes every tone row on the
 * calling thread, plays it through an AudioTrack and, when saving, also passes each buffer to the
 * file writer.
 */
public final class MultiToneRunnable implements Runnable {

    /**
     * Chosen at construction and never changed; the synthesis loop itself creates a mode 3
     * instance to raise the low-buffer warning.
     */
    public final int mode;
    /**
     * Holds all the state run reads and writes. The loop rereads its frequency, volume, mute, wave
     * type and ping fields on every frame and writes back currentVolumes, channelShares,
     * sampleScale, masterGain and the envelope state.
     */
    public final MultiToneActivity activity;

    public MultiToneRunnable(MultiToneActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Each of modes 0 to 3 returns before any audio setup, so none of them touch the track,
        // the writer or the thread priority.
        switch (mode) {
            case 0:
                activity.showTip = true;
                // Sets showTip and schedules nextTipRunnable after 3 s.
                activity.handler.postDelayed(activity.nextTipRunnable, 3000L);
                return;
            case 1:
                // nextTipRunnable is rescheduled, with a delay from TextHelper.displayTime, only while showTip is
                // true.
                if (activity.showTip) {
                    // tipIndex must be a valid index into tips or get throws; the delay is derived
                    // from the text at that index.
                    long duration = TextHelper.displayTime(activity.tips.get(activity.tipIndex));

                    activity.showTipText();
                    activity.handler.postDelayed(activity.nextTipRunnable, duration);
                }
                return;
            case 2:
                // Schedules refreshRunnable 25 ms ahead before redrawing the waveforms.
                activity.handler.postDelayed(activity.refreshRunnable, 25L);
                // The next refresh was queued before this call, so the time the redraw takes is
                // not added to the 25 ms delay.
                activity.updateWaveforms();
                return;
            case 3: // low buffer warning
                // Shown in yellow at the body text size; the synthesis loop below posts this mode
                // when fewer than 2000 frames are queued.
                ErrorNotifier.showMessage(activity.appContext, activity.messageView, Color.YELLOW,
                        activity.resources.getDimension(R.dimen.body),
                        activity.resources.getString(R.string.bufferIsLow));
                return;
        }

        // Any other mode: synthesize the tones and play them on this thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        // Every result of synthesis, including the low-buffer warning, is posted through
        // delayHandler rather than activity.handler.
        final Handler uiHandler = activity.delayHandler;
        final String[] channelNames = activity.channelNames;
        // channelMode is used as the interleaved channel count, both for the track layout and for
        // the file writer.
        final short channelCount = activity.channelMode;
        final int primaryChannelConfig;

        // Only 2, 4 and 6 channels are accepted; any other count throws before the file or track
        // is opened.
        switch (channelCount) {
            case 2:
                primaryChannelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                break;
            case 4:
                primaryChannelConfig = AudioFormat.CHANNEL_OUT_QUAD;
                break;
            case 6:
                primaryChannelConfig = AudioFormat.CHANNEL_OUT_5POINT1;
                break;
            default:
                throw new IllegalArgumentException(
                        StringFormatter.concat("Unsupported channel count: ", channelCount));
        }

        // The minimum buffer in bytes that the device accepts for this rate and layout at 16-bit
        // PCM.
        final int minBufferSize = AudioTrack.getMinBufferSize(
                activity.sampleRate, primaryChannelConfig, AudioFormat.ENCODING_PCM_16BIT
        );
        // getMinBufferSize returns a negative error code for an unsupported format; doubling keeps
        // it non-positive, which leads to the initialization-failure branch at the end.
        int trackBufferSize = minBufferSize * 2;
        // 2004 is a multiple of 2, 4 and 6 (1002, 501 and 334 frames), so bufferIdx lands exactly
        // on bufferSize for every accepted channel count and the full-buffer check always fires.
        final int bufferSize = 2004;

        // One block is reused for every write and overwritten in place once bufferIdx is reset, so
        // nothing may hold on to it between writes.
        final short[] buffer = new short[bufferSize];
        // Held as a double, so the sample-count products below are not rounded to whole frames.
        final double rate = activity.sampleRate;
        // A fadeInTime of 0 gives 0, and because sampleCounter starts at 0 and only grows, the
        // fade-in branch never runs.
        final double fadeInSamples = activity.fadeInTime * rate;
        // Sample index where the fade-out starts: a 10 s duration with a 2 s fadeOutTime at 44100
        // Hz gives 352800 of 441000.
        final double fadeOutSamples = (activity.duration - activity.fadeOutTime) * rate;
        // The loop runs while sampleCounter is below this value, so 10 s at 44100 Hz plays frames
        // 0 to 440999, and a fractional total adds one more frame.
        final double totalSamples = activity.duration * rate;
        // When not saving to a file, this default writer is never written to or closed.
        WaveFileWriter writer = new WaveFileWriter();
        // At 44100 Hz rampStep is about 0.000227 per sample, so a change of 1.0 takes 0.1 s; riseStep
        // is ten times smaller, so volume rises over 1 s but falls over 0.1 s.
        final double rampStep = 10.0 / rate;
        final double riseStep = rampStep * 0.1;
        // A channel sum of 1.0 maps to 32000, just under Short.MAX_VALUE (32767).
        final double peakAmplitude = 32000.0;

        if (trackBufferSize > 0) {
            if (activity.savingToFile) {
                writer = new WaveFileWriter(activity.outputUri, channelCount,
                        activity.sampleRate, activity.appContext
                );
                // A writer error is reported before any AudioTrack is created.
                if (writer.hasError) {
                    final String errorMsg = writer.errorMessage;

                    // The second argument is the terminated flag, false here, and the end runnable
                    // receives the writer's own message.
                    uiHandler.post(
                            new MultiToneEndRunnable(activity, false, errorMsg)
                    );
                    return;
                }
            }
            AudioTrack track = null;
            try {
                // Streaming mode with twice the minimum buffer: the track plays whatever the write
                // calls in the loop below supply.
                track = new AudioTrack(
                        AudioManager.STREAM_MUSIC, activity.sampleRate,
                        primaryChannelConfig, AudioFormat.ENCODING_PCM_16BIT, trackBufferSize,
                        AudioTrack.MODE_STREAM
                );
                track.play();
            } catch (Exception error) {
                final String errorMsg = error.getMessage();

                // track is still null if the constructor threw, so only a track that was actually
                // built gets released; an open output file is closed before the failure is
                // reported.
                if (track != null) track.release();
                if (activity.savingToFile) writer.close();

                uiHandler.post(
                        new MultiToneEndRunnable(activity, false, errorMsg)
                );
                return;
            }
            // channelTotals counts the active tones on each output channel, and sums collects one
            // frame's mixed sample per channel. Six slots cover the largest accepted layout, and
            // only the first channelCount of them are written out.
            final double[] channelTotals = new double[6];
            final double[] sums = new double[6];

            // Count the active tones on each output channel.
            for (int j = 0; j < activity.rowCount; j++) {
                // Only rows with a nonzero frequency count as active, and rowCount bounds every
                // per-row array used below.
                if (activity.frequencies[j] != 0.0) {
                    if (channelNames[j].equals("S")) {
                        channelTotals[0] += 1.0;
                        channelTotals[1] += 1.0;
                    } else {
                        // channelIndex gives -1 for a name it does not map, and such rows are left
                        // out of the counts, the shares and the mix.
                        final int channelIdx = MultiToneActivity.channelIndex(channelNames[j]);

                        if (channelIdx != -1) {
                            channelTotals[channelIdx] += 1.0;
                        }
                    }
                }
            }
            // Volumes start at their targets, so playback begins without a ramp; muted and
            // inactive rows start at 0.
            for (int j = 0; j < activity.rowCount; j++) {

                activity.currentVolumes[j]
                        = !activity.mutedChannels[j] && activity.frequencies[j] != 0.0 ? activity.volumes[j] : 0.0;

                if (activity.frequencies[j] != 0.0) {
                    if (channelNames[j].equals("S")) {
                        // An "S" tone is counted on both channels 0 and 1, so a lone "S" tone gets
                        // a share of 1/(1+1) = 0.5.
                        activity.channelShares[j] = 1.0 / (channelTotals[0] + channelTotals[1]);

                    } else {
                        final int channelIdx = MultiToneActivity.channelIndex(channelNames[j]);
                        double share = 0.0;

                        // Avoids dividing by zero when the channel name is unknown or has no
                        // counted tones.
                        if (channelIdx != -1 && channelTotals[channelIdx] > 0.0) {
                            share = 1.0 / channelTotals[channelIdx];
                        }
                        activity.channelShares[j] = share;
                    }
                }
            }
            // bufferIdx is the next free slot in buffer, and samplesWritten is the total number of
            // shorts the track accepted. writeCount counts writes since the last level check,
            // sampleCounter is the current frame, and pingStart is the frame where the current
            // ping decay began.
            int bufferIdx = 0;
            int samplesWritten = 0;
            int writeCount = 0;
            double sampleCounter = 0.0;
            double currentPing = 0.0;
            double pingStart = 0.0;
            boolean terminated = false;

            while (sampleCounter < totalSamples) {
                // Counts are zeroed and rebuilt every frame, so frequency and channel edits made
                // during playback apply at once.
                for (int j = 0; j < 6; j++) {
                    sums[j] = 0.0;
                    channelTotals[j] = 0.0;
                }
                // Read once per frame, so a change to ping made mid-buffer takes effect from the
                // next frame.
                final double targetPing = activity.ping;

                // Ping glides towards activity.ping by 0.0001 per sample and is clamped at the
                // target, so going from 0 to 5 takes 50000 samples.
                if (currentPing < targetPing) {
                    double next = currentPing + 0.0001;

                    // Clamping stops the glide from stepping past the target and then swinging
                    // back and forth around it.
                    currentPing = next > targetPing ? targetPing : next;

                } else if (currentPing > targetPing) {
                    double next = currentPing - 0.0001;

                    currentPing = next < targetPing ? targetPing : next;
                }
                // Starts at 1 each frame; the fades, ping and envelope below then scale or replace
                // it in that order.
                activity.sampleScale = 1.0;

                // Quartic fade-in: halfway through it, the scale is 0.5^4 = 0.0625.
                if (sampleCounter < fadeInSamples) {
                    activity.sampleScale = Math.pow(sampleCounter / fadeInSamples, 4.0);
                }
                // Fade-out multiplies by 1 - x^4, where x runs from 0 at fadeOutSamples to 1 at
                // totalSamples.
                if (sampleCounter > fadeOutSamples) {
                    // When the two fades overlap, they multiply. Three quarters of the way through
                    // a fade-out, x is 0.75 and x^4 is about 0.316, so the scale drops to about
                    // 0.684 of its value. A fadeOutTime of 0 puts fadeOutSamples at totalSamples,
                    // so this branch never runs.
                    activity.sampleScale = activity.sampleScale
                            - (Math.pow((sampleCounter - fadeOutSamples) / (totalSamples - fadeOutSamples), 4.0) * activity.sampleScale);
                }
                // A nonzero ping replaces the fades with an exponential decay that restarts once
                // it drops below 0.001. With ping 5 the level is e^-5 ≈ 0.0067 after one second
                // and restarts after ln(1000)/5 ≈ 1.38 s.
                if (currentPing != 0.0) {
                    // pingStart starts at 0, so the first decay is measured from the start of
                    // playback.
                    activity.sampleScale = Math.exp(((-sampleCounter) + pingStart) / activity.sampleRate * currentPing);

                    if (activity.sampleScale < 0.001) {
                        // On the next frame the exponent covers only one frame, so the level jumps
                        // back to almost 1 and the decay repeats as a new strike.
                        pingStart = sampleCounter;
                    }
                }
                activity.masterGain = activity.sampleScale;

                // When enabled, the envelope level replaces sampleScale outright, so fades and
                // ping no longer apply; masterGain keeps the value from before the envelope.
                if (activity.envelope.enabled) {
                    EnvelopeGenerator envGen = activity.envelope;
                    envGen.level = 1.0;

                    // A zero cycleLength means the stage lengths were never loaded, so they are
                    // copied from the stage sample counts on first use.
                    if (envGen.cycleLength == 0.0) {
                        envGen.cycleLength = envGen.attackSamples + envGen.decaySamples
                                + envGen.sustainSamples + envGen.releaseSamples + envGen.silenceSamples;

                        envGen.attackLen = envGen.attackSamples;
                        envGen.decayLen = envGen.decaySamples;
                        envGen.sustainLen = envGen.sustainSamples;
                        envGen.releaseLen = envGen.releaseSamples;
                    }
                    // Attack rises linearly from 0: with an attackLen of 4410, a position of 2205
                    // gives 0.5. An attackLen of 0 skips this stage whenever position is 0 or
                    // more.
                    if (envGen.position < envGen.attackLen) {
                        envGen.level = envGen.level * (envGen.position / envGen.attackLen);

                    } else {
                        // Stage ends are cumulative: each one is the previous end plus that
                        // stage's own length. With a sustainLevel of 0.6, halfway through decay
                        // gives 1 - 0.4 × 0.5 = 0.8.
                        int decayEnd = envGen.attackLen + envGen.decayLen;

                        if (envGen.position < decayEnd) {
                            // Decay falls linearly from 1 to sustainLevel.
                            envGen.level = envGen.level * (1.0 - (1.0 - envGen.sustainLevel)
                                    * (envGen.position - envGen.attackLen) / envGen.decayLen);

                        } else {
                            int sustainEnd = decayEnd + envGen.sustainLen;
                            if (envGen.position < sustainEnd) {
                                envGen.level = envGen.level * envGen.sustainLevel;

                            } else {
                                int releaseEnd = sustainEnd + envGen.releaseLen;

                                if (envGen.position < releaseEnd) {
                                    // Release falls linearly from sustainLevel to 0; the pause
                                    // stage after it stays silent.
                                    double drop = (((envGen.position - sustainEnd) * envGen.sustainLevel) / envGen.releaseLen);
                                    // Halfway through release with a sustainLevel of 0.6, the drop
                                    // is 0.3, which leaves a level of 0.3.
                                    envGen.level = envGen.sustainLevel - drop;
                                } else {
                                    // Frames past releaseEnd are the silenceSamples part of
                                    // cycleLength, which has no stage formula of its own.
                                    envGen.level = 0.0;
                                }
                            }
                        }
                    }
                    // Moves forward one step per output frame, so every stage length is counted in
                    // frames.
                    envGen.position++;
                    // Lengths are reloaded at the end of each cycle, so edited times take effect
                    // only at a cycle boundary. Without a positive repeatInterval the envelope
                    // switches itself off after one cycle.
                    if (envGen.position == envGen.cycleLength) {
                        envGen.cycleLength = envGen.attackSamples + envGen.decaySamples
                                + envGen.sustainSamples + envGen.releaseSamples + envGen.silenceSamples;

                        envGen.attackLen = envGen.attackSamples;
                        envGen.decayLen = envGen.decaySamples;
                        envGen.sustainLen = envGen.sustainSamples;
                        envGen.releaseLen = envGen.releaseSamples;
                        envGen.position = 0.0;
                        envGen.enabled = envGen.repeatInterval > 0.0;
                    }
                    activity.sampleScale = envGen.level;
                }
                for (int j = 0; j < activity.rowCount; j++) {
                    if (activity.frequencies[j] != 0.0) {
                        if (channelNames[j].equals("S")) {
                            channelTotals[0] += 1.0;
                            channelTotals[1] += 1.0;
                        } else {
                            final int channelIdx = MultiToneActivity.channelIndex(channelNames[j]);

                            if (channelIdx != -1) {
                                channelTotals[channelIdx] += 1.0;
                            }
                        }
                    }
                }
                int channel = 0;

                // channel is the row index here, not an output channel; the output channel comes
                // from channelNames.
                while (channel < activity.rowCount) {

                    if (activity.frequencies[channel] == 0.0) {
                        // Zeroing the share of an inactive row means that a row switched back on
                        // ramps its share up from 0 by rampStep per frame, taking 0.1 s to reach 1
                        // at 44100 Hz, instead of starting at full level.
                        activity.channelShares[channel] = 0.0;

                    } else {
                        // A muted row aims for 0, so muting fades the tone out over the ramp
                        // instead of cutting it.
                        double targetAmp = !activity.mutedChannels[channel]
                                ? activity.volumes[channel] : 0.0;

                        // Volume rises by riseStep and falls by rampStep, and is clamped at the
                        // target, so it never overshoots.
                        if (activity.currentVolumes[channel] < targetAmp) {

                            activity.currentVolumes[channel] += riseStep;

                            // Without this clamp, the volume would step past the target and then
                            // alternate around it on later frames.
                            if (activity.currentVolumes[channel] > targetAmp) {
                                activity.currentVolumes[channel] = targetAmp;
                            }
                        } else if (activity.currentVolumes[channel] > targetAmp) {

                            // Falling from 1.0 to 0 takes 1/rampStep frames, which is 4410 frames
                            // at 44100 Hz.
                            activity.currentVolumes[channel] -= rampStep;

                            if (activity.currentVolumes[channel] < targetAmp) {
                                activity.currentVolumes[channel] = targetAmp;
                            }
                        }
                        // Amplitude of this tone: its channel share, the overall
                        // gain and its own volume.
                        final double amplitude = activity.channelShares[channel]
                                * activity.sampleScale * activity.currentVolumes[channel];

                        // Phase comes from the absolute sample index rather than being
                        // accumulated, so each sample depends only on the current frequency and
                        // phase.
                        double angle = ((6.283185307179586 / activity.sampleRate)
                                * activity.frequencies[channel] * sampleCounter)
                                + activity.phases[channel];
                        // The phases term is in radians; a 440 Hz tone at 44100 Hz advances about
                        // 0.0627 rad per frame.
                        double wave;

                        // An unrecognized wave type contributes silence.
                        switch (activity.waveTypes[channel]) {
                            // An angle of π is half a cycle, so its fraction is 0.5 and the
                            // sawtooth value is 0; the jump from 1 back to -1 falls on each whole
                            // cycle.
                            case "sawtooth":
                                // Maps the fractional part of the cycle onto -1..1.
                                wave = ((2.0 * (angle / 6.283185307179586
                                        - Math.floor((angle / 6.283185307179586)))) - 1.0);
                                break;
                            case "square":
                                // A sine of exactly 0 gives -1, so a zero-phase square tone starts
                                // on -1 at frame 0.
                                wave = (Math.sin(angle) > 0.0 ? 1.0 : -1.0);
                                break;
                            case "sine":
                                wave = Math.sin(angle);
                                break;
                            // At an angle of π/2, asin(sin(angle)) is π/2, which scales to exactly
                            // 1.
                            case "triangle":
                                // asin(sin) folds the angle into a triangle spanning -1..1.
                                wave = ((2.0 / Math.PI) * Math.asin(Math.sin(angle)));
                                break;
                            default:
                                wave = 0.0;
                                break;
                        }
                        final double sample = amplitude * wave;

                        // Move the tone's channel share towards its target and
                        // add the sample to its output channel(s).
                        if (channelNames[channel].equals("S")) {
                            // The sample above used the share from before this step. The share
                            // then moves one rampStep per sample towards 1/count, and the count
                            // here is at least 2 because this row counted itself on both channels.
                            double targetShare = 1.0 / (channelTotals[0] + channelTotals[1]);

                            if (activity.channelShares[channel] > targetShare) {

                                activity.channelShares[channel] -= rampStep;

                            } else if (activity.channelShares[channel] < targetShare) {
                                activity.channelShares[channel] += rampStep;
                            }
                            sums[0] = sums[0] + sample;
                            sums[1] = sums[1] + sample;

                        } else {
                            final int channelIdx = MultiToneActivity.channelIndex(channelNames[channel]);

                            if (channelIdx != -1) {
                                // This row was counted above, so the total is at least 1.
                                double targetShare = 1.0 / channelTotals[channelIdx];

                                if (activity.channelShares[channel] > targetShare) {

                                    activity.channelShares[channel] -= rampStep;

                                } else if (activity.channelShares[channel] < targetShare) {
                                    activity.channelShares[channel] += rampStep;
                                }
                                sums[channelIdx] = sums[channelIdx] + sample;
                            }
                        }
                    }
                    channel++;
                }
                // Samples are interleaved frame by frame, channel 0 first.
                switch (channelCount) {
                    case 1:
                        buffer[bufferIdx] = (short) (sums[0] * peakAmplitude);
                        bufferIdx += 1;
                        break;
                    case 2:
                        // The cast truncates toward zero, so a sum of 0.5 becomes 16000.
                        buffer[bufferIdx] = (short) (sums[0] * peakAmplitude);
                        buffer[bufferIdx + 1] = (short) (sums[1] * peakAmplitude);
                        bufferIdx += 2;
                        break;
                    case 3:
                        buffer[bufferIdx] = (short) (sums[0] * peakAmplitude);
                        buffer[bufferIdx + 1] = (short) (sums[1] * peakAmplitude);
                        buffer[bufferIdx + 2] = (short) (sums[2] * peakAmplitude);
                        bufferIdx += 3;
                        break;
                    case 4:
                        buffer[bufferIdx] = (short) (sums[0] * peakAmplitude);
                        buffer[bufferIdx + 1] = (short) (sums[1] * peakAmplitude);
                        buffer[bufferIdx + 2] = (short) (sums[2] * peakAmplitude);
                        buffer[bufferIdx + 3] = (short) (sums[3] * peakAmplitude);
                        bufferIdx += 4;
                        break;
                    case 6:
                        buffer[bufferIdx] = (short) (sums[0] * peakAmplitude);
                        buffer[bufferIdx + 1] = (short) (sums[1] * peakAmplitude);
                        buffer[bufferIdx + 2] = (short) (sums[2] * peakAmplitude);
                        buffer[bufferIdx + 3] = (short) (sums[3] * peakAmplitude);
                        buffer[bufferIdx + 4] = (short) (sums[4] * peakAmplitude);
                        buffer[bufferIdx + 5] = (short) (sums[5] * peakAmplitude);
                        bufferIdx += 6;
                        break;
                    default:
                        break;
                }
                if (bufferIdx == bufferSize) {   // buffer is full

                    // Interruption is polled only once per full buffer, and polling clears the
                    // flag. On break bufferIdx still equals bufferSize, so that buffer is still
                    // written after the loop.
                    if (Thread.interrupted()) {
                        terminated = true;
                        break;
                    }
                    // The head position is read before the write, so framesAhead counts what was
                    // already queued plus this block.
                    final int headPosition = track.getPlaybackHeadPosition();
                    // In streaming mode this write blocks until the whole block is queued, which
                    // paces the loop to the playback rate; the returned count is in shorts.
                    samplesWritten += track.write(buffer, 0, bufferSize);
                    // Frames queued but not yet played are the shorts written divided by the
                    // channel count, minus the head position. Stereo with 200400 shorts written
                    // and the head at 98500 gives 1700, below the 2000 warning limit.
                    final int framesAhead = samplesWritten / channelCount - headPosition;

                    // Every hundred writes, warn the user if playback is close
                    // to running out of buffered frames.
                    writeCount++;
                    // writeCount reaches 101 before this test passes, so the level is checked on
                    // every 101st write, and then the count restarts.
                    if (writeCount > 100) {
                        // The warning runs as mode 3 on the UI handler and is posted again at each
                        // check that finds the level low.
                        if (framesAhead < 2000) {
                            uiHandler.post(
                                    new MultiToneRunnable(activity, 3)
                            );
                        }
                        writeCount = 0;
                    }
                    if (activity.savingToFile) {
                        // The file receives each block right after the track, in the same order,
                        // including the padded last block.
                        writer.writeSamples(buffer);
                    }
                    // Starting over at 0 lets the next frame overwrite the block that was just
                    // written.
                    bufferIdx = 0;
                }
                sampleCounter = sampleCounter + 1.0;
            }

            // The partial last buffer is zero-padded, so the track and the file always receive
            // whole 2004-short blocks.
            if (bufferIdx > 0) {
                ArrayUtils.clearRange(buffer, bufferIdx, bufferSize);

                Log.d("MultiToneActivity", "idx: " + bufferIdx + "bufferSize: " + bufferSize);

                // This write's count is not added to samplesWritten, which is no longer read after
                // the loop.
                track.write(buffer, 0, bufferSize);
                if (activity.savingToFile) {
                    writer.writeSamples(buffer);
                }
            }
            // Waits in 50 ms steps until the track reports stopped; an interrupt ends the wait
            // early. The track is then released.
            track.stop();
            // In streaming mode stop lets the queued data finish playing, which is why the play
            // state is polled before release.
            while (track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException interrupted) {
                    break;
                }
            }
            track.release();

            if (activity.savingToFile) {
                // Closed only after the last block, padded or full, has been written.
                writer.close();
            }
            // An empty message marks completion; terminated is true only after an interrupt.
            uiHandler.post(
                    new MultiToneEndRunnable(activity, terminated, "")
            );

        } else {
            String errMsg;

            // Reached when getMinBufferSize gave 0 or a negative error code, so neither a track
            // nor a file was opened.
            errMsg = activity.resources.getString(R.string.audioTrackInitializationFail);

            uiHandler.post(
                    new MultiToneEndRunnable(activity, false, errMsg)
            );
        }
    }
}
