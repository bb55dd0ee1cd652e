/*
 * Keeps app-wide state for the process: the programmer track's two static sample arrays, and one
 * lazily created analytics Tracker per TrackerName.
 */
package com.jm.android.frequencygenerator;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application class named in the manifest.
 */
public class App extends Application {

    /**
     * The programmer's track, left and right samples, shared by ProgrammerActivity, its task and
     * ProgrammerService; allocated once by SampleBuffer.allocate and reused.
     */
    public static float[] leftChannel;
    public static float[] rightChannel;

    /** The analytics trackers of the older preset screens, one per name. */
    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    /**
     * synchronized makes the check and the put one step, so callers racing on the same name all
     * get the same Tracker.
     */
    public synchronized Tracker getTracker(TrackerName trackerName) {
        if (!trackers.containsKey(trackerName)) {
            trackers.put(trackerName, new Tracker());
        }
        return trackers.get(trackerName);
    }
}
