/*
 * Drives the multitone preset list in Robolectric. Each test starts the activity, which opens
 * holding two example presets, then acts on it through list clicks, context and options menu items
 * and faked activity results. The rows it keeps in rowIds are checked against the database. A
 * preset's lines are counted straight from the Line table by headerID, so copy and delete are
 * checked down to their lines. Backup and restore go through document picker results that point at
 * a file in the app's files directory or at a piped Uri.
 */
package com.jm.android.frequencygenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.storage.WaveDao;

@RunWith(RobolectricTestRunner.class)
public class MultiTonePresetListActivityTest {

    /**
     * Idling the main looper after setup lets any work posted during creation run before a test
     * reads the adapter or rowIds.
     */
    static MultiTonePresetListActivity start() {
        MultiTonePresetListActivity list = Robolectric.buildActivity(MultiTonePresetListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** A context menu item for the row with this _id, as the list's long press hands it over. */
    static MenuItem rowItem(int itemId, long rowId) {
        // Only the id identifies the row: the view is null and the position is always 0, whichever
        // row is meant.
        return new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, rowId);
            }
        };
    }

    static long lines(WaveDao dao, int headerId) {
        // Counts Line rows whose headerID equals the preset id, reading the DAO's helper directly;
        // a preset with no lines gives 0.
        SQLiteDatabase db = dao.helper.getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, "Line", "headerID = ?", new String[] { String.valueOf(headerId) });
    }

    @Test
    public void opensWithTheExamplesAndATapReturnsThatPreset() {
        MultiTonePresetListActivity list = start();
        // Two examples exist on first start, and the adapter and rowIds must agree in size.
        assertEquals(2, list.getListAdapter().getCount());
        assertEquals(2, list.rowIds.size());
        // Tapping position 1 finishes the activity with RESULT_OK and a playList whose first entry
        // is that row's id.
        shadowOf(list.getListView()).performItemClick(1);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(list.rowIds.get(1), result.getIntegerArrayListExtra("playList").get(0));
    }

    @Test
    public void copyRenameAndDeleteWithItsLines() {
        MultiTonePresetListActivity list = start();
        int bell = list.rowIds.get(1);
        // Copying the second example appends the copy as the third row, and the copy gets both of
        // the original's lines.
        list.onContextItemSelected(rowItem(R.id.menuCopy, bell));
        assertEquals(3, list.rowIds.size());
        int copy = list.rowIds.get(2);
        WaveDao dao = new WaveDao(list, 0);
        assertEquals(2, lines(dao, copy));
        list.onContextItemSelected(rowItem(R.id.menuRename, copy));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Bells");
        // The positive button applies the text typed into the dialog's EditText; idling lets the
        // save finish before the header is reloaded.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bells", dao.loadHeader(copy).name);
        // Deleting the copy removes its row and its two lines, while the original keeps its own
        // two, so lines follow headerID and are not shared.
        list.onContextItemSelected(rowItem(R.id.menuDelete, copy));
        assertEquals(2, list.rowIds.size());
        assertEquals(0, lines(dao, copy));
        assertEquals(2, lines(dao, bell));
    }

    /** Selects every preset and backs them up through the backup picker; returns the file written. */
    static File backUpAll(MultiTonePresetListActivity list) throws Exception {
        // Select all comes first so the backup covers every preset; the backup item then asks for
        // a created document.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menuSelectAll));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menuBackup));
        ShadowActivity.IntentForResult backup = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, backup.intent.getAction());
        // An empty file is created in the app's files directory and its file Uri is passed back as
        // the picker's RESULT_OK data, which is where the backup is written.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "backup.txt");
        file.createNewFile();
        shadowOf(list).receiveResult(backup.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return file;
    }

    @Test
    public void backupAndRestoreRefusingAnotherModulesBackup() throws Exception {
        MultiTonePresetListActivity list = start();
        File file = backUpAll(list);
        // The backup is UTF-8 JSON tagged with its module name, holding one list entry per preset,
        // each carrying its lines.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("multitone generator", json.getString("module"));
        assertEquals(2, json.getJSONArray("list").length());
        assertEquals(2, json.getJSONArray("list").getJSONObject(0).getJSONArray("lines").length());

        list.onOptionsItemSelected(new RoboMenuItem(R.id.menuRestore));
        ShadowActivity.IntentForResult restore = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, restore.intent.getAction());
        // Restoring the same file adds both presets again rather than replacing them: 2 + 2 = 4
        // rows, and the last one has its 2 lines.
        shadowOf(list).receiveResult(restore.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(4, list.rowIds.size());
        assertEquals(2, lines(new WaveDao(list, 1), list.rowIds.get(3)));

        // A backup tagged for another module is refused with a toast and leaves the row count at
        // 4.
        Files.write(file.toPath(), "{\"module\":\"noise generator\",\"list\":[]}".getBytes(StandardCharsets.UTF_8));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menuRestore));
        restore = shadowOf(list).getNextStartedActivityForResult();
        shadowOf(list).receiveResult(restore.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(list.getString(R.string.restoreErrorNotCorrectBackup), ShadowToast.getTextOfLatestToast());
        assertEquals(4, list.rowIds.size());
    }

    @Test
    public void aBackupStreamedThroughAPipeIsRestoredWhole() throws Exception {
        MultiTonePresetListActivity list = start();
        // The same backup bytes are served through PipedDocument's Uri, and the restore must still
        // add both presets, reaching 4.
        Uri piped = PipedDocument.of(Files.readAllBytes(backUpAll(list).toPath()));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menuRestore));
        ShadowActivity.IntentForResult restore = shadowOf(list).getNextStartedActivityForResult();
        shadowOf(list).receiveResult(restore.intent, Activity.RESULT_OK, new Intent().setData(piped));
        assertEquals(4, list.rowIds.size());
    }

    @Test
    public void theOlderPickerListsThePresetsAndReturnsTheChosenId() {
        // The ids are copied from the preset list started first, so the older picker is checked
        // against the same rows.
        ArrayList<Integer> ids = new ArrayList<>(start().rowIds);
        MultitoneListActivity picker = Robolectric.buildActivity(MultitoneListActivity.class).setup().get();
        assertEquals(2, picker.getListAdapter().getCount());
        shadowOf(picker.getListView()).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals((int) ids.get(0), shadowOf(picker).getResultIntent().getIntExtra("id", 0));
        // The extra must be present and false, since a missing saveToFile would read as the
        // default true.
        assertTrue(!shadowOf(picker).getResultIntent().getBooleanExtra("saveToFile", true));
    }
}
