package l1;

import java.util.ArrayList;

/**
 * Stand-in for Play Billing's ProductDetails.SubscriptionOfferDetails: a holds the pricing phases
 * (a.s, a list of g_2), b the offer token.
 */
public final class h_2 {
    public static final class PricingPhases {
        public final ArrayList s = new ArrayList();
    }

    public final PricingPhases a = new PricingPhases();
    public final String b;

    public h_2(String offerToken, String formattedPrice) {
        b = offerToken;
        a.s.add(new g_2(formattedPrice));
    }
}
