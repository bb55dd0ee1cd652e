package l1;

import java.util.List;

/**
 * Stand-in for Play Billing's ProductDetails: c product id, d product type ("inapp" or "subs"),
 * f title, i the subscription offers (null for a one-time product), a() the one-time offer
 * (a formatted price, b offer token).
 */
public final class i_2 {
    public static final class OneTimePurchaseOfferDetails {
        public final String a;
        public final String b;

        public OneTimePurchaseOfferDetails(String formattedPrice, String offerToken) {
            a = formattedPrice;
            b = offerToken;
        }
    }

    public final String c;
    public final String d;
    public final String f;
    public final List<h_2> i;
    private final OneTimePurchaseOfferDetails oneTimeOffer;

    /** A one-time ("inapp") product. */
    public i_2(String productId, String title, String formattedPrice) {
        c = productId;
        d = "inapp";
        f = title;
        i = null;
        oneTimeOffer = new OneTimePurchaseOfferDetails(formattedPrice, null);
    }

    /** A subscription ("subs") product with its offers. */
    public i_2(String productId, String title, List<h_2> offers) {
        c = productId;
        d = "subs";
        f = title;
        i = offers;
        oneTimeOffer = null;
    }

    public OneTimePurchaseOfferDetails a() {
        return oneTimeOffer;
    }
}
