/*
 * Runs one of several ToneActivity jobs chosen by the action code. Action 0 shows the next tip
 * while tips are active, 1 loads frequency item 1, and 2 activates tips and schedules
 * hideTipRunnable after three seconds. Any other value synthesizes a two-second sine preview at
 * previewFrequency and streams it into an AudioTrack in buffers twice the minimum size, then stops
 * and releases the track. If no valid buffer size is reported, it posts an error message to
 * messageHandler instead.
 */
package app.audio;

import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Process;

import app.text.TextHelper;
import com.jm.android.frequencygenerator.R;
import com.jm.android.frequencygenerator.ToneActivity;

import app.tasks.MessagePostRunnable;

@SuppressWarnings("unchecked")
public final class ToneRunnable implements Runnable
{
    public final int action;
    public final ToneActivity activity;

    public ToneRunnable(ToneActivity activity, int action)
    {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        AudioTrack audioTrack;
        final Resources resources;
        final Handler handler;

        switch (action)
        {
            case 0:
                long delay;

                if (activity.tipActive)
                {
                    // The hide delay comes from TextHelper.displayTime applied to the text that
                    // showNextTip returns.
                    delay = TextHelper.displayTime(activity.showNextTip());
                    activity.handler.postDelayed(activity.hideTipRunnable , delay);
                }

                break;

            case 1:
                activity.loadFrequencyItem(1);
                break;

            case 2:
                activity.tipActive = true;
                handler = activity.handler;

                handler.postDelayed(activity.hideTipRunnable, 3000L);

                break;

            default:
                // Applies audio priority to whichever thread is running this.
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

                double frequency = activity.previewFrequency;
                int sampleRate = activity.outputSampleRate;
                // A negative result is an error code and takes the else branch.
                int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                int bufferLength = minBufferSize * 2;

                final int toneSeconds = 2;
                // At 44100 Hz: 88200 samples in total, the fade-in ends at sample 4410, and the
                // fade-out starts at 52920.
                double totalSamples = ((float)sampleRate) * toneSeconds;
                // A peak of 32000 keeps every sample within the short range of ±32767.
                double maxValue = 32000;
                double fadeInEnd = 0.1 * sampleRate;
                double fadeOutStart = (toneSeconds - 0.8) * sampleRate;

                if (minBufferSize > 0)
                {
                    short[] audio = new short[bufferLength];
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferLength, AudioTrack.MODE_STREAM);

                    try
                    {
                        // If play fails, the track is released and nothing is written.
                        audioTrack.play();
                    }
                    catch (IllegalStateException e)
                    {
                        audioTrack.release();
                        return;
                    }

                    double envelope;
                    double t = 0;
                    int i;
                    double phase;
                    double sampleValue;

                    for (i = 0, phase = 0; t < totalSamples; t += 1)
                    {
                        // fade in over the first 0.1 s and out over the last 0.8 s
                        if (t < fadeInEnd)
                            envelope = Math.pow(t / fadeInEnd, 4);
                        else if (t > fadeOutStart)
                            envelope = 1 - Math.pow((t - fadeOutStart) / (totalSamples - fadeOutStart), 4);
                        else
                            envelope = 1;

                        // The envelope is a quartic ramp; halfway through the fade-in, at t 2205
                        // of 4410, it is 0.0625.
                        sampleValue = Math.sin(phase);
                        sampleValue *= envelope;
                        // Phase step per sample, e.g. 440 Hz at 44100 Hz advances about 0.0627
                        // phase.
                        phase += ((2 * Math.PI) / sampleRate) * frequency;
                        audio[i++] = (short) (maxValue * sampleValue);

                        // Samples collect in audio and are written only when the array is full,
                        // then filling restarts at index 0.
                        if (i != bufferLength)
                            continue;

                        audioTrack.write(audio, 0, bufferLength);
                        i = 0;
                    }

                    // The rest of the last buffer is zero-filled, so the final write is always a
                    // full bufferLength.
                    while (i < bufferLength)
                        audio[i++] = 0;

                    if (i > 0)
                        audioTrack.write(audio, 0, bufferLength);

                    // stop and release run after the last write and free the track.
                    audioTrack.stop();
                    audioTrack.release();
                }
                else
                {
                    resources = activity.resources;
                    int audioTrackInitFail = 17;
                    String message = resources.getString(R.string.audioTrackInitializationFail);
                    // No track is created in this case; the failure text is handed to
                    // messageHandler in a MessagePostRunnable.
                    activity.messageHandler.post(new MessagePostRunnable(audioTrackInitFail, activity, message));
                }
        }
    }
}
