/*
 * Tests the noise preset list in Robolectric against the database written through WaveDao. The
 * list starts with one example preset, and tests add rows with addPreset, act on them through
 * options and context menu items, and read names and orders back by id. The activity keeps its row
 * ids in ids in display order, and the context helper finds a row's position there. Backup writes
 * the selected rows as JSON to a file or piped Uri returned through faked document picker results.
 * Restore appends those rows, or refuses a file tagged for another module.
 */
package com.jm.android.frequencygenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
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

import app.model.NoisePresetRecord;
import app.storage.WaveDao;

@RunWith(RobolectricTestRunner.class)
public class NoisePresetListActivityTest {

    /**
     * Saves a preset with fixed values straight through the DAO and returns its new id; the
     * ordering test reads such rows only after choosing an order item.
     */
    private static int addPreset(String name) {
        NoisePresetRecord record = new NoisePresetRecord();
        record.name = name;
        record.color = 1;
        record.time = 600;
        record.volumeLeft = 80;
        record.volumeRight = 60;
        // Five zero entries, each followed by a comma.
        record.equalizerPresetList = "0,0,0,0,0,";
        record.createDate = LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME);
        return new WaveDao(RuntimeEnvironment.getApplication(), 2).saveNoisePreset(record);
    }

    private static NoisePresetListActivity start() {
        // Unlike the other start helpers, this one does not idle the looper; contextItem idles
        // after each action instead.
        return Robolectric.buildActivity(NoisePresetListActivity.class).setup().get();
    }

    /** Picks a context-menu item on the row holding id, the way a long press does. */
    private static void contextItem(NoisePresetListActivity list, int itemId, int id) {
        // The position comes from ids, so id must already be listed; an absent id gives position
        // -1.
        final int position = list.ids.indexOf(id);
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, id);
        list.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        // Idling lets work posted by the menu action finish before the test checks ids or the
        // database.
        ShadowLooper.idleMainLooper();
    }

    private static String name(int id) {
        return new WaveDao(RuntimeEnvironment.getApplication(), 2).loadNoisePreset(id).name;
    }

    @Test
    public void listsTheExampleAndReturnsTheTappedId() {
        NoisePresetListActivity list = start();
        assertEquals(1, list.ids.size());
        // The single example's stored name is the localized sleepWithAirplaneWhiteNoiseExample
        // string.
        assertEquals(list.getString(R.string.sleepWithAirplaneWhiteNoiseExample),
                name((Integer) list.ids.get(0)));

        shadowOf(list.getListView()).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // This list returns the id as a long extra, even though ids holds Integers.
        assertEquals((long) (Integer) list.ids.get(0), shadowOf(list).getResultIntent().getLongExtra("id", 0));
    }

    @Test
    public void rowsAreSortedMovedCopiedRenamedAndDeleted() {
        NoisePresetListActivity list = start();
        int example = (Integer) list.ids.get(0);
        int b = addPreset("b rain");
        int a = addPreset("A wind");

        // Ordering by name puts A wind before b rain, so a and b fill the first two rows.
        shadowOf(list).clickMenuItem(R.id.menuOrderByName);
        assertEquals(a, list.ids.get(0));
        assertEquals(b, list.ids.get(1));

        shadowOf(list).clickMenuItem(R.id.menuOrderByUserDefined);
        // Move To marks the example, and the next tap, on row 2, drops it there; its stored
        // displayOrder becomes 3, one more than the zero-based row.
        contextItem(list, R.id.menuMoveTo, example);
        shadowOf(list.getListView()).performItemClick(2);
        assertEquals(example, list.ids.get(2));
        assertEquals(3, new WaveDao(list, 2).loadNoisePreset(example).displayOrder);

        contextItem(list, R.id.menuCopy, a);
        assertEquals(4, list.ids.size());
        boolean copied = false;
        // A copy is named after its source with " - (copy)" appended.
        for (Object id : list.ids) copied |= "A wind - (copy)".equals(name((Integer) id));
        assertTrue(copied);

        contextItem(list, R.id.menuRename, b);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Heavy rain");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Heavy rain", name(b));

        // Deleting b takes the list from 4 rows back to 3.
        contextItem(list, R.id.menuDelete, b);
        assertEquals(3, list.ids.size());
        assertTrue(!list.ids.contains(b));
    }

    @Test
    public void selectedRowsAreBackedUpAndRestoredButAnotherModuleIsRefused() throws Exception {
        NoisePresetListActivity list = start();
        int example = (Integer) list.ids.get(0);
        // Only the selected example is backed up, so the file holds one row.
        contextItem(list, R.id.menuSelect, example);

        File file = File.createTempFile("noise", ".txt");
        shadowOf(list).clickMenuItem(R.id.menuBackup);
        ShadowActivity.IntentForResult backup = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, backup.intent.getAction());
        // The picker result points the backup at the empty temp file.
        shadowOf(list).receiveResult(backup.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("noise generator", json.getString("module"));
        JSONArray rows = json.getJSONArray("list");
        assertEquals(1, rows.length());
        assertEquals(list.getString(R.string.sleepWithAirplaneWhiteNoiseExample), rows.getJSONObject(0).getString("name"));
        // The example's time is written as 3600.
        assertEquals(3600, rows.getJSONObject(0).getDouble("time"), 0);

        shadowOf(list).clickMenuItem(R.id.menuRestore);
        ShadowActivity.IntentForResult restore = shadowOf(list).getNextStartedActivityForResult();
        shadowOf(list).receiveResult(restore.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Restoring adds the row as a new preset beside the original, giving 2 in the list and 2
        // in the table.
        assertEquals(2, list.ids.size());
        assertEquals(2, new WaveDao(list, 2).countRows());

        // Only the module tag is changed; a file tagged for another module is refused with a toast
        // and adds nothing.
        json.put("module", "sweep generator");
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        shadowOf(list).clickMenuItem(R.id.menuRestore);
        restore = shadowOf(list).getNextStartedActivityForResult();
        shadowOf(list).receiveResult(restore.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(2, list.ids.size());
        assertEquals(list.getString(R.string.restoreErrorNotCorrectBackup), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBackupReadThroughAPipeIsRestoredWhole() throws Exception {
        NoisePresetListActivity list = start();
        contextItem(list, R.id.menuSelect, (Integer) list.ids.get(0));
        File file = File.createTempFile("noise", ".txt");
        shadowOf(list).clickMenuItem(R.id.menuBackup);
        ShadowActivity.IntentForResult backup = shadowOf(list).getNextStartedActivityForResult();
        shadowOf(list).receiveResult(backup.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The bytes just backed up are offered again through PipedDocument's Uri, and a whole
        // restore again ends with 2 rows.
        Uri piped = PipedDocument.of(Files.readAllBytes(file.toPath()));
        shadowOf(list).clickMenuItem(R.id.menuRestore);
        ShadowActivity.IntentForResult restore = shadowOf(list).getNextStartedActivityForResult();
        shadowOf(list).receiveResult(restore.intent, Activity.RESULT_OK, new Intent().setData(piped));
        assertEquals(2, list.ids.size());
    }
}
