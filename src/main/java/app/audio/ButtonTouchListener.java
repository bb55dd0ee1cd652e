/*
 * Turns press and release on a hold-to-step button into flag changes on a PlayActivity. Mode 0
 * drives the increment flag and mode 1 the decrement flag. Each down or up event pushes the new
 * state at once through sendPlayParams. Other modes ignore every touch.
 */
package app.audio;

import android.view.MotionEvent;
import android.view.View;

import com.jm.android.frequencygenerator.PlayActivity;

public final class ButtonTouchListener implements View.OnTouchListener {
    /**
     * 0 selects increment, 1 selects decrement; any other value makes onTouch do nothing and
     * return false.
     */
    public final int mode;
    /**
     * Must be a PlayActivity for modes 0 and 1, or the cast in onTouch throws ClassCastException.
     */
    public final Object target;

    public ButtonTouchListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (mode) {
            case 0: {
                final PlayActivity playActivity = (PlayActivity) target;
                // Only ACTION_DOWN and ACTION_UP act; other actions, such as ACTION_MOVE or
                // ACTION_CANCEL, fall through with no change.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Pressing copies deltaFrequency into deltaFrequencyOctave; the held flag
                        // stays true until ACTION_UP arrives.
                        playActivity.deltaFrequencyOctave = playActivity.deltaFrequency;
                        playActivity.increment = true;
                        playActivity.sendPlayParams();
                        break;
                    case MotionEvent.ACTION_UP:
                        playActivity.increment = false;
                        playActivity.sendPlayParams();
                        // performClick on release runs any click listener set on the view, once
                        // per ACTION_UP.
                        v.performClick();
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs after this listener.
                return false;
            }

            case 1: {
                final PlayActivity playActivity = (PlayActivity) target;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        playActivity.deltaFrequencyOctave = playActivity.deltaFrequency;
                        playActivity.decrement = true;
                        playActivity.sendPlayParams();
                        break;
                    case MotionEvent.ACTION_UP:
                        playActivity.decrement = false;
                        playActivity.sendPlayParams();
                        v.performClick();
                        break;
                }
                return false;
            }

            default:
                return false;
        }
    }
}
