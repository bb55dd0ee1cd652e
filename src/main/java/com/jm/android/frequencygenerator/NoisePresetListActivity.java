/*
 * Shows the NoisePreset table as a multi-choice list and lets the user pick one preset, whose _id
 * is returned to the calling activity as the "id" extra. Two lists back the screen. ids holds
 * every row id in the current orderBy order, so list position i matches ids.get(i). selectedIds
 * holds the checked row ids; onPause saves it to preferences along with orderBy, and onCreate
 * reloads and prunes it. Every change to the table is followed by recuperarIDs and then
 * recuperarRegistros, which rebuild ids and swap in a fresh cursor adapter that re-checks the
 * selected rows. The context and options menus delete, copy, rename, reorder, sort and select
 * rows, and backup and restore move the selected presets to and from a JSON document chosen
 * through the system file picker.
 */
package com.jm.android.frequencygenerator;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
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

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import app.core.ObjectHolder;

import dialogs.CancelListener;
import dialogs.RenameSaveListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.audio.PresetCursorBinder;

import app.storage.WaveDao;

import app.model.NoisePresetRecord;

public class NoisePresetListActivity extends ListActivity
{
    /**
     * Passed as the flags argument of SimpleCursorAdapter; zero requests neither automatic requery
     * nor content observer registration.
     */
    public static final int ADAPTER_FLAGS = 0;
    public  Resources resources;

    public WaveDao waveDao;

    /**
     * Set by the rename and move-to context actions; in move mode it holds the row that
     * onListItemClick repositions once the destination row is tapped.
     */
    public int actionId = 0; //the record id that we will do a certain action
    public String filePath;
    public boolean proUser;
    public String orderBy; //how to order the list

    public final String    moduleName = "noise generator";
    /**
     * Row _id values as Integers in the same order as the list rows, so ListView position i
     * corresponds to ids.get(i); rebuilt by recuperarIDs whenever the order or content changes.
     */
    public final ArrayList ids = new ArrayList();
    /**
     * Row _id values, as Integers, of the checked rows; kept across sessions through the "keyList"
     * preference and used as the set of presets a backup writes.
     */
    public final ArrayList selectedIds = new ArrayList();
    /**
     * Set from the adapter's cursor in recuperarRegistros and used as the bound of the select-all
     * and unselect-all loops.
     */
    public       int recordCount; //Number of records

    public ListView listView;
    /**
     * Target of the latest file picker result; saveBackupFile writes to it, so it must be set
     * before that call.
     */
    public Uri documentUri = null;
    public boolean moveMode = false; //true while waiting for the destination row of a move
    public ObjectHolder objectHolder;
    public FirebaseAnalytics firebaseAnalytics;


