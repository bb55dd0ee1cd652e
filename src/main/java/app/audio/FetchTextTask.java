/*
 * Fetches a text body over HTTP on a background thread and reads it as a version number.
 * doInBackground sends a GET to the first parameter with 5 second timeouts and joins the response
 * lines. onPostExecute sets ControlPanelActivity.newVersionAvailable when that number is greater
 * than currentVersion. A failure or a non-200 reply yields an empty string, which leaves the flag
 * untouched.
 */
package app.audio;

import android.os.AsyncTask;
import android.util.Log;

import com.jm.android.frequencygenerator.ControlPanelActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class FetchTextTask extends AsyncTask {

    @Override
    public final Object doInBackground(Object[] params) {
        String[] url = (String[]) params;
        StringBuilder result = new StringBuilder();

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url[0]).openConnection();
            urlConnection.setReadTimeout(5000);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();

            int response = urlConnection.getResponseCode();

            if (response == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8));
                while ((line = br.readLine()) != null) {
                    // readLine drops line breaks, so a multi-line body is joined into one string;
                    // for example "12\n" becomes "12".
                    result.append(line);
                }
                br.close();
            }

        } catch (Exception e) {
            // Any error, such as a bad URL or a timeout, is only logged; result keeps whatever was
            // appended before it.
            Log.e("Frequency generator", String.valueOf(e.getMessage()));
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        // A non-200 response returns an empty string, since nothing was appended.
        return result.toString();
    }

    @Override
    public final void onPostExecute(Object fetched) {
        String result = (String) fetched;
        if (result != null) {
            // Empty or non-numeric text, for example "v2", throws nothing out of here and leaves
            // newVersionAvailable as it was.
            if (!result.isEmpty()) {
                try {
                    Integer newVersion = Integer.valueOf(result);
                    // Example: fetched "15" with currentVersion 14 sets the flag true; "14" sets
                    // it false.
                    ControlPanelActivity.newVersionAvailable = newVersion > ControlPanelActivity.currentVersion;
                } catch (NumberFormatException ignore) {
                }
            }
        }
    }

    @Override
    public final void onPreExecute() {
    }

    @Override
    public final void onProgressUpdate(Object[] values) {
    }
}
