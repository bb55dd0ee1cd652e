/*
 * Lists saved tone presets from a WaveDao table and lets the user play, save to a file, copy,
 * rename or delete them, or change their sort order. onCreate must set resources, the sort order
 * and the table before onResume calls refreshList. refreshList rebuilds the list adapter from a
 * fresh cursor after every change. The sort order is read from preferences at creation and written
 * back on each pause. Saving to a file needs the pro flag, a granted storage permission, recorded
 * at startup or in the permission callback, and external storage that ExternalStorage reports as
 * available. Copying is capped for non-pro users.
 */
package com.jm.android.frequencygenerator;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.jm.android.frequencygenerator.analytics.Analytics;
import com.jm.android.frequencygenerator.storage.ExternalStorage;
import app.storage.WaveDao;
import app.model.PresetRecord;

import java.text.DecimalFormat;

public class TonePresetActivity extends ListActivity {

    /**
     * The patterns drop trailing zeros and keep at most three decimals, so 440.0 shows as 440Hz
     * and 440.125 as 440.125Hz, with the default locale's decimal separator.
     */
    private DecimalFormat hzFormat = new DecimalFormat("########.###Hz");
    private DecimalFormat secondsFormat = new DecimalFormat("########.##s");
    private DecimalFormat degreesFormat = new DecimalFormat("########.###º");
    Resources resources;
    /**
     * Row id of the preset picked for renaming, set from the context menu and read later by the
     * rename dialog and its Save handler.
     */
    int renameId = 0;
    /**
     * Stays false until the permission is found granted in onCreate or in
     * onRequestPermissionsResult; saving to a file is refused while it is false.
     */
    boolean storagePermissionGranted = false;
    boolean userIsPro;
    Tracker tracker;

    WaveDao toneTable;
    String name;
    /**
     * Sort clause passed to WaveDao.getCursor: _id by default, or createDate or name COLLATE
     * NOCASE from the options menu; persisted under FavoriteListV1.
     */
    String orderBy;

    /**
     * If write access is already granted, the flag is set at once. Otherwise the user is asked,
     * after a rationale dialog or directly, and the answer arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        int writeExternalStorageCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writeExternalStorageCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionRationale();
            } else {
                // This request code must match the one handled in onRequestPermissionsResult and
                // the one sent from the rationale dialog.
                ActivityCompat.requestPermissions(TonePresetActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        244519);
            }
        } else {
            storagePermissionGranted = true;
        }
    }

    private void refreshList() {
        String[] dataColumns = {"name", "startF", "endF", "time", "repeatType", "waveformType", "phase", "fdif", "createDate"};
        int[] viewIdList = {R.id.tvName, R.id.tvStartFrequency, R.id.tvEndFrequency, R.id.tvTime, R.id.tvRepeatType, R.id.tvWaveFormType, R.id.tvRightPhase, R.id.tvRightFrequency, R.id.tvCreateDate};
        // Each call queries the table again in the current orderBy, so a new sort or an edited row
        // shows at once.
        Cursor cursor = toneTable.getCursor(orderBy);
        TonePresetListCursorAdapter adapter = new TonePresetListCursorAdapter(
                this,
                this,
                R.layout.tone_list_rowlayout,
                cursor,
                dataColumns,
                viewIdList, 0);
        // The adapter is replaced on every refresh, so the list reflects the table after each
        // change. The replaced adapter's cursor is no longer read, so it is closed.
        TonePresetListCursorAdapter previousAdapter = (TonePresetListCursorAdapter) getListAdapter();
        setListAdapter(adapter);
        // The old cursor is closed only after the new adapter is set, so the list never reads a
        // closed cursor; on the first call there is no previous adapter, hence the null check.
        if (previousAdapter != null) previousAdapter.getCursor().close();
        int presetCount = cursor.getCount();
        // An empty table shows a centered hint on every refresh, including each return to the
        // activity.
        if (presetCount == 0) {
            Toast toast = Toast.makeText(this, resources.getString(R.string.presetListIsEmpty), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        // The row count goes to analytics only for pro users.
        if (userIsPro) Analytics.trackEvent(tracker, "PresetList", "Tone", String.valueOf(presetCount));
    }

    /**
     * Reads two preference files, taking the pro flag from one and the sort order from the other;
     * the defaults are false and _id.
     */
    private void loadPrefs() {
        SharedPreferences settings = getSharedPreferences("FrequencyGeneratorPreferences", Context.MODE_PRIVATE);
        userIsPro = settings.getBoolean("userIsPro", false);
        settings = getSharedPreferences("FavoriteListV1", Context.MODE_PRIVATE);
        orderBy = settings.getString("orderBy", "_id");
    }

