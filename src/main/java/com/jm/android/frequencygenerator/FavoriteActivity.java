/*
 * Shows the sweep presets held by a WaveDao as a list and opens PlayActivity for the tapped row,
 * either to play it or to save it to a file. onCreate loads the preferences, builds the store and,
 * while jsonImported is false, copies the presets kept as a JSON array in the preferences into the
 * store. The list itself is first filled in onResume, which rebuilds it from a fresh cursor sorted
 * by orderBy. onPause writes the sort order and the import flag back. Save to file also needs the
 * write-storage permission, which onCreate asks for and hasStoragePermission tracks.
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
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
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

import com.google.android.gms.analytics.Tracker;
import com.jm.android.frequencygenerator.storage.ExternalStorage;
import app.storage.WaveDao;
import app.model.PresetRecord;
import com.jm.android.frequencygenerator.analytics.Analytics;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the saved presets from WaveDao. Tapping a row plays it; the context menu deletes,
 * renames, re-sorts or saves it to a file. Presets kept as JSON in the preferences are copied into
 * the store once.
 */
public class FavoriteActivity extends ListActivity {
	/**
	 * Request code sent with the storage permission request and matched in
	 * onRequestPermissionsResult; results with any other code are ignored.
	 */
	final static int storageRequestCode = 244519;
	// declare vars
	private DecimalFormat hertzFormat = new DecimalFormat("########.###Hz");
	private DecimalFormat secondsFormat = new DecimalFormat("########.##s");
	private DecimalFormat degreesFormat = new DecimalFormat("########.###\u00ba");
	int selectedId = -1;
	/**
	 * Row id picked for rename from the context menu; 0 means none, and then the dialog's Save
	 * stores nothing.
	 */
	int renameId = 0;
	/**
	 * Raw preference string that favorites is parsed from, and the string savePreferences writes
	 * back.
	 */
	String jsonArray;
	String newName;
	JSONArray favorites;
    ArrayList<HashMap<String,String>> rows = new ArrayList<HashMap<String,String>>();
	Tracker tracker;
	Resources resources;
	/**
	 * Column name handed to getCursor for sorting: "_id" by default, then "createDate" or "name"
	 * after a menu choice; saved in onPause.
	 */
	String orderBy;
	/**
	 * Once true and saved in onPause, later creates skip the JSON import.
	 */
	boolean jsonImported;
	/**
	 * Read from the shared app preferences; the preset count is reported to analytics only when it
	 * is true.
	 */
	boolean userIsPro;
	boolean hasStoragePermission = false;
	
	WaveDao presetStore;
	
