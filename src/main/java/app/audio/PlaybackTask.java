/*
 * Synthesizes and plays a stereo test tone or frequency sweep, and refreshes the screen from the
 * values the synthesis publishes. The kind passed in picks the job: 0, 2 and 3 redraw the plot
 * from the activity's last frequency and gains, 1 relabels the tone/sweep view, and any other kind
 * runs the whole audio loop on the calling thread. That loop rereads the activity's fields for
 * every sample and moves its own copies toward them in small steps, so a change made on screen
 * glides in instead of clicking. It posts instances of this class back through uiHandler for
 * display, and reports errors and completion through delayHandler. Interrupting the thread stops
 * playback at the next full buffer.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Process;

import com.jm.android.frequencygenerator.PlayActivity;
import com.jm.android.frequencygenerator.R;

import app.storage.WaveFileWriter;
import app.tasks.MessagePostRunnable;
import app.util.ArrayUtils;

/**
 * One class serves as both the display callbacks and the audio worker, so each posted instance is
 * told its job only by kind.
 */
public final class PlaybackTask implements Runnable {
    /**
     * Selects the branch of run(): 0, 2 and 3 plot, 1 relabels, and any other value synthesizes
     * audio.
     */
    public final int kind;
    public final PlayActivity activity;

    public PlaybackTask(PlayActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Kinds 0, 2 and 3 do the same work; they differ only in where the audio loop posts them:
        // 0 once at the end, 2 after each tone buffer and 3 after each silence buffer.
        switch (kind) {
        case 0: {
            PlayActivity playActivity = activity;

            double frequency = playActivity.lastFrequency;
            double leftGain = playActivity.leftGain;
            double rightGain = playActivity.rightGain;

            PlayActivity.updatePlot(playActivity, frequency, leftGain, rightGain);
            return;
        }
        // Posted at the start of each repeat pass, after currentStart and currentEnd may have been
        // reset from the user's start and end.
        case 1: {
            PlayActivity playActivity = activity;

            // A range whose ends are equal is labelled as a tone and any other range as a sweep,
            // for example 440 to 440 Hz versus 100 to 1000 Hz.
            String label = playActivity.resources.getString((playActivity.currentStart == playActivity.currentEnd) ? R.string.tone : R.string.sweep);
            playActivity.toneSweepView.setText(label);
            return;
        }
        case 2: {
            PlayActivity playActivity = activity;

            double frequency = playActivity.lastFrequency;
            double leftGain = playActivity.leftGain;
            double rightGain = playActivity.rightGain;

            PlayActivity.updatePlot(playActivity, frequency, leftGain, rightGain);
            return;
        }
        case 3: {
            PlayActivity playActivity = activity;

            double frequency = playActivity.lastFrequency;
            double leftGain = playActivity.leftGain;
            double rightGain = playActivity.rightGain;

            PlayActivity.updatePlot(playActivity, frequency, leftGain, rightGain);
            return;
        }
        // The audio branch blocks in AudioTrack.write and sleeps while stopping, so it must run on
        // a worker thread and never on the thread uiHandler serves.
        default: {
            // Raises the priority of the calling thread, which is the thread that feeds the track.
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

            PlayActivity playActivity = activity;
            // All timing below is counted in samples at this rate, so seconds are multiplied by it
            // and Hz are divided by it.
            int sampleRate = playActivity.nativeSampleRate;
            Handler mainThreadHandler = playActivity.uiHandler;
            Handler messageHandler = playActivity.delayHandler;

            // getMinBufferSize returns a negative error code for a rate or format the device
            // cannot handle, which the check below catches before a track is built.
            int bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

            double diffFrequency = playActivity.frequencyDifference;
            double leftVolume = playActivity.leftVolume;
            double rightVolume = playActivity.rightVolume;
            double rightPhaseLag = playActivity.rightPhaseRadians;
            double leftAmPhase = playActivity.amPhaseLeftRadians;
            double rightAmPhase = playActivity.amPhaseRightRadians;
            double leftAmFrequency = playActivity.amFrequencyLeft;
            double rightAmFrequency = playActivity.amFrequencyRight;

            // Holds 1000 stereo frames as interleaved left/right shorts, and is flushed to the
            // track each time it fills.
            final short[] audioBuffer = new short[2000];
            double leftTremoloDepth = playActivity.amAmplitudeLeft;
            double rightTremoloDepth = playActivity.amAmplitudeRight;
            // Starts as a placeholder writer so the variable is never null; it is replaced only
            // when saving, and close and writeSamples are called only when saveToFile is set.
            WaveFileWriter waveWriter = new WaveFileWriter();
            // Every early exit posts message kind 16 with the error text and returns before a
            // track exists, so nothing needs releasing yet.
            if (bufferSize <= 0) {
                String failMessage = playActivity.resources.getString(R.string.audioTrackInitializationFail);
                messageHandler.post(new MessagePostRunnable(16, playActivity, failMessage));
                return;
            }
            // The file is opened before the track so that a bad output location fails before any
            // sound starts.
            if (playActivity.saveToFile) {
                waveWriter = new WaveFileWriter(playActivity.outputUri, (short) 2, sampleRate, playActivity.getApplicationContext());
                if (waveWriter.hasError) {
                    String writerError = waveWriter.errorMessage;
                    messageHandler.post(new MessagePostRunnable(16, playActivity, writerError));
                    return;
                }
            }
            // With stateCode at Integer.MAX_VALUE the pass-limit exit never fires, so playback
            // runs until the thread is interrupted, stateCode is set lower or a pass plays nothing.
            // The final-pass fade-out below is then reached only through repeatType 2.
            playActivity.stateCode = Integer.MAX_VALUE;
            AudioTrack audioTrack;
            // On failure the file opened above is closed so its handle is not left open, and the
            // error goes to the user.
            try {
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            } catch (IllegalArgumentException e) {
                String errorMessage = e.getMessage();
                if (playActivity.saveToFile)
                    waveWriter.close();
                messageHandler.post(new MessagePostRunnable(16, playActivity, errorMessage));
                return;
            }
            // A track that fails to start is released as well as the file being closed, because
            // the track was built successfully.
            try {
                audioTrack.play();
            } catch (IllegalStateException e) {
                String errorMessage = e.getMessage();
                audioTrack.release();
                if (playActivity.saveToFile)
                    waveWriter.close();
                messageHandler.post(new MessagePostRunnable(16, playActivity, errorMessage));
                return;
            }
            // Copies the user's range into currentStart and currentEnd, which the sweep reads from
            // here on, and starts the running frequency at the start value.
            double currentFrequency = playActivity.currentStart = playActivity.startFrequency;
            playActivity.currentEnd = playActivity.endFrequency;
            double rate = sampleRate;
            // radians advanced per audio sample at 1 Hz
            double phaseStep = 2 * Math.PI / rate;
            // AM gains start at 1 so that a channel with AM switched off plays at full volume.
            double amGainLeft = 1.0;
            double amGainRight = 1.0;
            // Holds the final frequency of the previous pass; when the pass limit ends the loop,
            // it becomes the reported last frequency.
            double previousLastFrequency = 0.0;
            double waveValueLeft = 0.0;
            double waveValueRight = 0.0;
            double pingRate = 0.0;
            double octaveOffset = 0.0;
            double leftPhase = 0.0;
            double rightPhase = 0.0;
            double leftAmPhaseAccum = 0.0;
            double rightAmPhaseAccum = 0.0;
            double lastFrequency = 0.0;
            // Counts passes over the range. Its parity picks the sweep direction in repeat type 3
            // and which end of the range is refreshed.
            int sweepIteration = 0;
            int bufferIndex = 0;
            boolean isCanceled = false;
            while (true) {
                // The limit is crossed only after stateCode + 1 passes, because the count starts
                // at 0 and is compared with greater-than.
                if (sweepIteration > playActivity.stateCode) {
                    lastFrequency = previousLastFrequency;
                    break;
                }
                // The first pass uses the range set before the loop; each later pass first picks
                // up any change the user made to the start or end.
                if (sweepIteration > 0) {
                    // A change to either end of the range drops the octave shift built up so far,
                    // so the new range plays as entered.
                    if (playActivity.currentStart != playActivity.startFrequency || playActivity.currentEnd != playActivity.endFrequency)
                        octaveOffset = 0.0;
                    // Odd passes refresh the start and even passes refresh the end, so each end of
                    // the range is reloaded every second pass.
                    if (sweepIteration % 2 != 0)
                        playActivity.currentStart = playActivity.startFrequency;
                    if (sweepIteration % 2 == 0)
                        playActivity.currentEnd = playActivity.endFrequency;
                    mainThreadHandler.post(new PlaybackTask(activity, 1));
                }
                // In repeat type 2 every pass restarts from the start frequency, which repeats the
                // same tone or sweep. Other types carry the running frequency on from where the
                // last pass left it.
                if (playActivity.repeatType == 2)
                    currentFrequency = playActivity.currentStart;
                double frequencySpan = playActivity.currentEnd - playActivity.currentStart;
                double duration = playActivity.duration;
                // The pass length in samples: for example, 10 s at 48000 Hz gives 480000 samples.
                double sweepSamples = duration * rate;
                // Linear step per sample: a 100 to 1000 Hz sweep over 480000 samples rises
                // 0.001875 Hz per sample. A zero duration makes the step infinite or NaN, but then
                // the inner loop never runs.
                double frequencyStep = frequencySpan / sweepSamples;
                // The fade-in length in samples, used only on the first pass or on every pass in
                // repeat type 2.
                double fadeInCount = playActivity.fadeInTime * rate;
                double fadeOutTime = playActivity.fadeOutTime;
                double fadeOutStart;
                // The fade-out occupies the last fadeOutTime seconds of the pass. If that is
                // longer than the pass, it starts at sample 0 and spans the whole pass.
                if (duration >= fadeOutTime) {
                    fadeOutStart = (duration - fadeOutTime) * rate;
                } else {
                    fadeOutStart = 0.0;
                }
                // Sample index within the pass, kept as a double because it feeds the envelope,
                // fade and log-sweep formulas directly.
                double n = 0.0;
                // The sample index at which the current ping decay started; resetting it restarts
                // the decay.
                double silenceStart = 0.0;
                double leftAmFrequencyNext;
                // Ends when the pass has produced sweepSamples samples, when the frequency leaves
                // the allowed range, or when an interrupt is found at a full buffer.
                while (true) {
                    if (!(n < sweepSamples)) {
                        leftAmFrequencyNext = leftAmFrequency;
                        break;
                    }
                    // The ping rate moves 0.0001 per sample toward its target, so a change from 0
                    // to 5 takes 50000 samples, about one second at 48000 Hz.
                    double targetPingRate = playActivity.pingFrequency;
                    if (pingRate < targetPingRate) {
                        pingRate += 0.0001;
                        if (pingRate > targetPingRate) {
                            pingRate = targetPingRate;
                        }
                    } else if (pingRate > targetPingRate) {
                        pingRate -= 0.0001;
                        if (pingRate < targetPingRate) {
                            pingRate = targetPingRate;
                        }
                    }
                    double pingEnvelope;
                    // A nonzero ping rate turns each note into an exponential decay: at rate 2,
                    // half a second after silenceStart the envelope is exp(-1), about 0.37.
                    if (pingRate != 0.0) {
                        pingEnvelope = Math.exp((-n + silenceStart) / rate * pingRate);
                        // restart the decay once it has died out near a zero crossing
                        if (pingEnvelope < 0.001 && Math.abs(waveValueLeft) < 0.01) {
                            silenceStart = n;
                        }
                    } else {
                        pingEnvelope = 1.0;
                    }
                    // The fade-in ramps as the fourth power of progress: halfway through the fade
                    // the envelope is scaled by 0.5^4 = 0.0625, which keeps the onset very soft.
                    if ((sweepIteration == 0 || playActivity.repeatType == 2) && n < fadeInCount) {
                        pingEnvelope = Math.pow(n / fadeInCount, 4.0) * pingEnvelope;
                    }
                    // The fade-out mirrors the fade-in on the pass equal to stateCode, or on every
                    // pass in repeat type 2. Halfway through the fade the envelope is scaled by 1
                    // - 0.0625 = 0.9375.
                    if ((sweepIteration == playActivity.stateCode || playActivity.repeatType == 2) && n > fadeOutStart) {
                        pingEnvelope = (1.0 - Math.pow((n - fadeOutStart) / (sweepSamples - fadeOutStart), 4.0)) * pingEnvelope;
                    }
                    // Volumes move 2e-05 per sample and stay within 0 to 1. A full 0 to 1 change
                    // takes 50000 samples, about one second at 48000 Hz.
                    double targetLeftVolume = playActivity.leftVolume;
                    if (leftVolume < targetLeftVolume) {
                        leftVolume += 2e-05;
                        if (leftVolume > 1.0) {
                            leftVolume = 1.0;
                        }
                    } else if (leftVolume > targetLeftVolume) {
                        leftVolume -= 2e-05;
                        if (leftVolume < 0.0) {
                            leftVolume = 0.0;
                        }
                    }
                    double targetRightVolume = playActivity.rightVolume;
                    if (rightVolume < targetRightVolume) {
                        rightVolume += 2e-05;
                        if (rightVolume > 1.0) {
                            rightVolume = 1.0;
                        }
                    } else if (rightVolume > targetRightVolume) {
                        rightVolume -= 2e-05;
                        if (rightVolume < 0.0) {
                            rightVolume = 0.0;
                        }
                    }
                    // The right channel's frequency offset moves 0.0002 Hz per sample within 30 Hz
                    // of its target and 0.01 Hz per sample farther away, and is clamped so it
                    // never passes the target.
                    double targetDiffFrequency = playActivity.frequencyDifference;
                    if (diffFrequency < targetDiffFrequency) {
                        if (targetDiffFrequency - diffFrequency <= 30.0) {
                            diffFrequency += 0.0002;
                        } else {
                            diffFrequency += 0.01;
                        }
                        if (diffFrequency > targetDiffFrequency) {
                            diffFrequency = targetDiffFrequency;
                        }
                    } else if (diffFrequency > targetDiffFrequency) {
                        if (diffFrequency - targetDiffFrequency <= 30.0) {
                            diffFrequency -= 0.0002;
                        } else {
                            diffFrequency -= 0.01;
                        }
                        if (diffFrequency < targetDiffFrequency) {
                            diffFrequency = targetDiffFrequency;
                        }
                    }
                    // The phase offset of the right channel glides 0.0001 radians per sample, so a
                    // half-turn change of pi radians takes about 31416 samples.
                    double targetPhaseLag = playActivity.rightPhaseRadians;
                    if (rightPhaseLag < targetPhaseLag) {
                        rightPhaseLag += 0.0001;
                        if (rightPhaseLag > targetPhaseLag) {
                            rightPhaseLag = targetPhaseLag;
                        }
                    } else if (rightPhaseLag > targetPhaseLag) {
                        rightPhaseLag -= 0.0001;
                        if (rightPhaseLag < targetPhaseLag) {
                            rightPhaseLag = targetPhaseLag;
                        }
                    }
                    double targetLeftAmPhase = playActivity.amPhaseLeftRadians;
                    if (leftAmPhase < targetLeftAmPhase) {
                        leftAmPhase += 0.0001;
                        if (leftAmPhase > targetLeftAmPhase) {
                            leftAmPhase = playActivity.amPhaseLeft;
                        }
                    } else if (leftAmPhase > targetLeftAmPhase) {
                        leftAmPhase -= 0.0001;
                        if (leftAmPhase < targetLeftAmPhase) {
                            leftAmPhase = targetLeftAmPhase;
                        }
                    }
                    double targetRightAmPhase = playActivity.amPhaseRightRadians;
                    if (rightAmPhase < targetRightAmPhase) {
                        rightAmPhase += 0.0001;
                        if (rightAmPhase > targetRightAmPhase) {
                            rightAmPhase = playActivity.amPhaseRight;
                        }
                    } else if (rightAmPhase > targetRightAmPhase) {
                        rightAmPhase -= 0.0001;
                        if (rightAmPhase < targetRightAmPhase) {
                            rightAmPhase = targetRightAmPhase;
                        }
                    }
                    // After this block, leftAmFrequencyNext is the slewed left AM rate clamped to its
                    // target. It moves 0.005 Hz per sample when more than 20 Hz away, otherwise
                    // 0.0005. It is copied back into leftAmFrequency after each sample.
                    leftAmFrequencyNext = playActivity.amFrequencyLeft;
                    if (leftAmFrequency < leftAmFrequencyNext) {
                        if (leftAmFrequencyNext - leftAmFrequency <= 20.0) {
                            leftAmFrequency += 0.0005;
                        } else {
                            leftAmFrequency += 0.005;
                        }
                        if (!(leftAmFrequency > leftAmFrequencyNext)) {
                            leftAmFrequencyNext = leftAmFrequency;
                        }
                    } else if (!(leftAmFrequency > leftAmFrequencyNext)) {
                        leftAmFrequencyNext = leftAmFrequency;
                    } else {
                        if (leftAmFrequency - leftAmFrequencyNext <= 20.0) {
                            leftAmFrequency -= 0.0005;
                        } else {
                            leftAmFrequency -= 0.005;
                        }
                        if (!(leftAmFrequency < leftAmFrequencyNext)) {
                            leftAmFrequencyNext = leftAmFrequency;
                        }
                    }
                    // Mirrors the left AM rate: 0.005 Hz per sample when more than 20 Hz from the
                    // target, otherwise 0.0005, clamped at the target.
                    double targetRightAmFrequency = playActivity.amFrequencyRight;
                    if (rightAmFrequency < targetRightAmFrequency) {
                        if (targetRightAmFrequency - rightAmFrequency <= 20.0) {
                            rightAmFrequency += 0.0005;
                        } else {
                            rightAmFrequency += 0.005;
                        }
                        if (rightAmFrequency > targetRightAmFrequency) {
                            rightAmFrequency = targetRightAmFrequency;
                        }
                    } else if (rightAmFrequency > targetRightAmFrequency) {
                        if (rightAmFrequency - targetRightAmFrequency <= 20.0) {
                            rightAmFrequency -= 0.0005;
                        } else {
                            rightAmFrequency -= 0.005;
                        }
                        if (rightAmFrequency < targetRightAmFrequency) {
                            rightAmFrequency = targetRightAmFrequency;
                        }
                    }
                    // Tremolo depth glides 0.0001 per sample and is clamped at its target, so
                    // going from 0 to full depth 1 takes 10000 samples.
                    double targetLeftDepth = playActivity.amAmplitudeLeft;
                    if (leftTremoloDepth < targetLeftDepth) {
                        leftTremoloDepth += 0.0001;
                        if (leftTremoloDepth > targetLeftDepth) {
                            leftTremoloDepth = targetLeftDepth;
                        }
                    } else if (leftTremoloDepth > targetLeftDepth) {
                        leftTremoloDepth -= 0.0001;
                        if (leftTremoloDepth < targetLeftDepth) {
                            leftTremoloDepth = targetLeftDepth;
                        }
                    }
                    double targetRightDepth = playActivity.amAmplitudeRight;
                    if (rightTremoloDepth < targetRightDepth) {
                        rightTremoloDepth += 0.0001;
                        if (rightTremoloDepth > targetRightDepth) {
                            rightTremoloDepth = targetRightDepth;
                        }
                    } else if (rightTremoloDepth > targetRightDepth) {
                        rightTremoloDepth -= 0.0001;
                        if (rightTremoloDepth < targetRightDepth) {
                            rightTremoloDepth = targetRightDepth;
                        }
                    }
                    // waveform by ordinal: 0 sine, 1 square, 2 sawtooth, 3 triangle (2/pi scales asin to [-1, 1])
                    switch (playActivity.waveform.ordinal()) {
                        case 0:
                            waveValueLeft = Math.sin(leftPhase);
                            waveValueRight = Math.sin(rightPhase - rightPhaseLag);
                            break;
                        case 1:
                            double sinLeft = Math.sin(leftPhase);
                            double sinRight = Math.sin(rightPhase - rightPhaseLag);
                            waveValueLeft = sinLeft > 0.0 ? 1.0 : -1.0;
                            waveValueRight = sinRight > 0.0 ? 1.0 : -1.0;
                            break;
                        case 2:
                            double cyclesLeft = leftPhase / 6.283185307179586;
                            waveValueLeft = (cyclesLeft - Math.floor(cyclesLeft)) * 2.0 - 1.0;
                            double cyclesRight = (rightPhase - rightPhaseLag) / 6.283185307179586;
                            waveValueRight = (cyclesRight - Math.floor(cyclesRight)) * 2.0 - 1.0;
                            break;
                        case 3:
                            waveValueLeft = Math.asin(Math.sin(leftPhase)) * 0.6366197723675814;
                            waveValueRight = Math.asin(Math.sin(rightPhase - rightPhaseLag)) * 0.6366197723675814;
                            break;
                    }
                    // AM runs only when it is switched on and the rate is above zero. It subtracts
                    // the AM phase offset the user set from an accumulator that advances by that
                    // rate each sample.
                    if (playActivity.amLeftEnabled && leftAmFrequencyNext > 0.0) {
                        switch (playActivity.amLeftWaveform.ordinal()) {
                            case 0:
                                amGainLeft = Math.sin(leftAmPhaseAccum - playActivity.amPhaseLeftRadians);
                                break;
                            case 1:
                                if (Math.sin(leftAmPhaseAccum - playActivity.amPhaseLeftRadians) > 0.0) {
                                    amGainLeft = 1.0;
                                } else {
                                    amGainLeft = -1.0;
                                }
                                break;
                            case 2:
                                double cycles = (leftAmPhaseAccum - playActivity.amPhaseLeftRadians) / 6.283185307179586;
                                amGainLeft = (cycles - Math.floor(cycles)) * 2.0 - 1.0;
                                break;
                            case 3:
                                amGainLeft = Math.asin(Math.sin(leftAmPhaseAccum - playActivity.amPhaseLeftRadians)) * 0.6366197723675814;
                                break;
                        }
                        // Maps the AM wave from -1..1 onto a gain whose top is always 1. At depth
                        // 1 the gain spans 0 to 1; at depth 0.5 its lowest point is 0.5/1.5, about
                        // 0.33; at depth 0 it stays at 1.
                        amGainLeft = (amGainLeft * leftTremoloDepth + 1.0) / (leftTremoloDepth + 1.0);
                        leftAmPhaseAccum = phaseStep * leftAmFrequencyNext + leftAmPhaseAccum;
                    } else if (amGainLeft < 1.0) {
                        amGainLeft += 0.001;
                        if (amGainLeft > 1.0) {
                            amGainLeft = 1.0;
                        }
                        leftAmPhaseAccum = 0.0;
                    }
                    if (playActivity.amRightEnabled && rightAmFrequency > 0.0) {
                        switch (playActivity.amRightWaveform.ordinal()) {
                            case 0:
                                amGainRight = Math.sin(rightAmPhaseAccum - playActivity.amPhaseRightRadians);
                                break;
                            case 1:
                                if (Math.sin(rightAmPhaseAccum - playActivity.amPhaseRightRadians) > 0.0) {
                                    amGainRight = 1.0;
                                } else {
                                    amGainRight = -1.0;
                                }
                                break;
                            case 2:
                                double cycles = (rightAmPhaseAccum - playActivity.amPhaseRightRadians) / 6.283185307179586;
                                amGainRight = (cycles - Math.floor(cycles)) * 2.0 - 1.0;
                                break;
                            case 3:
                                amGainRight = Math.asin(Math.sin(rightAmPhaseAccum - playActivity.amPhaseRightRadians)) * 0.6366197723675814;
                                break;
                        }
                        amGainRight = (amGainRight * rightTremoloDepth + 1.0) / (rightTremoloDepth + 1.0);
                        rightAmPhaseAccum = phaseStep * rightAmFrequency + rightAmPhaseAccum;
                    } else if (amGainRight < 1.0) {
                        amGainRight += 0.001;
                        if (amGainRight > 1.0) {
                            amGainRight = 1.0;
                        }
                        rightAmPhaseAccum = 0.0;
                    }
                    // The combined gain is written back to the activity for the plot, then
                    // multiplied by the waveform value to give the sample.
                    double finalSampleLeft = (playActivity.leftGain = amGainLeft * pingEnvelope * leftVolume) * waveValueLeft;
                    double finalSampleRight = (playActivity.rightGain = amGainRight * pingEnvelope * rightVolume) * waveValueRight;
                    // While paused, the frequency stays put, but samples are still made and
                    // written, so the current tone keeps sounding.
                    if (!playActivity.paused) {
                        // Repeat type 3 sweeps up on even passes and back down on odd passes,
                        // giving a back-and-forth sweep.
                        if (playActivity.repeatType == 3) {
                            if (sweepIteration % 2 == 0) {
                                // A log sweep computes the frequency afresh from elapsed time: f =
                                // start * (end/start)^(t/duration). From 100 to 1000 Hz, halfway
                                // through it gives 100 * 10^0.5, about 316 Hz.
                                if (!playActivity.logSweep) {
                                    currentFrequency += frequencyStep;
                                } else {
                                    double start = playActivity.currentStart;
                                    currentFrequency = Math.pow(playActivity.currentEnd / start, n / rate / duration) * start;
                                }
                            } else if (!playActivity.logSweep) {
                                currentFrequency -= frequencyStep;
                            } else {
                                double end = playActivity.currentEnd;
                                currentFrequency = Math.pow(playActivity.currentStart / end, n / rate / duration) * end;
                            }
                        } else if (playActivity.logSweep) {
                            double start = playActivity.currentStart;
                            currentFrequency = Math.pow(playActivity.currentEnd / start, n / rate / duration) * start;
                        } else {
                            currentFrequency += frequencyStep;
                        }
                    } else {
                        // Cancels the n += 1 at the end of the iteration, so the pass position,
                        // fades and log sweep do not advance while paused.
                        n -= 1.0;
                    }
                    // A sweep that leaves the range from minFrequency to the Nyquist frequency
                    // ends the pass at once instead of being clamped. The octave-shifted value
                    // below is clamped instead.
                    double minFrequency = PlayActivity.minFrequency;
                    if (currentFrequency < minFrequency) {
                        break;
                    }
                    double maxFrequency = PlayActivity.nyquistFrequency;
                    if (currentFrequency > maxFrequency) {
                        break;
                    }
                    // Each held or active octave key adds octaveStep to the offset on every
                    // sample, and octaveStep itself grows at every full buffer, so a held key
                    // speeds up.
                    if (playActivity.nextOctaveHeld || playActivity.nextOctaveActive) {
                        octaveOffset += playActivity.octaveStep;
                    }
                    if (playActivity.previousOctaveHeld || playActivity.previousOctaveActive) {
                        octaveOffset -= playActivity.octaveStep;
                    }
                    double frequencyWithOctaves = currentFrequency + octaveOffset;
                    // An octave move started by the activity stops once the shifted frequency
                    // reaches or passes octaveTarget.
                    if (playActivity.nextOctaveActive && frequencyWithOctaves >= playActivity.octaveTarget) {
                        playActivity.nextOctaveActive = false;
                    }
                    if (playActivity.previousOctaveActive && frequencyWithOctaves <= playActivity.octaveTarget) {
                        playActivity.previousOctaveActive = false;
                    }
                    // Within 1 Hz of the target, the step falls back to frequencyDelta so that the
                    // offset settles without a large overshoot.
                    if (playActivity.nextOctaveActive && playActivity.octaveTarget - frequencyWithOctaves < 1.0) {
                        playActivity.octaveStep = playActivity.frequencyDelta;
                    }
                    if (playActivity.previousOctaveActive && frequencyWithOctaves - playActivity.octaveTarget < 1.0) {
                        playActivity.octaveStep = playActivity.frequencyDelta;
                    }
                    // Clamping here keeps the played pitch audible and below Nyquist, while the
                    // unshifted sweep value is left alone.
                    if (frequencyWithOctaves > maxFrequency) {
                        frequencyWithOctaves = maxFrequency;
                    }
                    if (frequencyWithOctaves < minFrequency) {
                        frequencyWithOctaves = minFrequency;
                    }
                    // Phase advances by 2*pi*f/rate per sample: 440 Hz at 48000 Hz adds about
                    // 0.0576 radians. The right channel adds diffFrequency, so 440 and 450 Hz give
                    // a 10 Hz beat between the ears.
                    leftPhase += phaseStep * frequencyWithOctaves;
                    rightPhase += (frequencyWithOctaves + diffFrequency) * phaseStep;
                    // Scales -1..1 to 16-bit PCM at 32000, just under the 32767 limit: a sample of
                    // 0.5 becomes 16000. Left is stored at even indexes and right at odd ones.
                    audioBuffer[bufferIndex] = (short) (finalSampleLeft * 32000.0);
                    audioBuffer[bufferIndex + 1] = (short) (finalSampleRight * 32000.0);
                    bufferIndex += 2;
                    // Interrupts are checked only here, once per 1000 frames, so a cancel takes
                    // effect within one buffer and the partial data is not written.
                    if (bufferIndex == 2000) {
                        isCanceled = Thread.interrupted();
                        if (isCanceled) {
                            lastFrequency = frequencyWithOctaves;
                            break;
                        }
                        audioTrack.write(audioBuffer, 0, 2000);
                        if (playActivity.saveToFile) {
                            waveWriter.writeSamples(audioBuffer);
                        }
                        // Publishes the shown frequency before posting the plot refresh, which
                        // reads lastFrequency on the main thread.
                        playActivity.lastFrequency = frequencyWithOctaves;
                        mainThreadHandler.post(new PlaybackTask(activity, 2));
                        // While an octave key is in use, each full buffer enlarges the per-sample
                        // step by ten times frequencyDelta.
                        if (playActivity.nextOctaveHeld || playActivity.previousOctaveHeld || playActivity.nextOctaveActive || playActivity.previousOctaveActive) {
                            playActivity.octaveStep = playActivity.frequencyDelta * 10.0 + playActivity.octaveStep;
                        }
                        bufferIndex = 0;
                    }
                    lastFrequency = frequencyWithOctaves;
                    leftAmFrequency = leftAmFrequencyNext;
                    n += 1.0;
                }
                // Counted before the gap and exit checks, so a cancelled pass still counts as
                // played.
                sweepIteration += 1;
                // silence between repeated tones
                if (!isCanceled && playActivity.repeatType == 2 && playActivity.silenceGap > 0.0) {
                    playActivity.lastFrequency = 0.0;
                    // Writes silenceGap * rate zero frames, continuing in the same buffer the tone
                    // left part-filled; for example 0.5 s at 48000 Hz is 24000 frames.
                    // lastFrequency is set to 0 first so the plot shows silence.
                    for (int j = 0; j < playActivity.silenceGap * rate; j++) {
                        audioBuffer[bufferIndex] = 0;
                        int nextIndex = bufferIndex + 2;
                        audioBuffer[bufferIndex + 1] = 0;
                        // Each full buffer of silence is written, saved, plotted and checked for
                        // an interrupt, just as tone buffers are.
                        if (nextIndex == 2000) {
                            audioTrack.write(audioBuffer, 0, 2000);
                            if (playActivity.saveToFile) {
                                waveWriter.writeSamples(audioBuffer);
                            }
                            mainThreadHandler.post(new PlaybackTask(activity, 3));
                            isCanceled = Thread.interrupted();
                            bufferIndex = 0;
                            if (isCanceled)
                                break;
                        } else {
                            bufferIndex = nextIndex;
                        }
                    }
                }
                // Cancellation during either the tone or the gap ends playback, and so does a pass
                // that played nothing (a zero duration), which would repeat without end.
                if (isCanceled || n == 0) {
                    break;
                }
                // Saves this pass's final frequency for the pass-limit exit, and carries the
                // slewed left AM rate into the next pass.
                previousLastFrequency = lastFrequency;
                leftAmFrequency = leftAmFrequencyNext;
            }

            // Any partial buffer is padded with zeros and written in full, so the track and file
            // always receive whole 2000-short blocks and the tail ends in silence.
            if (bufferIndex > 0) {
                ArrayUtils.clearRange(audioBuffer, bufferIndex, 2000);
                audioTrack.write(audioBuffer, 0, 2000);
                if (playActivity.saveToFile) {
                    waveWriter.writeSamples(audioBuffer);
                }
            }
            // Poll every 50 ms until the track reports stopped; an interrupt ends the wait early.
            // Then the track is released.
            audioTrack.stop();
            while (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    break;
                }
            }
            // The track is released even when the wait was cut short by an interrupt.
            audioTrack.release();
            String fileError = "";
            // The writer is closed last so that all the padded audio is in the file. Its error
            // text, if it reported one, becomes the final message.
            if (playActivity.saveToFile) {
                waveWriter.close();
                if (waveWriter.hasError) {
                    fileError = waveWriter.errorMessage;
                }
            }
            playActivity.lastFrequency = lastFrequency;
            // The plot gets the last frequency played, and then message kind 16 carries the file
            // result, in both the completed and the cancelled case.
            mainThreadHandler.post(new PlaybackTask(activity, 0));
            messageHandler.post(new MessagePostRunnable(16, playActivity, fileError));
            return;
        }
        }
    }
}
