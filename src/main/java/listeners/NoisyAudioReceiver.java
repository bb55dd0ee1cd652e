/*
 * Receives broadcasts for one screen chosen by kind, with owner cast to that screen's class. Only
 * kind 10 acts, stopping a NoiseActivity that is playing; other kinds ignore every intent.
 */
package listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.jm.android.frequencygenerator.NoiseActivity;

/**
 * The app's broadcast receivers, one kind per screen. kind 10: NoiseActivity stops playing when
 * the audio output is about to become noisy (headphones unplugged).
 */
public final class NoisyAudioReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object owner;

    public NoisyAudioReceiver(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 10: {
                NoiseActivity activity = (NoiseActivity) owner;
                // The action is checked as well, so other broadcasts reaching this receiver do
                // nothing, and stopPlayback runs only while playing.
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && activity.playing) {
                    activity.stopPlayback();
                }
                break;
            }
        }
    }
}
