package k2;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for Google Mobile Ads' executors: a the background pool, b a single background thread.
 */
public final class b_2 {
    public static final Executor a = Executors.newCachedThreadPool();
    public static final Executor b = Executors.newSingleThreadExecutor();
}
