/*
 * Renames the chosen file to the name typed in the dialog, always targeting the public Downloads
 * directory, then reloads the activity's file list.
 */
package app.audio;

import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Toast;

import com.jm.android.frequencygenerator.FileListActivity;
import com.jm.android.frequencygenerator.R;

import java.io.File;

@SuppressWarnings("all")
public final class RenameFileListener implements DialogInterface.OnClickListener
{
    public final FileListActivity activity;
    public final EditText nameInput;
    public final File file;

    public RenameFileListener(FileListActivity fileListActivity,EditText nameEditText, File file)
    {
        activity = fileListActivity;
        nameInput = nameEditText;
        this.file = file;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        String fileName = this.nameInput.getText().toString();

        File sdCard;

        try
        {
            sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            // Because the target is always in Downloads, renaming a file from another folder also
            // moves it there.
            File renamed = new File(sdCard, fileName);
            // rename replaces a file that already has the new name, so that case is refused.
            if (!renamed.equals(file) && renamed.exists() || !file.renameTo(renamed))
                Toast.makeText(activity, activity.resources.getString(R.string.error, fileName), Toast.LENGTH_SHORT).show();

            // The list reloads whether the rename succeeded or the error toast was shown.
            activity.loadFileList();
        }
        catch (Exception e)
        {
            // Any exception is shown as its message, and the list is not reloaded.
            Toast.makeText(activity, e.getMessage() , Toast.LENGTH_SHORT).show();
        }
    }
}
