/*
 * Robolectric tests for FileListActivity against a real Downloads directory that setup fills with
 * two .wav files and one .txt file. Each test builds the activity, reads the rows back from its
 * list adapter, and drives renames, deletes and taps through context menu items, the latest alert
 * dialog and list clicks. Rows are always found by name at the moment of use rather than by fixed
 * position, and the first test sorts the names before comparing them. Effects are checked both on
 * disk and in the adapter.
 */
package com.jm.android.frequencygenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileListActivityTest {

    private File downloads;

    @Before
    public void files() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // createNewFile returns false if the file already exists, so a file left over from an
        // earlier test fails setup here instead of passing silently.
        assertTrue(new File(downloads, "low.wav").createNewFile());
        assertTrue(new File(downloads, "high.wav").createNewFile());
        assertTrue(new File(downloads, "notes.txt").createNewFile());
    }

    private static List<String> names(FileListActivity activity) {
        ListAdapter adapter = activity.getListAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item is a map whose "name" entry is the file name shown in the row; the
            // cast fails if the adapter holds anything else.
            names.add(((Map<?, ?>) adapter.getItem(i)).get("name").toString());
        }
        return names;
    }

    private static int position(FileListActivity activity, String name) {
        // Returns -1 when the name isn't listed, and choose passes that on unchanged as the row
        // position.
        return names(activity).indexOf(name);
    }

    /** Chooses a context menu item on the row at position. */
    private static void choose(FileListActivity activity, int itemId, int position) {
        // The item answers getMenuInfo with an AdapterContextMenuInfo whose position and id are
        // both the given row and whose view is null, like a long press on that row.
        RoboMenuItem item = new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
        activity.onContextItemSelected(item);
    }

    private static void rename(String name) {
        // Types the name into the newest alert dialog's custom view, presses OK and runs the
        // queued main-thread work, so the rename is done before the caller checks the disk.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsOnlyTheWavFilesAndRenamesAndDeletesThem() {
        // setup takes the activity through create, start and resume, so the list is filled before
        // names reads it.
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class).setup().get();
        List<String> listed = names(activity);
        Collections.sort(listed);
        assertEquals(List.of("high.wav", "low.wav"), listed);

        choose(activity, R.id.menuRename, position(activity, "low.wav"));
        rename("bass.wav");
        assertTrue(new File(downloads, "bass.wav").exists());
        assertFalse(new File(downloads, "low.wav").exists());
        assertTrue(names(activity).contains("bass.wav"));

        // Delete needs no confirmation dialog: the file, the list and the toast are checked
        // straight after the menu item.
        choose(activity, R.id.menuDelete, position(activity, "high.wav"));
        assertFalse(new File(downloads, "high.wav").exists());
        assertEquals(List.of("bass.wav"), names(activity));
        assertEquals(activity.getString(R.string.fileDeleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyOrTakenNameLeavesTheFilesAsTheyAre() {
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class).setup().get();

        choose(activity, R.id.menuRename, position(activity, "low.wav"));
        // An empty name must change nothing: low.wav stays on disk and in the list.
        rename("");

        assertTrue(new File(downloads, "low.wav").exists());
        assertTrue(names(activity).contains("low.wav"));

        choose(activity, R.id.menuRename, position(activity, "low.wav"));
        // high.wav already exists, so this rename is refused; low.wav stays, both rows remain and
        // the toast shows the error string filled with the taken name.
        rename("high.wav");

        assertTrue(new File(downloads, "low.wav").exists());
        assertEquals(2, names(activity).size());
        assertEquals(activity.getString(R.string.error, "high.wav"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAFileOpensItThroughTheProvider() {
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class).setup().get();
        int row = position(activity, "high.wav");

        // A tap is expected to open the file for viewing through the app's file provider as a
        // content URI with read permission granted, not as a plain file URI.
        shadowOf(activity.getListView()).performItemClick(row);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("audio/*", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.jm.android.frequencygenerator.provider", intent.getData().getAuthority());
        // Only the end of the path is fixed; the part before the Download folder is left open.
        assertTrue(intent.getData().getPath().endsWith("/Download/high.wav"));
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
