/*
 * Reads a JSON asset named by a string resource, lists the display name and description of each
 * entry in its commands array, and returns the tapped row's position to the calling activity as a
 * result. Loading happens once in onCreate: the raw bytes are read as UTF-8 and parsed, and
 * entries whose isVisible flag is false are dropped before the list is bound.
 */
package com.jm.android.frequencygenerator;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguageActivity extends ListActivity {
    public final ArrayList<HashMap<String, String>> commandList = new ArrayList<>();
    public Resources resources;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.language_list);
        this.resources = this.getResources();
        String commandsJson = null;

        try {
            int size;
            InputStream inputStream = this.getAssets().open(this.resources.getString(R.string.languageFile));
            // available() is taken as the whole asset size, and a single read then fills the
            // buffer.
            size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            commandsJson = new String(buffer, "UTF-8");

        } catch (IOException exception) {
            // On a read failure, commandsJson stays null and the parsing below goes ahead with it.
            Log.e("LoadTips: ", exception.getMessage());
        }

        try {
            JSONObject json = new JSONObject(commandsJson);

            JSONArray allCommands = json.getJSONArray("commands");

            for (int i = 0; i < allCommands.length(); i++) {
                HashMap<String, String> command = new HashMap<>();
                JSONObject row = allCommands.getJSONObject(i);

                // Rows without isVisible count as visible; only an explicit false hides a row.
                boolean isVisible = row.optBoolean("isVisible", true);

                if (isVisible) {
                    command.put("displayName", row.getString("displayName"));
                    command.put("description", row.getString("description"));
                    commandList.add(command);
                }
            }

            String[] fields = { "displayName", "description" };
            int[] views = { R.id.tvCommandName, R.id.tvCommandDescription };

            SimpleAdapter adapter = new SimpleAdapter(this, commandList, R.layout.language_list_row, fields, views);

            this.setListAdapter(adapter);
        } catch (JSONException e) {
            Log.e("log_tag", "Error parsing data " + e.toString());
        }

    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onListItemClick(ListView list, View view, int position, long id) {
        Intent intent = new Intent();
        // position counts only visible rows, so it equals the index in the JSON commands array
        // only when no earlier row is hidden.
        intent.putExtra("position", position);
        // The caller receives RESULT_OK together with the position extra in its onActivityResult.
        setResult(RESULT_OK, intent);
        this.finish();
    }
}
