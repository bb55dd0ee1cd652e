/*
 * Shows the stored program presets as a multi-select list and lets the user reorder, copy, rename,
 * delete, back up and restore them. The list order, the checked ids and the cursor all come from
 * one query on the programmerPreset table, run through the orderBy expression; loadPresetIds fills
 * presetIds in that order and refreshList binds the same rows to the ListView. List position i and
 * presetIds index i therefore refer to the same row, and the select-all, move and re-check code
 * relies on that. Selections and sort order survive restarts through the activity's preferences,
 * written in onPause and read in onCreate. Backup and restore go through the system document
 * picker, request codes 1 and 2, and end in onActivityResult.
 */
package com.jm.android.frequencygenerator;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.core.ObjectHolder;

import app.audio.PresetCursorBinder;

import app.storage.WaveDao;

import app.model.Preset;

import dialogs.RenameSaveListener;
import dialogs.CancelListener;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgrammerPresetListActivity extends ListActivity {
    public Resources resources;
    public ListView listView;
    public boolean freeVersion;
    public ObjectHolder versionChecker;
    public final String moduleName = "program generator";
    /**
     * _id values of every preset in current list order, rebuilt by loadPresetIds; index i matches
     * list position i.
     */
    public final ArrayList presetIds = new ArrayList();
    /**
     * Ids of checked presets, held as Integer objects so remove calls pick remove(Object) rather
     * than remove(int index); saved in onPause and exported by a backup.
     */
    public final ArrayList selectedIds = new ArrayList();
    public WaveDao presetStore;
    /**
     * ORDER BY expression appended to both list queries; the code only sets it to _id, name
     * COLLATE NOCASE, createDate or displayOrder, or to the value saved in preferences.
     */
    public String orderBy;
    /**
     * Row count of the last refreshList query, used as the bound of the select-all and
     * unselect-all loops.
     */
    public int rowCount;
    /**
     * Id of the preset awaiting a rename or a move, set from the context menu.
     */
    public int targetId = 0;
    /**
     * Document chosen in the picker, set in onActivityResult and written by writeBackup.
     */
    public Uri documentUri = null;
    /**
     * Set by Move to; the next list tap clears it and treats that row as the destination.
     */
    public boolean moveMode = false;
    public FirebaseAnalytics analytics;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.programmer_list);
        resources = getResources();
        versionChecker = new ObjectHolder(this);
        listView = getListView();
        // freeVersion holds the isProUser result as is, and checkRowLimit applies the row cap only
        // while it is false.
        freeVersion = versionChecker.isProUser();
        SharedPreferences preferencesRead = getPreferences(Context.MODE_PRIVATE);
        orderBy = preferencesRead.getString("orderBy", "_id");
        // The keys are stored as the bracket-free form of List.toString, so "3, 7" splits on ", "
        // into 3 and 7; an empty string means nothing was selected.
        String keyList = preferencesRead.getString("keyList", "");
        if (keyList.length() > 0) {
            String[] keyArray = keyList.split(", ");
            for (int index = 0; index < keyArray.length; index++) {
                selectedIds.add(Integer.parseInt(keyArray[index]));
            }
        }
        presetStore = new WaveDao(getApplicationContext(), 3);
        // An empty table is seeded with the two examples before ids are loaded, so a first launch
        // never shows an empty list.
        if (presetStore.countRows() == 0) {
            insertExamples();
        }
        loadPresetIds();
        // Drop saved selections whose presets no longer exist
        for (int index = 0; index < selectedIds.size(); index++) {
            Integer id = (Integer) selectedIds.get(index);
            if (!presetIds.contains(id)) {
                selectedIds.remove(id);
                index--;
            }
        }
        refreshList();
        registerForContextMenu(listView);
        analytics = FirebaseAnalytics.getInstance(this);
        // The bundle carries the total row count, read after any example seeding, under the key
        // ProgrammerActivity.
        Bundle bundle = new Bundle();
        bundle.putLong("ProgrammerActivity", presetStore.countRows());
        analytics.a(bundle, "PresetTotalRecords");
    }

    /**
     * Returns false and shows a toast when the cap applies and the table already holds at least
     * the configured number of rows; with a cap of 10, ten rows give false and nine give true.
     * Callers check it before every insert.
     */
    public final boolean checkRowLimit() {
        long totalRecords = presetStore.countRows();
        int presetListTotalRecords = resources.getInteger(R.integer.freeVersionPresetListTotalRecords);
        if (!freeVersion && totalRecords >= presetListTotalRecords) {
            Toast.makeText(
                    this,
                    resources.getString(R.string.onlyXRowsInFreeVersion, presetListTotalRecords),
                    Toast.LENGTH_LONG)
                    .show();
            return false;
        }
        return true;
    }

    public final void loadPresetIds() {
        Cursor cursor;
        presetIds.clear();
        // The readable database is kept in the store's shared database field; only the cursor is
        // closed here, the database stays open.
        presetStore.database = presetStore.helper.getReadableDatabase();
        // Must use the same orderBy as refreshList, or presetIds would no longer line up with list
        // positions.
        cursor = presetStore.database.rawQuery("select * from programmerPreset order by " + orderBy, null);
        // An empty result leaves presetIds cleared.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                presetIds.add(cursor.getInt(cursor.getColumnIndex("_id")));
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
    }

    public final void refreshList() {
        String[] from = {"name", "createDate", "updateDate", "displayOrder"};
        int[] to = {R.id.tvName, R.id.tvCreateDate, R.id.tvUpdateDate, R.id.tvDisplayOrder};
        presetStore.database = presetStore.helper.getReadableDatabase();
        Cursor cursor = presetStore.database.rawQuery("select * from programmerPreset order by " + orderBy, null);
        // rowCount is taken before the cursor is handed to the adapter, which keeps that cursor
        // open for as long as it is shown.
        rowCount = cursor.getCount();
        if (rowCount == 0) {
            Toast.makeText(this, resources.getString(R.string.presetListIsEmpty1), Toast.LENGTH_LONG)
                    .show();
        }
        SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(this, R.layout.programmer_list_row, cursor, from, to, 0);
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT);
        cursorAdapter.setViewBinder(new PresetCursorBinder(this, dateFormatter, 2));
        // The cursor of the adapter being replaced is closed once the list no longer reads it.
        Cursor oldCursor = getListAdapter() == null ? null : ((SimpleCursorAdapter) getListAdapter()).getCursor();
        setListAdapter(cursorAdapter);
        if (oldCursor != null) oldCursor.close();
        // Multiple choice lets each row keep its own checked state, which setItemChecked sets from
        // selectedIds.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // getItemIdAtPosition returns the row's _id from the cursor, so each row is checked only
        // if its id is still in selectedIds.
        for (int index = 0; index < presetIds.size(); index++) {
            Integer id = (int) listView.getItemIdAtPosition(index);
            if (selectedIds.contains(id)) {
                listView.setItemChecked(index, true);
            }
        }
    }

    /**
     * Stores two ready-made programs with displayOrder 0 and the current time as createDate; it
     * runs on an empty table at startup and again from the restore-examples menu item, which adds
     * fresh copies each time.
     */
    public final void insertExamples() {
        Preset exampleMonauralBeats = new Preset();
        exampleMonauralBeats.name = resources.getString(R.string.monauralBeatsExample);
        exampleMonauralBeats.description = "It is best to listen to this with headphones on moderate to weak volume. Mu waves:";
        exampleMonauralBeats.code = "tone(300, 1, 0, 30, 0)\ntone(310, 1, 0, 30, 1)\nfadeIn(0, 3, 2)\n";
        exampleMonauralBeats.displayOrder = 0;
        // ISO_DATE_TIME puts a T between date and time; swapping it for a space gives the form
        // Timestamp.valueOf parses.
        exampleMonauralBeats.createDate = Timestamp.valueOf(LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME).replace('T', ' '));
        presetStore.saveProgrammerPreset(exampleMonauralBeats);
        Preset examplePhoneRinging = new Preset();
        examplePhoneRinging.name = resources.getString(R.string.phoneRingingExample);
        examplePhoneRinging.description = "Warble: 575Hz & 770Hz alternately, 87ms each, repeat 10 times";
        examplePhoneRinging.code = "tone(575, 1, 0, 0.087, 2)\ntone(770, 1, 0.087, 0.087, 2)\nrepeat(10)\n";
        examplePhoneRinging.displayOrder = 0;
        examplePhoneRinging.createDate = Timestamp.valueOf(LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME).replace('T', ' '));
        presetStore.saveProgrammerPreset(examplePhoneRinging);
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    /**
     * Saves the sort order and the selection so onCreate can restore them; apply writes them
     * without blocking the pause.
     */
    @Override
    public final void onPause() {
        super.onPause();
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("orderBy", orderBy);
        String keyList = selectedIds.toString();
        // Strips the brackets from List.toString, so [3, 7] is saved as "3, 7" and an empty list
        // as "".
        keyList = keyList.substring(1, keyList.length() - 1);
        editor.putString("keyList", keyList);
        editor.apply();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.preset_menu, menu);
        MenuItem restoreExamples = menu.findItem(R.id.menuRestoreExamples);
        // The restore-examples entry is forced visible for this list.
        restoreExamples.setVisible(true);
        return true;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.preset_context_menu, menu);
        // info.id is the row's _id, so the menu shows Unselect for a checked preset and Select
        // otherwise, never both.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Integer id = (int) info.id;
        if (!selectedIds.contains(id)) {
            MenuItem menuUnselect = menu.findItem(R.id.menuUnselect);
            menuUnselect.setVisible(false);
        } else {
            MenuItem menuSelect = menu.findItem(R.id.menuSelect);
            menuSelect.setVisible(false);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        // Play is consumed here and does nothing else in this list.
        if (menuItemId == R.id.menuPlay) {
        } else if (menuItemId == R.id.menuSelectAll) {
            selectedIds.clear();
            // Rebuilds selectedIds from presetIds by position, relying on both following the same
            // query order.
            for (int index = 0; index < rowCount; index++) {
                listView.setItemChecked(index, true);
                selectedIds.add(presetIds.get(index));
            }
        } else if (menuItemId == R.id.menuUnselectAll) {
            selectedIds.clear();
            for (int index = 0; index < rowCount; index++) {
                listView.setItemChecked(index, false);
            }
        } else if (menuItemId == R.id.menuOrderByName) {
            // Each sort choice reloads presetIds before refreshList so that ids and rows keep the
            // same order.
            orderBy = "name COLLATE NOCASE";
            loadPresetIds();
            refreshList();
        } else if (menuItemId == R.id.menuOrderByDate) {
            orderBy = "createDate";
            loadPresetIds();
            refreshList();
        } else if (menuItemId == R.id.menuOrderByUserDefined) {
            orderBy = "displayOrder";
            loadPresetIds();
            refreshList();
        } else if (menuItemId == R.id.menuRestore) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // The broad type with an EXTRA_MIME_TYPES filter lets the picker offer both plain-text
            // types; the result returns as request code 2.
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/txt", "text/plain"});
            startActivityForResult(intent, 2);
        } else if (menuItemId == R.id.menuBackup) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/txt");
            intent.putExtra(Intent.EXTRA_TITLE, resources.getString(R.string.programBackupDefaultFilename));
            // Request code 1 marks a backup in onActivityResult; devices without a document picker
            // get a toast instead.
            try {
                startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException activityNotFoundException) {
                Toast.makeText(this, resources.getString(R.string.deviceDoesNotHaveSystemFilePicker), Toast.LENGTH_LONG)
                        .show();
            }
        } else if (menuItemId == R.id.menuRestoreExamples) {
            // Examples are added only while the row cap allows it.
            if (checkRowLimit()) {
                insertExamples();
                loadPresetIds();
                refreshList();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Without AdapterContextMenuInfo there is no row to act on, so the item goes to the
        // default handling.
        if (info == null) {
            return super.onContextItemSelected(item);
        }
        int position = info.position;
        Integer presetId = (int) info.id;
        int menuItemId = item.getItemId();
        if (menuItemId == R.id.menuDelete) {
            String[] whereArgs = {String.valueOf(presetId)};
            // Deletes by _id through a writable database, which is closed at once; the later
            // loadPresetIds reopens a readable one.
            int deletedRows = (presetStore.database = presetStore.helper.getWritableDatabase())
                    .delete("programmerPreset", "_id = ? ", whereArgs);
            presetStore.database.close();
            if (deletedRows > 0) {
                loadPresetIds();
                refreshList();
                Toast.makeText(this, resources.getString(R.string.presetDeleted), Toast.LENGTH_SHORT)
                        .show();
            }
            // Runs whether or not a row was deleted, so a stale id never stays selected.
            selectedIds.remove(presetId); // Also delete in list of selected items
        } else if (menuItemId == R.id.menuCopy) {
            if (checkRowLimit()) {
                Preset preset = presetStore.loadProgrammerPreset(presetId);
                // The id is cleared and the name gets a lowercased suffix before saving; with a
                // copy string of "Copy", "Beat" becomes "Beat - (copy)".
                preset.id = null;
                preset.name = preset.name + " - (" + resources.getString(R.string.copy)
                        .toLowerCase() + ")";
                presetStore.saveProgrammerPreset(preset);
                loadPresetIds();
                refreshList();
            }
        } else if (menuItemId == R.id.menuRename) {
            // targetId records the preset being renamed so the dialog's save listener acts on that
            // row.
            targetId = (int) info.id;
            EditText editText = new EditText(this);
            editText.setText(presetStore.loadProgrammerPreset(targetId).name);
            editText.setSingleLine();
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.requestFocus();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(resources.getString(R.string.rename))
                    .setView(editText)
                    .setPositiveButton("Save", new RenameSaveListener(this, editText, 6))
                    .setNegativeButton("Cancel", new CancelListener(11))
                    .show();
        } else if (menuItemId == R.id.menuSelect) {
            // Updates both the id list and the row's check mark so the two stay in step.
            selectedIds.add(presetId);
            listView.setItemChecked(position, true);
            int visiblePosition = listView.getFirstVisiblePosition();
            listView.getChildAt(position - visiblePosition);
        } else if (menuItemId == R.id.menuUnselect) {
            selectedIds.remove(presetId);
            listView.setItemChecked(position, false);
            int visiblePosition = listView.getFirstVisiblePosition();
            listView.getChildAt(position - visiblePosition);
        } else if (menuItemId == R.id.menuMoveTo) {
            // Moving rewrites displayOrder values, so it is allowed only while the list is sorted
            // by displayOrder; otherwise the new order would not show.
            if (orderBy.equals("displayOrder")) {
                moveMode = true;
                targetId = presetId;
                Toast.makeText(this, resources.getString(R.string.tapTheDestinationRow), Toast.LENGTH_SHORT)
                        .show();
            } else {
                Toast.makeText(this, resources.getString(R.string.orderByUserDefinitionFirst), Toast.LENGTH_SHORT)
                        .show();
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onListItemClick(ListView listView, View view, int position, long rowId) {
        // A pending move makes this tap the destination instead of a choice.
        if (moveMode) {
            moveMode = false;
            // Worked example: with presetIds [5, 8, 9], moving 9 onto position 0 removes index 2,
            // inserts 9 at 0 to give [9, 5, 8], then saves displayOrder 1, 2 and 3 in that order.
            int fromPosition = presetIds.indexOf(targetId);
            if (position < 0) {
                position = 0;
            }
            // Caps the insert index at the list size.
            int toPosition = position > presetIds.size() ? presetIds.size() : position;
            int presetId = targetId;
            presetIds.remove(fromPosition);
            presetIds.add(toPosition, presetId);
            int index = 0;
            while (index < presetIds.size()) {
                int id = (int) presetIds.get(index);
                Preset preset = presetStore.loadProgrammerPreset(id);
                // The pre-increment both advances the loop and gives 1-based display orders.
                preset.displayOrder = ++index;
                presetStore.saveProgrammerPreset(preset);
            }
            loadPresetIds();
            refreshList();
        } else {
            // A normal tap returns the row's _id to the caller under the extra "id" and closes the
            // list.
            Intent intent = new Intent();
            intent.putExtra("id", rowId);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                if (intent != null) {
                    documentUri = intent.getData();
                    // The backup exports the selected presets, not the whole table, in the order
                    // they were selected.
                    ArrayList presetIds = selectedIds;
                    // With nothing selected, the file just created by the picker is deleted again
                    // so no empty backup is left; a document that cannot be found is ignored.
                    if (presetIds.size() == 0) {
                        Toast.makeText(this, resources.getString(R.string.selectAtLeatOneRow), Toast.LENGTH_LONG).show();
                        try {
                            DocumentsContract.deleteDocument(getContentResolver(), documentUri);
                        } catch (FileNotFoundException fileNotFoundException) {
                        }
                    } else {
                        try {
                            // The file holds a module name plus a list of objects with name, code,
                            // displayOrder, createDate and updateDate; restore checks the same
                            // module name.
                            JSONObject backup = new JSONObject();
                            backup.put("module", moduleName);
                            JSONArray sounds = new JSONArray();
                            for (int index = 0; index < presetIds.size(); index++) {
                                int id = (int) presetIds.get(index);
                                Preset preset = presetStore.loadProgrammerPreset(id);
                                JSONObject object = new JSONObject();
                                object.put("name", preset.name);
                                object.put("code", preset.code);
                                object.put("displayOrder", preset.displayOrder);
                                object.put("createDate", preset.createDate);
                                // A missing updateDate is written as JSON null so restore can test
                                // it with isNull.
                                object.put("updateDate", preset.updateDate == null ? JSONObject.NULL : preset.updateDate);
                                sounds.put(object);
                            }
                            backup.put("list", sounds);
                            writeBackup(backup.toString());
                        } catch (JSONException jsonException) {
                            Toast.makeText(this, jsonException.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if (requestCode == 2) {
                if (intent != null) {
                    documentUri = intent.getData();
                    String jsonString = null;
                    try {
                        // The picked document is opened read-only and both the stream and the
                        // descriptor are closed in the finally block, even when a read fails.
                        ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(documentUri, "r");
                        FileInputStream inputStream = new FileInputStream(pfd.getFileDescriptor());
                        // Read to the end of the stream: a provider may deliver the file in
                        // pieces, so neither available() nor one read gives its whole length.
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int count;
                        try {
                            while ((count = inputStream.read(buffer)) != -1) bytes.write(buffer, 0, count);
                        } finally {
                            inputStream.close();
                            pfd.close();
                        }
                        // On a read error jsonString stays null and the parsing below is skipped.
                        jsonString = bytes.toString("UTF-8");
                    } catch (IOException ioException) {
                        Toast.makeText(this, ioException.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    if (jsonString != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(jsonString);
                            // Files with no module key are accepted; files naming another module
                            // are rejected with a JSONException that becomes a toast.
                            if (!jsonObject.has("module") || jsonObject.getString("module").equals(moduleName)) {
                                JSONArray list = jsonObject.getJSONArray("list");
                                int counter = 0;
                                // checkRowLimit runs before each insert, so a restore stops as
                                // soon as the cap is reached and counter holds only the rows
                                // really saved.
                                for (int index = 0; index < list.length() && checkRowLimit(); index++) {
                                    JSONObject object = list.getJSONObject(index);
                                    Preset preset = new Preset();
                                    preset.name = object.getString("name");
                                    preset.code = object.getString("code");
                                    preset.displayOrder = object.getInt("displayOrder");
                                    // A null createDate becomes the current time, reformatted with
                                    // a space in place of T for Timestamp.valueOf.
                                    preset.createDate = Timestamp.valueOf(object.isNull("createDate") ? LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME).replace('T', ' ') : object.getString("createDate"));
                                    preset.updateDate = object.isNull("updateDate") ? null : object.getString("updateDate");
                                    presetStore.saveProgrammerPreset(preset);
                                    counter++;
                                }
                                // The list is reloaded only when at least one preset was added,
                                // and the toast uses a plural form that fits the count.
                                if (counter > 0) {
                                    Toast.makeText(this,
                                            resources.getQuantityString(R.plurals.restoreSuccess, counter, counter),
                                            Toast.LENGTH_LONG)
                                            .show();
                                    loadPresetIds();
                                    refreshList();
                                }
                            } else {
                                throw new JSONException(resources.getString(R.string.restoreErrorNotCorrectBackup));
                            }
                        } catch (JSONException jsonException) {
                            Toast.makeText(this, jsonException.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the backup text to the document chosen for request code 1, opened in "w" mode; the
     * success toast shows only when the write and both closes finish without an IOException.
     */
    public final void writeBackup(String jsonString) {
        try {
            ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(documentUri, "w");
            FileOutputStream outputStream = new FileOutputStream(pfd.getFileDescriptor());
            try {
                outputStream.write(jsonString.getBytes());
            } finally {
                outputStream.close();
                pfd.close();
            }
        } catch (IOException ioException) {
            Toast.makeText(this, ioException.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, resources.getString(R.string.backupSuccess), Toast.LENGTH_LONG).show();
    }
}
