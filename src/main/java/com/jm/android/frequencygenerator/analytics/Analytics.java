/*
 * Builds analytics hits as parameter maps and sends each through the given Tracker. Event hits
 * carry a category, an action and an optional label, while screen hits rely on the tracker's
 * current screen name.
 */
package com.jm.android.frequencygenerator.analytics;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends event and screen hits of the older preset screens through the analytics Tracker.
 */
public final class Analytics {

    private Analytics() {
    }

    public static void trackEvent(Tracker tracker, String category, String action, String label) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("&t", "event");
        hit.put("&ec", category);
        hit.put("&ea", action);
        // A null label leaves the label key out of the hit rather than sending it empty.
        if (label != null) {
            hit.put("&el", label);
        }
        tracker.send(hit);
    }

    public static void trackEvent(Tracker tracker, String category, String action) {
        trackEvent(tracker, category, action, null);
    }

    public static void trackScreen(Tracker tracker, String screenName) {
        // The tracker keeps the screen name, so the screenview hit built next needs only its type.
        tracker.setScreenName(screenName);
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("&t", "screenview");
        tracker.send(hit);
    }
}
