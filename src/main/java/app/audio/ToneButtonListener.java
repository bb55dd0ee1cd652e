/*
 * Handles clicks for two kinds of buttons: frequency steppers in a tone dialog, which raise or
 * lower the dialog's frequency field by 1, and programmer command buttons, which open the
 * parameter dialog for their command. The mode set by the constructor decides how the shared data
 * and target fields are read.
 */
package app.audio;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.text.TextHelper;
import app.format.NumberFormats;
import com.jm.android.frequencygenerator.ProgrammerActivity;
import com.jm.android.frequencygenerator.R;

// Handles the frequency step buttons and the programmer's command buttons.
public final class ToneButtonListener implements View.OnClickListener {

    public final int mode;
    public final Object data;
    /**
     * data and target change meaning with mode: for steppers they hold the dialog view and the
     * button whose enabled state is changed, for commands the CommandItem and its activity;
     * KeyEvent.Callback is a common supertype of both View and Activity.
     */
    public final KeyEvent.Callback target;

    public ToneButtonListener(View dialogView, TextView button, int mode) {
        this.mode = mode;
        data = dialogView;
        target = button;
    }

    public ToneButtonListener(ProgrammerActivity activity, CommandItem item) {
        mode = 2;
        target = activity;
        data = item;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0: {    // frequency up
                TextView buttonToEnable = (TextView) target;
                final EditText freqView = ((View) data).findViewById(R.id.TbFrequency);
                String text = freqView.getText().toString();
                // An empty field counts as 0; text that makes TextHelper.parseNumber throw NumberFormatException
                // leaves the field unchanged.
                String value = !TextUtils.isEmpty(text) ? text : "0";

                try {
                    double freq = TextHelper.parseNumber(value);

                    // Example: "12.5" becomes 13.5; stepping up also enables the target button if
                    // it was disabled.
                    freq++;
                    freqView.setText(NumberFormats.frequencyFormat.format(freq));

                    if (!buttonToEnable.isEnabled()) {
                        buttonToEnable.setEnabled(true);
                    }

                } catch (NumberFormatException ignored) {
                }
                // Returning here keeps stepper clicks from reaching the command handling below.
                return;
            }
            case 1: {    // frequency down
                final TextView tuneDownBtn = (TextView) target;
                final EditText freqView = ((View) data).findViewById(R.id.TbFrequency);
                String text = freqView.getText().toString();
                String value = !TextUtils.isEmpty(text) ? text : "0";

                try {
                    double freq = TextHelper.parseNumber(value);

                    // Values below 1 are not lowered, so a non-negative start never goes negative:
                    // 1.5 becomes 0.5 and disables the button, while 0.7 stays 0.7 and also
                    // disables it.
                    freq = freq < 1.0 ? freq : freq - 1.0;

                    if (freq < 1.0) {
                        tuneDownBtn.setEnabled(false);
                    }
                    freqView.setText(NumberFormats.frequencyFormat.format(freq));

                } catch (NumberFormatException ignored) {
                }
                return;
            }
        }

        // Any other mode: a command button in the programmer.
        final ProgrammerActivity activity = (ProgrammerActivity) target;
        final CommandItem command = (CommandItem) data;

        activity.showParameterDialog(command, false);

    }
}
