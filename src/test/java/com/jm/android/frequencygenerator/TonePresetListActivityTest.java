/*
 * Robolectric tests of the preset list screen, plus the older preset screen and the favorites
 * screen, all reading and writing the preset table through WaveDao. Each test expects an empty
 * table at the start: opening the list screen seeds four example presets, and the counts of 4, 5
 * and 7 follow from that. The helpers read rows through the adapter, fake context-menu choices for
 * a list position, join the displayed names and count the table's rows. Backup and restore run
 * through document intents whose results the tests supply as file or piped URIs.
 */
package com.jm.android.frequencygenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.model.PresetRecord;
import app.storage.WaveDao;

@RunWith(RobolectricTestRunner.class)
public class TonePresetListActivityTest {

    private TonePresetListActivity start() {
        return Robolectric.buildActivity(TonePresetListActivity.class).setup().get();
    }

    /**
     * getView with a null convertView inflates a new row each time, so rows can be read without a
     * laid-out ListView.
     */
    private static View row(TonePresetListActivity activity, int position) {
        ListView list = activity.getListView();
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The menu info carries a null target view but the real position and the list's id for it,
     * which is all the selection handlers are given to work with.
     */
    private static void contextItem(TonePresetListActivity activity, int itemId, int position) {
        ListView list = activity.getListView();
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position,
                list.getItemIdAtPosition(position));
        // RoboMenuItem is subclassed only to return this menu info, as a real long press would
        // supply it.
        activity.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    /**
     * Each name is followed by ';', so "a;b;" means two rows and an empty list gives "".
     */
    private static String names(TonePresetListActivity activity) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < activity.getListView().getCount(); i++) {
            names.append(((TextView) row(activity, i).findViewById(R.id.tvName)).getText()).append(';');
        }
        return names.toString();
    }

    private static int count(Context context) {
        return (int) new WaveDao(context, 4).countRows();
    }

    @Test
    public void anEmptyListGetsTheFourSamplesWithFormattedValuesAndDates() {
        TonePresetListActivity activity = start();
        // The four seeded examples. Start frequencies are shown with two decimals and a unit
        // ("300.00 Hz"); a whole duration is shown in seconds ("60 s") and row 1's short duration
        // in milliseconds ("50 ms").
        assertEquals(4, activity.getListView().getAdapter().getCount());

        View first = row(activity, 0);
        assertEquals(activity.getString(R.string.monauralBeatsExample),
                ((TextView) first.findViewById(R.id.tvName)).getText().toString());
        assertEquals("300.00 Hz", ((TextView) first.findViewById(R.id.tvStartFrequency)).getText().toString());
        assertEquals("60 s", ((TextView) first.findViewById(R.id.tvTime)).getText().toString());
        assertEquals("50 ms", ((TextView) row(activity, 1).findViewById(R.id.tvTime)).getText().toString());

        PresetRecord stored = new WaveDao(activity, 4).loadSweep((int) activity.getListView().getItemIdAtPosition(0));
        // Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f…". Replacing the space with 'T' makes
        // that parseable by LocalDateTime, and the value is then formatted in the SHORT localized
        // style the row is expected to use.
        String expected = LocalDateTime.parse(stored.createDate.toString().replace(' ', 'T'))
                .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT));
        assertEquals(expected, ((TextView) first.findViewById(R.id.tvCreateDate)).getText().toString());
        // A seeded row has no update date, so the noDate text is shown in its place.
        assertEquals(activity.getString(R.string.noDate),
                ((TextView) first.findViewById(R.id.tvUpdateDate)).getText().toString());
    }

    @Test
    public void tappingARowReturnsItsId() {
        TonePresetListActivity activity = start();
        ListView list = activity.getListView();
        // The id is read before the click, because the click is expected to finish the activity
        // with RESULT_OK and that id as a long extra.
        long id = list.getItemIdAtPosition(2);

        shadowOf(list).performItemClick(2);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getLongExtra("id", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void copyAddsARowUntilTheFreeLimit() {
        TonePresetListActivity activity = start();
        contextItem(activity, R.id.menuCopy, 0);
        // Copying row 0 adds a fifth row, which is listed last in the default order, under the
        // source name plus " - (copy)".
        assertEquals(5, count(activity));
        assertEquals(activity.getString(R.string.monauralBeatsExample) + " - (copy)",
                ((TextView) row(activity, 4).findViewById(R.id.tvName)).getText().toString());

        int limit = activity.getResources().getInteger(R.integer.freeVersionPresetListTotalRecords);
        // Copies are added until the free limit is reached; one more copy must leave the count
        // unchanged and show the limit toast.
        while (count(activity) < limit) {
            contextItem(activity, R.id.menuCopy, 0);
        }
        contextItem(activity, R.id.menuCopy, 0);
        assertEquals(limit, count(activity));
        assertEquals(activity.getString(R.string.onlyXRowsInFreeVersion, limit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renameStoresTheTypedNameAndAnEmptyNameGetsTheDefault() {
        TonePresetListActivity activity = start();
        int id = (int) activity.getListView().getItemIdAtPosition(1);

        contextItem(activity, R.id.menuRename, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Siren");
        // The typed name is stored in the table and the list row is refreshed to show it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        PresetRecord renamed = new WaveDao(activity, 4).loadSweep(id);
        assertEquals("Siren", renamed.name);
        assertEquals("Siren", ((TextView) row(activity, 1).findViewById(R.id.tvName)).getText().toString());

        contextItem(activity, R.id.menuRename, 1);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // An empty name is not stored as empty; the newPreset text is used instead.
        assertEquals(activity.getString(R.string.newPreset), new WaveDao(activity, 4).loadSweep(id).name);
    }

    @Test
    public void aBackupOfTheSelectedRowsRestoresIntoAnEmptiedTable() throws Exception {
        TonePresetListActivity activity = start();
        // Select all checks all four rows; deleting row 1 leaves three checked rows, which is why
        // the backup's list has length 3.
        shadowOf(activity).clickMenuItem(R.id.menuSelectAll);
        // a deleted row leaves the selection, so the backup holds only the rows still listed
        contextItem(activity, R.id.menuDelete, 1);
        String listed = names(activity);
        shadowOf(activity).clickMenuItem(R.id.menuBackup);
        ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        // The test creates the file itself and returns its file URI as the document the user
        // picked, so the backup is written there.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "toneBackup.txt");
        file.createNewFile();
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals("sweep generator", json.getString("module"));
        assertEquals(3, json.getJSONArray("list").length());

        // Rows are deleted from the highest position down, so the positions not yet deleted still
        // point at rows while the list shrinks.
        for (int i = 2; i >= 0; i--) {
            contextItem(activity, R.id.menuDelete, i);
        }
        assertEquals(0, count(activity));

        shadowOf(activity).clickMenuItem(R.id.menuRestore);
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        assertEquals(3, count(activity));
        // The restored rows come back in the same order and with the same formatting as before the
        // backup.
        assertEquals(listed, names(activity));
        assertEquals("300.00 Hz", ((TextView) row(activity, 0).findViewById(R.id.tvStartFrequency)).getText().toString());
    }

    @Test
    public void aBackupOfAnotherModuleIsRefused() throws Exception {
        TonePresetListActivity activity = start();
        // The file names another module, so restore must refuse it, add nothing to the four rows
        // and show the not-a-correct-backup toast.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "noiseBackup.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("{\"module\":\"noise generator\",\"list\":[{\"name\":\"rain\"}]}");
        }

        shadowOf(activity).clickMenuItem(R.id.menuRestore);
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        assertEquals(4, count(activity));
        assertEquals(activity.getString(R.string.restoreErrorNotCorrectBackup), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOlderBackupGetsTheMissingFieldsAndStopsAtTheFreeLimit() throws Exception {
        TonePresetListActivity activity = start();
        org.json.JSONArray list = new org.json.JSONArray();
        // Eight records in the older form, with startF, endF and time keys and a single
        // amFrequency and amAmplitude instead of the second AM fields.
        for (int i = 0; i < 8; i++) {
            list.put(new JSONObject("{name:'old" + i + "',waveformType:sine,repeatType:none,startF:100,endF:200,"
                    + "time:5,phase:0,fdif:0,amFrequency:4,amAmplitude:0.5,silenceGap:0,fadeInTime:0.5,"
                    + "fadeOutTime:0.5,volumeLeft:100,volumeRight:100,ping:0,displayOrder:0}"));
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "oldBackup.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(new JSONObject().put("module", "sweep generator").put("list", list).toString());
        }

        shadowOf(activity).clickMenuItem(R.id.menuRestore);
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        int limit = activity.getResources().getInteger(R.integer.freeVersionPresetListTotalRecords);
        // Four rows are already present, so only limit - 4 of the eight records are added, and the
        // success plural is given that count.
        assertEquals(limit, count(activity));
        assertEquals(activity.getResources().getQuantityString(R.plurals.restoreSuccess, limit - 4, limit - 4),
                ShadowToast.getTextOfLatestToast());
        // Position 4 is the first restored row. It must get AM enabled with a sine waveform, and
        // its second AM frequency and amplitude are filled from the single values 4 and 0.5.
        PresetRecord restored = new WaveDao(activity, 4).loadSweep((int) activity.getListView().getItemIdAtPosition(4));
        assertEquals("old0", restored.name);
        assertTrue(restored.amIsEnabled);
        assertEquals("sine", restored.amWaveformType);
        assertEquals(4.0, restored.amFrequency2, 0);
        assertEquals(0.5, restored.amAmplitude2, 0);
        assertTrue(restored.amIsEnabled2);
    }

    @Test
    public void aRestoreReadsABackupThatTheProviderStreamsThroughAPipeToItsEnd() throws Exception {
        TonePresetListActivity activity = start();
        byte[] backup = new JSONObject().put("module", "sweep generator").put("list", new org.json.JSONArray().put(
                new JSONObject("{name:piped,waveformType:sine,repeatType:none,startF:100,endF:200,time:5,phase:0,"
                        + "fdif:0,amFrequency:0,amAmplitude:0,silenceGap:0,fadeInTime:0.5,fadeOutTime:0.5,"
                        + "volumeLeft:100,volumeRight:100,ping:0,displayOrder:0}"))).toString().getBytes("UTF-8");
        // Per the test's name, PipedDocument serves the backup through a pipe, so restore must
        // read the stream to its end rather than rely on a known length.
        Uri piped = PipedDocument.of(backup);
        shadowOf(activity).clickMenuItem(R.id.menuRestore);
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(piped));

        // One record added to the four seeded rows gives five, and the new row is listed last, at
        // position 4.
        assertEquals(5, count(activity));
        assertEquals("piped", ((TextView) row(activity, 4).findViewById(R.id.tvName)).getText().toString());
    }

    @Test
    public void theOlderPresetScreenPlaysTheTappedRow() {
        // start() is called only to seed the four examples, which the older screen then lists. Its
        // frequency format differs from the list screen's: "300Hz", without decimals or a space.
        start();
        TonePresetActivity activity = Robolectric.buildActivity(TonePresetActivity.class).setup().get();
        ListView list = activity.getListView();
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("300Hz", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.tvStartFrequency)).getText().toString());
        shadowOf(list).performItemClick(1);

        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        // Tapping a row starts PlayActivity directly, not for a result, and passes the row id as
        // an int extra.
        assertEquals(list.getItemIdAtPosition(1), play.getIntExtra("id", 0));
    }

    @Test
    public void theFavoriteScreenImportsItsJsonFavoritesOnceAndPlaysTheTappedOne() {
        Context context = RuntimeEnvironment.getApplication();
        // The favorites live as a JSON array in the FavoriteListV1 preferences. The list screen is
        // never opened here, so the table holds only the imported favorite.
        context.getSharedPreferences("FavoriteListV1", 0).edit().putString("jsonArray",
                "[{\"name\":\"fav\",\"sweep\":true,\"repeat\":false,\"loop\":true,"
                        + "\"startFrequency\":100,\"endFrequency\":200,\"duration\":5}]").commit();

        org.robolectric.android.controller.ActivityController<FavoriteActivity> controller =
                Robolectric.buildActivity(FavoriteActivity.class).setup();
        FavoriteActivity activity = controller.get();
        ListView list = activity.getListView();
        assertEquals(1, list.getAdapter().getCount());
        PresetRecord imported = new WaveDao(context, 4).loadSweep((int) list.getItemIdAtPosition(0));
        assertEquals("fav", imported.name);
        // A favorite with repeat false and loop true is stored with repeatType "wobble".
        assertEquals("wobble", imported.repeatType);
        assertEquals(200.0, imported.endFrequency, 0);

        shadowOf(list).performItemClick(0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(imported.id.intValue(), play.getIntExtra("id", 0));

        // After the first instance is paused, opening the screen again must not import the
        // favorites a second time, so the count stays at 1.
        controller.pause();
        Robolectric.buildActivity(FavoriteActivity.class).setup();
        assertEquals(1, new WaveDao(context, 4).countRows());
    }

    @Test
    public void aFavoriteLackingAFieldIsSkippedAndTheOthersAreImportedOnce() {
        Context context = RuntimeEnvironment.getApplication();
        // The middle favorite has no duration: it is skipped, the other two are still imported,
        // and reopening the screen adds no duplicates.
        context.getSharedPreferences("FavoriteListV1", 0).edit().putString("jsonArray",
                "[{\"name\":\"first\",\"sweep\":false,\"repeat\":false,\"loop\":false,"
                        + "\"startFrequency\":100,\"endFrequency\":100,\"duration\":5},"
                        + "{\"name\":\"no duration\",\"sweep\":false,\"repeat\":false,\"loop\":false,"
                        + "\"startFrequency\":300,\"endFrequency\":300},"
                        + "{\"name\":\"last\",\"sweep\":false,\"repeat\":true,\"loop\":false,"
                        + "\"startFrequency\":500,\"endFrequency\":500,\"duration\":5}]").commit();

        Robolectric.buildActivity(FavoriteActivity.class).setup().pause();
        FavoriteActivity restarted = Robolectric.buildActivity(FavoriteActivity.class).setup().get();

        ListView list = restarted.getListView();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            names.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvName)).getText())
                    .append(';');
        }
        assertEquals("first;last;", names.toString());
    }

    @Test
    public void theSelectionAndTheSortOrderSurviveARestart() {
        org.robolectric.android.controller.ActivityController<TonePresetListActivity> controller =
                Robolectric.buildActivity(TonePresetListActivity.class).setup();
        TonePresetListActivity activity = controller.get();
        ListView list = activity.getListView();
        shadowOf(activity).clickMenuItem(R.id.menuSelectAll);
        // Select all checks all four rows and unselect all clears them; the context items then
        // check row 3 and check and uncheck row 0, leaving only the Hearing test row checked.
        assertEquals(4, list.getCheckedItemCount());
        shadowOf(activity).clickMenuItem(R.id.menuUnselectAll);
        assertEquals(0, list.getCheckedItemCount());
        long hearingTest = list.getItemIdAtPosition(3);
        contextItem(activity, R.id.menuSelect, 3);
        contextItem(activity, R.id.menuSelect, 0);
        contextItem(activity, R.id.menuUnselect, 0);

        shadowOf(activity).clickMenuItem(R.id.menuOrderByName);
        assertEquals("Halloween night effect;Hearing test;Laser scanner;Monaural beats;", names(activity));
        // After sorting by name the Hearing test row moves to position 1 and stays checked, so the
        // checked state follows the row id, not its position.
        assertTrue(list.isItemChecked(1));
        assertEquals(1, list.getCheckedItemCount());

        controller.pause();
        // On pause the checked ids are saved as a string under keyList, and the sort clause under
        // orderBy; a new instance reads both to restore the order and the check.
        assertEquals(String.valueOf(hearingTest), activity.getPreferences(Context.MODE_PRIVATE).getString("keyList", null));
        assertEquals("name COLLATE NOCASE", activity.getPreferences(Context.MODE_PRIVATE).getString("orderBy", null));
        TonePresetListActivity restarted = start();
        assertEquals(hearingTest, restarted.getListView().getItemIdAtPosition(1));
        assertTrue(restarted.getListView().isItemChecked(1));
        assertEquals(1, restarted.getListView().getCheckedItemCount());
    }

    @Test
    public void moveToRenumbersTheUserOrderAndDeleteAndRestoreExamplesChangeTheTable() {
        TonePresetListActivity activity = start();
        ListView list = activity.getListView();
        contextItem(activity, R.id.menuMoveTo, 3);
        // Moving a row is refused with a toast while the list is not in the user-defined order.
        assertEquals(activity.getString(R.string.orderByUserDefinitionFirst), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.menuOrderByUserDefined);
        long moved = list.getItemIdAtPosition(3);
        contextItem(activity, R.id.menuMoveTo, 3);
        // In move mode a tap picks the destination instead of returning a result, so the activity
        // stays open. Afterwards every row's displayOrder is renumbered 1 to 4 in list order.
        shadowOf(list).performItemClick(0);
        assertFalse(activity.isFinishing());
        assertEquals(moved, list.getItemIdAtPosition(0));
        for (int i = 0; i < 4; i++) {
            assertEquals(i + 1, new WaveDao(activity, 4).loadSweep((int) list.getItemIdAtPosition(i)).displayOrder);
        }

        contextItem(activity, R.id.menuDelete, 0);
        assertEquals(3, count(activity));
        // A deleted row is gone from the table: loadSweep returns a record whose found flag is
        // false.
        assertFalse(new WaveDao(activity, 4).loadSweep((int) moved).found);

        // The main looper is idled for a minute before the menu is built, and only then is the
        // restore-examples item expected to be visible.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMinutes(1));
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menuRestoreExamples).isVisible());
        activity.onOptionsItemSelected(menu.findItem(R.id.menuRestoreExamples));
        // Restoring the examples adds all four again, so the three remaining rows become seven,
        // with the duplicated names shown when sorted by date.
        assertEquals(7, count(activity));
        shadowOf(activity).clickMenuItem(R.id.menuOrderByDate);
        assertEquals("Monaural beats;Halloween night effect;Laser scanner;"
                + "Monaural beats;Halloween night effect;Laser scanner;Hearing test;", names(activity));
    }
}