	/**
	 * The field is prefilled with the current name of renameId's preset, read before the dialog
	 * shows.
	 */
	private void showRenameDialog() {
	    final EditText input = new EditText(this);
	    input.setText(presetStore.loadSweep(renameId).name);
	    input.setSingleLine();
	    input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		new AlertDialog.Builder(FavoriteActivity.this)
		.setTitle(resources.getString(R.string.rename))
		.setView(input)
		.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
				  newName = input.getText().toString();
				  if (renameId==0) return;
				  renamePreset(renameId,newName);
			  }
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
			  }
		}).show();	
	}
	
	/**
	 * Refreshes and shows the toast only when the store reports at least one row deleted; a count
	 * of zero leaves the list untouched.
	 */
	private void deleteRecord(int id){
		if (presetStore.delete(id) > 0) {
			refreshList();
			Toast toast = Toast.makeText(this, resources.getString(R.string.recordDeleted), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER,0,0);
			toast.show();
		}
	}

    /**
     * Loads the whole record and changes only its name before saving it back, so every other field
     * keeps its value; the list is then rebuilt to show the new name.
     */
    private void renamePreset(int id, String newName) {
    	PresetRecord preset = presetStore.loadSweep(id);
    	preset.name = newName;
        presetStore.saveSweep(preset);
		refreshList();
    }
	
    /**
     * PlayActivity receives the preset id and the saveToFile flag; false plays only, true is used
     * by the save-to-file menu item.
     */
    private void startPlayback(int id,boolean saveToFile) {
    	Intent intent = new Intent(FavoriteActivity.this, PlayActivity.class);
    	intent.putExtra("id", id);
    	intent.putExtra("saveToFile", saveToFile);
    	this.startActivityForResult(intent,1);
    }

	/**
	 * Each call builds a new adapter on a fresh cursor, so store changes and a new orderBy both
	 * show. The cursor column at each index of from fills the view at the same index of to. An
	 * empty store still gets its empty adapter after the toast.
	 */
	private void refreshList(){
		String[] from = {"name", "startF", "endF", "time", "repeatType", "waveformType", "phase", "fdif", "createDate"};
		int[] to = {R.id.tvName, R.id.tvStartFrequency, R.id.tvEndFrequency, R.id.tvTime, R.id.tvRepeatType, R.id.tvWaveFormType, R.id.tvRightPhase, R.id.tvRightFrequency, R.id.tvCreateDate};
    	Cursor cursor = presetStore.getCursor(orderBy);
    	final int count = cursor.getCount();
    	if (count==0){
			Toast toast = Toast.makeText(this, resources.getString(R.string.presetListIsEmpty), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER,0,0);
			toast.show();
    	}
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.sweeplist_rowlayout, cursor, from , to, 0) {
			@Override
			public void setViewText(TextView v, String text) {
				// Every cell text goes through formatValue, which picks a format by the target
				// view's id.
				super.setViewText(v, formatValue(v, text));
			}
		};
		SimpleCursorAdapter previousAdapter = (SimpleCursorAdapter) getListAdapter();
		setListAdapter(adapter);
		// The replaced adapter's cursor is no longer read, so it is closed.
		if (previousAdapter != null) previousAdapter.getCursor().close();
		if (userIsPro) Analytics.trackEvent(tracker,"presets","count",String.valueOf(count));
	}
	
	/**
	 * Each entry must hold booleans sweep, repeat and loop, plus name, startFrequency,
	 * endFrequency and duration. A missing or mistyped field throws JSONException, and that entry
	 * is skipped. jsonImported is then set, so entries already saved are not imported again.
	 */
	private void importJsonPresets(){
        for(int i=0;i<favorites.length();i++){
            try {
                JSONObject entry = favorites.getJSONObject(i);

                boolean sweep            = entry.getBoolean("sweep");
                boolean repeat           = entry.getBoolean("repeat");
                boolean loop             = entry.getBoolean("loop");
                
                PresetRecord preset = new PresetRecord();
                preset.id = null;
                preset.name = entry.getString("name");
                // Fields the JSON format does not carry get fixed values: sine wave, no phase or
                // modulation, full volume, and a create date of now.
                preset.waveformType = "sine";
                // repeat wins over loop: repeat true gives "repeat", otherwise loop true gives
                // "wobble", otherwise "none".
                preset.repeatType = (repeat)?"repeat":(loop)?"wobble":"none";
                preset.startFrequency = entry.getDouble("startFrequency");
                preset.endFrequency = entry.getDouble("endFrequency");
                preset.duration = entry.getDouble("duration");
                preset.phase = 0d;
                preset.frequencyDif = 0d;
                preset.amFrequency = 0d;
                preset.amAmplitude = 0d;
                preset.amWaveformType = "sine";
                preset.amWaveformType2 = "sine";
                preset.createDate = new java.sql.Timestamp(System.currentTimeMillis());
                preset.volumeLeft = 100d;
                preset.volumeRight = 100d;
                presetStore.saveSweep(preset);
            } catch (JSONException ex) {
                Log.e("log_tag", "Error parsing data "+ex.toString());
            }
        }
        // Set once every entry was tried. It is written to the preferences in onPause.
        jsonImported = true;
	}

	/**
	 * Texts for views with no case below, such as the name, repeat type, waveform type and create
	 * date, come back unchanged. A comma is first turned into a point because Double.valueOf
	 * accepts only a point, so "12,5" becomes 12.5 and shows as 12.5Hz.
	 */
	private String formatValue(TextView view, String text) {
		// format the numeric column values according to the view that shows them
		int id = view.getId();
		switch (id) {
			case R.id.tvStartFrequency:
			case R.id.tvEndFrequency:
			case R.id.tvRightFrequency:
				text = text.replace(',', '.');
				double hertz = Double.valueOf(text);
				return hertzFormat.format(hertz);
				
			case R.id.tvRightPhase:
				text = text.replace(',', '.');
				double degrees = Double.valueOf(text);
				return degreesFormat.format(degrees);
			
			case R.id.tvTime:
				text = text.replace(',', '.');
				double seconds = Double.valueOf(text);
	    		// A duration equal to the infinityTime integer resource shows the infinity string
	    		// in place of a number of seconds.
	    		if (seconds==resources.getInteger(R.integer.infinityTime)){
	    			return resources.getString(R.string.infinity);
	    		}else{
					return secondsFormat.format(seconds);
	    		}
				
		}
		return text;
	}
	
    /**
     * userIsPro comes from the shared app preferences; the list settings come from the separate
     * FavoriteListV1 file.
     */
    private void loadPreferences(){
    	//load preferences
        SharedPreferences p = getSharedPreferences("FrequencyGeneratorPreferences",0);
        userIsPro = p.getBoolean("userIsPro", false);
    	
    	SharedPreferences listPrefs = getSharedPreferences("FavoriteListV1",Context.MODE_PRIVATE);
    	jsonImported = listPrefs.getBoolean("jsonListImported", false);
    	jsonArray = listPrefs.getString("jsonArray", "");
    	orderBy = listPrefs.getString("orderBy", "_id");
        try {
			// An empty stored string gives an empty array, so the import loop runs zero times.
			this.favorites = (jsonArray.length()==0)? new JSONArray():new JSONArray(jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Writes favorites back as its JSON string, together with the import flag and the sort order;
     * commit writes synchronously before returning.
     */
    private void savePreferences(){
    	SharedPreferences listPrefs = getSharedPreferences("FavoriteListV1",Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = listPrefs.edit();
    	jsonArray = favorites.toString();
    	editor.putString("jsonArray", jsonArray);
    	editor.putBoolean("jsonListImported", jsonImported);
    	editor.putString("orderBy", orderBy);
    	editor.commit();
    }
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sweeplist);

		resources = getResources();
		registerForContextMenu(getListView());
		App application = (App) getApplication();
		tracker = application.getTracker(App.TrackerName.APP_TRACKER);
		// Must run before the import below, which reads favorites and jsonImported. presetStore must
		// exist before it as well.
		loadPreferences();
		
		// Must exist before the import below, which saves into it. The list is not filled here;
		// onResume does that.
		presetStore = new WaveDao(this.getApplicationContext(), 4);
		
		// import the presets kept as JSON in the preferences into the database
		if (!jsonImported){
			importJsonPresets();
		}
		// Asked last; until a grant arrives, hasStoragePermission stays false and save to file is
		// refused.
		requestStoragePermission();
	}
    
    //context menus
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	    menu.setHeaderTitle(R.string.selectAction);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.list_context_menu, menu);
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // For a cursor-backed list, info.id is the pressed row's _id, narrowed to int for the
        // store calls.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	switch (item.getItemId()) { 
    	case R.id.menuDelete:
    		deleteRecord((int)info.id);
    		return true;
		case R.id.menuRename:
			this.renameId = (int) info.id;
			showRenameDialog(); 
			return true;
		case R.id.menuOrderByDate:
    		// The sort choices only change orderBy and rebuild the list; onPause keeps the choice
    		// for the next visit.
    		orderBy = "createDate";
    		refreshList();
    		return true;
		case R.id.menuOrderByName:
    		orderBy = "name";
    		refreshList();
    		return true;
		case R.id.menuSaveToFile:
			// Save to file is refused with a toast when the permission is missing or external
			// storage is unavailable; otherwise PlayActivity opens in save mode.
			if (!this.hasStoragePermission){
				Toast toast = Toast.makeText(this, resources.getString(R.string.permissionDenied), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER,0,0);
				toast.show();
				return true;
			}
			if (!ExternalStorage.isAvailable()){
				Toast toast = Toast.makeText(this, resources.getString(R.string.externalStorageNotAvailable), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER,0,0);
				toast.show();
				return true;
			}
	    	startPlayback((int)info.id,true);
			return true;
       default:
    	   return super.onContextItemSelected(item); 
		}
	}

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// The id is the row's _id, so a tap plays that stored preset.
    	startPlayback((int) id,false);
    }
   
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume, so the list reflects the store each time this screen returns to
		// the front.
		refreshList();
		Analytics.trackScreen(this.tracker, "FavoriteActivity");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Saving here keeps the sort order and import flag even if the activity is later
		// destroyed.
		savePreferences();
	}

	/**
	 * If already granted, the flag is set at once. Otherwise the system request is shown, or first
	 * the explanation dialog when the platform says one is due. The flag then changes only in
	 * onRequestPermissionsResult.
	 */
	private void requestStoragePermission(){
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){

			boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (shouldProvideRationale) {
				showPermissionRationale();
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},storageRequestCode);
			}
		} else {
			hasStoragePermission = true;
		}
	}

	private void showPermissionRationale() {
		final EditText input = new EditText(this);
		input.setHint(resources.getString(R.string.explainPermission));
		input.setSingleLine();
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(resources.getString(R.string.permissionRequest));
		builder.setMessage(resources.getString(R.string.explainPermission));
		// OK sends the same request code as the direct request; the dialog has no other button, so
		// dismissing it sends no request and leaves the flag false.
		builder.setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				ActivityCompat.requestPermissions(FavoriteActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequestCode);
			}
		});
		AlertDialog dialog = builder.create();
		// The animation is set on the created dialog's window, so it must come after create and
		// before show.
		dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == storageRequestCode){
			// An empty grantResults, as when the request is interrupted, counts as denied.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				hasStoragePermission = true;
			} else {
				hasStoragePermission = false;
			}
			// Reports each outcome, granted or not, to analytics.
			Analytics.trackEvent(tracker,"PermissionToWriteToStorage", String.valueOf(this.hasStoragePermission));
		}
	}
}
