/*
 * Runs one of three audio synthesis loops on a generator service's worker thread, chosen by the
 * kind given at construction. Each loop builds 16-bit PCM frame by frame, streams it to an
 * AudioTrack in fixed blocks and checks the thread's interrupt flag only when a block is full. The
 * loops read the service's fields on every frame and use slew to move toward them, so changes made
 * on other threads are heard as short glides. The tone and multitone loops can copy the same
 * blocks into a WAV file. Each loop reports its end to the service only if the service still names
 * the current thread as its worker.
 */
package worker;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.os.Process;

import com.jm.android.frequencygenerator.MultiToneService;
import com.jm.android.frequencygenerator.NoiseService;
import com.jm.android.frequencygenerator.PlayService;
import com.jm.android.frequencygenerator.R;

import app.noise.NoiseGenerator;
import app.storage.EnvelopeGenerator;
import app.storage.WaveFileWriter;
import app.util.ArrayUtils;

/**
 * Worker loops of the generator services, chosen by kind; each runs on its service's own thread.
 * Kind 3 is PlayService's tone and sweep synthesis, the service form of PlaybackTask's loop. It
 * reads the service's volatile fields while it plays, so UPDATE_PLAY_PARAMS changes take effect
 * at once (start and end frequencies at the next pass, as in PlaybackTask).
 */
public final class ServiceRunnable implements Runnable {
    /**
     * Selects the loop in run: 1 multitone, 2 noise, 3 tone. Any other value makes run return
     * without playing.
     */
    public final int kind;
    /**
     * Must be the service class that matches kind, or the cast in run throws ClassCastException.
     */
    public final Service service;

