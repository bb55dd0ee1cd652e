/*
 * Returns the multi-tone screen to its stopped state, reports a file save or an error on the
 * message line, and advances a running playlist. Every step acts on public fields of the activity,
 * so those fields must be set up before the synthesis thread posts this.
 */
package app.tasks;

import android.content.pm.ActivityInfo;
import android.graphics.Color;

import app.ui.ErrorNotifier;

import com.jm.android.frequencygenerator.MultiToneActivity;
import com.jm.android.frequencygenerator.R;

/**
 * Posted by the multi-tone synthesis thread when it ends: after the whole duration, after an
 * interrupt (terminated) or on an error (message). Tidies the screen and, in playlist mode, goes
 * on with the next preset of the list.
 */
public final class MultiToneEndRunnable implements Runnable {
    public final MultiToneActivity activity;
    public final boolean terminated;
    public final String message;

    public MultiToneEndRunnable(MultiToneActivity activity, boolean terminated, String message) {
        this.activity = activity;
        this.terminated = terminated;
        // An exception without a message hands over null.
        this.message = message == null ? "" : message;
    }

    @Override
    public final void run() {
        MultiToneActivity activity = this.activity;
        // stopPlayback runs only while playing is still set, so an end the screen already handled
        // is not stopped twice.
        if (activity.playing) activity.stopPlayback();
        activity.handler.removeCallbacks(activity.refreshRunnable);
        activity.chronometer.stop();
        activity.playButton.setImageResource(R.drawable.ic_action_play);
        // SCREEN_ORIENTATION_UNSPECIFIED leaves the orientation to the system again.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (activity.savingToFile) {
            activity.savingToFile = false;
            // A save reports success only when no error came back. Otherwise the error message
            // below takes the message line instead.
            if (message.isEmpty()) {
                ErrorNotifier.showMessage(activity.appContext, activity.messageView, Color.WHITE,
                        activity.resources.getDimension(R.dimen.H3),
                        activity.resources.getString(R.string.audioFileSaved));
            }
        }
        if (!message.isEmpty()) {
            ErrorNotifier.showMessage(activity.appContext, activity.messageView, Color.YELLOW,
                    activity.resources.getDimension(R.dimen.body), message);
            return;
        }
        // Playlist mode: the stop moves on to the next preset (previous steps back by two first),
        // unless the screen has been closed.
        if (activity.playlistMode && !activity.isDestroyed()) {
            activity.playlistIndex += 1;
            // With three presets and index 2, the increment gives 3, which is not below 3, so the
            // index is set back to 2 and playlist mode ends. If loadPreset returns false, nothing
            // starts and playlist mode stays on at the new index.
            if (activity.playlistIndex < activity.playlist.size()) {
                activity.presetId = activity.playlist.get(activity.playlistIndex);
                if (activity.loadPreset()) activity.startPlayback();
            } else {
                activity.playlistIndex = activity.playlist.size() - 1;
                activity.playlistMode = false;
            }
        }
    }
}
