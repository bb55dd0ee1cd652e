/*
 * Handles the Cancel button of input dialogs by kind. The programmer kind removes a command added
 * just before its parameter dialog opened and redraws the timeline, the play kind clears the
 * pending-save flag, and the other kinds do nothing.
 */
package dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import com.jm.android.frequencygenerator.ProgrammerActivity;

import app.audio.CommandItem;

/**
 * The Cancel button of the app's input dialogs, one kind per dialog. The dialog closes itself
 * when a button is pressed, so a kind only does what is left to undo.
 */
public final class CancelListener implements DialogInterface.OnClickListener {

    public final int kind;

    public CancelListener(int kind) {
        this.kind = kind;
    }

    /** The activity a kind acts on, for the kinds built with one. */
    public Activity activity;

    /**
     * Kinds 14 and 15 read activity, so they must be built with this constructor.
     */
    public CancelListener(int kind, Activity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 14: {
                // ProgrammerActivity parameter dialog: a command just added from the command
                // picker is taken out again. It is the newest, so it has the highest view id.
                // addCommand left the timeline unrefreshed while the dialog was open.
                ProgrammerActivity programmer = (ProgrammerActivity) activity;
                if (programmer.addingFromLanguagePicker) {
                    programmer.addingFromLanguagePicker = false;
                    CommandItem newest = null;
                    for (CommandItem command : programmer.commands) {
                        // Linear scan for the largest id; for ids 3, 7 and 5, the command with id
                        // 7 is removed. With an empty list, newest stays null.
                        if (newest == null || command.id > newest.id) newest = command;
                    }
                    programmer.commands.remove(newest);
                }
                // The timeline is redrawn on every cancel of this dialog, whether or not a command
                // was removed.
                programmer.refreshTimeline();
                break;
            }
            case 15: {
                // PlayActivity "save as preset" name dialog: no save is pending any more.
                ((com.jm.android.frequencygenerator.PlayActivity) activity).savePending = false;
                break;
            }
            case 12: // ToneActivity time dialog
            case 13: // TonePresetListActivity rename dialog
            default:
                break;
        }
    }
}
