/*
 * Lists the multitone headers held by a WaveDao and returns the chosen one to the calling activity
 * without playing it: a tap, or save to file from the context menu, sets an OK result with the id
 * and the save flag and then finishes. Rename, delete and re-sort change the store or the order
 * and rebuild the list. The list is filled once in onCreate and again after each change, not on
 * resume. The sort order lives in this activity's own preferences and is saved in onPause; save to
 * file also needs the write-storage permission asked for in onCreate.
 */
package com.jm.android.frequencygenerator;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.jm.android.frequencygenerator.storage.ExternalStorage;
import app.storage.WaveDao;
import app.model.HeaderRecord;
import com.jm.android.frequencygenerator.analytics.Analytics;

public class MultitoneListActivity extends ListActivity {
	/**
	 * Request code sent with the storage permission request and matched in
	 * onRequestPermissionsResult.
	 */
	final static int storageRequestCode = 244519;
	// declare vars
	int renameId = 0;
	String renameText;
	/**
	 * Column name handed to getCursor: "_id" by default, then "createDate" or "name" after a menu
	 * choice.
	 */
	String orderBy;
	boolean userIsPro;
	boolean hasStoragePermission = false;

	Resources resources;
	Tracker tracker;
	
	WaveDao multitoneStore;
	
	/**
	 * The field is prefilled with the header's current name, read from the store before the dialog
	 * shows.
	 */
	private void showRenameDialog() {
	    final EditText input = new EditText(this);
	    input.setText(multitoneStore.loadHeader(renameId).name);
	    input.setSingleLine();
	    input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		new AlertDialog.Builder(MultitoneListActivity.this)
		.setTitle(resources.getString(R.string.rename))
		.setView(input)
		.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
				  renameText = input.getText().toString();
				  // A renameId of 0 means no row was picked, so the typed name is kept in
				  // renameText but not saved.
				  if (renameId==0) return;
				  renamePreset(renameId,renameText);
			  }
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
			  }
		}).show();	
	}
	
	private void deleteRecord(int id) {
		// Delete a record
		if (multitoneStore.delete(id) > 0) {
			// A record has been deleted display message
			refreshList();
			Toast toast = Toast.makeText(this, resources.getString(R.string.recordDeleted), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER,0,0);
			toast.show();
		}
	}
	
    /**
     * Loads the full header, replaces only its name and saves it back, so the other fields keep
     * their values.
     */
    private void renamePreset(int id, String newName) {
    	HeaderRecord header = multitoneStore.loadHeader(id);
    	header.name = newName;
    	multitoneStore.saveHeader(header);
		refreshList();
    }
	
	/**
	 * The caller reads "id" and "saveToFile" from the returned intent.
	 */
	private void returnResult(int id, boolean saveToFile){
    	Intent intent = new Intent();
    	intent.putExtra("id", id);
    	intent.putExtra("saveToFile", saveToFile);
    	// RESULT_OK marks that a choice was made; finishing right after hands the intent to the
    	// caller.
    	this.setResult(RESULT_OK,intent);
		this.finish();
	}
	
	/**
	 * No formatting is applied here: name, createDate and totalLines show as the cursor's text. An
	 * empty store still gets its empty adapter after a long toast.
	 */
	private void refreshList(){
		String[] from = {"name","createDate","totalLines"};
		int[] to = {R.id.tvMultiName,R.id.tvMultitoneCreateDate,R.id.tvTotalLines};
    	Cursor cursor = multitoneStore.getCursor(orderBy);
    	int count = cursor.getCount();
    	if (count==0){
			Toast toast = Toast.makeText(this, resources.getString(R.string.presetListIsEmpty), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER,0,0);
			toast.show();
    	}
		SimpleCursorAdapter oldAdapter = (SimpleCursorAdapter) getListAdapter();
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.multitone_rowlayout, cursor, from , to, 0);
		setListAdapter(adapter);
		// The cursor of the list it replaces is closed; the last one is closed in onDestroy.
		if (oldAdapter != null) oldAdapter.getCursor().close();
		if (userIsPro) Analytics.trackEvent(tracker,"MultitonePresets","count", String.valueOf(count));
	}
	
    private void loadPreferences(){
    	//load preferences
        SharedPreferences p = getSharedPreferences("FrequencyGeneratorPreferences",0);
        userIsPro = p.getBoolean("userIsPro", false);
    	// getPreferences uses a file private to this activity, so this sort order is kept apart
    	// from FavoriteActivity's.
    	SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    	orderBy = preferences.getString("orderBy", "_id");
    }
    
    private void savePreferences(){
    	SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putString("orderBy", orderBy);
    	editor.commit();
    }
    	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multitone_list);

		resources = getResources();
		loadPreferences();
		
		App application = (App) getApplication();
		tracker = application.getTracker(App.TrackerName.APP_TRACKER);
		// Must exist before refreshList below, which reads from it.
		multitoneStore = new WaveDao(this.getApplicationContext(), 0);
		// Filled here once; onResume does not rebuild the list, so only changes made through this
		// screen show.
		refreshList();
		registerForContextMenu(getListView());
		requestStoragePermission();
	}
    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	    menu.setHeaderTitle(R.string.selectAction);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.list_context_menu, menu);
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // For a cursor-backed list, info.id is the pressed row's _id, narrowed to int.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	switch (item.getItemId()) {  
		case R.id.menuRename:
			this.renameId = (int) info.id;
			showRenameDialog(); 
			return true;
    	case R.id.menuDelete:
    		deleteRecord((int)info.id);
    		return true;
		// The sort choices only change orderBy and rebuild; onPause saves the choice.
		case R.id.menuOrderByDate:
    		orderBy = "createDate";
    		refreshList();
    		return true;
		case R.id.menuOrderByName:
    		orderBy = "name";
    		refreshList();
    		return true;
		case R.id.menuSaveToFile:
			if (!this.hasStoragePermission){
				Toast toast = Toast.makeText(this, resources.getString(R.string.permissionDenied), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER,0,0);
				toast.show();
				return true;
			}
			// Only when the permission is held and external storage is available does the choice
			// go back to the caller with saveToFile set.
			if (!ExternalStorage.isAvailable()){
				Toast toast = Toast.makeText(this, resources.getString(R.string.externalStorageNotAvailable), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER,0,0);
				toast.show();
				return true;
			}
			returnResult((int)info.id,true);
			return true;
       default:
    	   return super.onContextItemSelected(item); 
		}
	}

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// A plain tap returns the row's _id with saveToFile false.
    	returnResult((int)id,false);
    }
   
	@Override
	protected void onResume() {
		super.onResume();
		Analytics.trackScreen(this.tracker, "MultitoneListActivity");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the cursor of the current adapter is still open at this point.
		if (getListAdapter() != null) ((SimpleCursorAdapter) getListAdapter()).getCursor().close();
	}

	/**
	 * If already granted, the flag is set at once. Otherwise the system request is shown, or first
	 * the explanation dialog when the platform says one is due.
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
		// OK is the only button; dismissing the dialog any other way sends no request and leaves
		// the flag false.
		builder.setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				ActivityCompat.requestPermissions(MultitoneListActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequestCode);
			}
		});
		AlertDialog dialog = builder.create();
		// Set on the created dialog's window, so it has to come between create and show.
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
			Analytics.trackEvent(tracker,"PermissionToWriteToStorage", String.valueOf(this.hasStoragePermission));
		}
	}
}
