/*
 * Supplies one value chosen by kind: an empty set, null, the result of ExecutorsRegistrar.a(), or
 * a newly built executor. Kinds 3 and 4 build a new blocking thread pool and wrap it together with
 * the shared scheduled executor from ExecutorsRegistrar.d. Kinds 3, 4 and every kind above 4
 * create new threads on each get call, so callers should keep the result instead of calling get
 * again.
 */
package component;

import android.os.StrictMode;

import com.google.firebase.concurrent.ExecutorsRegistrar;

import executors.CustomThreadFactory;
import executors.DelegatingScheduledExecutor;
import inject.Provider;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class ExecutorSupplier implements Provider {

	public final int kind;

	public ExecutorSupplier(int kind) {
		this.kind = kind;
	}

	@Override
	public final Object get() {
		switch (this.kind) {
			case 0: {
				return Collections.EMPTY_SET;
			}
			case 1: {
				return null;
			}
			case 2: {
				return ExecutorsRegistrar.a();
			}

			case 3: {
				Lazy registrar = ExecutorsRegistrar.a;
				// The pool size is the processor count, but never less than two: one core gives 2,
				// eight cores give 8.
				int i = Math.max(2, Runtime.getRuntime().availableProcessors());
				// This policy detects every kind of violation and logs it; it is handed to the
				// thread factory.
				StrictMode.ThreadPolicy old = new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build();
				ExecutorService blocking = Executors.newFixedThreadPool(
						i, new CustomThreadFactory("Firebase Lite", 0, old));
				return new DelegatingScheduledExecutor(blocking, (ScheduledExecutorService) ExecutorsRegistrar.d.get());
			}

			case 4: {
				Lazy registrar = ExecutorsRegistrar.a;
				ExecutorService blocking = Executors.newCachedThreadPool(
						new CustomThreadFactory("Firebase Blocking", 11, null));
				return new DelegatingScheduledExecutor(blocking, (ScheduledExecutorService) ExecutorsRegistrar.d.get());
			}

			default: {
				Lazy registrar = ExecutorsRegistrar.a;
				return Executors.newSingleThreadScheduledExecutor(
						new CustomThreadFactory("Firebase Scheduler", 0, null));
			}
		}
	}
}
