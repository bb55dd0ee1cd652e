// Stand-in for Crashlytics' record-exception task (obfuscated e4.f_2): logs and keeps the
// exception in the core.
package e4;

import android.util.Log;

import k4.s_2;

public final class f_2 implements Runnable {
    public final s_2 core;
    public final Throwable exception;

    public f_2(s_2 core, Throwable exception) {
        this.core = core;
        this.exception = exception;
    }

    @Override
    public void run() {
        // Unlike Crashlytics, kept in memory only, never sent.
        Log.e("FirebaseCrashlytics", "Non-fatal exception recorded", exception);
        core.recorded.add(exception);
    }
}
