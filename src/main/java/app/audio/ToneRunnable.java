package app.audio;

import android.content.res.Resources;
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
    /**
     * 0 shows the next tip while one is active, 1 loads frequency item 1, 2 schedules hiding the
     * tip after 3 s, and any other value plays a two-second preview tone.
     */
    public final int action;
    public final ToneActivity activity;

    public ToneRunnable(ToneActivity toneActivity, int i)
    {
        action = i;
        activity = toneActivity;
    }

    @Override
    public final void run()
    {
        final ToneActivity activity;
        AudioTrack audioTrack1;
        final Resources resources;
        final Handler handler;

        switch (action)
        {
            case 0:
                activity = this.activity;
                long delay;

                if (activity.tipActive)
                {
                    delay = TextHelper.displayTime(activity.showNextTip());
                    activity.handler.postDelayed(activity.hideTipRunnable , delay);
                }

                break;

            case 1:
                activity = this.activity;

                int length = ToneActivity.minFrequency;
                activity.loadFrequencyItem(1);
                break;

            case 2:
                activity = this.activity;

                activity.tipActive = true;
                handler = this.activity.handler;

                Runnable runnable = activity.hideTipRunnable;
                handler.postDelayed(runnable, 3000L);

                break;

            default:
                activity = this.activity;

                // Same value as Process.THREAD_PRIORITY_AUDIO.
                int THREAD_PRIORITY_AUDIO = -16;
                Process.setThreadPriority(THREAD_PRIORITY_AUDIO);

                double frequency = activity.previewFrequency;
                int sRate = activity.outputSampleRate;
                // 4 is AudioFormat.CHANNEL_OUT_MONO and 2 is ENCODING_PCM_16BIT. A negative result
                // is an error code and takes the else branch.
                int minBufSize = AudioTrack.getMinBufferSize(sRate, 4, 2);
                int sLen = minBufSize * 2;

                final int toneSeconds = 2;
                // Total samples for the tone, e.g. 88200 at 44100 Hz. The fade-in then ends at
                // 4410 and the fade-out starts at 52920.
                double fScale = ((float)sRate) * toneSeconds;
                // Keeps the peak below the 16-bit limit of 32767.
                double maxValue = 32000;
                double tStart = 0.1 * sRate;
                double tEnd = (toneSeconds - 0.8) * sRate;

                if (minBufSize > 0)
                {
                    short[] audio = new short[sLen];
                    // 3 is AudioManager.STREAM_MUSIC and 1 is AudioTrack.MODE_STREAM.
                    audioTrack1 = new AudioTrack(3, sRate, 4, 2, sLen, 1);

                    try
                    {
                        // play() throws if the track failed to initialize. The tone is then
                        // skipped without any message.
                        audioTrack1.play();
                    }
                    catch (IllegalStateException e)
                    {
                        audioTrack1.release();
                        return;
                    }

                    double a;
                    double t = 0;
                    int i;
                    double rad;
                    double sampleValue;

                    for (i = 0, rad = 0; t < fScale; t += 1)
                    {
                        // fade in over the first 0.1 s and out over the last 0.8 s
                        if (t < tStart)
                            a = Math.pow(t / tStart, 4);
                        else if (t > tEnd)
                            a = 1 - Math.pow((t - tEnd) / (fScale - tEnd), 4);
                        else
                            a = 1;

                        sampleValue = Math.sin(rad);
                        sampleValue *= a;
                        // Phase step per sample, e.g. 440 Hz at 44100 Hz advances about 0.0627
                        // rad.
                        rad += ((2 * Math.PI) / sRate) * frequency;
                        audio[i++] = (short) (maxValue * sampleValue);

                        if (i != sLen)
                            continue;

                        audioTrack1.write(audio, 0, sLen);
                        i = 0;
                    }

                    // The rest of the last buffer is zero-filled, so the final write is always a
                    // full sLen.
                    while (i < sLen)
                        audio[i++] = 0;

                    if (i > 0)
                        audioTrack1.write(audio, 0, sLen);

                    // In streaming mode stop() lets the written data finish playing, and release()
                    // then frees the track.
                    audioTrack1.stop();
                    audioTrack1.release();
                }
                else
                {
                    resources = activity.resources;
                    int audioTrackInitFail = 17;
                    String desc = resources.getString(R.string.audioTrackInitializationFail);
                    activity.spareHandler.post(new MessagePostRunnable(audioTrackInitFail, activity, desc));
                }
        }
    }
}
