/*
 * Handles a button click in a text-entry dialog for ProgrammerActivity. Mode 0 saves a preset
 * under the typed description. Any other mode copies the typed text into the activity's
 * descriptionView.
 */
package app.audio;

import android.content.DialogInterface;
import android.widget.EditText;

import com.jm.android.frequencygenerator.ProgrammerActivity;

public final class EditTextDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final ProgrammerActivity activity;
    public final EditText text;

    public EditTextDialogListener(ProgrammerActivity activity, EditText text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The pressed button index which is ignored; only mode picks the action.
        switch (mode) {
            case 0: {
                String description = text.getText().toString();
                activity.savePreset(description);
                break;
            }

            default:
                activity.descriptionView.setText(text.getText());
                break;
        }
    }
}
