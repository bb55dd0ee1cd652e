/*
 * When a note is picked in the dialog's spinner, writes that note's frequency, formatted, into the
 * dialog's frequency field.
 */
package app.audio;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import app.format.NumberFormats;
import com.jm.android.frequencygenerator.MultiToneActivity;
import com.jm.android.frequencygenerator.R;

public final class FrequencySelectionListener implements AdapterView.OnItemSelectedListener {

    public final MultiToneActivity activity;
    public final View dialogView;

    public FrequencySelectionListener(MultiToneActivity activity, View dialogView) {
        this.activity = activity;
        this.dialogView = dialogView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        final EditText frequencyField = dialogView.findViewById(R.id.TbFrequency);

        // Position 0 leaves the field as typed; other positions index noteFrequencies directly, so
        // the spinner's items must follow that list's order.
        if (position > 0) {
            frequencyField.setText(
                    NumberFormats.frequencyFormat.format(activity.noteFrequencies.get(position))
            );
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
