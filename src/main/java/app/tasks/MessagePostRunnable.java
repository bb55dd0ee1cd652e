/*
 * Runs on the main thread to put a screen back into its stopped state after playback ends,
 * choosing the screen by kind and casting target to it. Only kind 15 is handled; any other kind
 * does nothing. The order matters: the stopped state and notification are settled first, an error
 * ends the run, and only a clean end goes on to a pending preset.
 */
package app.tasks;

import android.graphics.Color;

import com.jm.android.frequencygenerator.NoiseActivity;
import com.jm.android.frequencygenerator.R;

import app.ui.ErrorNotifier;

/**
 * Posted to the main thread by a playback worker when it ends. kind selects the screen:
 * 15 NoiseActivity. message is the error text, empty after a normal end.
 */
public final class MessagePostRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final String message;

    public MessagePostRunnable(int kind, Object target, String message) {
        this.kind = kind;
        this.target = target;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 15: {
                NoiseActivity activity = (NoiseActivity) target;
                // Resets the screen to stopped: the timer ended, the user stopped or the track failed.
                activity.playing = false;
                activity.chronometer.stop();
                activity.playButton.setImageResource(R.drawable.ic_action_play);
                activity.timeSeekBar.setEnabled(true);
                // After a rotation the new screen plays on; its notification and flag stay.
                if (!activity.isChangingConfigurations()) {
                    if (activity.notificationManager != null) {
                        activity.notificationManager.cancel(activity.notificationId);
                    }
                    activity.settings.setPlaying(false);
                }
                // An error returns here, so a pending preset load stays flagged and is not
                // started.
                if (message != null && message.length() > 0) {
                    ErrorNotifier.showMessage(activity.context, activity.helpText, Color.YELLOW,
                            activity.resources.getDimension(R.dimen.body),
                            activity.resources.getString(R.string.error, message));
                    return;
                }
                // A preset chosen while playing is loaded and played once the old sound has ended.
                if (activity.pendingPresetLoad) {
                    activity.pendingPresetLoad = false;
                    activity.loadPreset(activity.presetId);
                    // loadPreset runs before startPlayback so the chosen preset's settings are in
                    // place when sound starts again.
                    activity.startPlayback();
                }
                break;
            }
        }
    }
}
