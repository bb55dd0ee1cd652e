/*
 * Runs one of several billing or UI actions against a pro-version activity, picked by kind. target
 * and payload are cast differently for each kind, so whoever creates the task must pair them to
 * match, or run throws ClassCastException. Kinds 9 and 12 show an error on the activity held in a
 * TaggedDelegate's payload and hide its progress bar. Kinds 8 and 11 show an info message, and 7
 * and 10 check whether a purchase has expired; 7 to 9 act on ProVersionActivity and 10 to 12 on
 * ProVersionActivityNew.
 */
package component;

import android.util.Log;
import android.view.View;

import webview.TaggedDelegate;

import com.android.billingclient.api.Purchase;
import com.jm.android.frequencygenerator.ProVersionActivity;
import com.jm.android.frequencygenerator.ProVersionActivityNew;
import com.jm.android.frequencygenerator.R;

import java.text.DateFormat;
import java.util.Calendar;


public final class ComponentTask
	implements Runnable {

	/**
	 * Picks the branch in run; any value outside 7 to 12 makes run do nothing.
	 */
	public final int kind;
	public final Object target;
	public final Object payload;

	public ComponentTask(int kind, Object target, Object payload) {
		this.kind = kind;
		this.target = target;
		this.payload = payload;
	}
	@Override
	public final void run() {
		switch (kind) {
			case 12: {
				TaggedDelegate delegate = (TaggedDelegate)this.target;
				String message = (String) payload;
				// The activity is reached through the delegate's payload, not through target
				// itself.
				ProVersionActivityNew activity = (ProVersionActivityNew) delegate.payload;

				activity.showErrorMessage(message);
				activity.progressBar.setVisibility(View.GONE);
				return;

			}
			case 11: {
				ProVersionActivityNew activity = (ProVersionActivityNew)this.target;
				String message = (String)this.payload;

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
				// Only the first product id of the purchase is used by the checks below.
				skuID = (String) purchase.b().get(0);
				Log.d("BILLING", "Check subscription expiration started. skuID: " + skuID);
				// Donations return at once, so they are never marked expired or consumed, and the
				// button visibility is not refreshed for them.
				if (proVersionActivity.donationProductIds.contains(skuID)) {
					Log.d("BILLING", "Purchase is a donation, aborting...");
					return;
				}

				// This is the number of years until expiration: pro_version_1 gives 1,
				// pro_version_2 gives 3, and any other non-donation id gives 100.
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
				subscriptionRelease.set(2018, 6, 1);

				Calendar purchaseDate = Calendar.getInstance();
				purchaseDate.setTimeInMillis(purchaseTime);

				Calendar expirationDate = Calendar.getInstance();
				expirationDate.setTimeInMillis(purchaseTime);
				// For example, a pro_version_2 purchase expires exactly three years after its
				// purchase time, to the millisecond.
				expirationDate.add(Calendar.YEAR, skuGroup);

				DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(proVersionActivity.getApplicationContext());

				Log.d("BILLING", "Expiration date: " + dateFormat.format(expirationDate.getTime()));

				today = Calendar.getInstance();

				// Both conditions must hold, so a purchase at or before the cutoff is never
				// treated as expired, however old it is. after is strict, so a purchase at exactly
				// the cutoff instant is kept.
				if (purchaseDate.after(subscriptionRelease) && expirationDate.before(today)) {
					// Marks the activity as no longer pro and flags its pro state as changed
					// before the purchase is consumed.
					proVersionActivity.subscriptionHasExpired = true;
					proVersionActivity.proStateDirty = true;
					proVersionActivity.isPro = false;
					proVersionActivity.consumePurchase(purchase);

					// The message is filled with the year count and the purchase date, not the
					// expiration date.
					proVersionActivity.subscriptionHasExpiredMessage = proVersionActivity.resources.getString(R.string.subscriptionHasExpired, skuGroup, dateFormat.format(purchaseDate.getTime()));
					Log.d("BILLING", proVersionActivity.subscriptionHasExpiredMessage);
					return;
				}

				Log.d("BILLING", "Subscription has not expired yet");
				// Reached only for unexpired purchases; the expired branch returns without
				// refreshing the buttons.
				proVersionActivity.updateButtonVisibility();
				return;

			}
			case 9: {
				TaggedDelegate delegate = (TaggedDelegate)this.target;
				String message = (String)this.payload;
				ProVersionActivity activity = (ProVersionActivity)delegate.payload;

				activity.showErrorMessage(message);
				activity.progressBar.setVisibility(View.GONE);
				return;

			}
			case 8: {
				ProVersionActivity activity = (ProVersionActivity)this.target;
				String message = (String)this.payload;

				activity.messageLabel.setVisibility(View.VISIBLE);
				activity.messageLabel.setBackground(activity.context.getDrawable(R.drawable.message_box_info));
				activity.messageLabel.setText(message);
				return;

			}
			// Same expiration check as kind 10, but run against ProVersionActivity.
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
		}
	}
}
