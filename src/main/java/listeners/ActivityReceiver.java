/*
 * Updates PlayActivity from broadcasts, dispatching on kind. The service kind matches the intent
 * action against three fixed strings. Progress redraws the frequency label and releases the
 * octave-glide flags, buffer low shows a help message, and finished resets the play state, the
 * chronometer and the play button. Any other action is ignored, and the plug kind reads only the
 * headset state extra.
 */
package listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.jm.android.frequencygenerator.PlayActivity;
import com.jm.android.frequencygenerator.R;

/**
 * PlayActivity's receivers. Kind 0 follows PlayService: progress (current frequency), buffer low
 * and finished. Kind 1 is the headset plug: plugging one in shows the volume warning.
 */
public final class ActivityReceiver extends BroadcastReceiver {
    public final PlayActivity activity;
    public final int kind;

    public ActivityReceiver(PlayActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        PlayActivity playActivity = activity;
        switch (kind) {
        case 0: {
            String action = intent.getAction();
            if ("com.jm.android.frequencygenerator.action.PLAY_UPDATE_PROGRESS".equals(action)) {
                // A progress intent without the frequency extra reads as 0.0 Hz.
                double frequencyNow = intent.getDoubleExtra("extra_fnow", 0.0);
                playActivity.freqValueLabel.setText(String.format(playActivity.hzFormat, frequencyNow));
                // The octave buttons halve or double the frequency now playing; a glide that has
                // reached its target allows the next press.
                playActivity.baseOctaveFrequency = frequencyNow;
                // A rising glide ends once the frequency reaches octaveFrequency, and a falling
                // one once it drops to it. With octaveFrequency 880, a reading of 880 clears
                // nextOctave.
                if (playActivity.nextOctave && frequencyNow >= playActivity.octaveFrequency) playActivity.nextOctave = false;
                if (playActivity.previousOctave && frequencyNow <= playActivity.octaveFrequency) playActivity.previousOctave = false;
            } else if ("com.jm.android.frequencygenerator.action.PLAY_BUFFER_IS_LOW".equals(action)) {
                playActivity.showHelp(playActivity.resources.getString(R.string.bufferIsLow));
            } else if ("com.jm.android.frequencygenerator.action.PLAY_FINISHED".equals(action)) {
                // All four flags are cleared, so a finished run also cancels any glide still
                // pending.
                playActivity.playing = false;
                playActivity.paused = false;
                playActivity.nextOctave = false;
                playActivity.previousOctave = false;
                playActivity.playChronometer.stop();
                playActivity.playButton.setImageResource(R.drawable.ic_play_circle_outline_white);
                playActivity.playButton.setVisibility(View.VISIBLE);
                String message = intent.getStringExtra("extra_message");
                if (message != null && message.length() > 0) playActivity.showHelp(message);
                // The playing state is also written through prefsHelper, not only on the activity.
                playActivity.prefsHelper.setPlaying(false);
            }
            return;
        }
        default: {
            // state 1 = plugged in
            if (intent.getIntExtra("state", 0) == 1 && playActivity.highVolumeWarning) {
                playActivity.showVolumeWarning();
            }
            return;
        }
        }
    }
}
