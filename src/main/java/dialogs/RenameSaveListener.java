/*
 * Applies the text typed in an input dialog when its positive button is pressed, dispatching on
 * kind to one of several screens. Save kinds pass the name straight to the screen's save method.
 * Rename kinds load the chosen row, change its name and update date, store it and reload the list.
 * The time kind parses and range-checks a number before applying it. The activity must be of the
 * class its kind expects, or the cast throws.
 */
package dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import app.text.TextHelper;
import com.jm.android.frequencygenerator.MultiToneActivity;
import com.jm.android.frequencygenerator.NoiseActivity;
import com.jm.android.frequencygenerator.NoisePresetListActivity;
import com.jm.android.frequencygenerator.ProgrammerPresetListActivity;
import com.jm.android.frequencygenerator.R;
import com.jm.android.frequencygenerator.ToneActivity;
import com.jm.android.frequencygenerator.TonePresetListActivity;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import app.model.NoisePresetRecord;
import app.model.Preset;
import app.model.PresetRecord;

/**
 * The OK/Save button of the app's input dialogs; kind selects the activity and what the typed
 * text is applied to.
 */
public final class RenameSaveListener implements DialogInterface.OnClickListener {

    public final Activity activity;
    public final EditText input;
    public final int kind;

    public RenameSaveListener(Activity activity, EditText input, int kind) {
        this.activity = activity;
        this.input = input;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 1: {
                // MultiToneActivity: saves the rows as a preset under the typed name.
                ((MultiToneActivity) activity).savePresetSafely(input.getText().toString());
                break;
            }
            case 3: {
                // NoiseActivity: saves the current settings as a preset under the typed name.
                ((NoiseActivity) activity).savePreset(input.getText().toString());
                break;
            }
            case 4: {
                // NoisePresetListActivity: renames the NoisePreset row chosen in the context menu.
                NoisePresetListActivity noiseList = (NoisePresetListActivity) activity;
                String noiseName = input.getText().toString();
                // Empty input is replaced by the default preset name, so the row is not renamed to
                // an empty string.
                if (noiseName.length() <= 0) {
                    noiseName = noiseList.resources.getString(R.string.newPreset);
                }
                // actionId selects the NoisePreset row to load.
                NoisePresetRecord noiseRecord = noiseList.waveDao.loadNoisePreset(noiseList.actionId);
                // When the id matches no row, the dialog closes with no save and no list reload.
                if (!noiseRecord.found) {
                    return;
                }
                noiseRecord.name = noiseName;
                // The update date is stored as ISO local date-time text without a zone, taken at
                // the moment of the rename.
                noiseRecord.updateDate = LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME);
                noiseList.waveDao.saveNoisePreset(noiseRecord);
                // The id list is reloaded before the visible rows are refreshed; the same two-step
                // reload follows the other renames.
                noiseList.recuperarIDs();
                noiseList.recuperarRegistros();
                break;
            }
            case 6: {
                // ProgrammerPresetListActivity: renames the programmerPreset row chosen in the
                // context menu.
                ProgrammerPresetListActivity programList = (ProgrammerPresetListActivity) activity;
                String programName = input.getText().toString();
                if (programName.length() <= 0) {
                    programName = programList.resources.getString(R.string.newPreset);
                }
                // targetId selects the row, and a missing row ends the click with nothing saved.
                Preset program = programList.presetStore.loadProgrammerPreset(programList.targetId);
                if (!program.found) {
                    return;
                }
                program.name = programName;
                program.updateDate = LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME);
                programList.presetStore.saveProgrammerPreset(program);
                programList.loadPresetIds();
                programList.refreshList();
                break;
            }
            case 7: {
                // ToneActivity: the typed play time in seconds, in the range ]0 - maxTime].
                ToneActivity toneActivity = (ToneActivity) activity;
                double value;
                try {
                    // If parseNumber throws NumberFormatException, the status line names the time
                    // field as invalid and nothing is applied.
                    value = TextHelper.parseNumber(input.getText().toString());
                } catch (NumberFormatException e) {
                    toneActivity.showStatus(toneActivity.resources.getString(R.string.invalidValueX,
                            toneActivity.resources.getString(R.string.time)), 3);
                    return;
                }
                // Zero and negatives are rejected, as are values above maxTime. If maxTime were
                // 60, then 60 would be accepted and 60.5 would not.
                if (value <= 0 || value > ToneActivity.maxTime) {
                    toneActivity.showStatus(String.format("Play time must be in the range ]%d - %d]s", 0,
                            ToneActivity.maxTime), 3);
                    return;
                }
                // The duration is set before checkPlayAllowed is consulted with the same accepted
                // value.
                toneActivity.setDuration(value, true);
                toneActivity.checkPlayAllowed(value, true);
                break;
            }
            case 8: {
                // TonePresetListActivity: renames the Sweep row chosen in the context menu.
                TonePresetListActivity listActivity = (TonePresetListActivity) activity;
                String name = input.getText().toString();
                // An empty name falls back to the default preset name.
                if (name.length() <= 0) {
                    name = listActivity.resources.getString(R.string.newPreset);
                }
                // selectedId picks the Sweep row; as in the other renames, a missing row stops
                // here with nothing written.
                PresetRecord record = listActivity.database.loadSweep(listActivity.selectedId);
                if (!record.found) {
                    return;
                }
                record.name = name;
                record.updateDate = LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME);
                listActivity.database.saveSweep(record);
                listActivity.loadPresetIds();
                listActivity.refreshList();
                break;
            }
            case 2: {
                // PlayActivity: saves the current settings as a Sweep preset under the typed name.
                com.jm.android.frequencygenerator.PlayActivity playActivity = (com.jm.android.frequencygenerator.PlayActivity) activity;
                // The pending-save flag is cleared before saving, as the Cancel button of the same
                // dialog does, so either button ends the pending state.
                playActivity.savePending = false;
                playActivity.savePreset(input.getText().toString());
                break;
            }
            // Kinds without a case, such as 5, do nothing.
            default:
                break;
        }
    }
}
