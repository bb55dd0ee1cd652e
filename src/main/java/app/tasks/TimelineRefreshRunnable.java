/*
 * Holds a kind and a target and runs the matching call; only kind 27 does anything, and other
 * kinds return without effect.
 */
package app.tasks;

import com.jm.android.frequencygenerator.ProgrammerActivity;

/**
 * A small task of the programmer screen, chosen by kind.
 * Kind 27: ProgrammerActivity's resumeRunnable, posted once 200 ms after the first resume of a
 * fresh start; it redraws the program's timeline once the screen is up.
 */
public final class TimelineRefreshRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public TimelineRefreshRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 27:
                ((ProgrammerActivity) target).refreshTimeline();
                break;
        }
    }
}