    /*******************************************************************************************************************/
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.noise_list);
        
        resources = getResources();


        objectHolder      = new ObjectHolder(this);
        listView      = getListView();

        // The pro flag is read once here; isProUser combines it with the live row count.
        proUser = objectHolder.isProUser();
        
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // The default "_id" sorts by row id until the user picks another ordering from the options
        // menu.
        orderBy = settings.getString("orderBy","_id");


        //The list which contain all selected ID's
        //Load the list from SharedPreferences (last state)
        String keyList = settings.getString("keyList","");
        // The stored value is the selectedIds list text without brackets, e.g. "3, 7"; an empty
        // string means nothing was selected, and splitting it would give one empty key that
        // Integer.parseInt rejects.
        int keyListLength = keyList.length();
        if(keyListLength > 0)
        {
            // Splits on the exact ", " separator that List.toString puts between elements, so "3,
            // 7" becomes {"3", "7"}.
            String[] keys = keyList.split(", ");
            for(int i=0; i<keys.length; i++)
            {
                selectedIds.add(Integer.parseInt(keys[i]));
            }
        }



        waveDao = new WaveDao(getApplicationContext(),2);

        // An empty table, such as on first launch, gets the example preset so the list starts with
        // one row.
        if(waveDao.countRows() == 0)
        {
            //Create the example presets
            criarExemplo();
        }

        //Get all database records ID to the memory
        recuperarIDs();

        //Refine the ID's in selectedIds, so there are only valid values
        for(int i=0; i<selectedIds.size(); i++)
        {
            Integer key = (Integer)selectedIds.get(i);
            // Selected ids whose rows no longer exist are dropped; remove(Object) removes by value
            // because key is an Integer, and i-- re-checks the index the next element shifted
            // into. Example: [4, 9, 12] with 9 missing becomes [4, 12], and index 1 is checked
            // again, now holding 12.
            if(!ids.contains(key))
            {
                selectedIds.remove(key);
                i--;
            }
        }

        //Get all database records and set to the ListActivity
        recuperarRegistros();
        
        // A long press on any row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        
        // Firebase analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putLong("NoiseActivity",waveDao.countRows());
        firebaseAnalytics.a(params,"PresetTotalRecords");
    }




    /**********************************************************************************************************/
    public final boolean isProUser()
    {
        long count = waveDao.countRows();
        int  count2 = resources.getInteger(R.integer.freeVersionPresetListTotalRecords);
        // Example: with a limit of 10 from freeVersionPresetListTotalRecords, a free user with 10
        // rows gets the toast and false, while a pro user gets true whatever the count.
        if(!proUser && count >= count2)
        {
            Toast.makeText(this, resources.getString(R.string.onlyXRowsInFreeVersion,count2), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }


    
    /**********************************************************************************************************/
    public final void recuperarIDs()
    {
        // Cleared first, so repeated calls rebuild the list instead of appending duplicates.
        ids.clear();

        String orderBy = this.orderBy;

        //The Cursor object with all rows in the current order
        waveDao.database = waveDao.helper.getReadableDatabase();
        // orderBy is appended as the whole ORDER BY clause, e.g. "name COLLATE NOCASE", so it must
        // be a valid SQLite ordering; it comes from preferences or from the three order menu
        // items.
        String query = "select * from NoisePreset order by " + orderBy;
        Cursor cursor = waveDao.database.rawQuery(query, null);
        // An empty or null cursor leaves ids empty; both branches close a non-null cursor.
        if(cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            while(cursor.isAfterLast() == false)
            {
                int columnIndex = cursor.getColumnIndexOrThrow("_id");
                int id = cursor.getInt(columnIndex);
                ids.add(id);
                cursor.moveToNext();
            }
            cursor.close();
        }
        else if(cursor != null) { cursor.close(); }
    }




    /**********************************************************************************************************/
    public final void recuperarRegistros()
    {
            //The fields from the database that we will have access
            String[] from = new String[]{
                   "name",
                   "createDate",
                   "updateDate",
                   "displayOrder"
            };

            //The fields that we will bind to the layout
            int[] to = new int[]{
                    R.id.tvFileName,
                    R.id.tvCreateDate,
                    R.id.tvUpdateDate,
                    R.id.tvDisplayOrder
            };

            //The Cursor object with all database content
            String orderBy = this.orderBy;
            // Runs the same query as recuperarIDs, so adapter rows and ids share one order; every
            // caller runs recuperarIDs first with the same orderBy.
            waveDao.database = waveDao.helper.getReadableDatabase();
            String query = "select * from NoisePreset order by " + orderBy;
            Cursor cursor = waveDao.database.rawQuery(query, null);

            // This cursor is not closed here because the adapter reads from it.
            recordCount = cursor.getCount();
            if(recordCount == 0)
            {
                Toast.makeText(   this
                                , resources.getString(R.string.presetListIsEmpty1)
                                , Toast.LENGTH_LONG
                                ).show();
            }


            //The Adapter to populate the ListView
            SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,R.layout.noise_list_row,cursor,from,to,ADAPTER_FLAGS);

            //Object that will help format date for display
            DateTimeFormatter formatter  = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT);

            //Bind the layout to the Adapter
            PresetCursorBinder cursorBinder = new PresetCursorBinder(this,formatter,1);
            adapter.setViewBinder(cursorBinder);
            // The adapter holds the cursor for as long as it is bound to the list; the cursor of
            // the adapter it replaces is closed.
            SimpleCursorAdapter oldAdapter = (SimpleCursorAdapter) getListAdapter();
            // The adapter takes each row's _id column as its item id, which getItemIdAtPosition,
            // onListItemClick and the context menu info all report.
            setListAdapter(adapter);
            if(oldAdapter != null) { oldAdapter.getCursor().close(); }


            //Mark as selected the ones that are in selectedIds
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            // Setting an adapter clears the ListView's checked states, so the marks are reapplied
            // here; the item id at position i is boxed to Integer so contains compares it by value
            // with selectedIds.
            for(int i=0; i<ids.size(); i++)
            {
                Integer id = (int)listView.getItemIdAtPosition(i);
                if(selectedIds.contains(id))
                {
                    listView.setItemChecked(i,true);
                }
            }
    }

    
    
    /**********************************************************************************************************/
    @Override
    public final void onResume()
    {
      super.onResume();
    }




    /**********************************************************************************************************
     * Saves the order mode (orderBy) and the selectedIds List to the SharedPreferences
     */
    @Override
    public final void onPause()
    {
     super.onPause();
     SharedPreferences settings = getPreferences(MODE_PRIVATE);
     SharedPreferences.Editor editor = settings.edit();
     editor.putString("orderBy", orderBy);
     // List.toString renders e.g. [3, 7]; dropping the first and last characters stores "3, 7",
     // and an empty list "[]" stores "", which is the format onCreate parses.
     String keyList = selectedIds.toString();
     editor.putString("keyList",keyList.substring(1,keyList.length()-1));
     editor.apply();
    }




    /**********************************************************************************************************
     * This is called when the user touched one item
     * It will pass the id to the caller Activity
     */
    @Override
    public final void onListItemClick(ListView l, View v, int position, long id)
    {
        //Do we need to move a row?
        if(moveMode)
        {
            // Move mode lasts for a single tap, so it is cleared before anything else.
            moveMode = false;

            //The row being moved
            int movedId = actionId;
            if(position < 0)
            {
                position = 0;
            }

            //Move the row to the destination position
            ids.remove(ids.indexOf(movedId));
            // The moved id is taken out first and then inserted at the tapped position, clamped to
            // the list end. Example: for ids [5, 8, 2], moving 2 and tapping position 0 gives [5,
            // 8] and then [2, 5, 8].
            ids.add(position > ids.size() ? ids.size() : position, movedId);

            //Set the new ordering to all rows
            for(int i=0; i<ids.size(); i++)
            {
                // Every row is rewritten with displayOrder set to its new position plus one, so
                // the example stores 1, 2 and 3 for rows 2, 5 and 8; this costs one load and one
                // save per row.
                int rowId = (int)ids.get(i);
                NoisePresetRecord row = waveDao.loadNoisePreset(rowId);
                row.displayOrder = i+1;
                waveDao.saveNoisePreset(row);
            }

            // Reloads so the list shows the new displayOrder values under the displayOrder
            // ordering that move mode requires.
            recuperarIDs();
            recuperarRegistros();
            return;
        }


        //Normal processing
        //Transfer the ID to the caller activity
        Intent result = new Intent();
        // id is the tapped row's _id from the cursor adapter, sent as a long extra under "id".
        result.putExtra("id",id);
        setResult(RESULT_OK,result);
        finish();

    }



    /**********************************************************************************************************/
    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.preset_context_menu, menu);

        //Do we need to display the select or the unselect item?
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // info.id is the long-pressed row's _id; boxing it to Integer makes contains compare by
        // value.
        Integer id = (int)info.id;
        if(!selectedIds.contains(id))
        {
            // Only one of select and unselect is shown, chosen by whether the row is already in
            // selectedIds.
            menu.findItem(R.id.menuUnselect).setVisible(false);
        }
        else
        {
            menu.findItem(R.id.menuSelect).setVisible(false);
        }
    }





    /**********************************************************************************************************/
    @Override
    public final boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        if (info == null)
        {
            // Without adapter menu info there is no row to act on, so the default handling is
            // used.
            return super.onContextItemSelected(item);
        }
        int rowId   = (int)info.id;
        Integer id = rowId;

        // Every handled case returns true, including a copy refused by the row limit.
        boolean actionIsComplete = true;

        switch(item.getItemId())
        {

            case R.id.menuDelete:

                String[] whereArgs = {String.valueOf(rowId)};
                // Deletes by _id with a bound argument and closes the writable database right
                // after; the reload opens a readable one again through waveDao.helper.
                int deleted = (waveDao.database = waveDao.helper.getWritableDatabase()).delete("NoisePreset", "_id = ? ", whereArgs);
                waveDao.database.close();
                // deleted is zero when no row had this _id; then the list is not reloaded and no
                // toast appears.
                if(deleted > 0)
                {
                    recuperarIDs();
                    recuperarRegistros();

                    //Msg: The preset has been deleted
                    Toast.makeText(   this
                                    , resources.getString(R.string.presetDeleted)
                                    , Toast.LENGTH_SHORT
                                    ).show();
                }
                // Runs whether or not a row was deleted; remove(Object) matches by value since id
                // is an Integer.
                selectedIds.remove(id); // Also delete in list of selected items
            break;


            case R.id.menuCopy:

                //Is the user pro, or is he under row limit?
                if(!isProUser())
                {
                    break;
                }

                // The copy keeps every field of the original, including displayOrder and dates;
                // only id and name change, so "Rain" becomes "Rain - (copy)" when the copy string
                // is "Copy".
                final NoisePresetRecord copy = waveDao.loadNoisePreset(rowId);
                copy.id = null; //Ask DB to insert
                copy.name = copy.name
                                        + " - ("
                                        + resources.getString(R.string.copy).toLowerCase()
                                        + ")";
                waveDao.saveNoisePreset(copy);

                recuperarIDs();
                recuperarRegistros();
            break;



            case R.id.menuRename:

                // actionId records the row being renamed; the dialog's RenameSaveListener receives
                // this activity and the EditText holding the new name.
                actionId       = (int)info.id;
                EditText editText = new EditText(this);
                NoisePresetRecord record = waveDao.loadNoisePreset(actionId);
                editText.setText(record.name);
                editText.setSingleLine();
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                editText.requestFocus();


                new AlertDialog.Builder(this)
                        .setTitle(resources.getString(R.string.rename))
                        .setView(editText)
                        .setPositiveButton("Save", new RenameSaveListener(this,editText,4))
                        .setNegativeButton("Cancel",new CancelListener(7))
                        .show();

            break;


            case R.id.menuSelect:
                
                // No duplicate check is needed, because the context menu offers Select only for
                // rows not yet in selectedIds.
                selectedIds.add(id);
                int position = info.position;
                listView.setItemChecked(position,true);
         int firstVisiblePosition = listView.getFirstVisiblePosition();
         listView.getChildAt(position - firstVisiblePosition);
            break;


            case R.id.menuUnselect:
                
                selectedIds.remove(id);
                position = info.position;
                listView.setItemChecked(position,false);
         firstVisiblePosition = listView.getFirstVisiblePosition();
         listView.getChildAt(position - firstVisiblePosition);
            break;


            case R.id.menuMoveTo:
                // Moving rewrites displayOrder from list positions, so it is offered only while
                // the list is sorted by displayOrder; otherwise the user is told to switch the
                // ordering first.
                if(orderBy.equals("displayOrder"))
                {
                    // The next tap on a row in onListItemClick becomes the destination instead of
                    // returning a result.
                    moveMode = true;
                    actionId = rowId;
                    Toast.makeText(this, resources.getString(R.string.tapTheDestinationRow), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(this, resources.getString(R.string.orderByUserDefinitionFirst), Toast.LENGTH_SHORT).show();
                }
            break;

            default:    return super.onContextItemSelected(item);
        }

        return actionIsComplete;
    }




    /**********************************************************************************************************/
     @Override
     public final boolean onCreateOptionsMenu(Menu menu)
     {
         MenuInflater inflater = getMenuInflater();
         inflater.inflate(R.menu.preset_menu, menu);
         // The restore examples item is made visible each time the options menu is created.
         menu.findItem(R.id.menuRestoreExamples).setVisible(true); //Show the button restore examples
         return true;
     }


     


    /**********************************************************************************************************/
    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        boolean actionIsComplete = true;

        switch(item.getItemId())
        {
             // Each restore inserts one more example preset, subject to the free row limit.
             case R.id.menuRestoreExamples:

                 //Is the user pro, or is he under row limit?
                 if(!isProUser())
                 {
                     break;
                 }

                 //Create the example presets
                 criarExemplo();

                 //Reload
                 recuperarIDs();
                 recuperarRegistros();

             break;


             case R.id.menuPlay:


             break;

             case R.id.menuSelectAll:

                 selectedIds.clear();
                 // Cleared first so select-all holds each id once; ids.get(i) is the row id at
                 // position i because ids and the list share one order.
                 for(int i=0; i<recordCount; i++)
                 {
                     listView.setItemChecked(i, true);
                     Integer key = (Integer)ids.get(i);
                     selectedIds.add(key);
                 }
             break;


             case R.id.menuUnselectAll:

                 // selectedIds is emptied at once, and the loop removes the check marks from all
                 // recordCount positions.
                 selectedIds.clear();
                 for(int i=0; i<recordCount; i++)
                 {
                     listView.setItemChecked(i, false);
                 }
             break;


            case R.id.menuOrderByName:

                 // COLLATE NOCASE sorts names case-insensitively, so "apple" and "Apple" sort
                 // together.
                 orderBy = "name COLLATE NOCASE";
                 recuperarIDs();
                 recuperarRegistros();
            break;


            case R.id.menuOrderByDate:

                 orderBy = "createDate";
                 recuperarIDs();
                 recuperarRegistros();
            break;


            case R.id.menuOrderByUserDefined:

                 // User-defined ordering uses the displayOrder values written by the move action;
                 // it is the only ordering in which Move to is offered.
                 orderBy = "displayOrder";
                 recuperarIDs();
                 recuperarRegistros();
            break;


            /**
             * The option to create a backup
             */
            case R.id.menuBackup:

                // Request code 1 routes the picked document to the backup branch of
                // onActivityResult, where the file is written once the user has chosen its
                // location.
                Intent createDocument = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                createDocument.addCategory(Intent.CATEGORY_OPENABLE);
                createDocument.setType("application/txt");
                createDocument.putExtra(Intent.EXTRA_TITLE, resources.getString(R.string.noiseBackupDefaultFilename));

                try
                {
                    startActivityForResult(createDocument,1);
                }
                catch(ActivityNotFoundException ex)
                {
                    // On a device without an activity for ACTION_CREATE_DOCUMENT, the user gets a
                    // toast instead of a crash.
                    Toast.makeText(this, resources.getString(R.string.deviceDoesNotHaveSystemFilePicker), Toast.LENGTH_LONG).show();
                }
            break;



            /**
             * The option to restore a backup
             */
            case R.id.menuRestore:

                Intent openDocument = new Intent (Intent.ACTION_OPEN_DOCUMENT);
                openDocument.addCategory(Intent.CATEGORY_OPENABLE);
                openDocument.setType("*/*");
                openDocument.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/txt", "text/plain"});
                startActivityForResult(openDocument,2);
            break;



            default: return super.onOptionsItemSelected(item);
        }

    return actionIsComplete;
    }




    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Both branches require RESULT_OK and non-null data, so a cancelled picker does nothing.
        if(resultCode == RESULT_OK && requestCode == 1 && data != null)
        {
            //The URI to writes to
            documentUri = data.getData();

            // The picker has already created the document, so with nothing selected it is deleted
            // again; a FileNotFoundException from deleteDocument is ignored.
            if(selectedIds.size() == 0)
            {
                Toast.makeText(this,resources.getString(R.string.selectAtLeatOneRow),Toast.LENGTH_LONG).show();
                try{DocumentsContract.deleteDocument(getContentResolver(),documentUri);}
                catch(FileNotFoundException ignored){}
            }
            else
            {
                try
                {
                    JSONObject backup  = new JSONObject();

                    // The "module" key tags the backup so that restore can reject backups with a
                    // different module value.
                    backup.put("module",moduleName);


                    JSONArray array = new JSONArray();
                    for(int i=0; i<selectedIds.size(); i++)
                    {
                        // Presets are written in selectedIds order.
                        int id = (int)selectedIds.get(i);
                        NoisePresetRecord record = waveDao.loadNoisePreset(id);

                        JSONObject itemObj     = new JSONObject();
                        itemObj.put("name", record.name);
                        itemObj.put("color", record.color);
                        itemObj.put("time", record.time);
                        itemObj.put("volumeLeft", record.volumeLeft);
                        itemObj.put("volumeRight", record.volumeRight);
                        itemObj.put("fadeOutVolume", record.fadeOutVolume);
                        itemObj.put("equalizerIsOn", record.equalizerIsOn);
                        itemObj.put("invertTheRightChannelPolarity", record.invertTheRightChannelPolarity);
                        itemObj.put("equalizerPresetList", record.equalizerPresetList);
                        itemObj.put("createDate",record.createDate);
                        // A missing updateDate is written as JSON null, so the key is always
                        // present; restore tests it with isNull.
                        itemObj.put("updateDate",record.updateDate == null ? JSONObject.NULL : record.updateDate);
                        itemObj.put("displayOrder", record.displayOrder);
                        array.put(itemObj);
                    }

                    backup.put("list",array);

                    // The result has the form {"module": ..., "list": [ {...}, ... ]} and is
                    // written to documentUri, set above.
                    saveBackupFile(backup.toString());
                }
                catch(JSONException ex)
                {
                    // put throws JSONException for a non-finite double, and its message is shown
                    // here.
                    Toast.makeText(this,ex.getMessage(),Toast.LENGTH_LONG).show();
                }
            }
        }

        // Restore backup
        else if(resultCode == RESULT_OK && requestCode == 2 && data != null)
        {
            //The URI to read from
            documentUri = data.getData();

            //The JSON to hold the data
            String json = null;

            //Try to read from the file
            try
            {
                // Opens the picked document read-only; a failing open or read shows the exception
                // message and leaves json null, which skips processing.
                ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(documentUri,"r");
                FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
                // Read to the end: available() may report less than the whole document, e.g. on a pipe.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                try
                {
                    for(int n; (n = fis.read(buffer)) != -1; ) { bytes.write(buffer, 0, n); }
                }
                finally
                {
                    fis.close();
                    pfd.close();
                }
                // Decodes as UTF-8, the default charset on Android that saveBackupFile encodes
                // with.
                json = bytes.toString("UTF-8");
            }
            catch(IOException ex)
            {
                Toast.makeText(this,ex.getMessage(),Toast.LENGTH_LONG).show();
            }

            //Process the file contents
            if(json != null)
            {
                try
                {
                    //The JSON containing user presets
                    JSONObject mainObj = new JSONObject(json);

                    //Do we have the correct JSONObject?
                    if(mainObj.has("module"))
                    {
                        String module = mainObj.getString("module");
                        if(!module.equals(moduleName))
                        {
                            String message = resources.getString(R.string.restoreErrorNotCorrectBackup);
                            throw new JSONException(message);
                        }
                    }

                    //The array of presets
                    JSONArray itemArray     = mainObj.getJSONArray("list");

                    // contador counts the presets inserted and picks the plural form of the
                    // success message. The row limit is checked again before each preset, so a
                    // free user's restore stops once the table reaches the limit, and presets
                    // already saved stay.
                    int contador = 0;
                    //Process all presets
                    for(int i=0; i<itemArray.length(); i++)
                    {
                        //Can we include more records
                        if(!isProUser()) { break; }

                        //The object with preset data
                        JSONObject itemObj = itemArray.getJSONObject(i);

                        //A new preset for inserting in waveDao table
                        NoisePresetRecord record = new NoisePresetRecord();
                        // Each getX throws JSONException when its key is missing or has the wrong
                        // type, ending the restore at that preset, with earlier presets already
                        // saved.
                        record.name = itemObj.getString("name");
                        record.color = itemObj.getDouble("color");
                        record.time = itemObj.getDouble("time");
                        record.volumeLeft = itemObj.getDouble("volumeLeft");
                        record.volumeRight = itemObj.getDouble("volumeRight");
                        record.fadeOutVolume = itemObj.getBoolean("fadeOutVolume");
                        record.equalizerIsOn = itemObj.getBoolean("equalizerIsOn");
                        record.invertTheRightChannelPolarity = itemObj.getBoolean("invertTheRightChannelPolarity");
                        record.equalizerPresetList = itemObj.getString("equalizerPresetList");
                        String date = itemObj.getString("createDate");
                        // Parsing only validates the text: an invalid date throws
                        // DateTimeParseException, caught by the generic handler below, and the
                        // original string is what gets stored.
                        LocalDateTime.parse(date);
                        record.createDate = itemObj.getString("createDate");
                        date = itemObj.getString("updateDate");
                        // getString returns a JSON null as the text "null", so that value skips
                        // parsing and isNull then stores a Java null.
                        if(!date.equals("null")) { LocalDateTime.parse(date); }
                        record.updateDate = itemObj.isNull("updateDate") ? null : itemObj.getString("updateDate");


                        //Does the column displayOrder exists in JSON file?
                        //To be compatible with files without that column
                        if(itemObj.has("displayOrder"))
                        {
                            // For files without displayOrder, the new record keeps its own value.
                            record.displayOrder = itemObj.getInt("displayOrder");
                        }

                        waveDao.saveNoisePreset(record);
                        contador ++;
                    }

                    // When nothing was inserted, for example from an empty list or by a free user
                    // already at the limit, there is no success toast and no reload.
                    if(contador > 0)
                    {
                        Toast.makeText(   this
                                        , resources.getQuantityString(R.plurals.restoreSuccess, contador, contador)
                                        , Toast.LENGTH_LONG
                                        ).show();

                        recuperarIDs();
                        recuperarRegistros();
                    }
                }
                catch(JSONException ex)
                {
                    Toast.makeText(this,ex.getMessage(),Toast.LENGTH_LONG).show();
                }
                catch(Exception ex)
                {
                    Toast.makeText(this,ex.getMessage(),Toast.LENGTH_LONG).show();
                }
            }
        }
    }






    /**
     * Save the backup json file
     * Writes to the document chosen with requestCode == 1
     */
    public final void saveBackupFile(String json)
    {
        try
        {
            // Mode "w" opens the document for writing; the finally block closes the stream and
            // descriptor even when the write fails.
            ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(documentUri,"w");
            FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
            try
            {
                // getBytes uses the platform default charset, which is UTF-8 on Android and
                // matches the decoding in the restore branch.
                fos.write(json.getBytes());
            }
            finally
            {
                fos.close();
                pfd.close();
            }
            // The success toast appears only after a write and close that did not throw.
            Toast.makeText(   this
                            , resources.getString(R.string.backupSuccess)
                            , Toast.LENGTH_LONG
                            ).show();
        }
        catch(IOException ex)
        {
            Toast.makeText(this,ex.getMessage(),Toast.LENGTH_LONG).show();
        }
    }






    /**
     * Create a single example preset = Sleep with airplane
     */
    public final void criarExemplo()
    {
        NoisePresetRecord record = new NoisePresetRecord();

        record.name = resources.getString(R.string.sleepWithAirplaneWhiteNoiseExample);
        record.color = 0;
        record.time = 3600;
        record.volumeLeft = 100;
        record.volumeRight = 100;
        record.fadeOutVolume = true;
        record.equalizerIsOn = true;
        record.invertTheRightChannelPolarity = false;
        record.equalizerPresetList = "15,15,-4,-15,-15,-15";
        LocalDateTime now = LocalDateTime.now();
        // ISO_DATE_TIME formats a LocalDateTime in a form that LocalDateTime.parse accepts, so a
        // backup of this preset passes the date check on restore.
        record.createDate = now.format(DateTimeFormatter.ISO_DATE_TIME);
        // displayOrder 0 sorts the example before rows numbered from 1 by the move action when the
        // list is ordered by displayOrder.
        record.displayOrder = 0;

        waveDao.saveNoisePreset(record);


    }
}
