/*
 * Shows the stored multitone presets (Header rows, each with Line rows) in a list, and lets the
 * user select, copy, rename, delete, reorder, back up and restore them. It hands the chosen preset
 * ids back to the caller as a "playList" result. onCreate restores the sort order and selection
 * from preferences and adds example presets when the table is empty. It then calls loadRowIds,
 * which fills rowIds, and refreshList, which rebuilds the adapter with the same orderBy; every
 * data change repeats these two calls in that order. selectedIds is shared by the menus, the
 * checked marks, backup and onPause, which saves it. Backup and restore use the system document
 * picker with request codes 1 and 2, and onActivityResult writes or reads a JSON document tagged
 * with moduleName.
 */
package com.jm.android.frequencygenerator;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.work.WorkUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;

import app.core.ObjectHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.audio.PresetCursorBinder;

import app.storage.WaveDao;

import app.model.HeaderRecord;
import app.model.LineRecord;

/**
 * Finishes with RESULT_OK and an Intent holding an integer "playList" of Header ids and
 * "saveToFile" set to false, either from a single row tap or from the Play menu with the current
 * selection.
 */
public class MultiTonePresetListActivity extends ListActivity {

    /**
     * Start index for the loops over rows and selections, and the base for the displayOrder
     * numbering, which adds 1 to it.
     */
    public static final int FIRST_INDEX = 0;

    private final DecimalFormat hertzFormat = new DecimalFormat("########.###Hz");
    private final DecimalFormat secondsFormat = new DecimalFormat("########.##s");
    private final DecimalFormat millisecondsFormat = new DecimalFormat("########ms");
    private final DecimalFormat degreesFormat = new DecimalFormat("########.###\u00ba");

    /**
     * Created in onCreate with 0 and 1. Header reads and writes go through headerDatabase and Line
     * reads and writes through lineDatabase, but a delete removes both tables' rows over
     * headerDatabase's connection.
     */
    public WaveDao headerDatabase;
    public WaveDao lineDatabase;

    public ObjectHolder license;
    /**
     * Read once in onCreate; canAddPreset skips the preset limit when it is true.
     */
    public boolean isLicensed;

    /**
     * Text appended directly after "order by" in both list queries. It is one of "_id" (the
     * default), "name COLLATE NOCASE", "createDate" or "displayOrder", and onPause saves it.
     */
    public String orderBy;
    /**
     * Id of the preset being renamed or moved. It carries the id from the context menu to the
     * later dialog callback or list tap.
     */
    public int editedId = 0;
    /**
     * Row count of the cursor last given to the adapter; it bounds the select-all and unselect-all
     * loops.
     */
    public int rowCount;
    public ListView listView;
    public MenuItem orderByNameItem;
    public MenuItem orderByDateItem;
    public MenuItem orderByUserItem;
    public String pendingValue;
    public Context appContext;
    public Resources resources;
    public FirebaseAnalytics analytics;

    /**
     * Header ids in the order currently shown, rebuilt by loadRowIds with the same query and
     * orderBy as the list.
     */
    public final ArrayList<Integer> rowIds = new ArrayList<>();
    /**
     * Selected Header ids in the order the user picked them. That order becomes the play and
     * backup order, and the "[n]" mark shows each id's position in it.
     */
    public final ArrayList<Integer> selectedIds = new ArrayList<>();

