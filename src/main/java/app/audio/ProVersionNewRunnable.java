/*
 * Runnable for ProVersionActivityNew, chosen by mode. Mode 0 refreshes button visibility. Mode 1
 * shows the cannotGetPrices error and hides the progress bar. Any other mode labels the buy
 * buttons from productDetailsList and then calls refreshPurchases. Subscription products take
 * their price from their first offer, while other products use a(). Run must be on the UI thread,
 * since every branch touches views.
 */
package app.audio;

import android.util.Log;
import android.view.View;

import com.jm.android.frequencygenerator.ProVersionActivityNew;
import com.jm.android.frequencygenerator.R;

import java.util.ArrayList;
import java.util.List;

public final class ProVersionNewRunnable implements Runnable {
    public final int mode;
    public final ProVersionActivityNew activity;

    public ProVersionNewRunnable(ProVersionActivityNew activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                activity.updateButtonVisibility();
                break;
            }

            case 1:
                String message = activity.resources.getString(R.string.cannotGetPrices);
                activity.showErrorMessage(message);
                activity.progressBar.setVisibility(View.GONE);
                break;

            default:
                // The logged count includes products whose IDs match no button.
                Log.d("BILLING", "List products: " + activity.productDetailsList.size() + " items found.");
                for (l1.i_2 product : activity.productDetailsList) {
                    String productId = product.c;
                    // price stays empty when neither source applies, giving text such as "Title:
                    // ".
                    String price = "";
                    // For a product whose d is "subs" and whose i is non-null, the price is field
                    // a of the first element of the first offer's a.s list; both lists must be
                    // non-empty.
                    if (product.d.equals("subs") && product.i != null) {
                        List<l1.h_2> offers = product.i;
                        l1.h_2 offer = offers.get(0);
                        price = ((l1.g_2) ((ArrayList) offer.a.s).get(0)).a;
                    } else if (product.a() != null) {
                        price = product.a().a;
                    }
                    String text = product.f + ": " + price;
                    switch (productId) {
                        // The first button matches "1year_subscription" here, while the others
                        // keep the same IDs as in PriceUpdateRunnable.
                        case "1year_subscription":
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
                activity.refreshPurchases();
        }
    }
}