    public ServiceRunnable(int kind, Service service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 1: {
            playMultiTone((MultiToneService) service);
            return;
        }
        case 2: {
            playNoise((NoiseService) service);
            return;
        }
        case 3: {
            playTone((PlayService) service);
            return;
        }
        }
    }

    /** Moves value toward target by at most step. */
    public static double slew(double value, double target, double step) {
        // The result is clamped so it never passes the target: value 0.5, target 0.6, step 0.2
        // gives 0.6, not 0.8. Callers apply it once per frame, so at 48000 Hz a step of 2e-05
        // moves about 0.96 per second.
        if (value < target) return Math.min(value + step, target);
        if (value > target) return Math.max(value - step, target);
        return value;
    }

    /** Waveform value in [-1, 1] by ordinal: 0 sine, 1 square, 2 sawtooth, 3 triangle. */
    public static double wave(int waveform, double phase) {
        switch (waveform) {
            case 1:
                // The square wave takes the sign of the sine, so where the sine is exactly 0 it
                // gives -1.
                return Math.sin(phase) > 0.0 ? 1.0 : -1.0;
            case 2:
                // The sawtooth maps the fractional part of the cycle count onto [-1, 1): phase π
                // gives 0.5 cycles and returns 0.0. Because floor is used, negative phases wrap
                // correctly as well.
                double cycles = phase / (2 * Math.PI);
                return (cycles - Math.floor(cycles)) * 2.0 - 1.0;
            case 3:
                // asin(sin) folds the phase into [-π/2, π/2], and 2/π scales that to [-1, 1]. For
                // example, phase π/2 gives 1.
                return Math.asin(Math.sin(phase)) * 2 / Math.PI;
            default:
                return Math.sin(phase);
        }
    }

    /**
     * Plays passes of duration seconds from the start to the end frequency (a tone when both are
     * equal): repeat type 1 plays one pass, 2 restarts every pass at the start with the silence gap
     * between, 3 sweeps back and forth. Playback ends after the last pass, after maxDuration
     * seconds in all, or when the thread is interrupted (STOP_PLAY).
     */
    public final void playTone(PlayService ps) {
        // Audio priority lowers the chance that the blocking writes below fall behind the track.
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        int sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error code for an unsupported format. In that case
        // the failure is reported and nothing plays.
        if (bufferSize <= 0) {
            finish(ps, ps.getString(R.string.audioTrackInitializationFail));
            return;
        }
        // The flag is read once, so changing it during playback has no effect on this run.
        boolean saveToFile = ps.saveToFile;
        // This placeholder gives the variable a value on every path. It is used only when
        // saveToFile is set.
        WaveFileWriter waveWriter = new WaveFileWriter();
        if (saveToFile) {
            waveWriter = new WaveFileWriter(ps.uri, (short) 2, sampleRate, ps.getApplicationContext());
            if (waveWriter.hasError) {
                finish(ps, waveWriter.errorMessage);
                return;
            }
        }
        AudioTrack audioTrack;
        try {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            audioTrack.play();
        } catch (IllegalArgumentException | IllegalStateException e) {
            finish(ps, e.getMessage());
            return;
        }

        // phaseStep times a frequency gives the phase advance per frame. At 48000 Hz a 1000 Hz
        // tone advances about 0.131 rad per frame.
        double rate = sampleRate;
        double phaseStep = 2 * Math.PI / rate;
        double minFrequency = ps.getResources().getInteger(R.integer.min_frequency);
        // The upper limit is half the sample rate, computed in integer arithmetic: 44100 gives
        // 22050.
        double maxFrequency = sampleRate / 2;
        // 1000 interleaved left/right frames per block
        short[] block = new short[2000];
        // Two bytes per sample, because write converts each short into little-endian bytes.
        byte[] bytes = new byte[block.length * 2];
        // Slewed values start at their targets, so only later changes glide; the ping rate starts
        // at 0 and glides in.
        double leftVolume = ps.amplitudeLeft, rightVolume = ps.amplitudeRight, diffFrequency = ps.frequencyDif, phaseLag = ps.phaseRad;
        double amPhaseLeft = ps.amPhaseLeft, amPhaseRight = ps.amPhaseRight, amFrequencyLeft = ps.amFrequencyLeft, amFrequencyRight = ps.amFrequencyRight;
        double amDepthLeft = ps.amAmplitudeLeft, amDepthRight = ps.amAmplitudeRight, pingRate = 0.0;
        double amGainLeft = 1.0, amGainRight = 1.0, amAccumLeft = 0.0, amAccumRight = 0.0;
        double leftPhase = 0.0, rightPhase = 0.0, waveLeft = 0.0, octaveOffset = 0.0, octaveStep = ps.deltaFrequencyOctave;
        double currentStart = ps.frequency1Value, currentEnd = ps.frequency2Value;
        double frequency = currentStart, frequencyNow = currentStart;
        // This is the frame budget for the whole run, passes and silence gaps together. It is
        // reduced only per written block of 1000 frames, so the run stops at block granularity. A
        // maxDuration of 2.5 s at 48000 Hz is 120000 frames, exactly 120 blocks.
        double framesLeft = ps.maxDuration * rate;
        int index = 0;
        int underruns = 0;
        boolean canceled = false;
        boolean finished = false;
        for (int pass = 0; !canceled && !finished; pass++) {
            if (pass > 0) {
                // A changed start or end drops the octave offset; odd passes reload the start,
                // even passes the end.
                if (currentStart != ps.frequency1Value || currentEnd != ps.frequency2Value) octaveOffset = 0.0;
                if (pass % 2 != 0) currentStart = ps.frequency1Value;
                if (pass % 2 == 0) currentEnd = ps.frequency2Value;
            }
            PlayService.frequency1 = currentStart;
            PlayService.frequency2 = currentEnd;
            int repeatType = ps.repeatType;
            // Only repeat type 1 stops after its pass. Types 2 and 3 repeat until the frame budget
            // runs out or the thread is interrupted.
            boolean lastPass = repeatType == 1;
            // Type 2 always restarts at the start frequency. Types 1 and 3 continue from wherever
            // the previous pass left off.
            if (repeatType == 2) frequency = currentStart;
            double passFrames = ps.duration * rate;
            // This is the per-frame frequency change. A 1 s pass at 48000 Hz from 100 to 1100 Hz
            // moves about 0.0208 Hz per frame.
            double step = (currentEnd - currentStart) / passFrames;
            double fadeInFrames = ps.fadeInTime * rate;
            // If the fade-out is longer than the pass, the fade-out covers the whole pass from
            // frame 0.
            double fadeOutStart = ps.duration >= ps.fadeOutTime ? (ps.duration - ps.fadeOutTime) * rate : 0.0;
            // The frame that the ping decay counts from. It is reset each pass and on every
            // restart of the ping.
            double silenceStart = 0.0;
            for (double n = 0.0; n < passFrames; n++) {
                // ping: exponential decay, restarted near a zero crossing once it has died out
                pingRate = slew(pingRate, ps.ping, 0.0001);
                double envelope = 1.0;
                if (pingRate != 0.0) {
                    // With pingRate 5, the envelope reaches e^-1 ≈ 0.37 after 0.2 s and falls
                    // below 0.001 after about 1.38 s.
                    envelope = Math.exp((silenceStart - n) / rate * pingRate);
                    // The restart waits until the previous frame's left sample is near zero, so
                    // the jump of the envelope back to 1 lands on a zero crossing.
                    if (envelope < 0.001 && Math.abs(waveLeft) < 0.01) silenceStart = n;
                }
                // The fade-in uses a quartic curve: halfway through the fade the gain is 0.0625.
                // It applies to the first pass only, or to every pass for type 2.
                if ((pass == 0 || repeatType == 2) && n < fadeInFrames) envelope *= Math.pow(n / fadeInFrames, 4.0);
                // The fade-out is a quartic fall that reaches 0 at the end of the pass. Type 3
                // never fades out here, because it has no last pass.
                if ((lastPass || repeatType == 2) && n > fadeOutStart) envelope *= 1.0 - Math.pow((n - fadeOutStart) / (passFrames - fadeOutStart), 4.0);

                leftVolume = slew(leftVolume, ps.amplitudeLeft, 2e-05);
                rightVolume = slew(rightVolume, ps.amplitudeRight, 2e-05);
                // Jumps larger than 30 Hz glide 50 times faster: at 48000 Hz that is 480 Hz per
                // second instead of 9.6.
                diffFrequency = slew(diffFrequency, ps.frequencyDif, Math.abs(ps.frequencyDif - diffFrequency) > 30.0 ? 0.01 : 0.0002);
                phaseLag = slew(phaseLag, ps.phaseRad, 0.0001);
                amPhaseLeft = slew(amPhaseLeft, ps.amPhaseLeft, 0.0001);
                amPhaseRight = slew(amPhaseRight, ps.amPhaseRight, 0.0001);
                amFrequencyLeft = slew(amFrequencyLeft, ps.amFrequencyLeft, Math.abs(ps.amFrequencyLeft - amFrequencyLeft) > 20.0 ? 0.005 : 0.0005);
                amFrequencyRight = slew(amFrequencyRight, ps.amFrequencyRight, Math.abs(ps.amFrequencyRight - amFrequencyRight) > 20.0 ? 0.005 : 0.0005);
                amDepthLeft = slew(amDepthLeft, ps.amAmplitudeLeft, 0.0001);
                amDepthRight = slew(amDepthRight, ps.amAmplitudeRight, 0.0001);

                // The waveform is read on every frame and is not slewed, so a change of shape is
                // heard at once.
                int waveform = ps.waveformType.ordinal();
                waveLeft = wave(waveform, leftPhase);
                double waveRight = wave(waveform, rightPhase - phaseLag);
                // AM maps the modulator m to (m*d + 1)/(d + 1), so the peak stays 1. Switched off,
                // the gain climbs back to 1.
                if (ps.amEnabledLeft && amFrequencyLeft > 0.0) {
                    // With depth 1, a modulator value of -1 gives gain 0 and +1 gives gain 1. With
                    // depth 0.5, the lowest gain is 0.5/1.5 ≈ 0.33.
                    amGainLeft = (wave(ps.amWaveformLeft.ordinal(), amAccumLeft - amPhaseLeft) * amDepthLeft + 1.0) / (amDepthLeft + 1.0);
                    amAccumLeft += phaseStep * amFrequencyLeft;
                } else {
                    // At 0.001 per frame the gain returns from 0 to 1 within 1000 frames.
                    // Resetting the accumulator means that re-enabling AM starts the modulator
                    // from its phase offset.
                    amGainLeft = Math.min(1.0, amGainLeft + 0.001);
                    amAccumLeft = 0.0;
                }
                if (ps.amEnabledRight && amFrequencyRight > 0.0) {
                    amGainRight = (wave(ps.amWaveformRight.ordinal(), amAccumRight - amPhaseRight) * amDepthRight + 1.0) / (amDepthRight + 1.0);
                    amAccumRight += phaseStep * amFrequencyRight;
                } else {
                    amGainRight = Math.min(1.0, amGainRight + 0.001);
                    amAccumRight = 0.0;
                }
                double gainLeft = amGainLeft * envelope * leftVolume;
                double gainRight = amGainRight * envelope * rightVolume;

                // While paused the frequency and the pass position stand still; the tone goes on.
                if (!ps.isPaused) {
                    boolean forward = repeatType != 3 || pass % 2 == 0;
                    if (!ps.logSweep) {
                        frequency += forward ? step : -step;
                    } else if (forward) {
                        // The log sweep derives the frequency from the position in the pass: from
                        // 100 to 1000 Hz, the midpoint gives 100·√10 ≈ 316 Hz.
                        frequency = Math.pow(currentEnd / currentStart, n / passFrames) * currentStart;
                    } else {
                        frequency = Math.pow(currentStart / currentEnd, n / passFrames) * currentEnd;
                    }
                } else {
                    // The for loop's n++ cancels this decrement, so the pass position holds while
                    // the frames keep rendering.
                    n--;
                }
                // Leaving the playable range ends only this pass.
                if (frequency < minFrequency || frequency > maxFrequency) break;

                // The octave buttons glide toward octaveFrequency; the zoom buttons glide while held.
                boolean up = ps.increment || ps.nextOctave;
                boolean down = ps.decrement || ps.previousOctave;
                // While a button is held, the offset grows by octaveStep on every frame.
                // octaveStep itself grows once per block further down.
                if (up) octaveOffset += octaveStep;
                if (down) octaveOffset -= octaveStep;
                frequencyNow = frequency + octaveOffset;
                if (ps.nextOctave && frequencyNow >= ps.octaveFrequency) ps.nextOctave = false;
                if (ps.previousOctave && frequencyNow <= ps.octaveFrequency) ps.previousOctave = false;
                // Within 1 Hz of the octave target, the step drops back to deltaFrequency so the
                // approach slows down.
                if ((ps.nextOctave && ps.octaveFrequency - frequencyNow < 1.0) || (ps.previousOctave && frequencyNow - ps.octaveFrequency < 1.0))
                    octaveStep = ps.deltaFrequency;
                // The clamp applies only to the played frequency. The sweep value and the offset
                // are kept unclamped.
                frequencyNow = Math.max(minFrequency, Math.min(maxFrequency, frequencyNow));

                leftPhase += phaseStep * frequencyNow;
                // The right channel runs diffFrequency Hz above the left. Both phases accumulate
                // without wrapping.
                rightPhase += phaseStep * (frequencyNow + diffFrequency);
                // A full-scale wave maps to ±32000, just under the 16-bit limit of 32767.
                block[index] = (short) (gainLeft * waveLeft * 32000.0);
                block[index + 1] = (short) (gainRight * waveRight * 32000.0);
                index += 2;
                if (index == block.length) {
                    // Thread.interrupted clears the flag. The block in hand is dropped, and
                    // canceled also skips the tail write after the loop.
                    if (Thread.interrupted()) {
                        canceled = true;
                        break;
                    }
                    // The previous underrun count is passed through so that write can notice
                    // growth since the last block.
                    underruns = write(ps, audioTrack, block, bytes, index, underruns);
                    if (saveToFile) waveWriter.writeSamples(block);
                    // Progress is published once per block, which is about every 21 ms at 48000
                    // Hz.
                    PlayService.currentFrequency = frequencyNow;
                    PlayService.leftVoltage = gainLeft;
                    PlayService.rightVoltage = gainRight;
                    ps.sendProgress(frequencyNow, gainLeft, gainRight);
                    // A glide speeds up with every block; without one the step is reset.
                    if (up || down) octaveStep += ps.deltaFrequency * 10.0;
                    else octaveStep = ps.deltaFrequencyOctave;
                    index = 0;
                    framesLeft -= block.length / 2;
                    if (framesLeft <= 0) {
                        finished = true;
                        break;
                    }
                }
            }
            // A repeat-type-1 pass ends the run here, whether it completed or broke out of range.
            if (canceled || finished || lastPass) break;
            // silence between repeated tones
            if (repeatType == 2) {
                // Silence continues the same partially filled block, so it joins the tone without
                // a gap.
                for (int j = 0; j < ps.silenceGap * rate; j++) {
                    block[index] = 0;
                    block[index + 1] = 0;
                    index += 2;
                    if (index == block.length) {
                        if (Thread.interrupted()) {
                            canceled = true;
                            break;
                        }
                        underruns = write(ps, audioTrack, block, bytes, index, underruns);
                        if (saveToFile) waveWriter.writeSamples(block);
                        // During silence, progress is reported with zero gains.
                        ps.sendProgress(frequencyNow, 0.0, 0.0);
                        index = 0;
                        framesLeft -= block.length / 2;
                        if (framesLeft <= 0) {
                            finished = true;
                            break;
                        }
                    }
                }
            }
        }
        // The part block left at the end is written as it is.
        if (index > 0 && !canceled) {
            write(ps, audioTrack, block, bytes, index, underruns);
            // The copy passes only the filled values to the file.
            if (saveToFile) waveWriter.writeSamples(java.util.Arrays.copyOf(block, index));
        }
        audioTrack.stop();
        audioTrack.release();
        String message = "";
        if (saveToFile) {
            waveWriter.close();
            if (waveWriter.hasError) message = waveWriter.errorMessage;
        }
        finish(ps, message);
    }

    /**
     * Writes count values of block to the track as 16-bit little-endian PCM and returns the
     * track's underrun count, broadcasting PLAY_BUFFER_IS_LOW when it has grown.
     */
    public static int write(PlayService ps, AudioTrack audioTrack, short[] block, byte[] bytes, int count, int underruns) {
        // Each value is written low byte first: -2 (0xFFFE) becomes 0xFE, 0xFF.
        for (int i = 0; i < count; i++) {
            bytes[2 * i] = (byte) (block[i] & 0xff);
            bytes[2 * i + 1] = (byte) ((block[i] >> 8) & 0xff);
        }
        // In stream mode this write blocks until the track takes the data, which paces the loop to
        // real time.
        audioTrack.write(bytes, 0, count * 2);
        // getUnderrunCount needs API 24. On older versions the count is returned unchanged, so no
        // broadcast is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int underrunCount = audioTrack.getUnderrunCount();
            if (underrunCount > underruns) {
                Intent intent = new Intent("com.jm.android.frequencygenerator.action.PLAY_BUFFER_IS_LOW");
                // Setting the package limits the broadcast to receivers inside this app.
                intent.setPackage(ps.getPackageName());
                ps.sendBroadcast(intent);
            }
            return underrunCount;
        }
        return underruns;
    }

    /**
     * Reports the end unless a newer START_PLAY has already given the service another worker.
     * An empty message is a normal end or a stop; any other is shown.
     */
    public static void finish(PlayService ps, String message) {
        // A newer START_PLAY replaces ps.thread, so an old worker ending late stays silent. The
        // second argument is true only for a non-empty message.
        if (ps.thread == Thread.currentThread()) {
            ps.notifyStopped(message, message != null && message.length() > 0);
        }
    }

    /**
     * Kind 2, NoiseService's noise loop, the service form of NoisePlaybackRunnable's: playTime
     * seconds of noise of the service's alpha with a 2 s fade-in and 4 s fade-out, left/right
     * amplitudes, the right channel multiplied by phase, the optional slow fade-out volume and the
     * equalizer on the track's session. When it ends, and no newer worker has taken over, the
     * service leaves the foreground and stops.
     */
    public final void playNoise(final NoiseService ns) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        // Captured here because the stopped runnable runs on the handler's thread, where
        // currentThread is a different thread.
        final Thread self = Thread.currentThread();
        final int sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        final int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        final Runnable stopped = new Runnable() {
            @Override
            public void run() {
                // A null worker also passes this check, so a cleared service is still stopped. A
                // newer worker keeps the service running.
                if (ns.thread == null || ns.thread == self) {
                    NoiseService.isPlaying = false;
                    NoiseService.startTime = 0L;
                    ns.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                    ns.stopSelf();
                }
            }
        };
        // Failure paths end through the same runnable and carry no message.
        if (minBufferSize <= 0) {
            ns.handler.post(stopped);
            return;
        }
        final short[] buffer = new short[minBufferSize];
        // Frame count of the run: 60 s at 48000 Hz is 2,880,000 frames, with the fade-out starting
        // at frame 2,688,000.
        final long playDuration = (long) (ns.playTime * sampleRate);
        final double fadeInEnd = (double) (2 * sampleRate);
        final double fadeOutStart = (double) (playDuration - 4 * sampleRate);
        double leftGain = ns.amplitudeLeft;
        double rightGain = ns.amplitudeRight;
        double currentAlpha = ns.alpha;

        AudioTrack audioTrack;
        Equalizer equalizer = null;
        try {
            // The track buffer is twice the minimum size. The sample buffer stays at minBufferSize
            // shorts, filled in left/right pairs.
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, 2 * minBufferSize, AudioTrack.MODE_STREAM);
            try {
                // If the equalizer cannot be created on the track's session, the loop plays
                // without it.
                equalizer = new Equalizer(0, audioTrack.getAudioSessionId());
                if (ns.bandLevels != null) {
                    for (short i = 0; i < ns.bandLevels.length; i++) {
                        equalizer.setBandLevel(i, ns.bandLevels[i]);
                    }
                }
                equalizer.setEnabled(ns.equalizerOn);
                // Stored on the service. At the end it is cleared there only if it is still this
                // instance.
                ns.equalizer = equalizer;
            } catch (RuntimeException e) {
                equalizer = null;
            }
            audioTrack.play();
        } catch (IllegalArgumentException | IllegalStateException e) {
            ns.handler.post(stopped);
            return;
        }

        NoiseGenerator noiseGenerator = new NoiseGenerator(currentAlpha);
        int sample = 0;
        int volumeFadeOutCount = 0;
        double volume = 1;
        for (long timeElapsed = 0; timeElapsed < playDuration; timeElapsed++) {
            double fadeIn = 1;
            double fadeOut = 1;
            if (timeElapsed < fadeInEnd) {
                fadeIn = timeElapsed / fadeInEnd;
            } else if (timeElapsed > fadeOutStart) {
                double timeLeft = (timeElapsed - fadeOutStart) / (playDuration - fadeOutStart);
                // The fade-out is quartic: halfway through the last 4 s the gain is 0.9375.
                fadeOut = 1 - Math.pow(timeLeft, 4);
            }
            // At 0.00001 per frame the level moves 0.48 per second at 48000 Hz.
            leftGain = slew(leftGain, ns.amplitudeLeft, 0.00001);
            rightGain = slew(rightGain, ns.amplitudeRight, 0.00001);
            if (ns.fadeOutVolume) {
                // The post-increment makes the first update happen after sampleRate + 1 frames,
                // and then about once a second. volume = 0.09^(t/T) is 0.3 halfway through the run
                // and ends near 0.09.
                if (volumeFadeOutCount++ == sampleRate) {
                    volumeFadeOutCount = 0;
                    volume = Math.pow(0.09D, (double) timeElapsed / (double) playDuration);
                }
            }

            double noise = noiseGenerator.nextSample();
            buffer[sample++] = (short) (leftGain * fadeIn * fadeOut * volume * noise / 2 * 32000);
            // ns.phase multiplies only the right channel, so -1 plays the same noise inverted.
            buffer[sample++] = (short) (ns.phase * rightGain * fadeIn * fadeOut * volume * noise / 2 * 32000);

            if (sample == minBufferSize) {
                if (Thread.interrupted()) {
                    // On interrupt the buffer is passed through ArrayUtils.fadeOut before its
                    // final write, and the loop ends there.
                    ArrayUtils.fadeOut(buffer, sample, minBufferSize);
                    audioTrack.write(buffer, 0, buffer.length);
                    break;
                }
                sample = 0;
                audioTrack.write(buffer, 0, buffer.length);
                // A new alpha takes effect by rebuilding the generator at a block boundary.
                if (currentAlpha != ns.alpha) {
                    currentAlpha = ns.alpha;
                    noiseGenerator = new NoiseGenerator(currentAlpha);
                }
            }
        }

        audioTrack.stop();
        // Polls every 50 ms until the track reports stopped. An interrupt ends the wait early.
        while (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ex) {
                break;
            }
        }
        if (equalizer != null) {
            if (ns.equalizer == equalizer) {
                ns.equalizer = null;
            }
            equalizer.release();
        }
        audioTrack.release();
        // Posted so that stopForeground and stopSelf run on the handler's thread.
        ns.handler.post(stopped);
    }

    /**
     * Kind 1, MultiToneService's loop, the service form of MultiToneRunnable's synthesis: every tone
     * with a frequency plays on its channel ("S" on both front channels) with an equal share of
     * that channel, its volume (0 when muted), wave and phase offset; the fades, the ping and the
     * ADSR envelope (on once its attack is above zero, as on the screen) scale the sum. It ends
     * after durationSeconds, on STOP_MULTITONE (interrupt) or on an error, through stopPlayback,
     * unless a newer START has given the service another worker.
     */
    public final void playMultiTone(MultiToneService ms) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        // Uses the service's sample rate rather than the device's native rate.
        int rate = ms.sampleRate;
        short channels = ms.channelCount;
        int channelConfig = channels == 6 ? AudioFormat.CHANNEL_OUT_5POINT1
                : channels == 4 ? AudioFormat.CHANNEL_OUT_QUAD : AudioFormat.CHANNEL_OUT_STEREO;
        int minBufferSize = AudioTrack.getMinBufferSize(rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize <= 0) {
            finishMultiTone(ms, ms.getString(R.string.audioTrackInitializationFail));
            return;
        }
        boolean saveToFile = ms.saveToFile;
        WaveFileWriter writer = new WaveFileWriter();
        if (saveToFile) {
            writer = new WaveFileWriter(ms.outputUri, channels, rate, ms.getApplicationContext());
            if (writer.hasError) {
                finishMultiTone(ms, writer.errorMessage);
                return;
            }
        }
        AudioTrack audioTrack;
        try {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2, AudioTrack.MODE_STREAM);
            audioTrack.play();
        } catch (IllegalArgumentException | IllegalStateException e) {
            finishMultiTone(ms, e.getMessage());
            return;
        }
        // 2004 values hold whole frames of 2, 4 and 6 channels.
        short[] block = new short[2004];
        double[] sums = new double[6];
        double[] counts = new double[6];
        // Volumes start at their targets, so playback begins without a ramp.
        double[] gains = new double[32];
        for (int j = 0; j < Math.min(ms.volumeSettings.length, 32); j++) {
            gains[j] = j < ms.channelMuted.length && ms.channelMuted[j] ? 0.0 : ms.volumeSettings[j];
        }
        double totalFrames = ms.durationSeconds * rate;
        double fadeInFrames = ms.fadeInTime * rate;
        double fadeOutStart = (ms.durationSeconds - ms.fadeOutTime) * rate;
        double pingRate = 0.0, pingStart = 0.0;
        int index = 0;
        boolean canceled = false;
        for (double n = 0.0; n < totalFrames && !canceled; n++) {
            // The arrays are re-read every frame, so replacing them on the service takes effect on
            // the next frame. The tone count is capped by the shortest array and by 32, the size
            // of gains.
            double[] frequencies = ms.toneFrequencies;
            String[] names = ms.channelNames;
            int tones = Math.min(Math.min(frequencies.length, names.length), Math.min(ms.volumeSettings.length, 32));
            java.util.Arrays.fill(sums, 0.0);
            java.util.Arrays.fill(counts, 0.0);
            // Counts the sounding tones per channel, so each tone gets an equal share of its
            // channel. An "S" tone counts toward both channel 0 and channel 1.
            for (int j = 0; j < tones; j++) {
                if (frequencies[j] == 0.0) continue;
                if ("S".equals(names[j])) {
                    counts[0]++;
                    counts[1]++;
                } else if (MultiToneService.channelNameToIndex(names[j]) != -1) {
                    counts[MultiToneService.channelNameToIndex(names[j])]++;
                }
            }
            double scale = 1.0;
            if (n < fadeInFrames) scale = Math.pow(n / fadeInFrames, 4.0);
            // This multiplies scale by 1 − x⁴, so the fade-out also acts on a frame that is still
            // fading in.
            if (n > fadeOutStart) scale -= Math.pow((n - fadeOutStart) / (totalFrames - fadeOutStart), 4.0) * scale;
            pingRate = slew(pingRate, ms.ping, 0.0001);
            if (pingRate != 0.0) {
                // When a ping is active, its decay replaces the fade scale instead of multiplying
                // it. Unlike playTone, the restart does not wait for a zero crossing.
                scale = Math.exp((pingStart - n) / rate * pingRate);
                if (scale < 0.001) pingStart = n;
            }
            EnvelopeGenerator envelope = MultiToneService.envelope;
            if (envelope != null) {
                // The envelope is a static object that other threads can use, so it is locked
                // while read and advanced. Once enabled, its level also replaces the scale.
                synchronized (envelope) {
                    if (!envelope.enabled && envelope.attackSamples > 0) envelope.enabled = true;
                    if (envelope.enabled) scale = envelope.nextLevel();
                }
            }
            scale *= MultiToneService.masterVolume;
            for (int j = 0; j < tones; j++) {
                if (frequencies[j] == 0.0) continue;
                boolean muted = j < ms.channelMuted.length && ms.channelMuted[j];
                // A step of 10/rate per frame moves a volume from 0 to 1 in 0.1 s at any sample
                // rate.
                gains[j] = slew(gains[j], muted ? 0.0 : ms.volumeSettings[j], 10.0 / rate);
                double offset = j < ms.phaseOffsets.length ? ms.phaseOffsets[j] : 0.0;
                String type = j < ms.waveTypes.length && ms.waveTypes[j] != null ? ms.waveTypes[j] : "sine";
                // Any unrecognised type name plays as a sine.
                int waveform = type.equals("square") ? 1 : type.equals("sawtooth") ? 2 : type.equals("triangle") ? 3 : 0;
                double value = wave(waveform, MultiToneService.phases[j] + offset) * gains[j] * scale;
                MultiToneService.phases[j] += 2 * Math.PI * frequencies[j] / rate;
                if ("S".equals(names[j])) {
                    // The share is split across all tones counted on channels 0 and 1. A single
                    // "S" tone with nothing else gives each channel half its value.
                    double share = 1.0 / (counts[0] + counts[1]);
                    sums[0] += value * share;
                    sums[1] += value * share;
                } else {
                    int channel = MultiToneService.channelNameToIndex(names[j]);
                    // Tones whose channel index is not below the track's channel count are
                    // dropped.
                    if (channel != -1 && channel < channels) sums[channel] += value / counts[channel];
                }
            }
            for (int c = 0; c < channels; c++) block[index + c] = (short) (sums[c] * 32000.0);
            index += channels;
            if (index == block.length) {
                // Unlike playTone, the full block is still written on interrupt. The frame loop
                // then ends through its condition.
                if (Thread.interrupted()) {
                    canceled = true;
                }
                audioTrack.write(block, 0, index);
                if (saveToFile) writer.writeSamples(block);
                index = 0;
            }
        }
        if (index > 0) {
            audioTrack.write(block, 0, index);
            if (saveToFile) writer.writeSamples(java.util.Arrays.copyOf(block, index));
        }
        audioTrack.stop();
        audioTrack.release();
        String message = "";
        if (saveToFile) {
            writer.close();
            if (writer.hasError) message = writer.errorMessage;
        }
        finishMultiTone(ms, message);
    }

    /** Hands the end to the service unless a newer START_MULTITONE has started another worker. */
    public static void finishMultiTone(MultiToneService ms, String message) {
        // A newer START_MULTITONE replaces playbackTread, so an ending worker from an older start
        // does not stop the newer playback.
        if (ms.playbackThread == Thread.currentThread()) {
            ms.stopPlayback(message, message != null && message.length() > 0);
        }
    }
}