    /**
     * Only the OK button requests the permission again, so a dismissed dialog leaves
     * storagePermissionGranted false.
     */
    private void showPermissionRationale() {
        EditText input = new EditText(this);
        input.setHint(resources.getString(R.string.explainPermission));
        input.setSingleLine();
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(resources.getString(R.string.permissionRequest));
        builder.setMessage(resources.getString(R.string.explainPermission));
        builder.setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(TonePresetActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        244519);
            }

        });

        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.windowAnimations = R.style.dialog_animation;
        dialog.show();
    }

    private void showRenameDialog() {
        final EditText input = new EditText(this);
        // renameId holds the row id from the context menu, not a list position.
        PresetRecord tonePreset = toneTable.loadSweep(renameId);
        input.setText(tonePreset.name);
        input.setSingleLine();
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(resources.getString(R.string.rename))
                .setView(input)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String presetName = input.getText().toString();
                        // The typed text replaces the name unchanged; renameRecord then saves it
                        // and refreshes the list.
                        renameRecord(renameId, presetName);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                })
                .show();
    }

    /**
     * Shown on each creation, pointing the user to the long-press item options.
     */
    private void showLongPressHint() {
        Toast toast = Toast.makeText(this, resources.getString(R.string.longPressForItemOptions), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }

    /**
     * commit writes synchronously, so the sort order is stored before onPause returns.
     */
    private void savePrefs() {
        SharedPreferences settings = getSharedPreferences("FavoriteListV1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("orderBy", orderBy);
        editor.commit();
    }

    private void deleteRecord(int id) {
        int deleteCount = toneTable.delete(id);
        // The list refresh and the toast happen only when the table reports at least one deleted
        // row; an id with no row changes nothing.
        if (deleteCount > 0) {
            refreshList();
            Toast toast = Toast.makeText(this, resources.getString(R.string.recordDeleted), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * The loaded record gets a null id and a suffixed name before it is saved, so if the copy
     * string reads Copy, Alarm becomes "Alarm - (copy)".
     */
    private void copyRecord(int id) {
        PresetRecord tonePreset = toneTable.loadSweep(id);
        tonePreset.id = null;
        tonePreset.name = String.format("%s - (%s)", tonePreset.name, resources.getString(R.string.copy).toLowerCase());
        toneTable.saveSweep(tonePreset);
        refreshList();
    }

    /**
     * Turns a column's raw text into display text, chosen by the id of the target view; text for
     * any other view is returned unchanged.
     */
    final String formatValue(TextView view, String value) {
        switch (view.getId()) {
            case R.id.tvStartFrequency:
            case R.id.tvEndFrequency:
            case R.id.tvRightFrequency:
                // Commas become dots so values stored with a comma separator still parse, e.g.
                // "1000,5" becomes 1000.5 and shows as 1000.5Hz.
                Double frequency = Double.valueOf(value.replace(',', '.'));
                return hzFormat.format(frequency);
            case R.id.tvTime:
                Double time = Double.valueOf(value.replace(',', '.'));
                // The Double is unboxed and compared numerically with the integer resource, so if
                // that resource is N, a stored N.0 shows the infinity text instead of seconds.
                if (time == resources.getInteger(R.integer.infinityTime)) {
                    return resources.getString(R.string.infinity);
                } else {
                    return secondsFormat.format(time);
                }
            case R.id.tvRightPhase:
                Double phase = Double.valueOf(value.replace(',', '.'));
                return degreesFormat.format(phase);
            default:
                return value;
        }
    }

    /**
     * The whole record is loaded, renamed and saved back, so its other fields stay as stored.
     */
    final void renameRecord(int id, String name) {
        PresetRecord tonePreset = toneTable.loadSweep(id);
        tonePreset.name = name;
        toneTable.saveSweep(tonePreset);
        refreshList();
    }

    private void playRecord(int id, boolean saveToFile) {
        // PlayActivity receives the row id and the saveToFile flag as extras, with request code 1.
        Intent intent = new Intent(this, PlayActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("saveToFile", saveToFile);
        startActivityForResult(intent, 1);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.id is the adapter's item id for the long-pressed row, narrowed to int for the DAO
        // calls.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case R.id.menuSaveToFile:
                // The checks run in order: pro flag, storage permission, then external storage
                // availability. The first one that fails shows its own toast, and nothing is
                // played.
                if (userIsPro == false) {
                    Toast toast = Toast.makeText(this, resources.getString(R.string.proVersionFeature), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    if (storagePermissionGranted == true) {
                        boolean extStoreWritable = ExternalStorage.isAvailable();
                        if (extStoreWritable == true) {
                            playRecord((int) info.id, true);
                        } else {
                            Toast toast = Toast.makeText(this, resources.getString(R.string.externalStorageNotAvailable), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, resources.getString(R.string.permissionDenied), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }

                }
                return true;
            case R.id.menuCopy:
                int maxRecords = resources.getInteger(R.integer.trialMaximumRecords);
                long presetCount = toneTable.countRows();
                // Because the test is >=, a non-pro user is refused once the row count reaches the
                // limit: with a limit of 5 and 5 rows, the copy is blocked. Pro users copy without
                // limit.
                if (userIsPro == false && presetCount >= maxRecords) {
                    Toast toast = Toast.makeText(this, String.format(resources.getString(R.string.onlyXRowsInFreeVersion), maxRecords), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    copyRecord((int) info.id);
                }
                return true;
            case R.id.menuDelete:
                deleteRecord((int) info.id);
                return true;
            case R.id.menuRename:
                // Kept in a field because the dialog's Save callback runs later and reads it from
                // there.
                renameId = (int) info.id;
                showRenameDialog();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tone_preset_list);
        resources = getResources();
        // Long-presses on list rows now open the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());

        tracker = ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);

        loadPrefs();

        // Created here, before onResume, because refreshList reads from it.
        toneTable = new WaveDao(this.getApplicationContext(), 4);
        // Runs on every creation, so the permission state is checked again each time the activity
        // is rebuilt.
        requestStoragePermission();
        showLongPressHint();

        Analytics.trackScreen(tracker, "TonePresetActivity");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.tone_preset_context_menu, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.tone_preset_menu, menu);
        return true;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // A plain tap plays the preset without saving it to a file.
        playRecord((int) id, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuOrderByDate:
                // Each sort choice takes effect at once through refreshList and is saved by the
                // next onPause.
                orderBy = "createDate";
                refreshList();
                return true;
            case R.id.menuOrderByName:
                orderBy = "name COLLATE NOCASE";
                refreshList();
                return true;
            case R.id.menuPlay:
                return true;
            case R.id.menuSelectAll:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePrefs();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes fall through and are ignored.
        switch (requestCode) {
            case 244519: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    storagePermissionGranted = true;
                } else {
                    storagePermissionGranted = false;
                }
                // Sent whatever the pro flag is, unlike the row count in refreshList.
                Analytics.trackEvent(tracker, "PermissionToWriteToStorage", String.valueOf(storagePermissionGranted));
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume picks up changes made while another activity, such as
        // PlayActivity, was in front.
        refreshList();
    }
}
