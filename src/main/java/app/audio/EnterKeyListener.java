package app.audio;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.jm.android.frequencygenerator.ToneActivity;

@SuppressWarnings("unchecked")
public final class EnterKeyListener implements View.OnKeyListener
{
    /**
     * 0 handles frequency1Edit, and any other value handles frequency2Edit.
     */
    public final int action;
    public final ToneActivity activity;

    public EnterKeyListener(ToneActivity toneActivity, int i)
    {
        action = i;
        activity = toneActivity;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event)
    {
        double frequency;
        final ToneActivity activity;
        InputMethodManager imm;
        final EditText freqEditText;
        // 66 is KeyEvent.KEYCODE_ENTER.
        int ENTER_KEY = 66;

        switch (action)
        {
            case 0:
                activity = this.activity;

                // Only ACTION_DOWN is handled, so one Enter press acts once rather than on both
                // down and up.
                if (keyCode == ENTER_KEY && event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    freqEditText = activity.frequency1Edit;

                    // An empty field returns false, so other handlers still receive the key.
                    if (freqEditText.getText().length() > 0)
                    {
                        frequency = activity.parseFrequencyField(freqEditText);

                        // 0 from parseFrequencyField counts as invalid. The key is still consumed
                        // below.
                        if (frequency != 0)
                        {
                            activity.setFrequency1(frequency);
                            activity.playExample = false;

                            // During a sweep, frequency 1 is stored but the keyboard stays open
                            // and playback is not restarted. Frequency 2 always restarts it.
                            if (!activity.sweep)
                            {
                                // Same string as Context.INPUT_METHOD_SERVICE.
                                String inputMethodService1 = "input_method";
                                imm = (InputMethodManager)activity.getSystemService(inputMethodService1);

                                int showFlags = 0;

                                View vw = activity.getCurrentFocus();
                                imm.hideSoftInputFromWindow(vw.getWindowToken(),showFlags);

                                activity.startPlayback(false);
                            }
                        }

                        return true;
                    }
                }
                break;

            default:
                activity = this.activity;

                if (keyCode == ENTER_KEY && event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    freqEditText = activity.frequency2Edit;

                    if (freqEditText.getText().length() > 0)
                    {
                        frequency = activity.parseFrequencyField(freqEditText);

                        if (frequency != 0)
                        {
                            activity.setFrequency2(frequency);
                            activity.playExample = false;

                            String inputMethodService2 = "input_method";
                            imm = (InputMethodManager)activity.getSystemService(inputMethodService2);

                            int showFlags = 0;

                            View vw = activity.getCurrentFocus();
                            imm.hideSoftInputFromWindow(vw.getWindowToken(),showFlags);

                            activity.startPlayback(false);
                        }

                        return true;
                    }
                }
        }

        return false;
    }
}
