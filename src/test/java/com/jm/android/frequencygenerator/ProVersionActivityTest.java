/*
 * Exercises the pro-version purchase screens against products and purchases placed in a_2.PRODUCTS
 * and a_2.PURCHASES before the activity opens. Each test opens the screen and idles the main
 * looper so queued work reaches the UI. It then checks buttons, labels and the flags written to
 * the app preferences once the activity pauses.
 */
package com.jm.android.frequencygenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.core.ObjectHolder;
import l1.a_2;
import l1.h_2;
import l1.i_2;

@RunWith(RobolectricTestRunner.class)
public class ProVersionActivityTest {

    /**
     * Milliseconds in a day, for back-dating purchase times.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void clearBillingStore() {
        // These lists are static, so entries from one test would otherwise show up in the next.
        a_2.PRODUCTS.clear();
        a_2.PURCHASES.clear();
    }

    private ActivityController<ProVersionActivity> open() {
        ActivityController<ProVersionActivity> controller = Robolectric.buildActivity(ProVersionActivity.class).setup();
        // Idles so anything the activity posted during setup has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static Purchase purchase(String productId, long purchaseTime) throws Exception {
        // Builds a Purchase from its JSON form with just a product id, a token derived from it and
        // the purchase time.
        return new Purchase("{\"productId\":\"" + productId + "\",\"purchaseToken\":\"token-" + productId
                + "\",\"purchaseTime\":" + purchaseTime + "}", "");
    }

    private SharedPreferences appPreferences() {
        // The same preferences the app writes userIsPro and the other flags to.
        return new ObjectHolder(context).preferences;
    }

    private String text(ProVersionActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void unpaidUserSeesCannotGetPrices() {
        // With nothing in a_2.PRODUCTS the screen shows the cannot-get-prices message and hides
        // the spinner and buy buttons.
        ProVersionActivity activity = open().get();

        TextView message = activity.findViewById(R.id.LbMessage);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(context.getString(R.string.cannotGetPrices), message.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btBuy1).getVisibility());
    }

    @Test
    public void pricesGoOnTheBuyButtonsAndTheFlowEndsCancelled() {
        a_2.PRODUCTS.add(new i_2("pro_version_1", "Pro for a year", "1.99 EUR"));
        a_2.PRODUCTS.add(new i_2("pro_version_2", "Pro for three years", "3.99 EUR"));
        ActivityController<ProVersionActivity> controller = open();
        ProVersionActivity activity = controller.get();

        Button buy1 = activity.findViewById(R.id.btBuy1);
        // Each buy button shows the product title and its price joined by a colon.
        assertEquals("Pro for a year: 1.99 EUR", buy1.getText().toString());
        assertEquals("Pro for three years: 3.99 EUR", text(activity, R.id.btBuy2));
        assertEquals(View.VISIBLE, buy1.getVisibility());
        assertEquals(context.getString(R.string.proVersion), text(activity, R.id.lbTitle));

        buy1.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Right after the click the flow is in progress, the user is still not pro and the buy
        // button stays visible.
        assertTrue(activity.purchaseFlowInProgress);
        assertFalse(activity.isPro);
        assertEquals(View.VISIBLE, buy1.getVisibility());

        controller.pause();
        // Pausing writes the flag; true as the default makes the check fail if nothing was
        // written.
        assertFalse(appPreferences().getBoolean("userIsPro", true));
    }

    @Test
    public void ownedPurchaseMakesTheUserProAndIsWritten() throws Exception {
        a_2.PRODUCTS.add(new i_2("pro_version_3", "Pro forever", "9.99 EUR"));
        // A purchase made two days ago counts as owned.
        a_2.PURCHASES.add(purchase("pro_version_3", System.currentTimeMillis() - 2 * DAY));
        ActivityController<ProVersionActivity> controller = open();
        ProVersionActivity activity = controller.get();

        assertEquals(context.getString(R.string.proVersionEnabled), text(activity, R.id.lbTitle));
        assertEquals(View.GONE, activity.findViewById(R.id.btBuy3).getVisibility());
        // The owned product's button is hidden while another stays offered.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btBuy4).getVisibility());
        assertTrue(text(activity, R.id.LbMessage).startsWith("Pro forever\n"));

        controller.pause();
        assertTrue(appPreferences().getBoolean("userIsPro", false));
        // One opening of the screen counts as one screen view.
        assertEquals(1, appPreferences().getInt("totalScreenViews", 0));
    }

    @Test
    public void expiredOneYearPurchaseIsConsumedWithItsMessage() throws Exception {
        a_2.PRODUCTS.add(new i_2("pro_version_1", "Pro for a year", "1.99 EUR"));
        // 400 days back is past a one-year term, so the purchase is consumed and removed from
        // a_2.PURCHASES.
        a_2.PURCHASES.add(purchase("pro_version_1", System.currentTimeMillis() - 400 * DAY));
        ActivityController<ProVersionActivity> controller = open();
        ProVersionActivity activity = controller.get();

        assertTrue(a_2.PURCHASES.isEmpty());
        assertFalse(activity.isPro);
        assertTrue(text(activity, R.id.LbMessage).startsWith("Your 1-year pro version"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btBuy1).getVisibility());

        controller.pause();
        assertFalse(appPreferences().getBoolean("userIsPro", true));
        // Both flags use the opposite default, so each passes only if the activity wrote the
        // value.
        assertTrue(appPreferences().getBoolean("subscriptionHasExpired", false));
    }

    @Test
    public void newScreenShowsTheSubscriptionPriceAndItsFlowEndsCancelled() {
        // This product is given an offer list instead of a plain price, and the offer's 12.00 EUR
        // is what the button shows.
        ArrayList<h_2> offers = new ArrayList<>();
        offers.add(new h_2("offer-1", "12.00 EUR"));
        a_2.PRODUCTS.add(new i_2("1year_subscription", "Pro subscription", offers));
        ProVersionActivityNew activity = Robolectric.buildActivity(ProVersionActivityNew.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Button buy1 = activity.findViewById(R.id.btBuy1);
        assertEquals("Pro subscription: 12.00 EUR", buy1.getText().toString());

        buy1.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.purchaseFlowInProgress);
        assertFalse(activity.isPro);
    }
}
