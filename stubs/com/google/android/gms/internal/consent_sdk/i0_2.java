package com.google.android.gms.internal.consent_sdk;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

/**
 * Stand-in for the User Messaging Platform's helper that removes the values it wrote to the app's
 * default preferences.
 */
public final class i0_2 {
    public static void e(Application application, Set<String> keys) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(application).edit();
        for (String key : keys) editor.remove(key);
        editor.commit();
    }
}
