/*
 * Drives the preset list screen through Robolectric. start builds a fully set-up activity,
 * contextItem fakes the choice a long-press on a row delivers, and name reads a preset's name
 * straight from the activity's store by id. The tests expect the two example presets to be present
 * at first start with ids 1 and 2, and each new row (copy or restore) to take the next id, 3 then
 * 4. Each test opens a fresh activity, and later steps in a test depend on the ids and order left
 * by earlier ones.
 */
package com.jm.android.frequencygenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProgrammerPresetListActivityTest {

    /**
     * setup() runs create, start and resume, so the list adapter is already filled when the caller
     * asserts on it.
     */
    static ProgrammerPresetListActivity start() {
        return Robolectric.buildActivity(ProgrammerPresetListActivity.class).setup().get();
    }

    /** A context-menu choice on the row at position, as the list hands it over. */
    static MenuItem contextItem(int itemId, int position, long rowId) {
        // The target view is null, so the handler gets only the row position and row id from this
        // info.
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, rowId);
        // The override makes getMenuInfo return the row info, so onContextItemSelected sees the
        // item as if the row at position had been long-pressed.
        return new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    /**
     * Reads from the store rather than the adapter, so the check covers what was persisted; list
     * ids are long and are cast to int by callers.
     */
    static String name(ProgrammerPresetListActivity list, int id) {
        return list.presetStore.loadProgrammerPreset(id).name;
    }

    @Test
    public void examplesAreListedSortedAndPicked() {
        ProgrammerPresetListActivity list = start();
        assertEquals(2, list.getListView().getAdapter().getCount());
        // Sorting by name puts "Monaural beats" before "Phone ringing", so position 0 holds the
        // former and position 1 the latter.
        shadowOf(list).clickMenuItem(R.id.menuOrderByName);
        assertEquals("Monaural beats", name(list, (int) list.getListView().getItemIdAtPosition(0)));

        // Tapping a row picks it: the activity returns RESULT_OK with the row id as the long extra
        // "id", then finishes.
        shadowOf(list.getListView()).performItemClick(1);
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("Phone ringing", name(list, (int) result.getLongExtra("id", 0)));
        assertTrue(list.isFinishing());
    }

    @Test
    public void rowsAreCopiedRenamedMovedAndDeleted() {
        ProgrammerPresetListActivity list = start();
        // Copying row id 1 makes id 3 with " - (copy)" added to the name and the same code text.
        list.onContextItemSelected(contextItem(R.id.menuCopy, 0, 1));
        assertEquals("Monaural beats - (copy)", name(list, 3));
        assertEquals("tone(300, 1, 0, 30, 0)\ntone(310, 1, 0, 30, 1)\nfadeIn(0, 3, 2)\n",
                list.presetStore.loadProgrammerPreset(3).code);

        list.onContextItemSelected(contextItem(R.id.menuRename, 1, 2));
        // The rename prompt's view is the EditText itself; its text is taken when the positive
        // button is pressed.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Ring");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the button click posted to the main thread before the store is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Ring", name(list, 2));

        shadowOf(list).clickMenuItem(R.id.menuOrderByUserDefined);
        // Move-to on id 3 at position 2, then a tap on position 0 as the target, puts id 3 first;
        // the test expects its displayOrder to become 1.
        list.onContextItemSelected(contextItem(R.id.menuMoveTo, 2, 3));
        shadowOf(list.getListView()).performItemClick(0);
        assertEquals(Arrays.asList(3, 1, 2), list.presetIds);
        assertEquals(1, list.presetStore.loadProgrammerPreset(3).displayOrder);

        // Deleting id 1 leaves ids 3 and 2, and the adapter shrinks to match.
        list.onContextItemSelected(contextItem(R.id.menuDelete, 1, 1));
        assertEquals(Arrays.asList(3, 2), list.presetIds);
        assertEquals(2, list.getListView().getAdapter().getCount());
    }

    @Test
    public void backupIsRestoredAndAnotherModulesBackupRefused() throws Exception {
        ProgrammerPresetListActivity list = start();
        shadowOf(list).clickMenuItem(R.id.menuSelectAll);
        // With both rows selected, backup asks for a document to create; the returned file Uri
        // receives the JSON.
        shadowOf(list).clickMenuItem(R.id.menuBackup);
        ShadowActivity.IntentForResult backup = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, backup.intent.getAction());
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "backup.txt");
        shadowOf(list).receiveResult(backup.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("program generator", saved.getString("module"));
        assertEquals(2, saved.getJSONArray("list").length());

        // A backup tagged with another module name must be refused with a toast and leave the row
        // count at 2.
        File other = new File(RuntimeEnvironment.getApplication().getCacheDir(), "noise.txt");
        Files.write(other.toPath(), "{\"module\":\"noise generator\",\"list\":[]}".getBytes(StandardCharsets.UTF_8));
        shadowOf(list).clickMenuItem(R.id.menuRestore);
        ShadowActivity.IntentForResult restore = shadowOf(list).getNextStartedActivityForResult();
        // Restore is started with request code 2; the result is routed by that code.
        assertEquals(2, restore.requestCode);
        shadowOf(list).receiveResult(restore.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
        assertEquals(list.getString(R.string.restoreErrorNotCorrectBackup), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.presetStore.countRows());

        // Restoring the real backup adds its two rows as new ids 3 and 4 beside the existing ones
        // instead of replacing them.
        shadowOf(list).receiveResult(restore.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(4, list.presetStore.countRows());
        assertEquals(4, list.getListView().getAdapter().getCount());
        assertEquals("Phone ringing", name(list, 4));
    }

    @Test
    public void backupStreamedInPiecesIsRestoredWhole() throws Exception {
        ProgrammerPresetListActivity list = start();
        byte[] backup = ("{\"module\":\"program generator\",\"list\":[{\"name\":\"Streamed\",\"code\":\"silence(0,1)\","
                + "\"displayOrder\":0,\"createDate\":null,\"updateDate\":null}]}").getBytes(StandardCharsets.UTF_8);
        // The backup reaches the activity through a piped Uri; the test expects one new row, id 3,
        // holding the whole JSON's entry.
        Uri piped = PipedDocument.of(backup);
        shadowOf(list).clickMenuItem(R.id.menuRestore);
        ShadowActivity.IntentForResult restore = shadowOf(list).getNextStartedActivityForResult();
        shadowOf(list).receiveResult(restore.intent, Activity.RESULT_OK, new Intent().setData(piped));
        assertEquals(3, list.presetStore.countRows());
        assertEquals("Streamed", name(list, 3));
    }
}
