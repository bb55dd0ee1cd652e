// Stand-in for Firebase's FirebaseApp as the app calls it: get(Class) hands out the component of
// that class (only Crashlytics is asked for).
package com.google.firebase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class FirebaseApp {
    private static final FirebaseApp INSTANCE = new FirebaseApp();
    private final FirebaseCrashlytics crashlytics = new FirebaseCrashlytics();

    /**
     * Never throws here; Firebase throws before initializeApp.
     */
    public static FirebaseApp getInstance() {
        return INSTANCE;
    }

    public Object get(Class<?> component) {
        return component == FirebaseCrashlytics.class ? crashlytics : null;
    }
}