    public final String moduleName = "multitone generator";
    /**
     * Document chosen in the picker; onActivityResult sets it and writeBackup writes to it.
     */
    public Uri backupUri = null;
    /**
     * Set by Move To; the next list tap uses it up and moves editedId to the tapped position
     * instead of playing.
     */
    public boolean moveMode = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multitone_list);
        resources = getResources();
        appContext = getApplicationContext();
        license = new ObjectHolder(this);
        listView = getListView();

        isLicensed = license.isProUser();
        // Preferences private to this activity. "keyList" holds the ids as "3, 7, 12", the form
        // onPause writes.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        orderBy = preferences.getString("orderBy", "_id");
        String keyList = preferences.getString("keyList","");

        // Restore preferences
        if (!keyList.isEmpty()) {
            // "3, 7, 12" splits into "3", "7" and "12". An empty string is skipped above because
            // parseInt would throw on it.
            String[] keysAsString = keyList.split(", ");
            for (int i = 0; i < keysAsString.length; i++) {
                selectedIds.add(Integer.parseInt(keysAsString[i]));
            }
        }

        // Both DAOs must exist before the example check and the row load below.
        headerDatabase = new WaveDao(appContext, 0);
        lineDatabase = new WaveDao(appContext, 1);

        // Add example records
        if (headerDatabase.countRows() == 0) addExamplePresets();

        // rowIds has to be loaded first because the pruning loop below tests each saved id against
        // it.
        loadRowIds();

        // Remove selected records if their no longer exit in database
        for (int i = FIRST_INDEX; i < selectedIds.size(); i++) {
            Integer id = selectedIds.get(i);
            // i-- keeps the loop on the slot that just received the next element. Example: for [4,
            // 9, 5] with 9 gone, index 1 is removed, i drops to 0 and then rises to 1, so 5 is
            // still checked.
            if (!rowIds.contains(id)) selectedIds.remove(i--);
        }

        // Builds the adapter and re-checks the rows whose ids survived pruning.
        refreshList();

        // A long press opens the menu built in onCreateContextMenu and handled in
        // onContextItemSelected.
        registerForContextMenu(listView);

        // Initialize Firebase Analytics.
        analytics = FirebaseAnalytics.getInstance(this);
        // Log event
        Bundle analyticsParams = new Bundle();
        // The event bundle carries the current Header row count.
        analyticsParams.putLong("MultiToneActivity", headerDatabase.countRows());
        analytics.a(analyticsParams, "PresetTotalRecords");
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Create and populate the context menu defined in XML
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.preset_context_menu, menu);

        // The item id from the SimpleCursorAdapter is the row's _id column, which is the Header
        // id.
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Integer id = (int) adapterMenuInfo.id;
        // Exactly one of Select and Unselect stays visible, so an id cannot be added to
        // selectedIds twice from this menu.
        if (!selectedIds.contains(id)) { // Select visibility items "Select Rows" or "Unselect Rows"
            menu.findItem(R.id.menuUnselect).setVisible(false);
        } else {
            menu.findItem(R.id.menuSelect).setVisible(false);
        }
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // A null menu info means the item did not come from a list row, so it is passed to the
        // superclass.
        if (adapterMenuInfo == null) return super.onContextItemSelected(item);
        final int id = (int) adapterMenuInfo.id;

        switch (item.getItemId()) {
            case R.id.menuDelete:
                // The single argument binds the Header id for both deletes, the Header row by _id
                // and its Line rows by headerID.
                String[] whereArgs = {String.valueOf(id)};
                // The Header row and its Line rows are removed here. The id is taken out of the
                // selection whether or not a row was deleted.
                int deletedRows = (headerDatabase.database = headerDatabase.helper.getWritableDatabase()).delete("Header", "_id = ? ", whereArgs); // Delete row in database
                // Line rows go through the same writable connection before it is closed.
                headerDatabase.database.delete("Line", "headerID = ? ", whereArgs);
                headerDatabase.database.close();
                // The list is rebuilt only when a Header row was actually removed.
                if (deletedRows > 0) { // Has been deleted in database
                    loadRowIds();
                    refreshList();
                    // Send message
                    Toast.makeText(MultiTonePresetListActivity.this, resources.getString(R.string.presetDeleted), Toast.LENGTH_SHORT).show();
                }
                if (selectedIds.contains(id)) { // Also delete in list of selected items
                    // The cast selects remove(Object). Passing the int would call remove(int
                    // index) and drop the wrong entry or throw.
                    selectedIds.remove((Integer) id);
                }
                return true;
            case R.id.menuCopy:
                // Copying adds a preset, so it is refused at the free-version limit.
                if (canAddPreset()) {
                    HeaderRecord headerRecord = headerDatabase.loadHeader(id);
                    // With the id cleared, saveHeader's return value is used as the copy's Header
                    // id. Example: "Bell" becomes "Bell - (copy)" when the copy string is "Copy".
                    headerRecord.id = null;
                    headerRecord.name = WorkUtils.concat4(headerRecord.name, " - (", resources.getString(R.string.copy).toLowerCase(), ")");

                    int newId = headerDatabase.saveHeader(headerRecord);
                    // Lines are loaded by the source id, then each one is re-pointed to newId with
                    // its own id cleared before saving.
                    ArrayList<LineRecord> lineList = lineDatabase.loadLines(id);
                    for (LineRecord lineRecord : lineList) {
                        lineRecord.id = null;
                        lineRecord.headerId = newId;
                        lineDatabase.saveLine(lineRecord);
                    }

                    loadRowIds();
                    refreshList();
                }
                return true;
            case R.id.menuRename:
                // Kept in the field because the dialog's Save callback runs after this method has
                // returned.
                editedId = id;

                final EditText input = new EditText(this);
                // The field starts with the current name.
                HeaderRecord headerRecord = headerDatabase.loadHeader(editedId);
                input.setText(headerRecord.name);
                input.setSingleLine();
                input.setImeOptions(EditorInfo.IME_ACTION_DONE);
                input.requestFocus();

                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(resources.getString(R.string.rename)).setView(input);
                builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String newName = input.getText().toString();

                        // Update database
                        HeaderRecord headerRecord = headerDatabase.loadHeader(editedId);
                        headerRecord.name = newName;
                        int savedId = headerDatabase.saveHeader(headerRecord);

                        // The list is rebuilt only when saveHeader returns a positive id.
                        if (savedId > 0) { // New name has been updated in database, now refresh list
                            loadRowIds();
                            refreshList();
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });
                builder.show();
                return true;
            case R.id.menuSelect:
                // The id goes to the end, so its mark equals the new list size. Example: the third
                // selection shows "[3]".
                selectedIds.add(id); // Add to list of selected items
                int position = adapterMenuInfo.position;
                listView.setItemChecked(position, true);

                // Draw item number mark
                int firstListItemPosition = listView.getFirstVisiblePosition();
                // getChildAt counts only the visible children. Example: adapter position 12 with
                // first visible position 10 gives child 2.
                position = position - firstListItemPosition;
                View view = listView.getChildAt(position);
                TextView textView = view.findViewById(R.id.tvRowSelected);
                textView.setText(String.format("[%d]", selectedIds.size()));
                return true;
            case R.id.menuUnselect:
                // The cast selects remove(Object), so the id is removed by value and not used as
                // an index.
                selectedIds.remove((Integer) id); // Remove from list of selected items
                position = adapterMenuInfo.position;
                listView.setItemChecked(position, false);

                // Remove item number mark
                firstListItemPosition = listView.getFirstVisiblePosition();
                // Same conversion from adapter position to visible child index as for Select.
                position = position - firstListItemPosition;
                view = listView.getChildAt(position);
                textView = view.findViewById(R.id.tvRowSelected);
                textView.setText("");
                return true;
            case R.id.menuMoveTo:
                // Moving renumbers displayOrder, so it is only offered while the list is sorted by
                // that column and the screen order matches it.
                if (!orderBy.equals("displayOrder")) {
                    Toast.makeText(this, resources.getString(R.string.orderByUserDefinitionFirst), Toast.LENGTH_SHORT).show();
                } else {
                    moveMode = true;
                    editedId = id;
                    Toast.makeText(this, resources.getString(R.string.tapTheDestinationRow), Toast.LENGTH_SHORT).show();
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public final void onListItemClick(ListView list, View view, int position, long id) {
        // The flag is cleared first so that only one tap is treated as the move target.
        if (moveMode) { // Move id to an other place in ArrayList
            moveMode = false;
            int movedId = editedId;
            if (position < 0) position = 0;

            // Reorder list
            // rowIds holds the ids in the on-screen order, because it was loaded with the same
            // orderBy as the list. Moving an id here moves it in the list.
            int fromPosition = rowIds.indexOf(movedId);
            // Example: rowIds [5, 8, 2, 9], moving 8 to position 3: removal gives [5, 2, 9], and
            // inserting at 3 gives [5, 2, 9, 8].
            rowIds.remove(fromPosition);
            int toPosition = position;
            // After the removal the list is one shorter, so a target past its end is pinned to the
            // end to keep add(index) in range.
            if (toPosition > rowIds.size()) toPosition = rowIds.size();
            rowIds.add(toPosition, movedId);

            // Save new positions in database
            int itemNumber = FIRST_INDEX;
            // Every Header is saved again with displayOrder 1, 2, 3 … in the new order, so sorting
            // by displayOrder reproduces it.
            for (int idElement : rowIds) {
                HeaderRecord headerRecord = headerDatabase.loadHeader(idElement);
                headerRecord.displayOrder = itemNumber + 1;
                headerDatabase.saveHeader(headerRecord);
                itemNumber++;
            }

            // Reloads in displayOrder so rowIds and the list show the saved order.
            loadRowIds();
            refreshList();
        } else {
            // A plain tap returns just this preset as a one-element play list and ignores the
            // current selection.
            editedId = (int) id;
            ArrayList<Integer> playList = new ArrayList<>();
            playList.add(editedId);
            Intent result = new Intent();
            result.putIntegerArrayListExtra("playList", playList);
            result.putExtra("saveToFile", false);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    public final void loadRowIds() {
        rowIds.clear();
        // The query matches refreshList's exactly, so rowIds has the same order as the list rows.
        // totalLines counts only lines with frequency above zero.
        headerDatabase.database = headerDatabase.helper.getReadableDatabase();
        String sql = WorkUtils.concatBuilder2("select _id, name, duration, duration1, displayOrder, ping, fadeInTime, fadeOutTime, createDate, updateDate, ( select count(_id) from line where headerID = Header._id and frequency > 0 ) as totalLines from Header order by ", orderBy );
        Cursor cursor = headerDatabase.database.rawQuery(sql, null);

        // With no rows, rowIds stays empty after the clear above.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                int index = cursor.getColumnIndexOrThrow("_id");
                int itemId = cursor.getInt(index);
                rowIds.add(itemId);
                cursor.moveToNext();
            }
        }
        // Closed here because only the ids are kept; the list uses its own cursor.
        if (cursor != null) cursor.close();
    }

    public final void refreshList() {
        // Parallel arrays: each column in from fills the view at the same index in to, and
        // PresetCursorBinder formats the values.
        String[] from = new String[] {"name", "createDate", "updateDate", "totalLines", "duration1", "fadeInTime", "fadeOutTime", "displayOrder"};
        int[] to = new int[] {R.id.tvName, R.id.tvCreateDate, R.id.tvUpdateDate, R.id.tvTotalLines, R.id.tvDuration, R.id.tvFadeIn, R.id.tvFadeOut, R.id.tvDisplayOrder};
        headerDatabase.database = headerDatabase.helper.getReadableDatabase();
        String sql = WorkUtils.concatBuilder2("select _id, name, duration, duration1, displayOrder, ping, fadeInTime, fadeOutTime, createDate, updateDate, ( select count(_id) from line where headerID = Header._id and frequency > 0 ) as totalLines from Header order by ", orderBy);
        Cursor cursor = headerDatabase.database.rawQuery(sql, null);
        // Stored for the select-all and unselect-all loops.
        rowCount = cursor.getCount();
        if (rowCount == 0) {
            Toast.makeText(MultiTonePresetListActivity.this, resources.getString(R.string.presetListIsEmpty), Toast.LENGTH_LONG).show();
        }

        // The old adapter is captured before it is replaced so that its cursor can be closed
        // afterwards.
        SimpleCursorAdapter oldAdapter = (SimpleCursorAdapter) getListAdapter();
        SimpleCursorAdapter rowsAdapter = new SimpleCursorAdapter(this, R.layout.multitone_list_row, cursor, from, to, 0);
        // Dates are formatted with the device locale's short date and time style.
        rowsAdapter.setViewBinder(new PresetCursorBinder(this, DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT), 0));
        setListAdapter(rowsAdapter);
        // The cursor of the list it replaces is closed.
        if (oldAdapter != null) oldAdapter.getCursor().close();

        // Multiple choice lets setItemChecked mark several rows at once.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Draw number items of selection
        for (int i = FIRST_INDEX; i < rowIds.size(); i++) {
            Integer rowId = (int) listView.getItemIdAtPosition(i);
            if (selectedIds.contains(rowId)) {
                listView.setItemChecked(i, true);
            }
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.preset_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.menuPlay);
        // Play is always shown; the handler itself refuses an empty selection.
        menuItem.setVisible(true);

        // Select order menu item
        orderByNameItem = menu.findItem(R.id.menuOrderByName);
        orderByDateItem = menu.findItem(R.id.menuOrderByDate);
        orderByUserItem = menu.findItem(R.id.menuOrderByUserDefined);
        // Checks the item for the saved sort order. The default "_id" matches no case, so no item
        // is checked.
        switch (orderBy) {
            case "name COLLATE NOCASE" :
                orderByNameItem.setChecked(true);
                break;
            case "createDate" :
                orderByDateItem.setChecked(true);
                break;
            case "displayOrder" :
                orderByUserItem.setChecked(true);
                break;
        }
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menuPlay:
                // The play list is selectedIds itself, so play order follows selection order.
                int selections = selectedIds.size();
                if (selections == 0) {
                    Toast.makeText(MultiTonePresetListActivity.this, resources.getString(R.string.selectAtLeatOneRow), Toast.LENGTH_LONG).show();
                } else {
                    Intent result = new Intent();
                    result.putIntegerArrayListExtra("playList", selectedIds);
                    result.putExtra("saveToFile", false);
                    setResult(RESULT_OK, result);
                    finish();
                }

                return true;
            case R.id.menuSelectAll :
                // The selection is rebuilt in display order, so numbering follows the list order,
                // not earlier picks.
                selectedIds.clear();
                for (int i = FIRST_INDEX; i < rowCount; i++) {
                    listView.setItemChecked(i, true);
                    Integer rowId = rowIds.get(i);
                    selectedIds.add(rowId);
                }
                return true;
            case R.id.menuUnselectAll :
                // Only the checks are cleared here. The "[n]" texts drawn by Select stay until the
                // rows are rebound.
                selectedIds.clear();
                for (int i = FIRST_INDEX; i < rowCount; i++) {
                    listView.setItemChecked(i, false);
                }
                return true;
            case R.id.menuOrderByName :
                // Each sort option sets orderBy, moves the check mark and reloads both rowIds and
                // the list with the new order.
                orderBy = "name COLLATE NOCASE";
                orderByNameItem.setChecked(true);
                orderByDateItem.setChecked(false);
                orderByUserItem.setChecked(false);
                loadRowIds();
                refreshList();
                return true;
            case R.id.menuOrderByDate :
                orderBy = "createDate";
                orderByDateItem.setChecked(true);
                orderByNameItem.setChecked(false);
                orderByUserItem.setChecked(false);
                loadRowIds();
                refreshList();
                return true;
            case R.id.menuOrderByUserDefined :
                orderBy = "displayOrder";
                orderByUserItem.setChecked(true);
                orderByNameItem.setChecked(false);
                orderByDateItem.setChecked(false);
                loadRowIds();
                refreshList();
                return true;
            case R.id.menuRestore :
                // Request code 2 routes the picked file to the restore branch of onActivityResult;
                // both MIME types are offered.
                Intent restoreIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                restoreIntent.addCategory(Intent.CATEGORY_OPENABLE);
                restoreIntent.setType("*/*");
                String[] mimeTypes = {"application/txt", "text/plain"};
                restoreIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                try {
                    startActivityForResult(restoreIntent, 2);
                } catch (android.content.ActivityNotFoundException e) {
                    // Shown when no app can handle the picker intent.
                    Toast.makeText(this, resources.getString(R.string.deviceDoesNotHaveSystemFilePicker), Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.menuBackup :
                // Request code 1 routes the created document to the backup branch; the default
                // file name comes from resources.
                Intent backupIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                backupIntent.addCategory(Intent.CATEGORY_OPENABLE);
                backupIntent.setType("application/txt");
                backupIntent.putExtra(Intent.EXTRA_TITLE, resources.getString(R.string.multitoneBackupDefaultFilename));
                try {
                    // The backup itself is written later, from onActivityResult, once a document
                    // has been created.
                    startActivityForResult(backupIntent, 1);
                } catch (android.content.ActivityNotFoundException e) {
                    Toast.makeText(this, resources.getString(R.string.deviceDoesNotHaveSystemFilePicker), Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.menuRestoreExamples:
                // The limit is checked once, and then both example presets are added.
                if (canAddPreset()) {
                    addExamplePresets();
                    loadRowIds();
                    refreshList();
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    public final void addExamplePresets() {
        // Add example records
        HeaderRecord headerRecord = new HeaderRecord();
        // First example: one 300 Hz line on the left channel and one 310 Hz line on the right, a
        // 10 Hz difference between the ears.
        headerRecord.name = resources.getString(R.string.monauralBeatsExample);
        headerRecord.duration = 10;
        headerRecord.ping = 0;
        headerRecord.fadeInTime = 0.1;
        headerRecord.fadeOutTime = 0.1;
        headerRecord.displayOrder = 0;
        // ISO_DATE_TIME puts a 'T' between date and time, and Timestamp.valueOf needs a space
        // there, as in "2000-01-01 12:00:00.5".
        headerRecord.createDate = Timestamp.valueOf(LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME).replace('T',' '));
        // The returned id links the Line rows saved below to this Header.
        int headerId = headerDatabase.saveHeader(headerRecord);

        LineRecord lineRecord = new LineRecord();
        lineRecord.headerId = headerId;
        lineRecord.frequency = 300;
        lineRecord.phase = 0;
        lineRecord.volume = 1;
        lineRecord.channel = "FL"; // Left channel
        lineRecord.waveFormType = "sine";
        headerRecord.createDate = Timestamp.valueOf(LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME).replace('T',' '));
        lineDatabase.saveLine(lineRecord);

        lineRecord = new LineRecord();
        lineRecord.headerId = headerId;
        lineRecord.frequency = 310;
        lineRecord.phase = 0;
        lineRecord.volume = 1;
        lineRecord.channel = "FR"; // Right channel
        lineRecord.waveFormType = "sine";
        headerRecord.createDate = Timestamp.valueOf(LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME).replace('T',' '));
        lineDatabase.saveLine(lineRecord);

        headerRecord = new HeaderRecord();
        // Second example: two stereo sine lines at 440 Hz and 800 Hz, with ping set to 2.
        headerRecord.name = resources.getString(R.string.churchBellExample);
        headerRecord.duration = 10;
        headerRecord.ping = 2;
        headerRecord.fadeInTime = 0.1;
        headerRecord.fadeOutTime = 0.1;
        headerRecord.displayOrder = 0;
        headerRecord.createDate = Timestamp.valueOf(LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME).replace('T',' '));
        headerId = headerDatabase.saveHeader(headerRecord);

        lineRecord = new LineRecord();
        lineRecord.headerId = headerId;
        lineRecord.frequency = 440;
        lineRecord.phase = 0;
        lineRecord.volume = 1;
        lineRecord.channel = "S"; // Stereo channel
        lineRecord.waveFormType = "sine";
        headerRecord.createDate = Timestamp.valueOf(LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME).replace('T',' '));
        lineDatabase.saveLine(lineRecord);

        lineRecord = new LineRecord();
        lineRecord.headerId = headerId;
        lineRecord.frequency = 800;
        lineRecord.phase = 0;
        lineRecord.volume = 1;
        lineRecord.channel = "S"; // Stereo channel
        lineRecord.waveFormType = "sine";
        headerRecord.createDate = Timestamp.valueOf(LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME).replace('T',' '));
        lineDatabase.saveLine(lineRecord);
    }

    public final boolean canAddPreset() {
        // Counts every Header row, including examples and copies.
        long totalPresets = headerDatabase.countRows();
        int totalFreeVersionLimitPresets = resources.getInteger(R.integer.freeVersionPresetListTotalRecords);
        // Licensed users are never limited. Example: with a limit of 5 and 5 rows, an unlicensed
        // user gets the message and false.
        if (!isLicensed && (totalPresets >= totalFreeVersionLimitPresets)) {
            // Send message
            Toast.makeText(MultiTonePresetListActivity.this, resources.getString(R.string.onlyXRowsInFreeVersion, totalFreeVersionLimitPresets), Toast.LENGTH_LONG).show();
            return false;
        } else return true;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // A cancelled picker returns another result code and is ignored.
        if (resultCode == RESULT_OK) {
            // The document selected by the user wont be returned in the intent.
            // Instead, a URI to that document will be contained in the return intent provided to this method as a parameter.
            // Pull that URI using resultData.getData().
            if (requestCode == 1) {
                if (resultData != null) {
                    // Kept in the field because writeBackup reads it.
                    backupUri = resultData.getData();
                    // Same list object as selectedIds, so the backup follows selection order.
                    ArrayList<Integer> idRows = selectedIds;

                    if (idRows.size() == 0) {
                        Toast.makeText(MultiTonePresetListActivity.this, resources.getString(R.string.selectAtLeatOneRow), Toast.LENGTH_LONG).show();
                        try {
                            // Nothing is selected, so the empty document the picker just created
                            // is removed. A missing document is ignored.
                            DocumentsContract.deleteDocument(this.getContentResolver(), backupUri );
                        } catch (FileNotFoundException e) {
                        }
                    } else {
                        try {
                            // "name", "duration", "ping", "fadeInTime", "fadeOutTime", "displayOrder", "createDate", "updateDate"

                            JSONObject jsonBackupObject = new JSONObject();
                            // Restore compares this tag and rejects backups from another module.
                            jsonBackupObject.put("module", moduleName);

                            JSONArray jsonList = new JSONArray();
                            // One JSON object per selected Header, each with its lines in a
                            // "lines" array.
                            for (int i = 0; i < idRows.size(); i++) {
                                Integer idRow = idRows.get(i);
                                HeaderRecord headerRecord = headerDatabase.loadHeader(idRow);
                                JSONObject jsonRecord = new JSONObject();
                                jsonRecord.put("name", headerRecord.name);
                                jsonRecord.put("duration", headerRecord.duration);
                                jsonRecord.put("ping", headerRecord.ping);
                                jsonRecord.put("fadeInTime", headerRecord.fadeInTime);
                                jsonRecord.put("fadeOutTime", headerRecord.fadeOutTime);
                                jsonRecord.put("displayOrder", headerRecord.displayOrder);
                                // Restore parses this value with Timestamp.valueOf, so its text
                                // must be in the Timestamp form.
                                jsonRecord.put("createDate", headerRecord.createDate);
                                // A missing update date is written as JSON null, which restore's
                                // isNull turns back into null.
                                jsonRecord.put("updateDate", headerRecord.updateDate == null ? JSONObject.NULL : headerRecord.updateDate);

                                JSONArray jsonLines = new JSONArray();
                                ArrayList<LineRecord> lineList = lineDatabase.loadLines(headerRecord.id);
                                 for (LineRecord lineRecord : lineList) {
                                     // Zero-frequency lines are left out, the same rule as the
                                     // totalLines count and restore.
                                     if (lineRecord.frequency == 0) continue;
                                     JSONObject jsonLine = new JSONObject();
                                     // Restore ignores headerID and links lines to the newly saved
                                     // Header instead.
                                     jsonLine.put("headerID", lineRecord.headerId);
                                     jsonLine.put("frequency", lineRecord.frequency);
                                     jsonLine.put("waveFormType", lineRecord.waveFormType);
                                     jsonLine.put("volume", lineRecord.volume);
                                     jsonLine.put("phase", lineRecord.phase);
                                     jsonLine.put("channel", lineRecord.channel);
                                     jsonLines.put(jsonLine);
                                 }

                                jsonRecord.put("lines", jsonLines);
                                jsonList.put(jsonRecord);
                            }

                            // Put the list into the data object
                            jsonBackupObject.put("list", jsonList);
                            // Only reached when every record was built without a JSONException.
                            writeBackup(jsonBackupObject.toString());
                        } catch (JSONException ex) {
                            Toast.makeText(MultiTonePresetListActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if (requestCode == 2) {
                // jsonText stays null when nothing could be read, so parsing is skipped and only
                // the read error is shown.
                String jsonText = null;
                if (resultData != null) {
                    backupUri = resultData.getData();
                    ParcelFileDescriptor pfd = null;
                    try {
                        // A read-only descriptor from the content resolver, since the picked URI
                        // may not be a plain file path.
                        pfd = this.getContentResolver().openFileDescriptor(backupUri, "r");
                        FileInputStream fileInputStream = new FileInputStream(pfd.getFileDescriptor());
                        // Read until the end of the stream, since a provider may hand the file over
                        // in parts. The whole file is then decoded as UTF-8.
                        ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = fileInputStream.read(buffer)) != -1) fileBytes.write(buffer, 0, count);
                        fileInputStream.close();

                        // Decoded as UTF-8, the charset writeBackup's getBytes uses on Android.
                        jsonText = fileBytes.toString("UTF-8");
                    } catch (IOException e) {
                        Toast.makeText(MultiTonePresetListActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    } finally {
                        try {
                            // Closed in finally so the descriptor is released even when reading
                            // fails.
                            if (pfd != null) pfd.close();
                        } catch (IOException e) {
                        }
                    }
                }
                try {
                    if (jsonText != null) {
                        // Decode Json string to build records
                        JSONObject decodedJson = new JSONObject(jsonText);

                        // A backup without a "module" value is accepted; otherwise it must belong to this module.
                        if (decodedJson.has("module")) {
                            String moduleNameJson = decodedJson.getString("module");
                            if (!moduleNameJson.equals(moduleName)) {
                                throw new JSONException(resources.getString(R.string.restoreErrorNotCorrectBackup));
                            }
                        }

                        // A missing "list" throws JSONException, which ends the restore with a
                        // toast.
                        JSONArray jsonList = decodedJson.getJSONArray("list");
                        int totalRestored = 0;
                        // The limit is checked before each record. Example: limit 10, 8 rows and a
                        // 5-record backup restore 2 records, then canAddPreset shows its message
                        // and the loop stops.
                        for (int i = FIRST_INDEX; (i < jsonList.length()) && canAddPreset(); i++) {
                            JSONObject decodedJsonObject = jsonList.getJSONObject(i);
                            HeaderRecord headerRecord = new HeaderRecord();
                            headerRecord.name = decodedJsonObject.getString("name");

                            headerRecord.duration = decodedJsonObject.getDouble("duration");
                            headerRecord.ping = decodedJsonObject.getDouble("ping");
                            headerRecord.fadeInTime = decodedJsonObject.getDouble("fadeInTime");
                            headerRecord.fadeOutTime = decodedJsonObject.getDouble("fadeOutTime");
                            headerRecord.displayOrder = decodedJsonObject.getInt("displayOrder");

                            // isNull is also true when the key is absent, so a missing or null
                            // createDate becomes the current time in Timestamp form.
                            String createDate = (decodedJsonObject.isNull("createDate")) ? LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME).replace('T',' ') : decodedJsonObject.getString("createDate");
                            headerRecord.createDate = Timestamp.valueOf(createDate);

                            // The update date is kept as the string read from the file.
                            headerRecord.updateDate = (decodedJsonObject.isNull("updateDate")) ? null : decodedJsonObject.getString("updateDate");
                            // The Header is saved before its lines because they need the id it
                            // returns.
                            int headerId = headerDatabase.saveHeader(headerRecord);

                            JSONArray jsonLines = decodedJsonObject.getJSONArray("lines");
                            for (int j = FIRST_INDEX; j < jsonLines.length(); j++) {
                                JSONObject jsonLine = jsonLines.getJSONObject(j);
                                LineRecord lineRecord = new LineRecord();
                                lineRecord.headerId = headerId;
                                lineRecord.frequency = jsonLine.getDouble("frequency");
                                // A zero frequency skips the line before its other fields are
                                // read, so those fields may be missing for it.
                                if (lineRecord.frequency == 0) continue;

                                lineRecord.waveFormType = jsonLine.getString("waveFormType");
                                lineRecord.phase = jsonLine.getDouble("phase");
                                lineRecord.volume = jsonLine.getDouble("volume");
                                lineRecord.channel = jsonLine.getString("channel");
                                lineDatabase.saveLine(lineRecord);
                            }
                            // Counts Headers only; their lines are not counted.
                            totalRestored++;
                        }
                        // The message uses the plural form for the count, and the list is rebuilt
                        // only when something was restored.
                        if (totalRestored > 0) {
                            Toast.makeText(this, resources.getQuantityString(R.plurals.restoreSuccess, totalRestored, totalRestored), Toast.LENGTH_LONG).show();
                            loadRowIds();
                            refreshList();
                        }
                    }
                } catch (JSONException ex) {
                    Toast.makeText(MultiTonePresetListActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // We need an Editor object to make preference changes.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Read back in onCreate as the sort order.
        editor.putString("orderBy", orderBy);

        // Save keys selection to preference
        String list = selectedIds.toString();
        // ArrayList.toString gives "[3, 7, 12]". Stripping the brackets leaves "3, 7, 12", and an
        // empty list gives "", which onCreate skips.
        editor.putString("keyList", list.substring(1, list.length() - 1));

        // Commit the edits!
        editor.apply();
    }

    public final void writeBackup(String json) {
        ParcelFileDescriptor pfd = null;
        try {
            // "w" opens the created document for writing through the content resolver.
            pfd = this.getContentResolver().openFileDescriptor(backupUri, "w");
            FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
            // getBytes uses the platform default charset, UTF-8 on Android, which restore decodes.
            fileOutputStream.write(json.getBytes());
            // Let the document provider know you're done by closing the stream.
            fileOutputStream.close();
            Toast.makeText(MultiTonePresetListActivity.this, resources.getString(R.string.backupSuccess), Toast.LENGTH_LONG).show();
        } catch (IOException | java.lang.SecurityException e) {
            Log.e("LoadTips: ", e.getMessage());
            Toast.makeText(MultiTonePresetListActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            try {
                // Closed in finally whether or not the write succeeded.
                if (pfd != null) pfd.close();
            } catch (IOException e) {
            }
        }
    }

}
