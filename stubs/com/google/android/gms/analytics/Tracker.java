package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

/**
 * Stand-in for the legacy Google Analytics (play-services-analytics) Tracker: it logs each hit and
 * keeps it in memory instead of sending it.
 */
public class Tracker {

    public final ArrayList<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        if (screenName != null && !params.containsKey("&cd")) {
            // Writes into the caller's map. The real Tracker merges the hit into its own copy.
            params.put("&cd", screenName);
        }
        sentHits.add(params);
        Log.d("Tracker", String.valueOf(params));
    }
}
