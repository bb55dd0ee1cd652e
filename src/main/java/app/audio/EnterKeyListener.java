/*
 * Handles the Enter key in the two frequency fields of a ToneActivity: action 0 watches
 * frequency1Edit, and any other value watches frequency2Edit. On key-down with non-empty text, it
 * parses the field. A non-zero result is stored and playExample is cleared, then the soft keyboard
 * is hidden and startPlayback(false) runs. For the first field, these last two steps are skipped
 * while sweep is set.
 */
package app.audio;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.jm.android.frequencygenerator.ToneActivity;

@SuppressWarnings("unchecked")
public final class EnterKeyListener implements View.OnKeyListener
{
    public final int action;
    public final ToneActivity activity;

    public EnterKeyListener(ToneActivity activity, int action)
    {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event)
    {
        double frequency;
        InputMethodManager imm;
        final EditText freqEditText;

        switch (action)
        {
            case 0:
                // Only the key-down half of Enter is handled; key-up and other keys fall through
                // to return false, so the view processes them normally.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    freqEditText = activity.frequency1Edit;

                    if (freqEditText.getText().length() > 0)
                    {
                        frequency = activity.parseFrequencyField(freqEditText);

                        // A zero from parseFrequencyField leaves the frequency unchanged, yet the
                        // key is still consumed below.
                        if (frequency != 0)
                        {
                            activity.setFrequency1(frequency);
                            activity.playExample = false;

                            // While sweeping, the new first frequency is stored, but playback is
                            // not restarted and the keyboard stays open.
                            if (!activity.sweep)
                            {
                                imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                                int hideFlags = 0;

                                View focused = activity.getCurrentFocus();
                                imm.hideSoftInputFromWindow(focused.getWindowToken(),hideFlags);

                                activity.startPlayback(false);
                            }
                        }

                        // Enter is consumed whenever the field had text, whether or not it parsed;
                        // an empty field returns false.
                        return true;
                    }
                }
                break;

            default:
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    freqEditText = activity.frequency2Edit;

                    if (freqEditText.getText().length() > 0)
                    {
                        frequency = activity.parseFrequencyField(freqEditText);

                        if (frequency != 0)
                        {
                            activity.setFrequency2(frequency);
                            activity.playExample = false;

                            imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                            int hideFlags = 0;

                            View focused = activity.getCurrentFocus();
                            imm.hideSoftInputFromWindow(focused.getWindowToken(),hideFlags);

                            activity.startPlayback(false);
                        }

                        return true;
                    }
                }
        }

        return false;
    }
}
