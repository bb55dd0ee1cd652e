// Stand-in for Crashlytics' core (obfuscated k4.s_2): o.a is the worker that runs its tasks.
package k4;

import java.util.ArrayList;

public final class s_2 {
    /** Exceptions recorded so far. */
    public final ArrayList<Throwable> recorded = new ArrayList<>();
    public final Workers o = new Workers();

    public static final class Workers {
        public final Worker a = new Worker();
    }

    public static final class Worker {
        /** Runs the task at once. */
        public void a(Runnable task) {
            // Runs inline; Crashlytics uses a background worker.
            task.run();
        }
    }
}
