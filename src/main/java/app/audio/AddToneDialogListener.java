/*
 * Reads frequency, phase, wave type and channel from the add-tone dialog when its button is
 * clicked, checks them in a fixed order, and writes the accepted values into one row of the
 * activity's parallel per-tone arrays and views. The first failing check shows a single yellow
 * message and returns, so no part of the row is changed. Once every value is stored, the activity
 * recomputes its channel mode and status text from the updated state.
 */
package app.audio;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.text.TextHelper;
import app.format.NumberFormats;
import app.ui.ErrorNotifier;
import com.jm.android.frequencygenerator.MultiToneActivity;
import com.jm.android.frequencygenerator.R;

import java.util.ArrayList;
import java.util.List;

// Validates the tone settings entered in the dialog and applies them to the tone row.
public final class AddToneDialogListener implements DialogInterface.OnClickListener {

    public final MultiToneActivity activity;
    public final View view;
    public final List waveTypes;
    public final List channels;
    /**
     * Row position used for every per-tone array and view list in the activity, so each of them
     * must have an entry at this index.
     */
    public final int index;

    public AddToneDialogListener(MultiToneActivity activity, View view, List waveTypeList, List channelList, int index) {
        this.activity = activity;
        this.view = view;
        this.waveTypes = waveTypeList;
        this.channels = channelList;
        this.index = index;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final String frequency = ((EditText) view.findViewById(R.id.TbFrequency)).getText().toString();
        final String phase = ((EditText) view.findViewById(R.id.TbPhase)).getText().toString();
        final Spinner waveTypeSpinner = view.findViewById(R.id.waveTypeList);
        // Spinner positions are used directly as indexes into the passed-in lists, so each list
        // must be in the same order as its spinner's items.
        final String selectedWaveType = (String) waveTypes.get(waveTypeSpinner.getSelectedItemPosition());
        final Spinner channelSpinner = view.findViewById(R.id.channelList);
        final String selectedChannel = (String) channels.get(channelSpinner.getSelectedItemPosition());
        final double fullCircle = activity.fullCircleDegrees;
        double frequencyVal, phaseVal;
        // The integer resource is widened to double so it can be compared with the parsed
        // frequency.
        final double lfeMax = activity.resources.getInteger(R.integer.maximumLfeFrequency);

        try {
            frequencyVal = TextHelper.parseNumber(frequency);

        } catch (NumberFormatException error) {
            ErrorNotifier.showMessage(activity.appContext, activity.messageView, Color.YELLOW,
                    activity.resources.getDimension(R.dimen.body),
                    activity.resources.getString(
                            R.string.invalidValueX,
                            activity.resources.getString(R.string.frequency)
                    )
            );
            return;
        }
        try {
            phaseVal = TextHelper.parseNumber(phase);
        } catch (NumberFormatException error) {
            ErrorNotifier.showMessage(activity.appContext, activity.messageView, Color.YELLOW,
                    activity.resources.getDimension(R.dimen.body),
                    activity.resources.getString(
                            R.string.invalidValueX,
                            activity.resources.getString(R.string.phase)
                    )
            );
            return;
        }
        // Both bounds are inclusive: 0 and exactly the Nyquist value are accepted.
        if (frequencyVal < 0.0 || frequencyVal > activity.nyquist) {
            ErrorNotifier.showMessage(activity.appContext, activity.messageView, Color.YELLOW,
                    activity.resources.getDimension(R.dimen.body),
                    activity.resources.getString(
                            R.string.invalidFrequency, 0.0, activity.nyquist
                    )
            );
            return;
        }
        // Only the channel named "LF" has this lower cap; for example, if the resource held 120, a
        // 150 Hz tone would be rejected here but accepted on any other channel.
        if (selectedChannel.equals("LF") && (frequencyVal > lfeMax)) {
            final String message = activity.resources.getString(R.string.invalidFrequencyForLFE, lfeMax);

            ErrorNotifier.showMessage(activity.appContext, activity.messageView, Color.YELLOW,
                    activity.resources.getDimension(R.dimen.body), message
            );
            return;
        }

        // The phase range is checked after all the frequency rules; an out-of-range phase takes
        // the message branch and leaves the row as it was.
        if (phaseVal < 0.0 || phaseVal > fullCircle) {
            ErrorNotifier.showMessage(activity.appContext, activity.messageView, Color.YELLOW,
                    activity.resources.getDimension(R.dimen.body),
                    activity.resources.getString(
                            R.string.invalidPhase, 0.0, fullCircle
                    )
            );
        } else {
            // Entered in degrees, stored in radians: 90 becomes 90·π/180 ≈ 1.5708.
            phaseVal = (phaseVal * Math.PI) / 180.0;
            String[] channelNames = activity.channelNames;
            ArrayList labels = activity.channelLabels;
            // indexOf boxes the value and compares by equality, so only a frequency exactly equal
            // to a listed note frequency finds a note name; a value differing in any digit gets no
            // match.
            final int noteIndex = activity.noteFrequencies.indexOf(frequencyVal);

            if (noteIndex > 0) {
                ((TextView) labels.get(index)).setText(activity.noteNames[noteIndex]);

            } else {
                ((TextView) labels.get(index)).setText(String.valueOf(index + 1));  //Note positions on grid start at 1.
            }

            activity.frequencies[index] = frequencyVal;
            ((EditText) activity.frequencyFields.get(index)).setText(NumberFormats.frequencyFormat.format(frequencyVal));

            channelNames[index] = selectedChannel;
            ((TextView) activity.channelNameViews.get(index)).setText(channelNames[index]);
            activity.phases[index] = phaseVal;

            // A tone whose stored volume is 0 has its bar moved to 50; a non-zero volume is kept.
            if (activity.volumes[index] == 0.0) {
                ((SeekBar) activity.volumeBars.get(index)).setProgress(50);
            }
            activity.waveTypes[index] = selectedWaveType;
            // Called after all of the row's fields are written, so both updates see the new tone.
            activity.updateChannelMode();
            activity.updateStatusText();
        }
    }
}
