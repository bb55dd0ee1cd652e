/*
 * Runnable that reports the outcome of a price lookup on a ProVersionActivity. In mode 1 it walks
 * productDetailsList and writes "title: price" onto the buy button whose product ID matches, then
 * calls refreshPurchases. The activity is read from the holder only when run executes, and run
 * must be on the UI thread because it sets view text.
 */
package app.audio;

import android.view.View;

import com.jm.android.frequencygenerator.ProVersionActivity;
import com.jm.android.frequencygenerator.R;

import app.core.ObjectHolder;

/**
 * Mode 0 and any mode above 1 show the same price error; mode 1 fills the buy buttons. The
 * holder's activity must be a ProVersionActivity.
 */
public final class PriceUpdateRunnable implements Runnable {
    public final int mode;
    public final ObjectHolder target;

    public PriceUpdateRunnable(ObjectHolder holder, int mode) {
        this.mode = mode;
        this.target = holder;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                ProVersionActivity activity = (ProVersionActivity) target.activity;
                String message = activity.resources.getString(R.string.cannotGetPrices);
                activity.showErrorMessage(message);
                activity.progressBar.setVisibility(View.GONE);
                break;
            }

            case 1:
                ProVersionActivity activity = (ProVersionActivity) target.activity;
                // Iterates the list as it is stored on the activity when run executes; the list
                // must be non-null.
                for (l1.i_2 product : activity.productDetailsList) {
                    // product.c is matched against the fixed IDs below. An ID that is not listed
                    // sets no button. If two products share an ID, the later one's text is the one
                    // that stays.
                    String productId = product.c;
                    String price = product.a().a;
                    // Example: f "Pro" and price "2,99 €" give "Pro: 2,99 €".
                    String text = product.f + ": " + price;
                    switch (productId) {
                        case "pro_version_1":
                            activity.buyButton1.setText(text);
                            break;
                        case "pro_version_2":
                            activity.buyButton2.setText(text);
                            break;
                        case "pro_version_3":
                            activity.buyButton3.setText(text);
                            break;
                        case "donate1":
                            activity.buyButton4.setText(text);
                            break;
                        case "donate2":
                            activity.buyButton5.setText(text);
                            break;
                    }
                }
                // refreshPurchases runs after all buttons are labeled, even when the list is
                // empty.
                activity.refreshPurchases();
                break;

            default:
                ProVersionActivity pvActivity = (ProVersionActivity) target.activity;
                String msg = pvActivity.resources.getString(R.string.cannotGetPrices);
                pvActivity.showErrorMessage(msg);
                pvActivity.progressBar.setVisibility(View.GONE);
        }
    }
}
