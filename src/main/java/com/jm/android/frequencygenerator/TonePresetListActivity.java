/*
 * Lists the saved sweep presets from the Sweep table in a multiple-choice list. The user can pick
 * one to hand back to the calling activity, or reorder, copy, rename, delete, select, back up or
 * restore presets. onCreate reads the saved sort column and selected ids, seeds example presets
 * into an empty table, then calls loadPresetIds and refreshList. That pair runs again after each
 * change, so presetIds and the adapter's cursor come from the same ordered query and list
 * positions line up with presetIds indexes. checkedIds carries the selection through the context
 * menu, the options menu and backup, and onPause stores it with the sort column.
 */
package com.jm.android.frequencygenerator;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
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

import app.model.PresetRecord;

import dialogs.RenameSaveListener;
import dialogs.CancelListener;

public class TonePresetListActivity extends ListActivity {
    public static final int DEFAULT_ROW = 0;
    /**
     * Keeps at least two decimals and up to six, e.g. 440 gives "440.00 Hz" and 440.1234567 gives
     * "440.123457 Hz".
     */
    public final DecimalFormat hzFormat = new DecimalFormat("0.00#### Hz");
    /**
     * Up to three decimals with none forced, e.g. 1.5 gives "1.5 s" and 2 gives "2 s".
     */
    public final DecimalFormat secondsFormat = new DecimalFormat("0.### s");
    public final DecimalFormat millisecondsFormat = new DecimalFormat("0.### ms");
    /**
     * Keeps two to five decimals, e.g. 90 gives "90.00º".
     */
    public final DecimalFormat degreesFormat = new DecimalFormat("0.00###º");
    /**
     * Written as the "module" value of every backup; restore rejects a backup whose "module"
     * differs from it.
     */
    public final String moduleName = "sweep generator";
    public ListView listView;
    public WaveDao database;
    public ObjectHolder versionChecker;
    /**
     * SQL fragment appended to "order by" in both queries. It is one of "_id", "name COLLATE
     * NOCASE", "createDate" or "displayOrder", or whatever onPause last stored.
     */
    public String orderColumn;
    public Resources resources;
    /**
     * Number of rows in the cursor last bound by refreshList; select-all and unselect-all walk
     * this many list positions.
     */
    public int rowCount;
    /**
     * Row id shared across steps: set by Rename and Move to, read by onListItemClick when
     * reordering and by request code 3 when sending it on to PlayActivity.
     */
    public int selectedId = 0;
    /**
     * Boxed Integer row ids in the current display order, filled by loadPresetIds; index i matches
     * list position i.
     */
    public final ArrayList presetIds = new ArrayList();
    /**
     * Boxed Integer row ids the user has selected, kept as objects so remove(Object) is used
     * rather than remove(int index).
     */
    public final ArrayList checkedIds = new ArrayList();
    public boolean longPressHintShown = false;
    public boolean isFreeVersion;
    public Uri documentUri = null;
    /**
     * Set by the Move to context item; the next list tap then moves the row instead of returning
     * it.
     */
    public boolean isReordering = false;
    public FirebaseAnalytics analytics;

