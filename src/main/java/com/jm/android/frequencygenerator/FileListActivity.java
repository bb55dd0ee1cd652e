/*
 * Lists the files in the public Downloads folder that WavFileFilter accepts, shows each one's name
 * and last-modified time, and lets the user open, delete or rename them. loadFileList rebuilds
 * fileEntries from disk and binds it to the list through a SimpleAdapter. Because of that, a list
 * position indexes the same map in fileEntries, and the click and context-menu handlers rely on
 * this to find a file's fullPath. Deleting calls loadFileList again to resync the rows, and
 * renaming hands the file and the text field to RenameFileListener. resources must be set before
 * loadFileList runs.
 */
package com.jm.android.frequencygenerator;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import dialogs.CancelListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import app.audio.WavFileFilter;
import app.audio.RenameFileListener;

public class FileListActivity extends ListActivity {
	/**
	 * One map per listed file, with the keys name, createDate and fullPath; rows show only the
	 * first two, while fullPath is the value the handlers act on.
	 */
	public final ArrayList<HashMap<String, String>> fileEntries = new ArrayList<HashMap<String, String>>();
	/**
	 * Hyphens also separate the time fields, so the shown time has no colons; for example, hour
	 * 14, minute 5, second 9 shows as 14-05-09.
	 */
	public final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss");
	public Resources resources;

	public final void loadFileList() {
		String externalStorageState = Environment.getExternalStorageState();

		// When storage is not mounted, only a toast is shown, and fileEntries and any adapter
		// already set stay as they were.
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			File[] files = downloadsFolder.listFiles(new WavFileFilter());
			
			// Cleared before refilling so that each reload replaces the rows rather than adding to
			// them; if listFiles returns null, the list ends up empty.
			fileEntries.clear();

			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					HashMap<String, String> item = new HashMap<String, String>();

					item.put("name", files[i].getName());

					long lastModificationTime = files[i].lastModified();

					Date date = new Date(lastModificationTime);

					item.put("createDate", dateFormat.format(date));

					item.put("fullPath", files[i].getAbsolutePath());

					fileEntries.add(item);
				}
			}
			// An empty result still gets an adapter below, so stale rows from an earlier load
			// disappear.
			if (fileEntries.size() == 0) {
		        Toast.makeText(this, resources.getString(R.string.soundFileListIsEmpty), Toast.LENGTH_LONG).show();
	        }

	        // fields and elements pair by index: name goes to tvFileName and createDate goes to
	        // tvFileCreateDate.
	        String[] fields = { "name", "createDate" };
	        int[] elements = { R.id.tvFileName, R.id.tvFileCreateDate };
	        
			SimpleAdapter adapter = new SimpleAdapter(this, fileEntries, R.layout.file_list_row, fields,
					elements);

			this.setListAdapter(adapter);

		} else {

			Toast.makeText(this, resources.getString(R.string.externalStorageNotAvailable), Toast.LENGTH_LONG).show();

		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_list);
		// Must be set before loadFileList, which reads strings from it for its toasts.
		resources = this.getResources();
		loadFileList();
		// A long press on a row then opens the menu built in onCreateContextMenu.
		registerForContextMenu(this.getListView());
	}
	
	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.filelist_context_menu, menu);
	}
	
	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		// info.position is the row index, which equals the index into fileEntries because the
		// adapter was built from that list.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
	    switch (item.getItemId()) {
	        case R.id.menuDelete:
	        	HashMap<String, String> entry = fileEntries.get(info.position);
	            String filePath;
	        	try
	        	{
	        		filePath = entry.get("fullPath").toString();
	        		File file = new File(filePath);
	                boolean deleted = file.delete();

	                // Reloads whether or not the delete worked, so the rows match what is on disk
	                // before the toast shows.
	                loadFileList();
	                Toast.makeText(this, deleted ? resources.getString(R.string.fileDeleted)
	                        : resources.getString(R.string.error, file.getName()), Toast.LENGTH_SHORT).show();
	        	}
	        	catch (Exception e)
	        	{
	        		// Any failure here, such as a missing fullPath key, ends in a toast with the
	        		// exception's message instead of closing the activity.
	        		Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
	        	}
	            return true;
            case R.id.menuRename:
            	entry = fileEntries.get(info.position);
            	filePath = entry.get("fullPath").toString();
	        	File file = new File(filePath);
	        		
	            AlertDialog.Builder alert = new AlertDialog.Builder(this);

	        	alert.setTitle(resources.getString(R.string.rename));

	        	// Set an EditText view to get user input 
	        	final EditText input = new EditText(this);
	        	// Prefills the current name, extension included, so the user edits it rather than
	        	// retyping it.
	        	input.setText(file.getName());
	        	input.setSingleLine();
	        	input.setImeOptions(EditorInfo.IME_ACTION_DONE);
	        	alert.setView(input);

	        	alert.setPositiveButton("Save", new RenameFileListener(this, input, file));
	        	alert.setNegativeButton("Cancel", new CancelListener(1));
	        	alert.show();
	
	            return true;
	        default:
	            return super.onContextItemSelected(item);
	    }
	}

	@Override
	public final void onResume() {
		super.onResume();
	}
	
	@Override
	public final void onListItemClick(ListView list, View view, int position, long id) {
		Context context = getApplicationContext();
		HashMap<String, String> entry = fileEntries.get(position);
        String filePath = entry.get("fullPath").toString();
		File file = new File(filePath);

		try {
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			// The authority is the package name plus .provider and must match a FileProvider
			// declared for the app; getUriForFile throws if the file lies outside that provider's
			// configured paths, and the catch below reports that too.
			Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);

			intent.setDataAndType(fileUri, "audio/*");
			// Lets the receiving player read the content URI without any storage permission of its
			// own.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(intent);
		} catch (Exception e) {
			// Every exception in this method, not only the lack of a player, ends in this same
			// message.
			Toast.makeText(this, resources.getString(R.string.thereIsNoAppToOpenAudioFiles), Toast.LENGTH_LONG).show();
		}
	}
}
