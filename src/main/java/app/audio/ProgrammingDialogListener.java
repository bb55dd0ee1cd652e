/*
 * Collects a programming command's parameters from the dialog's view when its button is clicked.
 * Up to five numeric fields, read in order up to valueCount, plus an optional channel choice, are
 * packed into a six-slot array. The array is passed with the command to
 * ProgrammerActivity.validateParameters. A number that fails to parse stops collection and shows
 * an invalidNumber error that quotes the text that failed.
 */
package app.audio;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import app.text.TextHelper;
import com.jm.android.frequencygenerator.ProgrammerActivity;
import com.jm.android.frequencygenerator.R;

import app.ui.ErrorNotifier;

public final class ProgrammingDialogListener implements DialogInterface.OnClickListener {
    public final ProgrammerActivity activity;
    /**
     * How many of TbValue1 to TbValue5 are read; a value above 5 reads all five, and 0 or less
     * reads none.
     */
    public final int valueCount;
    public final View view;
    public final boolean hasChannel;
    public final CommandItem command;

    public ProgrammingDialogListener(ProgrammerActivity activity, int valueCount, View view, boolean hasChannel, CommandItem command) {
        this.activity = activity;
        this.valueCount = valueCount;
        this.view = view;
        this.hasChannel = hasChannel;
        this.command = command;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Cleared before any parsing, so it is false even when the input is rejected.
        activity.addingFromLanguagePicker = false;
        // Six slots hold five values plus the channel; unused slots stay 0.
        double[] params = new double[6];
        // pos keeps values packed from index 0; with valueCount 2 and a channel, params is [v1,
        // v2, ch, 0, 0, 0].
        int pos = 0;
        // text holds the last field read, so the error message shows exactly the text that failed
        // to parse.
        String text = "";

        try {
            if (valueCount >= 1) {
                text = ((EditText) view.findViewById(R.id.TbValue1)).getText().toString();
                params[pos] = TextHelper.parseNumber(text);
                pos++;
            }
            if (valueCount >= 2) {
                text = ((EditText) view.findViewById(R.id.TbValue2)).getText().toString();
                params[pos] = TextHelper.parseNumber(text);
                pos++;
            }
            if (valueCount >= 3) {
                text = ((EditText) view.findViewById(R.id.TbValue3)).getText().toString();
                params[pos] = TextHelper.parseNumber(text);
                pos++;
            }
            if (valueCount >= 4) {
                text = ((EditText) view.findViewById(R.id.TbValue4)).getText().toString();
                params[pos] = TextHelper.parseNumber(text);
                pos++;
            }
            if (valueCount >= 5) {
                text = ((EditText) view.findViewById(R.id.TbValue5)).getText().toString();
                params[pos] = TextHelper.parseNumber(text);
                pos++;
            }
            // The channel goes at index pos, right after the values. Left gives 0, right gives 1,
            // and any other checked id, including -1 when nothing is checked, gives 2.
            if (hasChannel) {
                int channelId = ((RadioGroup) view.findViewById(R.id.rgChannel)).getCheckedRadioButtonId();
                if (channelId == R.id.rbLeftChannel)
                    text = "0";
                else if (channelId == R.id.rbRightChannel)
                    text = "1";
                else
                    text = "2";
                // The channel texts are fixed digits, so this parse does not fail.
                params[pos] = Double.parseDouble(text);
            }
            ProgrammerActivity.validateParameters(activity, command, params);
        } catch (NumberFormatException e) {
            String errorMessage = activity.resources.getString(R.string.invalidNumber, text);
            ErrorNotifier.show(1, activity, errorMessage);
        }
    }
}
