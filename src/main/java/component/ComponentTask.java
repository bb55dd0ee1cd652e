package component;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;

import app.callback.MultiCallback;
import webview.TaggedDelegate;

import com.android.billingclient.api.Purchase;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.gms.internal.ads.n6_2;
import com.jm.android.frequencygenerator.ProVersionActivity;
import com.jm.android.frequencygenerator.ProVersionActivityNew;
import com.jm.android.frequencygenerator.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import crashes.CrashHandler;
import crashes.CrashReporter;
import crashes.SessionController;
import executors.CustomThreadFactory;
import executors.DelegateFuture;
import future.BaseFuture;
import inject.DeferredHandler;
import inject.Provider;
import metadata.EventMetadata;
import persistence.EventPersister;
import priority.EventPriority;
import sending.ReportQueue;
import transport.EventContext;
import transport.EventRuntime;

/**
 * Runnable whose work is chosen by kind. target and payload are cast to the types that kind
 * expects, so a mismatched pair fails with ClassCastException when run.
 */
public final class ComponentTask
	implements Runnable {

	public final int kind;
	public final Object target;
	public final Object payload;

	public ComponentTask(int kind, Object target, Object payload) {
		this.kind = kind;
		this.target = target;
		this.payload = payload;
	}
	public ComponentTask(CrashReporter target, RuntimeException payload) {
		this.kind = 5;
		Map map = Collections.EMPTY_MAP;
		this.target = target;
		this.payload = payload;
	}
	/**
	 * Runs under the PendingSet lock. While values is still null, the provider is queued for
	 * later; otherwise it is resolved at once and its value added. provider.get() therefore runs
	 * while the lock is held.
	 */
	private final void deliverValue() {
		PendingSet pending = (PendingSet)this.target;
		Provider provider = (Provider)this.payload;
		PendingSet pendingSet = pending;
		synchronized (pendingSet) {
			if (pending.values == null) {
				pending.providers.add(provider);
				return;
			}
			Set set = pending.values;
			Object v = provider.get();
			set.add(v);
			return;
		}
	}
	@Override
	public final void run() {
		int n = this.kind;
		switch (n) {
			default: {
				// Any kind not listed finishes the job; false asks JobScheduler not to reschedule
				// it.
				JobService service = (JobInfoSchedulerService)this.target;
				JobParameters parameters = (JobParameters)this.payload;
				int schedulerValue = JobInfoSchedulerService.r;
				service.jobFinished(parameters, false);
				return;
			}

			case 12: {
				TaggedDelegate delegate = (TaggedDelegate)this.target;
				String message = (String) payload;
				ProVersionActivityNew activity = (ProVersionActivityNew) delegate.payload;

				int defaultValue = ProVersionActivityNew.DEFAULT_VALUE;
				activity.showErrorMessage(message);
				// Hide the spinner after the error is shown so the screen does not stay busy.
				activity.progressBar.setVisibility(View.GONE);
				return;

			}
			case 11: {
				ProVersionActivityNew activity = (ProVersionActivityNew)this.target;
				String message = (String)this.payload;

				int defaultValue = ProVersionActivityNew.DEFAULT_VALUE;
				activity.messageLabel.setVisibility(View.VISIBLE);
				activity.messageLabel.setBackground(activity.context.getDrawable(R.drawable.message_box_info));
				activity.messageLabel.setText(message);
				return;

			}
			case 10: {
				String skuID;
				Calendar today;
				ProVersionActivityNew proVersionActivity = (ProVersionActivityNew)this.target;
				Purchase purchase = (Purchase)this.payload;

				int defaultValue = ProVersionActivityNew.DEFAULT_VALUE;
				skuID = (String) purchase.b().get(0);
				Log.d("BILLING", "Check subscription expiration started. skuID: " + skuID);
				if (proVersionActivity.donationProductIds.contains(skuID)) {
					Log.d("BILLING", "Purchase is a donation, aborting...");
					return;
				}

				// Years of validity per product: pro_version_1 gives 1, pro_version_2 gives 3, any
				// other id gives 100.
				int skuGroup = 100;
				if (skuID.equals("pro_version_1")) {
					skuGroup = 1;
				}
				if (skuID.equals("pro_version_2")) {
					skuGroup = 3;
				}

				long purchaseTime = purchase.c.optLong("purchaseTime");

				// Only purchases made after this date are checked for expiration
				Calendar subscriptionRelease = Calendar.getInstance();
				// Only year, month and day are set; the time of day stays at the moment
				// getInstance() ran.
				subscriptionRelease.set(2018, 6, 1);

				Calendar purchaseDate = Calendar.getInstance();
				purchaseDate.setTimeInMillis(purchaseTime);

				Calendar expirationDate = Calendar.getInstance();
				expirationDate.setTimeInMillis(purchaseTime);
				// Example: pro_version_1 adds 1 year to the purchase time, so a purchase one year
				// and one day old counts as expired.
				expirationDate.add(Calendar.YEAR, skuGroup);

				DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(proVersionActivity.getApplicationContext());

				Log.d("BILLING", "Expiration date: " + dateFormat.format(expirationDate.getTime()));

				today = Calendar.getInstance();

				// Both conditions are required, so a purchase on or before the cutoff never
				// expires here, however old it is.
				if (purchaseDate.after(subscriptionRelease) && expirationDate.before(today)) {
					proVersionActivity.subscriptionHasExpired = true;
					proVersionActivity.proStateDirty = true;
					proVersionActivity.isPro = false;
					proVersionActivity.consumePurchase(purchase);

					// The message shows the years of validity and the purchase date, not the
					// expiration date.
					proVersionActivity.subscriptionHasExpiredMessage = proVersionActivity.resources.getString(R.string.subscriptionHasExpired, skuGroup, dateFormat.format(purchaseDate.getTime()));
					Log.d("BILLING", proVersionActivity.subscriptionHasExpiredMessage);
					return;
				}

				Log.d("BILLING", "Subscription has not expired yet");
				proVersionActivity.updateButtonVisibility();
				return;

			}
			case 9: {
				TaggedDelegate delegate = (TaggedDelegate)this.target;
				String message = (String)this.payload;
				ProVersionActivity activity = (ProVersionActivity)delegate.payload;

				int defaultValue = ProVersionActivity.DEFAULT_VALUE;
				activity.showErrorMessage(message);
				activity.progressBar.setVisibility(View.GONE);
				return;

			}
			case 8: {
				ProVersionActivity activity = (ProVersionActivity)this.target;
				String message = (String)this.payload;

				int defaultValue = ProVersionActivity.DEFAULT_VALUE;
				activity.messageLabel.setVisibility(View.VISIBLE);
				activity.messageLabel.setBackground(activity.context.getDrawable(R.drawable.message_box_info));
				activity.messageLabel.setText(message);
				return;

			}
			// Same check as kind 10, for ProVersionActivity instead of ProVersionActivityNew.
			case 7: {
				String skuID;
				long purchaseTime;
				Calendar today;
				ProVersionActivity proVersionActivity = (ProVersionActivity)this.target;
				Purchase purchase = (Purchase)this.payload;

				int defaultValue = ProVersionActivity.DEFAULT_VALUE;
				skuID = (String) purchase.b().get(0);
				Log.d("BILLING", "Check subscription expiration started. skuID: " + skuID);

				if (proVersionActivity.donationProductIds.contains(skuID)) {
					Log.d("BILLING", "Purchase is a donation, aborting...");
					return;
				}
				int skuGroup = 100;
				if (skuID.equals("pro_version_1")) {
					skuGroup = 1;
				}
				if (skuID.equals("pro_version_2")) {
					skuGroup = 3;
				}

				purchaseTime = purchase.c.optLong("purchaseTime");

				// Only purchases made after this date are checked for expiration
				Calendar subscriptionRelease = Calendar.getInstance();
				subscriptionRelease.set(2018, 6, 1);

				Calendar purchaseDate = Calendar.getInstance();
				purchaseDate.setTimeInMillis(purchaseTime);

				Calendar expirationDate = Calendar.getInstance();
				expirationDate.setTimeInMillis(purchaseTime);
				expirationDate.add(Calendar.YEAR, skuGroup);

				DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(proVersionActivity.getApplicationContext());

				Log.d("BILLING", "Expiration date: " + dateFormat.format(expirationDate.getTime()));

				today = Calendar.getInstance();

				if (purchaseDate.after(subscriptionRelease) && expirationDate.before(today)) {
					proVersionActivity.subscriptionHasExpired = true;
					proVersionActivity.proStateDirty = true;
					proVersionActivity.isPro = false;
					proVersionActivity.consumePurchase(purchase);

					proVersionActivity.subscriptionHasExpiredMessage = proVersionActivity.resources.getString(R.string.subscriptionHasExpired, skuGroup, dateFormat.format(purchaseDate.getTime()));
					Log.d("BILLING", proVersionActivity.subscriptionHasExpiredMessage);
					return;
				}

				Log.d("BILLING", "Subscription has not expired yet");
				proVersionActivity.updateButtonVisibility();
				return;


			}
			case 6: {
				ReportQueue initializer = (ReportQueue)this.target;
				CountDownLatch latch = (CountDownLatch)this.payload;
				// Exceptions from the upload are swallowed, so the latch is still counted down and
				// a waiting thread is released.
				try {
					n6_2 container = initializer.transport;
					EventPriority event = EventPriority.HIGHEST;
					EventContext job = ((EventContext)container.s).withPriority(event);
					EventRuntime.getInstance().uploader.upload(job, 1);
				}
				catch (Exception e) {
					// ignored
				}
				latch.countDown();
				return;
			}
			case 5: {
				CrashReporter context = (CrashReporter)this.target;
				RuntimeException e2 = (RuntimeException)this.payload;

				Map map = Collections.EMPTY_MAP;
				SessionController controller = context.controller;
				Thread t = Thread.currentThread();

				long now = System.currentTimeMillis();
				CrashHandler session = controller.crashHandler;
				// Skip the non-fatal report while a crash is being handled.
				if (session != null && session.handlingCrash.get()) {
					return;
				}

				// Event time in whole seconds; for example, 5,999 ms becomes 5.
				long seconds = now / 1000L;
				String id = controller.getCurrentSessionId();
				// Without an open session the non-fatal event is dropped and only a warning is
				// logged.
				if (id == null) {
					Log.w("FirebaseCrashlytics", "Tried to write a non-fatal exception while no session was open.", null);
					return;
				}
				String string = id;
				EventMetadata event2 = new EventMetadata(string, seconds, map);
				EventPersister persister = controller.eventPersister;
				String message2 = "Persisting non-fatal event for session "
						+ string;
				// Level 2 is Log.VERBOSE, so the message is printed only when verbose logging is
				// on.
				if (Log.isLoggable("FirebaseCrashlytics", 2)) {
					String message = message2;
					Log.v("FirebaseCrashlytics", message, null);
				}
				persister.persistEvent(e2, t, "error", event2, false);
				return;
			}

			case 4: {
				SessionController controller = (SessionController)this.target;
				String sessionId = (String)this.payload;
				controller.closeSessions(sessionId, Boolean.FALSE);
				return;
			}

			case 3: {
				Callable callable = (Callable)this.target;
				BaseFuture task = (DelegateFuture)((MultiCallback)this.payload).target;
				try {
					// Any Exception from the callable completes the future exceptionally, so the
					// future is completed either way.
					Object result = callable.call();
					task.set(result);
				}
				catch (Exception e) {
					task.setException(e);
				}
				return;
			}
			case 2: {
				CustomThreadFactory namedRunnable = (CustomThreadFactory)this.target;
				Runnable toRun = (Runnable)this.payload;
				// Runs on the new thread itself, so the priority and StrictMode policy apply
				// before the task starts; a null policy leaves the inherited one.
				android.os.Process.setThreadPriority(namedRunnable.priority);
				StrictMode.ThreadPolicy threadPolicy = namedRunnable.threadPolicy;
				if (threadPolicy != null) {
					StrictMode.setThreadPolicy(threadPolicy);
				}
				toRun.run();
				return;
			}

			case 1: {
				deliverValue();
				return;
			}
			case 0: {
				DeferredProvider deferredProvider;
				deferredProvider = (DeferredProvider)this.target;
				Provider provider = (Provider)this.payload;
				// provide() may run only once; a second call throws before touching any state.
				if (deferredProvider.delegate != DeferredProvider.EMPTY_PROVIDER) {
					IllegalStateException illegalStateException = new IllegalStateException("provide() can be called only once.");
					throw illegalStateException;
				}
				DeferredHandler handler;
				// The handler is swapped out and the delegate set under the lock, and the handler
				// is then called outside it. Clearing the field drops the reference to the
				// handler.
				synchronized (deferredProvider) {
					handler = deferredProvider.handler;
					deferredProvider.handler = null;
					deferredProvider.delegate = provider;
				}
				handler.handle(provider);
				return;
			}
		}
	}
}