    /**
     * Counts rows and reads the integer limit resource. It returns false with a toast only when
     * isFreeVersion is false and the count has reached the limit. Callers check it before each
     * insert, so during restore the count is taken again after every saved record.
     */
    public final boolean checkFreeLimit() {
        long numberOfTones = database.countRows();
        int freeVersionPresetListTotalRecords = resources.getInteger(R.integer.freeVersionPresetListTotalRecords);

        if (!isFreeVersion && (numberOfTones >= freeVersionPresetListTotalRecords)) {
            Toast.makeText(this, resources.getString(R.string.onlyXRowsInFreeVersion, freeVersionPresetListTotalRecords), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    public final void loadPresetIds() {
        // Cleared first so a reload after a delete or reorder leaves no stale ids behind.
        presetIds.clear();
        database.database = database.helper.getReadableDatabase();
        // Same query and ordering as refreshList, so the id order here matches the list's row
        // order.
        Cursor rows = database.database.rawQuery("select * from Sweep order by " + orderColumn, null);

        if ((rows != null) && (rows.getCount() > 0)) {
            rows.moveToFirst();

            // Collects the _id of each row in cursor order; an empty table leaves presetIds empty.
            while (!rows.isAfterLast()) {
                int id = rows.getInt(rows.getColumnIndexOrThrow("_id"));
                presetIds.add(id);
                rows.moveToNext();
            }
        }

        rows.close();
    }

    public final void refreshList() {
        Cursor rows;
        // Column names paired by index with the view ids in to, e.g. "startF" fills
        // R.id.tvStartFrequency.
        String[] from = {"name", "startF", "endF", "time", "repeatType", "waveformType", "phase", "fdif",
                "createDate", "updateDate", "displayOrder"};
        int[] to = {R.id.tvName, R.id.tvStartFrequency, R.id.tvEndFrequency, R.id.tvTime, R.id.tvRepeatType,
                R.id.tvWaveFormType, R.id.tvRightPhase, R.id.tvRightFrequency,
                R.id.tvCreateDate, R.id.tvUpdateDate, R.id.tvDisplayOrder};

        try {
            // A failure to open the database or run the query is reported with a toast, and the
            // old adapter stays in place.
            database.database = database.helper.getReadableDatabase();
            rows = database.database.rawQuery("select * from Sweep order by " + orderColumn, null);
        } catch (SQLiteException exception) {
            Toast.makeText(this, resources.getString(R.string.dbFileListError), Toast.LENGTH_LONG).show();
            return;
        }

        // SimpleCursorAdapter takes each item id from the cursor's _id column, which is why
        // context menus and clicks receive preset row ids.
        SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(this, R.layout.tone_list_row, rows, from, to, 0);
        DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT);
        // The binder gets this activity and a short localized date-time formatter for the date
        // columns.
        PresetCursorBinder viewBinder = new PresetCursorBinder(this, formatter, 3);
        cursorAdapter.setViewBinder(viewBinder);
        // Read before setListAdapter replaces it, so its cursor can still be reached for closing.
        SimpleCursorAdapter previousAdapter = (SimpleCursorAdapter) getListAdapter();
        setListAdapter(cursorAdapter);
        // The replaced adapter's cursor is no longer read, so it is closed.
        if (previousAdapter != null) previousAdapter.getCursor().close();

        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Restores check marks after rebinding. Each position's row id is looked up in checkedIds,
        // which holds Integer objects, so the id is boxed first to make contains compare by value.
        for (int i = 0; i < presetIds.size(); i++) {
            Integer id = (int)listView.getItemIdAtPosition(i);

            if (checkedIds.contains(id)) {
                listView.setItemChecked(i, true);
            }
        }

        // Saved for select-all and unselect-all, which loop over this many positions.
        rowCount = rows.getCount();

        if (rowCount == 0) {
            Toast.makeText(this, resources.getString(R.string.presetListIsEmpty), Toast.LENGTH_LONG).show();
        } else if (!longPressHintShown) {
            Toast.makeText(this, resources.getString(R.string.longPressForItemOptions), Toast.LENGTH_LONG).show();
            longPressHintShown = true;
        }
    }

    /**
     * Inserts four fixed example presets, each with both amplitude modulators off and full volume
     * on both channels. Each one gets createDate from the current time and displayOrder 0. Called
     * when the table is empty at start-up and from the Restore examples menu item.
     */
    public final void insertExamplePresets() {
        final PresetRecord monauralBeatsExample = new PresetRecord();
        monauralBeatsExample.name = resources.getString(R.string.monauralBeatsExample);
        monauralBeatsExample.waveformType = "sine";
        monauralBeatsExample.repeatType = "none";
        monauralBeatsExample.startFrequency = 300;
        monauralBeatsExample.endFrequency = 300;
        monauralBeatsExample.duration = 60;
        monauralBeatsExample.phase = 0.0;
        // This example sets a 5 Hz difference with equal start and end frequencies of 300 Hz, so
        // the sweep itself stays at one pitch.
        monauralBeatsExample.frequencyDif = 5.0;
        monauralBeatsExample.amIsEnabled = false;
        monauralBeatsExample.amFrequency = 0.0;
        monauralBeatsExample.amAmplitude = 0.0;
        monauralBeatsExample.amPhase = 0.0;
        monauralBeatsExample.amWaveformType = "sine".toLowerCase();

        monauralBeatsExample.amIsEnabled2 = false;  // amIsEnabled2, amFrequency2, amAmplitude2, amPhase2, amWaveformType2
        monauralBeatsExample.amFrequency2 = 0.0;
        monauralBeatsExample.amAmplitude2 = 0.0;
        monauralBeatsExample.amPhase2 = 0.0;
        monauralBeatsExample.amWaveformType2 = "sine".toLowerCase();

        monauralBeatsExample.ping = 0.0;
        monauralBeatsExample.silenceGap = 0.0;
        monauralBeatsExample.fadeInTime = 0.5;
        monauralBeatsExample.fadeOutTime = 0.5;
        monauralBeatsExample.volumeLeft = 100;
        monauralBeatsExample.volumeRight = 100;
        monauralBeatsExample.displayOrder = 0;
        LocalDateTime dateTime = LocalDateTime.now();
        // The ISO local date-time text has a 'T' between date and time; replacing it with a space
        // gives the "yyyy-mm-dd hh:mm:ss[.f]" form that Timestamp.valueOf parses.
        String dateTimeString = dateTime.format(DateTimeFormatter.ISO_DATE_TIME);
        dateTimeString = dateTimeString.replace('T', ' ');
        Timestamp timestamp = Timestamp.valueOf(dateTimeString);
        monauralBeatsExample.createDate = timestamp;
        database.saveSweep(monauralBeatsExample);

        final PresetRecord halloweenNightEffectExample = new PresetRecord();
        halloweenNightEffectExample.name = resources.getString(R.string.halloweenNightEffectExample);
        halloweenNightEffectExample.waveformType = "sine";
        halloweenNightEffectExample.repeatType = "wobble";
        halloweenNightEffectExample.startFrequency = 500;
        halloweenNightEffectExample.endFrequency = 530;
        // Duration 0.05 with the wobble repeat type makes a very short sweep that repeats.
        halloweenNightEffectExample.duration = 0.05;
        halloweenNightEffectExample.phase = 0.0;
        halloweenNightEffectExample.frequencyDif = 0.0;
        halloweenNightEffectExample.amIsEnabled = false;
        halloweenNightEffectExample.amFrequency = 0.0;
        halloweenNightEffectExample.amAmplitude = 0.0;
        halloweenNightEffectExample.amPhase = 0.0;
        halloweenNightEffectExample.amWaveformType = "sine".toLowerCase();

        halloweenNightEffectExample.amIsEnabled2 = false;  // amIsEnabled2, amFrequency2, amAmplitude2, amPhase2, amWaveformType2
        halloweenNightEffectExample.amFrequency2 = 0.0;
        halloweenNightEffectExample.amAmplitude2 = 0.0;
        halloweenNightEffectExample.amPhase2 = 0.0;
        halloweenNightEffectExample.amWaveformType2 = "sine".toLowerCase();

        halloweenNightEffectExample.ping = 0.0;
        halloweenNightEffectExample.silenceGap = 0.0;
        halloweenNightEffectExample.fadeInTime = 0.05;
        halloweenNightEffectExample.fadeOutTime = 0.05;
        halloweenNightEffectExample.volumeLeft = 100;
        halloweenNightEffectExample.volumeRight = 100;
        halloweenNightEffectExample.displayOrder = 0;
        dateTime = LocalDateTime.now();
        dateTimeString = dateTime.format(DateTimeFormatter.ISO_DATE_TIME);
        dateTimeString = dateTimeString.replace('T', ' ');
        timestamp = Timestamp.valueOf(dateTimeString);
        halloweenNightEffectExample.createDate = timestamp;
        database.saveSweep(halloweenNightEffectExample);

        final PresetRecord laserScannerExample = new PresetRecord();
        laserScannerExample.name = resources.getString(R.string.laserScannerExample);
        laserScannerExample.waveformType = "sine";
        laserScannerExample.repeatType = "wobble";
        laserScannerExample.startFrequency = 1350;
        laserScannerExample.endFrequency = 1550;
        laserScannerExample.duration = 0.05;
        laserScannerExample.phase = 0.0;
        laserScannerExample.frequencyDif = 0.0;
        laserScannerExample.amIsEnabled = false;
        laserScannerExample.amFrequency = 0.0;
        laserScannerExample.amAmplitude = 0.0;
        laserScannerExample.amPhase = 0.0;
        laserScannerExample.amWaveformType = "sine".toLowerCase();

        laserScannerExample.amIsEnabled2 = false;  // amIsEnabled2, amFrequency2, amAmplitude2, amPhase2, amWaveformType2
        laserScannerExample.amFrequency2 = 0.0;
        laserScannerExample.amAmplitude2 = 0.0;
        laserScannerExample.amPhase2 = 0.0;
        laserScannerExample.amWaveformType2 = "sine".toLowerCase();

        laserScannerExample.ping = 0.0;
        laserScannerExample.silenceGap = 0.0;
        laserScannerExample.fadeInTime = 0.05;
        laserScannerExample.fadeOutTime = 0.05;
        laserScannerExample.volumeLeft = 100;
        laserScannerExample.volumeRight = 100;
        laserScannerExample.displayOrder = 0;
        dateTime = LocalDateTime.now();
        dateTimeString = dateTime.format(DateTimeFormatter.ISO_DATE_TIME);
        dateTimeString = dateTimeString.replace('T', ' ');
        timestamp = Timestamp.valueOf(dateTimeString);
        laserScannerExample.createDate = timestamp;
        database.saveSweep(laserScannerExample);

        final PresetRecord hearingTestExample = new PresetRecord();
        hearingTestExample.name = resources.getString(R.string.hearingTestExample);
        hearingTestExample.waveformType = "sine";
        hearingTestExample.repeatType = "none";
        hearingTestExample.startFrequency = 20000;
        // The start frequency is above the end frequency, so this sweep runs downward.
        hearingTestExample.endFrequency = 8000;
        hearingTestExample.duration = 20;
        hearingTestExample.phase = 0.0;
        hearingTestExample.frequencyDif = 0.0;
        hearingTestExample.amIsEnabled = false;
        hearingTestExample.amFrequency = 0.0;
        hearingTestExample.amAmplitude = 0.0;
        hearingTestExample.amPhase = 0.0;
        hearingTestExample.amWaveformType = "sine".toLowerCase();

        hearingTestExample.amIsEnabled2 = false;  // amIsEnabled2, amFrequency2, amAmplitude2, amPhase2, amWaveformType2
        hearingTestExample.amFrequency2 = 0.0;
        hearingTestExample.amAmplitude2 = 0.0;
        hearingTestExample.amPhase2 = 0.0;
        hearingTestExample.amWaveformType2 = "sine".toLowerCase();

        hearingTestExample.ping = 0.0;
        hearingTestExample.silenceGap = 0.0;
        hearingTestExample.fadeInTime = 0.05;
        hearingTestExample.fadeOutTime = 0.05;
        hearingTestExample.volumeLeft = 100;
        hearingTestExample.volumeRight = 100;
        hearingTestExample.displayOrder = 0;
        dateTime = LocalDateTime.now();
        dateTimeString = dateTime.format(DateTimeFormatter.ISO_DATE_TIME);
        dateTimeString = dateTimeString.replace('T', ' ');
        timestamp = Timestamp.valueOf(dateTimeString);
        hearingTestExample.createDate = timestamp;
        database.saveSweep(hearingTestExample);
    }

    /**
     * Writes the given text into the document picked in the backup flow. documentUri must already
     * be set. The file is opened in "w" mode, and both streams are closed in the finally block
     * even if the write fails.
     */
    public final void writeBackup(String stringToSave) {
        try {
            ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(documentUri, "w");
            final FileOutputStream fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
            try {
                // String.getBytes() uses the platform default charset, which on Android is UTF-8,
                // the same charset the restore path decodes with.
                fileOutputStream.write((stringToSave.getBytes()));
            } finally {
                fileOutputStream.close();
                parcelFileDescriptor.close();
            }
            Toast.makeText(this, resources.getString(R.string.backupSuccess), Toast.LENGTH_LONG).show();
        } catch (IOException exception) {
            // An open or write failure is shown as its exception message instead of the success
            // toast.
            Toast.makeText(this, exception.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode != RESULT_OK) {
            return;
        }

        String jsonString = null;

        switch (requestCode) {
            case 1:
                if (intent == null) {
                    break;
                }

                documentUri = intent.getData();

                // The picker has already created the file. With nothing selected, the empty
                // document is deleted and no backup is written.
                if (checkedIds.size() == 0) {
                    Toast.makeText(this, resources.getString(R.string.selectAtLeatOneRow), Toast.LENGTH_LONG).show();

                    try {  // remove empty file
                        DocumentsContract.deleteDocument(getContentResolver(), documentUri);
                    } catch (FileNotFoundException ignored) {
                    }

                    break;
                }

                try {
                    // Backup layout: {"module": moduleName, "list": [ one object per selected
                    // preset ]}. The key names here are the ones the restore path reads.
                    final JSONObject json = new JSONObject();
                    json.put("module", moduleName);
                    final JSONArray array = new JSONArray();

                    // Presets are written in the order they were selected, not in display order.
                    for (int i = 0; i < checkedIds.size(); i++) {
                        int key = (int) checkedIds.get(i);
                        final PresetRecord record = database.loadSweep(key);

                        final JSONObject object = new JSONObject();
                        object.put("name", record.name);
                        object.put("waveformType", record.waveformType);
                        object.put("repeatType", record.repeatType);
                        object.put("startF", record.startFrequency);
                        object.put("endF", record.endFrequency);
                        object.put("time", record.duration);
                        object.put("phase", record.phase);
                        object.put("fdif", record.frequencyDif);
                        object.put("amIsEnabled", record.amIsEnabled);
                        object.put("amFrequency", record.amFrequency);
                        object.put("amAmplitude", record.amAmplitude);
                        object.put("amPhase", record.amPhase);
                        object.put("amWaveformType", record.amWaveformType);
                        object.put("amIsEnabled2", record.amIsEnabled2);
                        object.put("amFrequency2", record.amFrequency2);
                        object.put("amAmplitude2", record.amAmplitude2);
                        object.put("amPhase2", record.amPhase2);
                        object.put("amWaveformType2", record.amWaveformType2);
                        object.put("silenceGap", record.silenceGap);
                        object.put("fadeInTime", record.fadeInTime);
                        object.put("fadeOutTime", record.fadeOutTime);
                        object.put("volumeLeft", record.volumeLeft);
                        object.put("volumeRight", record.volumeRight);
                        object.put("ping", record.ping);
                        object.put("displayOrder", record.displayOrder);
                        // The Timestamp is put as an object, so the JSON text holds its string
                        // form, which restore turns back with Timestamp.valueOf.
                        object.put("createDate", record.createDate);

                        if (record.updateDate != null) {
                            object.put("updateDate", record.updateDate);
                        } else {
                            // JSONObject.NULL keeps the key present with a null value; restore
                            // treats null and missing the same way through isNull.
                            object.put("updateDate", JSONObject.NULL);
                        }

                        array.put(object);
                    }

                    json.put("list", array);  // add array of presets to json object
                    jsonString = json.toString();
                    writeBackup(jsonString);
                    break;
                } catch (JSONException exception) {
                    Toast.makeText(this, exception.getMessage(), Toast.LENGTH_LONG).show();
                    break;
                }

            case 2:
                if (intent == null) {
                    break;
                }

                documentUri = intent.getData();

                try {
                    ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(documentUri, "r");
                    final FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                    // Collects the whole file in memory before decoding, so a multi-byte UTF-8
                    // character split across two reads is decoded intact.
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[4096];
                    try {
                        // A provider's pipe may report 0 or only part of the file as available, so
                        // the stream is read to its end.
                        for (int count; (count = fileInputStream.read(buffer)) != -1; ) {
                            bytes.write(buffer, 0, count);
                        }
                    } finally {
                        fileInputStream.close();
                        parcelFileDescriptor.close();
                    }
                    jsonString = bytes.toString("UTF-8");
                } catch (IOException exception) {
                    Toast.makeText(this, exception.getMessage(), Toast.LENGTH_LONG).show();
                }

                // jsonString stays null when reading failed, and the toast above has already
                // reported why.
                if (jsonString == null) {
                    break;
                }

                try {
                    final JSONObject json = new JSONObject(jsonString);

                    // Backups without a "module" key are accepted; only a present key with a
                    // different value is rejected.
                    if (json.has("module")) {
                        if (!json.getString("module").equals(moduleName)) {
                            throw new JSONException(resources.getString(R.string.restoreErrorNotCorrectBackup));
                        }
                    }

                    // A missing "list" or a missing required key such as "name" or "startF" throws
                    // JSONException, which ends the loop and shows the message.
                    final JSONArray array = json.getJSONArray("list");
                    int totalRestored = 0;

                    // checkFreeLimit is tested before each record. Example: with a limit of 10, 8
                    // existing rows and isFreeVersion false, two records are saved and the loop
                    // stops.
                    for (int i = 0; (i < array.length()) && checkFreeLimit(); i++) {
                        final JSONObject object = array.getJSONObject(i);
                        final PresetRecord record = new PresetRecord();
                        record.name = object.getString("name");
                        record.waveformType = object.getString("waveformType");
                        record.repeatType = object.getString("repeatType");
                        record.startFrequency = object.getDouble("startF");
                        record.endFrequency = object.getDouble("endF");
                        record.duration = object.getDouble("time");
                        record.phase = object.getDouble("phase");
                        record.frequencyDif = object.getDouble("fdif");

                        record.amFrequency = object.getDouble("amFrequency");

                        // isNull is also true for an absent key, so older backups get amIsEnabled
                        // from the frequency: amFrequency 4.0 gives true, 0.0 gives false.
                        if (object.isNull("amIsEnabled")) {
                            record.amIsEnabled = record.amFrequency > 0.0;
                        } else {
                            record.amIsEnabled = object.getBoolean("amIsEnabled");
                        }

                        record.amAmplitude = object.getDouble("amAmplitude");

                        if (object.isNull("amPhase")) {
                            record.amPhase = 0.0;
                        } else {
                            record.amPhase = object.getDouble("amPhase");
                        }

                        if (object.isNull("amWaveformType")) {
                            record.amWaveformType = "sine";
                        } else {
                            record.amWaveformType = object.getString("amWaveformType");
                        }

                        // Without second-modulator data, frequency and amplitude are copied from
                        // the first modulator. Phase falls back to 0.0 and waveform to "sine".
                        // Enabled is then derived from the copied frequency.
                        if (object.isNull("amFrequency2")) {
                            record.amFrequency2 = object.getDouble("amFrequency");
                        } else {
                            record.amFrequency2 = object.getDouble("amFrequency2");
                        }

                        if (object.isNull("amIsEnabled2")) {
                            record.amIsEnabled2 = record.amFrequency2 > 0.0;
                        } else {
                            record.amIsEnabled2 = object.getBoolean("amIsEnabled2");
                        }

                        if (object.isNull("amAmplitude2")) {
                            record.amAmplitude2 = object.getDouble("amAmplitude");
                        } else {
                            record.amAmplitude2 = object.getDouble("amAmplitude2");
                        }

                        if (object.isNull("amPhase2")) {
                            record.amPhase2 = 0.0;
                        } else {
                            record.amPhase2 = object.getDouble("amPhase2");
                        }

                        if (object.isNull("amWaveformType2")) {
                            record.amWaveformType2 = "sine";
                        } else {
                            record.amWaveformType2 = object.getString("amWaveformType2");
                        }

                        record.silenceGap = object.getDouble("silenceGap");
                        record.fadeInTime = object.getDouble("fadeInTime");
                        record.fadeOutTime = object.getDouble("fadeOutTime");
                        record.volumeLeft = object.getDouble("volumeLeft");
                        record.volumeRight = object.getDouble("volumeRight");
                        record.ping = object.getDouble("ping");
                        record.displayOrder = object.getInt("displayOrder");

                        if (object.isNull("createDate")) {
                            final LocalDateTime dateTime = LocalDateTime.now();
                            String dateTimeString = dateTime.format(DateTimeFormatter.ISO_DATE_TIME);
                            dateTimeString = dateTimeString.replace('T', ' ');
                            record.createDate = Timestamp.valueOf(dateTimeString);
                        } else {
                            // Expects the Timestamp string form written by backup, e.g.
                            // "yyyy-mm-dd hh:mm:ss.f".
                            record.createDate = Timestamp.valueOf(object.getString("createDate"));
                        }

                        if (object.isNull("updateDate")) {
                            record.updateDate = null;
                        } else {
                            record.updateDate = object.getString("updateDate");
                        }

                        database.saveSweep(record);
                        totalRestored++;
                    }

                    // The list is reloaded only if at least one record was saved; the plural toast
                    // reports the count.
                    if (totalRestored > 0) {
                        Toast.makeText(this, resources.getQuantityString(R.plurals.restoreSuccess, totalRestored, totalRestored), Toast.LENGTH_LONG).show();
                        loadPresetIds();
                        refreshList();
                    }

                    break;
                } catch (JSONException exception) {
                    Toast.makeText(this, exception.getMessage(), Toast.LENGTH_LONG).show();
                    break;
                }

            // Passes the tone id and the chosen document to PlayActivity with saveToFile set. The
            // uri extra is added only when the picker returned one.
            case 3: // save the selected tone to the chosen file
                if (intent == null) {
                    break;
                }

                documentUri = intent.getData();
                final Intent sendIntent = new Intent(this, PlayActivity.class);
                sendIntent.putExtra("id", selectedId);
                sendIntent.putExtra("saveToFile", true);

                if (documentUri != null) {
                    sendIntent.putExtra("uri", documentUri.toString());
                }

                // This launch uses request code 1, the same code as the backup picker, so its
                // result returns to this method under that code.
                startActivityForResult(sendIntent, 1);
        }
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        // Item ids here are preset row ids from the cursor's _id column, and positions are list
        // positions.
        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (menuInfo == null) return super.onContextItemSelected(item);
        int id = (int) menuInfo.id;
        int position;
        // Boxed so checkedIds.remove and add work on the id value and not on a list index.
        Integer key = id;
        final int itemId = item.getItemId();

        if (itemId == R.id.menuDelete) {
            try {
                String[] whereArgs = {String.valueOf(id)};
                database.database = database.helper.getWritableDatabase();
                // Deletes by _id; deleted is 0 if the row was already gone, and then the list is
                // not reloaded.
                int deleted = database.database.delete("Sweep", "_id = ? ", whereArgs);
                database.database.close();

                if (deleted > 0) {
                    loadPresetIds();
                    refreshList();
                    Toast.makeText(this, resources.getString(R.string.presetDeleted), Toast.LENGTH_SHORT).show();
                }
                // Runs whether or not a row was deleted, so the selection never keeps an id that
                // was targeted for deletion.
                checkedIds.remove(key); // Also delete in list of selected items
            } catch (SQLiteException exception) {
                Toast.makeText(this, resources.getString(R.string.dbFileListError), Toast.LENGTH_LONG).show();
            }
        } else if (itemId == R.id.menuCopy) {
            if (checkFreeLimit())
                try {
                    // The copy gets no id and a suffixed name. For example, if the copy string
                    // were "Copy", a preset "Beat" would be saved as "Beat - (copy)".
                    PresetRecord toneRecord = database.loadSweep(id);
                    toneRecord.id = null;
                    toneRecord.name = toneRecord.name + " - (" + resources.getString(R.string.copy).toLowerCase() + ")";

                    database.saveSweep(toneRecord);
                    loadPresetIds();
                    refreshList();
                } catch (SQLiteException exception) {
                    Toast.makeText(this, resources.getString(R.string.dbFileSaveError), Toast.LENGTH_LONG).show();
                }
        } else if (itemId == R.id.menuRename) {
            // selectedId records the row being renamed; the listener receives this activity and
            // the input field.
            selectedId = id;
            final EditText input = new EditText(this);
            PresetRecord record = database.loadSweep(selectedId);
            input.setText(record.name);
            input.setSingleLine();
            input.setImeOptions(EditorInfo.IME_ACTION_DONE);
            input.requestFocus();

            final AlertDialog.Builder editTextDialog = new AlertDialog.Builder(this);
            editTextDialog
                    .setTitle(resources.getString(R.string.rename))
                    .setView(input)
                    .setPositiveButton("Save", new RenameSaveListener(this, input, 8))
                    .setNegativeButton("Cancel", new CancelListener(13));

            editTextDialog.create().show();
        } else if (itemId == R.id.menuSelect) {
            // Updates both the stored selection and the visible check mark so they stay in step.
            checkedIds.add(key);
            position = menuInfo.position;
            listView.setItemChecked(position, true);
        } else if (itemId == R.id.menuUnselect) {
            checkedIds.remove(key);
            position = menuInfo.position;
            listView.setItemChecked(position, false);
        } else if (itemId == R.id.menuMoveTo) {
            // Moving rows rewrites displayOrder, so it is allowed only while the list is sorted by
            // that column. Otherwise the displayed order would not match the stored one.
            if (orderColumn.equals("displayOrder")) {
                isReordering = true;
                selectedId = id;
                Toast.makeText(this, resources.getString(R.string.tapTheDestinationRow), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, resources.getString(R.string.orderByUserDefinitionFirst), Toast.LENGTH_SHORT).show();
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tone_list);

        resources = getResources();
        // The ObjectHolder is built from this activity and supplies the isProUser result stored in
        // isFreeVersion.
        versionChecker = new ObjectHolder(TonePresetListActivity.this);
        listView = getListView();
        registerForContextMenu(listView);
        isFreeVersion = versionChecker.isProUser();
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        // Defaults to sorting by _id when no order has been saved.
        orderColumn = sharedPreferences.getString("orderBy", "_id");

        String keyList = sharedPreferences.getString("keyList", "");

        if (keyList.length() > 0) {
            // onPause stores the selection as the list's toString without brackets. Example: [3,
            // 7] is stored as "3, 7" and splits back into 3 and 7. An empty list is stored as ""
            // and is skipped by the length check.
            String[] idKeys = keyList.split(", ");

            for (int i = 0; i < idKeys.length; i++) {
                int key = Integer.parseInt(idKeys[i]);
                checkedIds.add(key);
            }
        }

        database = new WaveDao(this.getApplicationContext(), 4);

        // A fresh or emptied table is seeded with the example presets before the first load.
        if (database.countRows() == 0) {
            insertExamplePresets();
        }

        // Must run before the pruning loop below, which checks saved selections against these ids.
        loadPresetIds();

        // drop remembered selections whose presets no longer exist
        for (int i = 0; i < checkedIds.size(); i++) {
            // The Integer cast makes remove delete by value. Decrementing i re-checks the element
            // that shifted into the removed slot.
            Integer key = (Integer) checkedIds.get(i);

            if (!presetIds.contains(key)) {
                checkedIds.remove(key);
                i--;
            }
        }

        // Runs after pruning, so only existing ids get check marks.
        refreshList();

        analytics = FirebaseAnalytics.getInstance(this);
        final Bundle bundle = new Bundle();
        bundle.putLong("ToneActivity", database.countRows());
        analytics.a(bundle, "PresetTotalRecords");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.preset_context_menu, menu);
        // The long-pressed row id decides which of the two items is visible. A selected row shows
        // only Unselect; an unselected row shows only Select.
        int key = (int) ((AdapterView.AdapterContextMenuInfo) menuInfo).id;
        Integer id = key;

        if (!checkedIds.contains(id)) {
            menu.findItem(R.id.menuUnselect).setVisible(false);
        } else {
            menu.findItem(R.id.menuSelect).setVisible(false);
        }

    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.preset_menu, menu);

        // Restore examples is made visible whenever the options menu is built.
        menu.findItem(R.id.menuRestoreExamples).setVisible(true);

        return true;
    }

    @Override
    public final void onListItemClick(ListView listView, View selectedView, int position, long id) {
        if (isReordering) {
            isReordering = false;
            int from = selectedId;
            int to;

            if (position < 0) {
                to = 0;
            } else {
                to = position;
            }

            Integer pickedId = from;
            // indexOf gets a boxed id, so it searches by value; remove then gets an int, so it
            // removes by index.
            int pickedIndex = presetIds.indexOf(pickedId);
            presetIds.remove(pickedIndex);

            // After the removal the list is one shorter, so the destination is clamped to the new
            // size, which allows appending at the end.
            if (to > presetIds.size()) {
                to = presetIds.size();
            }

            presetIds.add(to, from);

            // Renumbers every preset from 1 in the new order. Example: ids [5, 8, 9] with 9 moved
            // to row 0 become [9, 5, 8] and are saved with displayOrder 1, 2 and 3.
            for (int i = 0; i < presetIds.size(); i++) {
                int key = (int) presetIds.get(i);
                PresetRecord record = database.loadSweep(key);
                int index = i + 1;
                record.displayOrder = index;
                database.saveSweep(record);
            }

            // Reloads from the database so the list and presetIds reflect the new displayOrder
            // values.
            loadPresetIds();
            refreshList();
        } else {
            final Intent intent = new Intent();
            intent.putExtra("id", id);
            setResult(RESULT_OK, intent);
            TonePresetListActivity.this.finish();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // The Play item is consumed here without any action.
        if (itemId == R.id.menuPlay) {
            return true;
        }

        if (itemId == R.id.menuSelectAll) {
            checkedIds.clear();

            // Uses presetIds by list position, which relies on it having been loaded with the same
            // ordering as the list cursor.
            for (int i = 0; i < rowCount; i++) {
                listView.setItemChecked(i, true);
                checkedIds.add(presetIds.get(i));
            }
        } else if (itemId == R.id.menuUnselectAll) {
            checkedIds.clear();

            for (int i = 0; i < rowCount; i++) {
                listView.setItemChecked(i, false);
            }
        } else if (itemId == R.id.menuBackup) {
            // Checks that the table has presets at all; whether any are selected is checked after
            // the document is created, in request code 1.
            if (presetIds.isEmpty()) {
                Toast.makeText(this, resources.getString(R.string.selectAtLeatOneRow), Toast.LENGTH_LONG).show();
                return true;
            }
            final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // The MIME type offered here is one of the two types the restore picker filters on.
            intent.setType("application/txt");
            intent.putExtra(Intent.EXTRA_TITLE, resources.getString(R.string.toneBackupDefaultFilename));
            startActivityForResult(intent, 1);
        } else if (itemId == R.id.menuRestore) {
            final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/txt", "text/plain"});
            startActivityForResult(intent, 2);
        } else if (itemId == R.id.menuOrderByName) {
            // The COLLATE clause is appended to the query's "order by", making the name sort
            // case-insensitive.
            orderColumn = "name COLLATE NOCASE";
            loadPresetIds();
            refreshList();
        } else if (itemId == R.id.menuOrderByDate) {
            orderColumn = "createDate";
            loadPresetIds();
            refreshList();
        } else if (itemId == R.id.menuOrderByUserDefined) {
            orderColumn = "displayOrder";
            loadPresetIds();
            refreshList();
        } else if (itemId == R.id.menuRestoreExamples) {
            // The limit is checked once, and then all four examples are inserted.
            if (checkFreeLimit()) {
                insertExamplePresets();
                loadPresetIds();
                refreshList();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Saves the sort column and selection so onCreate can restore them; apply writes in the
        // background.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("orderBy", orderColumn);
        String keyList = checkedIds.toString();
        // Strips the brackets from the list's toString, leaving the comma-and-space form that
        // onCreate splits.
        keyList = keyList.substring(1, keyList.length() - 1);
        editor.putString("keyList", keyList);
        editor.apply();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }
}
