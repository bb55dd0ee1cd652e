// Stand-in for FirebaseCrashlytics: field a is its core.
package com.google.firebase.crashlytics;

import k4.s_2;

public final class FirebaseCrashlytics {
    public final s_2 a = new s_2();
}
